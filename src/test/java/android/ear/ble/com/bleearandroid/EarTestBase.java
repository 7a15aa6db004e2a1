package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.ear.ble.bleandroidframework.BluetoothLeService;
import android.ear.ble.com.until.BlueDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import earpiece.StandInEarpiece;

/**
 * Each test runs in a fresh app: the database singleton of the last test is dropped, Bluetooth is
 * on and location is granted, as on a phone that has used the app before.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EarTestBase {
    protected MyApplication app;
    protected BluetoothLeService service;
    protected StandInEarpiece left;
    protected StandInEarpiece right;
    protected ActivityController<HomeActivity> home;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        Field instance = BlueDatabase.class.getDeclaredField("dbManager");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((BlueDatabase) instance.get(null)).close();
            instance.set(null, null);
        }
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // HomeActivity, the launcher, creates it with the app's context before anything else uses it
        BlueDatabase.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        idle();
        service = app.m_blueService;
        left = new StandInEarpiece("Bluetooth L", "00:11:22:33:44:01");
        right = new StandInEarpiece("Bluetooth R", "00:11:22:33:44:02");
    }

    @After
    public void closeScreens() throws Exception {
        // the service restores trims in an AsyncTask a second after each status report: let it end first
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
        Collections.reverse(opened);
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
        idle();
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        idle();
        return controller;
    }

    protected <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app, screen)).get();
    }

    /** Starts the app: Home, whose first resume opens Search, which then has the front. */
    protected SearchActivity startApp() {
        home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        Intent search = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        return open(SearchActivity.class, search).get();
    }

    protected void connectPair() {
        connect(left, right);
    }

    /** The earpieces were saved as left and right before; the app connects them as they come in range. */
    protected void connect(StandInEarpiece... earpieces) {
        for (StandInEarpiece earpiece : earpieces) {
            BlueDatabase.getInstance(app).insertRecordData(earpiece.mac, earpiece == left ? 0 : 1);
        }
        startApp();
        for (StandInEarpiece earpiece : earpieces) {
            earpiece.comeInRange();
            // the status report has been read once the earpiece's model is known
            waitFor(() -> service.getBleData(earpiece.mac) != null && service.getBleData(earpiece.mac).getModel() == earpiece.model);
        }
        opened.remove(opened.size() - 1).close();
        home.resume();
        idle();
    }

    /** Runs the step as a screen does before the app has bound its service, as after a process restore. */
    protected void beforeTheServiceIsBound(Runnable step) {
        BluetoothLeService bound = app.m_blueService;
        app.m_blueService = null;
        try {
            step.run();
        } finally {
            app.m_blueService = bound;
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; timers and background tasks of the app run on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in 5 s", condition.getAsBoolean());
    }

    /** A finger put down on the view at the first point, moved through the others and lifted at the last. */
    protected static void drag(View view, float... xy) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    protected static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    protected static boolean got(StandInEarpiece earpiece, byte[] frame) {
        for (byte[] bytes : earpiece.received) {
            if (Arrays.equals(bytes, frame)) {
                return true;
            }
        }
        return false;
    }
}
