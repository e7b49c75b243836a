/*
 * Checks when launch asks for the notification permission. With coarse location already granted it
 * requests POST_NOTIFICATIONS alone; without it, nothing is requested.
 */
package at.solnoria.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationPromptTest {
    @Test
    public void asksOnceWhenLocationIsGranted() {
        // Granted on the application before launch, as a device would already have it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        Phone phone = Phone.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(phone.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, asked.requestedPermissions);

        phone.controller.pause().resume();
        // assertSame on the recorded request shows that pausing and resuming asked for nothing
        // new.
        assertSame(asked, shadowOf(phone.activity).getLastRequestedPermission());
    }

    @Test
    public void doesNotAskWithoutLocation() {
        Phone phone = Phone.launch();
        assertNull(shadowOf(phone.activity).getLastRequestedPermission());
    }
}
