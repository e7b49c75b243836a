/*
 * Capacitor host activity. onCreate adds the RevierPurchases and RevierFiles plugins before the
 * bridge starts, and each onResume runs the notification-permission check, which returns early
 * unless all of its conditions hold.
 */
package at.solnoria.app;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String PREFS = "solnoria_huelle";
    private static final String KEY_GEFRAGT = "post_notifications_gefragt";

    /**
     * Registered as a field initializer, before the activity starts, as the result API requires.
     * The grant result is ignored.
     */
    private final ActivityResultLauncher<String> benachrichtigungAnfrage =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    erteilt -> {});

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Eigene Plugins vor super.onCreate registrieren.
        registerPlugin(RevierPurchasesPlugin.class);
        registerPlugin(RevierFilesPlugin.class);
        // super.onCreate builds the bridge, so plugins registered after this line would be missing
        // from it.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        benachrichtigungFragen();
    }

    /**
     * Fragt ab Android 13 einmalig nach der Mitteilungsfreigabe, aber nur,
     * wenn bereits eine Standortfreigabe besteht.
     */
    private void benachrichtigungFragen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // Either fine or coarse location is enough. With neither, nothing is asked and the flag
        // stays unset, so a later resume can still ask.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_GEFRAGT, false)) return;
        // The flag is stored before the prompt launches, so a denied or dismissed prompt is never
        // shown again by this code.
        prefs.edit().putBoolean(KEY_GEFRAGT, true).apply();
        benachrichtigungAnfrage.launch(Manifest.permission.POST_NOTIFICATIONS);
    }
}
