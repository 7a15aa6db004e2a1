/*
 * Opens the battery, help, about, rename and test screens, and checks what they show or save. The
 * battery tests rely on the earpiece's report switch. Frame 0x24 with payload 1 turns reports on,
 * payload 0 turns them off, and the battery screen is expected to send these on resume and pause.
 * The tests wait and sleep because some requests go out a second after others.
 */
package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ear.ble.com.view.BatteryView;
import android.ear.ble.com.view.CircularSeekBar;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import ear.ble.com.bleear.logo.R;

/** Battery, help and about, rename, and the circular bar's test screen. */
public class ScreensTest extends EarTestBase {

    /**
     * Reads the text of a TextView on a screen by its id.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void batteryShowsAGaugeForEachEarpiece() throws Exception {
        left.battery = 80;
        right.battery = 55;
        connectPair();
        home.pause();
        ActivityController<BatteryActivity> controller = open(BatteryActivity.class, new Intent(app, BatteryActivity.class));
        BatteryActivity battery = controller.get();
        // reports are asked for on resume: the right earpiece at once, the left a second later
        waitFor(() -> text(battery, R.id.battery_title_one).endsWith("80%"));
        assertEquals("Battery  (L)  80%", text(battery, R.id.battery_title_one));
        assertEquals("Battery  (R)  55%", text(battery, R.id.battery_title_two));
        // The right gauge fills 55 / 100 = 0.55 of its length.
        assertEquals(0.55f, ((BatteryView) battery.findViewById(R.id.battery_two)).getProgress(), 0.001f);
        assertTrue(left.batteryReports && right.batteryReports);

        controller.pause();
        // Pausing must switch reports off on both earpieces before resuming turns them on again.
        waitFor(() -> !left.batteryReports && !right.batteryReports);
        controller.resume();
        // The back button does not finish the screen at once. After idling the screen is still
        // open, and it has finished only after 2.1 s of real time and another idle.
        battery.findViewById(R.id.back_button).performClick();
        idle();
        assertFalse(battery.isFinishing());
        Thread.sleep(2100);
        idle();
        assertTrue(battery.isFinishing());
    }

    @Test
    public void batteryWithOnlyARightEarpieceStillStopsAndRestartsItsReports() throws Exception {
        right.battery = 61;
        // Only the right earpiece is connected, and its reading fills the first gauge's title.
        connect(right);
        home.pause();
        ActivityController<BatteryActivity> controller = open(BatteryActivity.class, new Intent(app, BatteryActivity.class));
        waitFor(() -> text(controller.get(), R.id.battery_title_one).equals("Battery  (R)  61%"));
        // a request takes the right earpiece at once and the left step a second later
        Thread.sleep(1500);
        controller.pause();
        // Pausing writes 0x24 with payload 0, whose checksum is 0x24 + 0x01 + 0x00 = 0x25, and the
        // earpiece stops reporting.
        waitFor(() -> got(right, bytes(0x55, 0x24, 0x01, 0x00, 0x25)) && !right.batteryReports);
        // Clearing the record means the check after resume needs a fresh on frame, 0x24 with
        // payload 1 and checksum 0x26, and not the one from the first resume.
        right.received.clear();
        Thread.sleep(1500);
        controller.resume();
        waitFor(() -> got(right, bytes(0x55, 0x24, 0x01, 0x01, 0x26)) && right.batteryReports);
    }

    @Test
    public void helpOpensAboutWithTheVersionAndReleaseDate() {
        HelpMenuActivity help = open(HelpMenuActivity.class);
        help.findViewById(R.id.about_layout).performClick();
        Intent about = shadowOf(help).getNextStartedActivity();
        AboutActivity screen = open(AboutActivity.class, about).get();
        assertEquals("1.0V", text(screen, R.id.version_1));
        assertEquals("1.0", text(screen, R.id.version_2));
        assertEquals("2018-06-01", text(screen, R.id.date));
    }

    @Test
    public void renameSavesNamesAndAnEmptyFieldKeepsItsName() {
        // The rename screen stores names in the "userdata" preferences under the keys p1 to p4,
        // and p2 is filled before the screen opens.
        SharedPreferences preferences = app.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        preferences.edit().putString("p2", "Office").commit();
        RenameActivity rename = open(RenameActivity.class);
        ((EditText) rename.findViewById(R.id.edit_p1)).setText("Home");
        ((EditText) rename.findViewById(R.id.edit_p4)).setText("Music");
        rename.findViewById(R.id.save_button).performClick();

        assertEquals("Home", preferences.getString("p1", null));
        // Field two is left empty, so the stored "Office" stays. Field three is empty with nothing
        // stored, so no p3 key is written.
        assertEquals("Office", preferences.getString("p2", null));
        assertFalse(preferences.contains("p3"));
        assertEquals("Music", preferences.getString("p4", null));
        assertTrue(rename.isFinishing());
    }

    @Test
    public void testScreenBarFollowsATouch() {
        TestActivity screen = open(TestActivity.class);
        CircularSeekBar bar = screen.findViewById(R.id.circular_seek_bar);
        // half a turn from the top: half of the default maximum of 100
        drag(bar, bar.getWidth() / 2f, bar.getHeight());
        assertEquals(50, bar.getProgress());
    }
}
