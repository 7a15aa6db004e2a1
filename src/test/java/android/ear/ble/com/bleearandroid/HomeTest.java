package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.ear.ble.com.until.BlueDatabase;
import android.ear.ble.com.view.CircularSeekBar;
import android.widget.TextView;

import org.junit.Test;

import ear.ble.com.bleear.logo.R;

/** Volume and mode on the home screen, with a left and a right earpiece connected. */
public class HomeTest extends EarTestBase {

    @Test
    public void dragOnTheRingSetsTheVolumeOfBothEarpieces() {
        connectPair();
        HomeActivity screen = home.get();
        CircularSeekBar bar = screen.findViewById(R.id.circular_sekbar);
        assertEquals(8, bar.getProgress());

        // from the top of the ring a quarter turn clockwise: 15 / 4, rounded
        drag(bar, bar.getWidth() / 2f, 0, bar.getWidth(), bar.getHeight() / 4f, bar.getWidth(), bar.getHeight() / 2f);
        assertEquals(4, bar.getProgress());
        assertEquals("26%", ((TextView) screen.findViewById(R.id.seekbar_value)).getText().toString());
        assertTrue(got(right, bytes(0x55, 0x20, 0x02, 0x01, 0x04, 0x27)));
        assertEquals(8, left.volume);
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
        screen.findViewById(R.id.left_button).performClick();
        for (int i = 0; i < 8; i++) {
            screen.findViewById(R.id.up_button).performClick();
        }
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
        assertEquals("Mode 1", title.getText().toString());
        assertTrue(got(left, bytes(0x55, 0x21, 0x01, 0x01, 0x23)));
        assertEquals(3, left.preset);
    }
}
