/*
 * Runs whole user jobs against a CloudServer loaded from the accounts file. Helpers type into the
 * Account screen and pick from the location dialog, and loggedInAndConnected chains a login run
 * into a second, paired run of the app. Tests then check the stored files, the preferences, the
 * toasts and the readings the server recorded. Every test gets a fresh AppRun, because JUnit
 * builds a new instance per test method, and tearDown finishes any activity left running.
 */
package com.taltetia.taltetia919interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltetia.taltetia919interface.data.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import standin.CloudServer;
import standin.Phone;

/**
 * The jobs that reach the cloud stand-in: account, create account, HHT validation, logging,
 * upload, and About with its reset.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private final AppRun app = new AppRun();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer(0, "stubs/standin/cloud-accounts.txt");
    }

    @After
    public void tearDown() {
        // The controller is null when a test finished the app itself or never started it.
        if (app.controller != null) {
            app.finish();
        }
        cloud.stop();
    }

    private static SharedPreferences preferences() {
        // The default preferences, where the tests check "password", "location_index" and "cloud".
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void type(int id, String text) {
        ((EditText) app.view(id)).setText(text);
    }

    /** Logs in from the Account screen; the first location becomes the default. */
    private void logIn(String password) {
        app.drawer(MainActivity.POSITION_ACCOUNT);
        type(R.id.edittext_account_cloud_url, cloud.url());
        type(R.id.edittext_account_account_name, "demo");
        type(R.id.edittext_account_account_number, "1001");
        type(R.id.edittext_account_password, password);
        app.tap(R.id.button_account_submit);
        // Gives the login time to finish; a successful login then shows the location dialog.
        Phone.pass(1);
    }

    private void chooseLocation(int index) {
        ListView locations = ((android.app.AlertDialog) AppRun.dialog()).getListView();
        // A null row view is enough for the dialog's list to take the click at this index.
        locations.performItemClick(null, index, index);
        Phone.pass(0.5);
    }

    /** Logged in and back at the start, paired with the thermometer, which gets validated. */
    private void loggedInAndConnected() {
        app.start(true);
        // The first run logs in and keeps location 1 as the default. The second run starts paired,
        // so the thermometer is validated once its model and serial numbers are read.
        logIn("demo123");
        chooseLocation(1);
        app.finish();
        app.connected();
    }

    @Test
    public void accountLogsInAndAsksForDefaultLocation() {
        app.start(true);
        logIn("demo123");

        assertTrue(AppRun.file("account.context").exists());
        assertTrue(AccountManager.getInstance(app.main).loggedIn());
        // The login is kept in account.context, and the password is never put in the preferences.
        assertFalse(preferences().contains("password"));
        assertEquals("Select default account location", AppRun.alert().getTitle().toString());
        // The demo account offers three locations.
        assertEquals(3, ((android.app.AlertDialog) AppRun.dialog()).getListView().getCount());
        chooseLocation(1);
        // The chosen row index is what gets stored.
        assertEquals(1, preferences().getInt("location_index", -1));
    }

    @Test
    public void accountWithWrongPasswordShowsCloudMessage() {
        app.start(true);
        logIn("wrong");

        assertEquals("Invalid user name, password or account number.", AppRun.toast());
        assertFalse(AccountManager.getInstance(app.main).loggedIn());
        // A refused login writes no account file.
        assertFalse(AppRun.file("account.context").exists());
    }

    @Test
    public void createAccountRegistersOrShowsCloudMessage() {
        app.start(true);
        logIn("demo123");
        // Picking a location closes the dialog before Create Account opens.
        chooseLocation(0);
        app.drawer(MainActivity.POSITION_CREATE_ACCOUNT);

        type(R.id.edittext_create_account_name, "newuser");
        type(R.id.edittext_create_account_email, "new@example.com");
        app.tap(R.id.button_create_account_submit);
        Phone.pass(1);
        assertEquals("Successfully registered new user! Please check your email for account details.", AppRun.toast());
        assertTrue(AccountManager.getInstance(app.main).loggedIn());

        type(R.id.edittext_create_account_name, "other");
        // This e-mail address is already in the accounts file, so the server's refusal is shown as
        // a toast.
        type(R.id.edittext_create_account_email, "demo@example.com");
        app.tap(R.id.button_create_account_submit);
        Phone.pass(1);
        assertEquals("E-mail address already registered.", AppRun.toast());
    }

    @Test
    public void serialNumberValidatesHhtWhenLoggedIn() throws Exception {
        loggedInAndConnected();

        assertTrue(AccountManager.getInstance(app.main).HHTValidated());
        // The stored name is the model and serial joined by a space.
        assertEquals("HHT-2 SN000123", ((HHTContext) AppRun.read("hht.context")).getHHTName());
    }

    @Test
    public void loggingShowsReadingsAndLogsToCloud() {
        // Mode 2 is Fahrenheit: the screen shows °F and the upload sends "F".
        app.hht.setChannelReadings(21.5f, -3.25f, 2);
        loggedInAndConnected();
        app.drawer(MainActivity.POSITION_LOGGING);
        // Before the first reading arrives, there is nothing to log.
        app.tap(R.id.button_logging_log);
        assertEquals("No reading received yet", AppRun.toast());
        assertTrue(cloud.readings().isEmpty());
        // Gives the first reading time to arrive.
        Phone.pass(2);

        assertEquals("demo", app.text(R.id.textview_logging_account));
        assertEquals("HHT-2", app.text(R.id.textview_logging_model_number));
        assertEquals("SN000123", app.text(R.id.textview_logging_serial_number));
        // Three decimals on screen, while the upload at 641 sends "21.5".
        assertEquals("21.500 \u00B0F", app.text(R.id.textview_logging_temperature_1));
        assertEquals("-3.250 \u00B0F", app.text(R.id.textview_logging_temperature_2));
        Spinner locations = app.view(R.id.spinner_logging_location);
        // Kitchen is the location at index 1, chosen in loggedInAndConnected.
        assertEquals("Kitchen", locations.getSelectedItem());

        app.tap(R.id.button_logging_log);
        Phone.pass(1);

        // Only the newest recorded reading is checked.
        Map<String, String> reading = cloud.readings().get(cloud.readings().size() - 1);
        assertEquals("21.5", reading.get("channel_1_reading"));
        assertEquals("-3.25", reading.get("channel_2_reading"));
        assertEquals("F", reading.get("units"));
    }

    @Test
    public void loggingRefusesWithoutLoginValidationOrLocation() {
        // The refusals come in the order of the checks: no login, then no validation, then no
        // valid location.
        app.start(true);
        app.drawer(MainActivity.POSITION_LOGGING);
        app.tap(R.id.button_logging_log);
        assertEquals("User account is not logged in", AppRun.toast());

        logIn("demo123");
        chooseLocation(0);
        app.drawer(MainActivity.POSITION_LOGGING);
        app.tap(R.id.button_logging_log);
        assertEquals("HHT is not validated", AppRun.toast());

        app.finish();
        app.connected();
        // The server is stopped before Logging opens, and the later tap is refused with the
        // location message.
        cloud.stop();
        app.drawer(MainActivity.POSITION_LOGGING);
        Phone.pass(1);
        app.tap(R.id.button_logging_log);
        assertEquals("Invalid location selected", AppRun.toast());
    }

    @Test
    public void uploadSendsKeptReadingsWithTheirUnits() throws Exception {
        // Modes 1, 2, 4 and 3 are uploaded as units C, F, K and C, as the loop checks.
        app.logged(1, 1f, 2f, 1).logged(2, 3f, 4f, 2).logged(3, 5f, 6f, 4).logged(4, 7f, 8f, 3);
        loggedInAndConnected();
        // Gives the upload of all four kept readings time to finish.
        Phone.pass(20);

        List<Map<String, String>> readings = cloud.readings();
        assertEquals(4, readings.size());
        String[] units = {"C", "F", "K", "C"};
        for (int i = 0; i < 4; i++) {
            assertEquals(String.format("2026-03-15 %02d:05:09", i + 1), readings.get(i).get("time_stamp"));
            assertEquals(units[i], readings.get(i).get("units"));
        }
        // Readings that were uploaded leave the kept list empty.
        assertEquals(0, ((List<?>) AppRun.read("datapackets.context")).size());
    }

    @Test
    public void aboutListsVersionAndContactsAndResets() throws Exception {
        // The pairing and hht.context are written first, so Reset has files to delete.
        app.paired().stored("hht.context", new HHTContext("uuid", "name"));
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        ListView list = about.get().findViewById(R.id.listViewAbout);
        String[] expected = {"Build version 1.0", "Terms of service", "Website http://www.vendor.example",
                "Email sales@vendor.example", "Reset"};
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // text1 and text2 are joined and trimmed, so a row with an empty text2, such as
            // "Reset", compares as its text1 alone.
            String text = ((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText();
            assertEquals(expected[i], text.trim());
        }
        // commit writes synchronously, so the Reset below finds "cloud" already there.
        preferences().edit().putString("cloud", cloud.url()).commit();

        // Row 4 is Reset; the negative button keeps everything.
        list.performItemClick(null, 4, 4);
        AppRun.answer(android.R.id.button2);
        assertTrue(AppRun.file("ble.context").exists());

        list.performItemClick(null, 4, 4);
        // The positive button deletes the pairing, hht.context and the preferences.
        AppRun.answer(android.R.id.button1);
        assertFalse(AppRun.file("ble.context").exists());
        assertFalse(AppRun.file("hht.context").exists());
        assertFalse(preferences().contains("cloud"));
        assertEquals("All data of the app has been deleted.",
                ((TextView) AppRun.dialog().findViewById(android.R.id.message)).getText().toString());
    }
}
