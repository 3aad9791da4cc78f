// A stand-in for the phone the app runs on: what Android gives the app under Robolectric.
// Bluetooth is on, the device has FEATURE_BLUETOOTH_LE, the location permission is granted or
// refused, BluetoothLEService is created and bound for real when the app binds it, and time passes
// on the main looper while the thermometer advertises and the app's background work finishes. Its
// permission prompt answers the app's pending request through the activity's own result path.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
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

    /**
     * Answers the activity's pending permission request as the phone's prompt does: allowed, the
     * permissions are granted. The result reaches the activity as the prompt's activity result,
     * which ends the pending request, so the app can ask again.
     */
    public static void answerPermissionRequest(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !(Boolean) ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest")) {
            throw new IllegalStateException("no permission request pending");
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, result);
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
