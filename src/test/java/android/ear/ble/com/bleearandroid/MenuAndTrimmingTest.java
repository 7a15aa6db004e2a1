/*
 * Drives the menu and the trimming screen against the left and right earpieces, and checks which
 * screens the menu starts, when the trimming entry stays shut, how the six-key code unlocks the
 * trim rows, and which frames each trim press writes to which earpiece. The expected frames follow
 * the earpiece layout of 0x55, command, length, payload and checksum. The checksum is the low byte
 * of command plus length plus payload. Each test sets earpiece state or connects the pair before
 * it opens a screen.
 */
package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.ear.ble.com.until.BlueDatabase;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;


import ear.ble.com.bleear.logo.R;

public class MenuAndTrimmingTest extends EarTestBase {

    /**
     * Clicks a menu entry and returns the class name of the activity it started.
     * getNextStartedActivity also takes that intent off Robolectric's queue, so each call sees
     * only the start caused by its own click.
     */
    private String clickAndGetStarted(MenuActivity menu, int entry) {
        menu.findViewById(entry).performClick();
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        connectPair();
        MenuActivity menu = open(MenuActivity.class);
        // The fifth entry is hidden in this state, so only entries one to four are clicked below.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.menu_layout_5).getVisibility());
        assertEquals(TrimmingAvtivity.class.getName(), clickAndGetStarted(menu, R.id.menu_layout_1));
        assertEquals(BatteryActivity.class.getName(), clickAndGetStarted(menu, R.id.menu_layout_2));
        assertEquals(HelpMenuActivity.class.getName(), clickAndGetStarted(menu, R.id.menu_layout_3));
        // The fourth entry starts no screen; instead it finishes the menu itself.
        menu.findViewById(R.id.menu_layout_4).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void trimmingStaysShutWhileAnEarpieceIsInModel0() {
        // With preset 1, the left earpiece's status report carries (1 - 1) / 2 = 0 trim rows, and
        // the first entry then starts no activity at all.
        left.preset = 1;
        connectPair();
        MenuActivity menu = open(MenuActivity.class);
        menu.findViewById(R.id.menu_layout_1).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void menuOpenedBeforeTheServiceIsBoundKeepsTrimmingShut() {
        // The first entry also starts nothing when the menu opens before the app has bound its
        // service.
        beforeTheServiceIsBound(() -> {
            MenuActivity menu = open(MenuActivity.class);
            menu.findViewById(R.id.menu_layout_1).performClick();
            assertNull(shadowOf(menu).getNextStartedActivity());
        });
    }

    /**
     * Opens the trimming screen with an explicit intent and unlocks it with the six keys.
     */
    private TrimmingAvtivity openTrimmingWithCode() {
        return openTrimmingWithCode(open(TrimmingAvtivity.class, new Intent(app, TrimmingAvtivity.class)));
    }

    /**
     * Takes a controller so that a caller can keep it for pause and resume. The screen starts
     * locked with the code panel shown, and clicking key_1 to key_6 in order swaps the code panel
     * for the main layout.
     */
    private TrimmingAvtivity openTrimmingWithCode(ActivityController<TrimmingAvtivity> controller) {
        TrimmingAvtivity trimming = controller.get();
        assertEquals(View.INVISIBLE, trimming.findViewById(R.id.main_layout).getVisibility());
        for (int key : new int[] {R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6}) {
            trimming.findViewById(key).performClick();
        }
        assertEquals(View.VISIBLE, trimming.findViewById(R.id.main_layout).getVisibility());
        assertEquals(View.INVISIBLE, trimming.findViewById(R.id.pwd_layout).getVisibility());
        return trimming;
    }

    @Test
    public void codeOpensTheRowsOfTheModelAndUpWritesTheTrim() {
        // Preset 5 gives (5 - 1) / 2 = 2 trims in each status report, so only rows one and two of
        // the four are shown.
        left.preset = 5;
        right.preset = 5;
        connectPair();
        TrimmingAvtivity trimming = openTrimmingWithCode();
        assertEquals(View.VISIBLE, trimming.findViewById(R.id.trimming_layout_one).getVisibility());
        assertEquals(View.VISIBLE, trimming.findViewById(R.id.trimming_layout_two).getVisibility());
        assertEquals(View.INVISIBLE, trimming.findViewById(R.id.trimming_layout_three).getVisibility());
        assertEquals(View.INVISIBLE, trimming.findViewById(R.id.trimming_layout_four).getVisibility());

        // Choosing the left side first makes the press below reach the left earpiece alone.
        trimming.findViewById(R.id.left_button).performClick();
        trimming.findViewById(R.id.trimming_up_one).performClick();
        // Frame 0x22 with payload (0, 2) sets raw trim 0 to 2. The checksum is 0x22 + 0x02 + 0x00
        // + 0x02 = 0x26.
        assertTrue(got(left, bytes(0x55, 0x22, 0x02, 0x00, 0x02, 0x26)));
        assertEquals(2, left.trims[0]);
        assertEquals(0, right.trims[0]);
        // The database keeps "1" for the left earpiece's first row, while the earpiece holds the
        // raw value 2.
        assertEquals("1", BlueDatabase.getInstance(app).getTrimValue(left.mac).get(BlueDatabase.VALUE1));
    }

    @Test
    public void compressionOnTheRightReachesTheRightEarpiece() {
        connectPair();
        TrimmingAvtivity trimming = openTrimmingWithCode();
        trimming.findViewById(R.id.right_button).performClick();
        trimming.findViewById(R.id.trimming_up_four).performClick();
        // Row four is trim index 3, the compression, so the payload is (3, 2) and the checksum is
        // 0x22 + 0x02 + 0x03 + 0x02 = 0x29.
        assertTrue(got(right, bytes(0x55, 0x22, 0x02, 0x03, 0x02, 0x29)));
        assertEquals(2, right.trims[3]);
        assertEquals(0, left.trims[3]);
    }

    @Test
    public void bothEarsCompressionReachesEachEarpiece() {
        connectPair();
        TrimmingAvtivity trimming = openTrimmingWithCode();
        // With neither side chosen, one press is meant for both earpieces.
        trimming.findViewById(R.id.trimming_up_four).performClick();
        assertEquals(2, left.trims[3]);
        // the right half follows a second later
        waitFor(() -> right.trims[3] == 2);
        // The left value is checked again to show that the delayed right half does not change it.
        assertEquals(2, left.trims[3]);
    }

    @Test
    public void bothEarsPressIsTakenAgainAfterAPause() {
        connectPair();
        // The controller is kept so that the test can pause and resume the same screen.
        ActivityController<TrimmingAvtivity> controller = open(TrimmingAvtivity.class, new Intent(app, TrimmingAvtivity.class));
        TrimmingAvtivity trimming = openTrimmingWithCode(controller);
        trimming.findViewById(R.id.trimming_up_one).performClick();
        assertEquals(2, left.trims[0]);
        // the pause drops the right half that was due a second later
        controller.pause();
        controller.resume();
        trimming.findViewById(R.id.trimming_up_one).performClick();
        // Each press raises the raw value by 2, so the second press after resuming takes the left
        // value from 2 to 4.
        assertEquals(4, left.trims[0]);
    }
}
