/*
 * Starts the application and the launcher screen under Robolectric. It checks that the application
 * holds a BluetoothLeService, and that the home screen starts the search screen.
 */
package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.ear.ble.bleandroidframework.BluetoothLeService;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startBindsTheServiceAndHomeOpensSearch() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling the main looper runs the queued work, so the service and the started activity are
        // in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(application.m_blueService);
        assertEquals(BluetoothLeService.class, application.m_blueService.getClass());
        // The service is also reachable through its static getInstance.
        assertNotNull(BluetoothLeService.getInstance());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
    }
}
