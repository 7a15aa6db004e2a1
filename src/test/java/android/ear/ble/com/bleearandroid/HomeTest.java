package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.ear.ble.com.until.BlueDatabase;
import android.ear.ble.com.until.Untils;
import android.ear.ble.com.view.CircularSeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import ear.ble.com.bleear.logo.R;

/** Volume and mode on the home screen, with a left and a right earpiece connected. */
public class HomeTest extends EarTestBase {

    @Test
    public void dragOnTheRingSetsTheVolumeOfBothEarpieces() {
        connectPair();
        HomeActivity screen = home.get();
        CircularSeekBar bar = screen.findViewById(R.id.circular_sekbar);
        // Both earpieces report volume 8, which the ring shows.
        assertEquals(8, bar.getProgress());

        // from the top of the ring a quarter turn clockwise: 15 / 4, rounded
        drag(bar, bar.getWidth() / 2f, 0, bar.getWidth(), bar.getHeight() / 4f, bar.getWidth(), bar.getHeight() / 2f);
        assertEquals(4, bar.getProgress());
        // 4 of 15 is 26.7 percent, shown as 26%.
        assertEquals("26%", ((TextView) screen.findViewById(R.id.seekbar_value)).getText().toString());
        assertTrue(got(right, bytes(0x55, 0x20, 0x02, 0x01, 0x04, 0x27)));
        assertEquals(8, left.volume);
        // The left earpiece still holds 8 until its delayed write arrives.
        waitFor(() -> left.volume == 4);
        assertEquals(4, right.volume);
        assertEquals(4, BlueDatabase.getInstance(app).getVolumeData(left.mac));
        assertEquals(4, BlueDatabase.getInstance(app).getVolumeData(right.mac));
    }

    @Test
    public void upAndDownOnOneSideStepWithinTheRange() {
        connectPair();
        HomeActivity screen = home.get();
        CircularSeekBar bar = screen.findViewById(R.id.circular_sekbar);
        // Choosing the left side keeps the step buttons off the right earpiece, which stays at 8.
        screen.findViewById(R.id.left_button).performClick();
        for (int i = 0; i < 8; i++) {
            screen.findViewById(R.id.up_button).performClick();
        }
        // Eight steps up from 8 reach 15, the top. Sixteen steps down from there would pass below
        // zero, but the volume stops at 0.
        assertEquals(15, left.volume);
        assertEquals(15, bar.getProgress());
        for (int i = 0; i < 16; i++) {
            screen.findViewById(R.id.down_button).performClick();
        }
        assertEquals(0, left.volume);
        assertEquals(0, bar.getProgress());
        assertEquals(8, right.volume);
    }

    @Test
    public void earpieceWithStepControlDisablesTheRing() {
        // With step control on the left earpiece, the ring shows 0% and ignores drags, while the
        // up button still moves the volume from 8 to 9.
        left.controlMethod = 0;
        connectPair();
        HomeActivity screen = home.get();
        CircularSeekBar bar = screen.findViewById(R.id.circular_sekbar);
        assertEquals(0, bar.getProgress());
        assertEquals("0%", ((TextView) screen.findViewById(R.id.seekbar_value)).getText().toString());
        drag(bar, bar.getWidth() / 2f, 0, bar.getWidth(), bar.getHeight() / 2f);
        assertEquals(0, bar.getProgress());

        screen.findViewById(R.id.left_button).performClick();
        screen.findViewById(R.id.up_button).performClick();
        assertTrue(got(left, bytes(0x55, 0x20, 0x02, 0x00, 0x01, 0x23)));
        assertEquals(9, left.volume);
    }

    @Test
    public void modeButtonCyclesTheModesWithTheirNames() {
        left.preset = 3;
        right.preset = 3;
        // A name saved under p3 replaces the third mode's default title.
        app.getSharedPreferences("userdata", Context.MODE_PRIVATE).edit().putString("p3", "Street").commit();
        connectPair();
        HomeActivity screen = home.get();
        TextView title = screen.findViewById(R.id.model_title);

        screen.findViewById(R.id.exchange_button).performClick();
        assertEquals("Mode 2", title.getText().toString());
        assertTrue(got(left, bytes(0x55, 0x21, 0x01, 0x02, 0x24)));
        assertEquals(5, left.preset);
        waitFor(() -> right.preset == 5);

        screen.findViewById(R.id.exchange_button).performClick();
        assertEquals("Street", title.getText().toString());
        screen.findViewById(R.id.exchange_button).performClick();
        screen.findViewById(R.id.exchange_button).performClick();
        // Four presses bring the title back to Mode 1 and the preset back to 3, so the button
        // cycles through four modes.
        assertEquals("Mode 1", title.getText().toString());
        assertTrue(got(left, bytes(0x55, 0x21, 0x01, 0x01, 0x23)));
        assertEquals(3, left.preset);
    }

    @Test
    public void dragDownStepsAnEarpieceInStepControlDown() {
        right.controlMethod = 0;
        connectPair();
        CircularSeekBar bar = home.get().findViewById(R.id.circular_sekbar);
        // the left earpiece's report put the ring at 8; the drag ends at 4
        drag(bar, bar.getWidth() / 2f, 0, bar.getWidth(), bar.getHeight() / 4f, bar.getWidth(), bar.getHeight() / 2f);
        // The right earpiece, in step control, gets a single step-down frame rather than a value,
        // going from 8 to 7.
        assertTrue(got(right, bytes(0x55, 0x20, 0x02, 0x00, 0x00, 0x22)));
        assertEquals(7, right.volume);
    }

    @Test
    public void bothStepsGoOnAfterAPauseAndWhenTheRightEarpieceIsLost() throws Exception {
        connectPair();
        HomeActivity screen = home.get();
        screen.findViewById(R.id.down_button).performClick();
        // Without a side chosen, the down button steps both earpieces, left first.
        assertEquals(7, left.volume);
        // the pause drops the right half that was due a second later
        home.pause();
        home.resume();
        screen.findViewById(R.id.down_button).performClick();
        assertEquals(6, left.volume);

        right.goOutOfRange();
        idle();
        Thread.sleep(1500);
        idle();
        // The right earpiece stays at 8 because the half due after the pause was dropped and the
        // next one found it out of range.
        assertEquals(8, right.volume);
    }

    @Test
    public void bothStepUpReportsOneCountForItsTwoWrites() {
        connectPair();
        home.get().findViewById(R.id.up_button).performClick();
        waitFor(() -> right.volume == 9);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Bugtags");
        // The feedback checked is the last line logged under that tag, which must carry a count of
        // 0 for each side.
        String feedback = logs.get(logs.size() - 1).msg;
        assertTrue(feedback, feedback.contains("left=count = 0 ") && feedback.contains("right=count = 0 "));
    }

    @Test
    public void earpieceBackInRangeIsAskedForItsStatusOffTheUiThread() {
        connectPair();
        left.goOutOfRange();
        idle();
        // Clearing the received frames lets the checks below see only what is sent after the
        // reconnect.
        left.received.clear();
        // Home's own scan connects the remembered earpiece again
        left.comeInRange();
        idle();
        assertTrue(left.isConnected());
        // Just after idle the status request has not yet arrived, since it is sent from another
        // thread; waitFor then sees it come in.
        assertFalse(got(left, Untils.getStatusData()));
        waitFor(() -> got(left, Untils.getStatusData()));
    }

    @Test
    public void scanRefusedWhileBluetoothIsOffStartsWhenHomeReturns() {
        connectPair();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth off, and no LE scans while it is off
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        left.goOutOfRange();
        idle();
        // With Bluetooth off and LE scans unavailable, losing the left earpiece starts no scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        home.pause();
        home.resume();
        // Resuming Home starts the scan that was refused earlier.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void modeButtonBeforeTheServiceIsBoundOnlyChangesTheTitle() {
        startApp();
        beforeTheServiceIsBound(() -> home.get().findViewById(R.id.exchange_button).performClick());
        // With no service bound, the mode button must still move the title on without failing.
        assertEquals("Mode 2", ((TextView) home.get().findViewById(R.id.model_title)).getText().toString());
    }
}
