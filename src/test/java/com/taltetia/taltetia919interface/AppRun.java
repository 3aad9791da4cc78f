/*
 * Drives MainActivity under Robolectric the way a user would. The constructor clears static
 * account and error state. Builder methods log readings on the Thermometer and write stored files,
 * and they have to run before start() launches the activity. Later helpers open drawer screens,
 * tap views, answer dialogs and read toasts, and each of them calls Phone.pass after its action
 * before returning.
 */
package com.taltetia.taltetia919interface;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetia.taltetia919interface.data.AccountManager;
import com.taltetia.taltetia919interface.data.JSONParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.LocalDateTime;

import standin.Phone;
import standin.Thermometer;

/**
 * The app started as the phone would start it, with the thermometer stand-in nearby.
 */
class AppRun {
    /**
     * Written into the pairing by paired() and compared with the Device screen's address.
     */
    static final String ADDRESS = "C4:7F:51:0A:19:19";

    /**
     * Tests read back its name "HHT", model "HHT-2" and serial "SN000123".
     */
    final Thermometer hht = new Thermometer("HHT", ADDRESS, -60, "HHT-2", "SN000123");
    ActivityController<MainActivity> controller;
    MainActivity main;

    AppRun() {
        // The app keeps these in static fields, which outlive one test.
        AccountManager.destroyInstance();
        // A fresh AccountContext, so no login carries over from an earlier test.
        AccountContext.AccountContextInstance = new AccountContext();
        JSONParser.ErrorResponse = null;
    }

    /** Logs a reading on the thermometer, hour h of 2026-03-15. */
    AppRun logged(int h, float t1, float t2, int mode) {
        // Each reading is stamped at minute 5, second 9 of hour h, so h = 1 is uploaded as
        // 01:05:09.
        hht.log(new Thermometer.Reading(LocalDateTime.of(2026, 3, 15, h, 5, 9), t1, t2, mode));
        return this;
    }

    /** Stores the pairing with the thermometer, as the Pairing screen does. */
    AppRun paired() {
        BLEContext context = new BLEContext();
        context.setDeviceName("HHT");
        context.setDeviceAddress(ADDRESS);
        // Written under the same file name the app reads, so start() finds the pairing.
        return stored("ble.context", context);
    }

    AppRun stored(String name, Serializable object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(name)))) {
            out.writeObject(object);
        } catch (IOException e) {
            // Wrapped as unchecked, so builder chains need no throws clause.
            throw new IllegalStateException(e);
        }
        return this;
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static Object read(String name) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)))) {
            return in.readObject();
        }
    }

    AppRun start(boolean locationGranted) {
        // Set up before the activity is built, so the permission answer and the thermometer are in
        // place when it starts.
        Phone.setUp(locationGranted, hht);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Phone.pass(0.5);
        return this;
    }

    /** Starts paired: scan, connect, then model number, serial number and the reading count. */
    AppRun connected() {
        paired().start(true);
        // 13 s covers the scan, the connection and the three reads.
        Phone.pass(13);
        return this;
    }

    void drawer(int position) {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Clicks with the row view taken from the drawer's own adapter, as a real tap would.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        Phone.pass(0.5);
    }

    Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    String title() {
        return main.getSupportActionBar().getTitle().toString();
    }

    <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void tap(int id) {
        main.findViewById(id).performClick();
        Phone.pass(0.5);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The latest platform AlertDialog (or ProgressDialog), for its title and message. */
    static ShadowAlertDialog alert() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return shadowOf((AlertDialog) dialog());
    }

    /** Answers the dialog shown: button1 is the positive button, button2 the negative. */
    static void answer(int button) {
        dialog().findViewById(button).performClick();
        Phone.pass(0.5);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void finish() {
        controller.pause().stop().destroy();
        // Cleared so tearDown methods can tell the activity is already gone.
        controller = null;
        Phone.pass(0.5);
    }
}
