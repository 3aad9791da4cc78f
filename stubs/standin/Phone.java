// A stand-in for the phone the app runs on: what Android gives the app under Robolectric.
// Bluetooth is on, the device has FEATURE_BLUETOOTH_LE, the location permission is granted or
// refused, BluetoothLEService is created and bound for real when the app binds it, and time passes
// on the main looper while the thermometer advertises and the app's background work finishes.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

public class Phone {
    private static final long STEP_MS = 100;

    private static Thermometer sThermometer;

    /**
     * Sets the phone up for a run; the thermometer (or null) advertises while time passes.
     */
    public static void setUp(boolean locationGranted, Thermometer thermometer) {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        sThermometer = thermometer;
        if (thermometer != null) {
            thermometer.install();
        }
    }

    public static BluetoothAdapter adapter() {
        Application app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Lets the given seconds pass on the main looper in steps of 100 ms. Each second the
     * thermometer advertises to the scans running; each step also lets the app's background
     * tasks (cloud requests) finish.
     */
    public static void pass(double seconds) {
        long steps = Math.round(seconds * 1000 / STEP_MS);
        for (long i = 0; i < steps; i++) {
            if (sThermometer != null && (i * STEP_MS) % 1000 == 0) {
                sThermometer.advertise();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            sleep(10);
            settle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits (up to 10 s of real time) for the AsyncTasks running to finish, then delivers their
     * results.
     */
    private static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            sleep(10);
        }
    }

    /**
     * Waits real time, for the parts of the app that run on java.util.Timer.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
