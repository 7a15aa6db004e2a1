/*
 * Checks the side screen. Choosing a side and saving writes frame 0x23 to the earpiece and records
 * its address under side 0 for left or 1 for right. Saving also updates the application's left and
 * right maps and the service's addresses. Further tests cover a side already held by the other
 * earpiece, switching sides, a screen opened before the service is bound, and duplicate records in
 * the database.
 */
package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.ear.ble.com.dialog.BleTipDialog;
import android.ear.ble.com.until.BlueDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import ear.ble.com.bleear.logo.R;

public class SettingTest extends EarTestBase {

    @Test
    public void savingLeftSendsTheSideAndRemembersIt() {
        SearchActivity search = startApp();
        left.comeInRange();
        idle();
        // The side screen is reached as a user would reach it, by tapping the unknown earpiece and
        // taking the intent the search screen starts.
        shadowOf((ListView) search.findViewById(R.id.device_list)).performItemClick(0);
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent intent = shadowOf(search).getNextStartedActivity();
        SettingActivity setting = open(SettingActivity.class, intent).get();

        setting.findViewById(R.id.left_button).performClick();
        setting.findViewById(R.id.save_button).performClick();
        // Payload 1 marks the left side, and the checksum is 0x23 + 0x01 + 0x01 = 0x25.
        assertTrue(got(left, bytes(0x55, 0x23, 0x01, 0x01, 0x25)));
        assertEquals(1, left.earPosition);
        assertEquals(Collections.singletonList(left.mac), BlueDatabase.getInstance(app).getRecordData(0));
        assertTrue(app.m_leftMacMap.containsKey(left.mac));
        assertEquals(left.mac, service.getLeftAddress());
        // The service keeps side 0 for left, while the earpiece itself holds 1, the value sent in
        // the frame.
        assertEquals(0, service.getBleData(left.mac).getEarPosition());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void sideHeldByTheOtherEarpieceIsRefused() {
        connectPair();
        Intent intent = new Intent(app, SettingActivity.class).putExtra("address", right.mac);
        SettingActivity setting = open(SettingActivity.class, intent).get();
        // The frame count taken here later shows that the refusal writes nothing to the right
        // earpiece.
        int frames = right.received.size();

        setting.findViewById(R.id.left_button).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof BleTipDialog && tip.isShowing());
        assertEquals("This side is already taken by another earpiece",
                ((TextView) tip.findViewById(R.id.title_textview)).getText().toString());
        // The left side still belongs to the left earpiece, and the right earpiece is not added to
        // the left map.
        assertEquals(left.mac, service.getLeftAddress());
        assertFalse(app.m_leftMacMap.containsKey(right.mac));
        assertEquals(frames, right.received.size());
    }

    @Test
    public void switchMovesTheEarpieceToTheOtherSide() {
        BlueDatabase database = BlueDatabase.getInstance(app);
        database.insertRecordData(left.mac, 0);
        startApp();
        left.comeInRange();
        idle();
        Intent intent = new Intent(app, SettingActivity.class).putExtra("address", left.mac);
        SettingActivity setting = open(SettingActivity.class, intent).get();

        // Switch moves the remembered left earpiece to the right side. The frame carries payload
        // 2, with checksum 0x23 + 0x01 + 0x02 = 0x26.
        setting.findViewById(R.id.switch_button).performClick();
        setting.findViewById(R.id.save_button).performClick();
        assertTrue(got(left, bytes(0x55, 0x23, 0x01, 0x02, 0x26)));
        assertEquals(left.mac, service.getRightAddress());
        assertEquals("", service.getLeftAddress());
        // The record moves from side 0 to side 1, and the left and right maps follow it.
        assertEquals(Collections.singletonList(left.mac), database.getRecordData(1));
        assertTrue(database.getRecordData(0).isEmpty());
        assertFalse(app.m_leftMacMap.containsKey(left.mac));
        assertTrue(app.m_rightMacMap.containsKey(left.mac));
    }

    @Test
    public void sideScreenOpenedBeforeTheServiceIsBoundStillSaves() {
        beforeTheServiceIsBound(() -> {
            Intent intent = new Intent(app, SettingActivity.class).putExtra("address", left.mac);
            SettingActivity setting = open(SettingActivity.class, intent).get();
            // Saving without choosing a side still closes the screen when the service was not
            // bound at open.
            setting.findViewById(R.id.save_button).performClick();
            assertTrue(setting.isFinishing());
        });
    }

    @Test
    public void savingTheSameSideTwiceKeepsOneRecord() {
        BlueDatabase database = BlueDatabase.getInstance(app);
        database.insertRecordData(left.mac, 0);
        // The second insert of the same address and side adds no second row.
        database.insertRecordData(left.mac, 0);
        assertEquals(Collections.singletonList(left.mac), database.getRecordData(0));
    }
}
