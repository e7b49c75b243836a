package at.solnoria.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's WebView parts that Robolectric lacks, the host's part only (robolectric.properties
 * installs them): web-message listener support that records the listeners the app adds, and a
 * service worker controller that does nothing.
 */
public final class WebViewHost {
    record Listener(WebView view, Set<String> origins, WebViewCompat.WebMessageListener listener) {}

    /** The web-message listeners that the app added, by channel name. */
    static final Map<String, Listener> listeners = new LinkedHashMap<>();

    private WebViewHost() {}

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(
            WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            listeners.put(name, new Listener(view, origins, listener));
        }

        @Resetter
        public static void reset() {
            listeners.clear();
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
