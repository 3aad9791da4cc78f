package com.taltetia.taltetia919interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedList;

import standin.Phone;

/**
 * Start, drawer, pairing and download.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppRun app = new AppRun();

    @After
    public void tearDown() {
        if (app.controller != null) {
            app.finish();
        }
    }

    @Test
    public void startWithoutPairingShowsPairingScreen() {
        app.start(true);

        assertEquals("Pairing", app.title());
        assertTrue(app.screen() instanceof PairingFragment);
    }

    @Test
    public void startWithPairedDeviceInRangeConnects() {
        app.paired().start(true);
        assertEquals("Scanning for paired device...", AppRun.alert().getMessage().toString());

        Phone.pass(6);

        assertTrue(app.main.getConnectionState());
        assertEquals("Interface", app.title());
    }

    @Test
    public void startWithPairedDeviceTooWeakClearsPairing() throws Exception {
        app.hht.setSignal(-80);
        app.paired().start(true);

        Phone.pass(6);

        assertFalse(app.main.getConnectionState());
        assertEquals("Pairing", app.title());
        assertEquals("", ((BLEContext) AppRun.read("ble.context")).getDeviceAddress());
    }

    @Test
    public void drawerShowsEachScreenWithItsTitle() {
        app.start(true);
        String[] titles = {"Interface", "Logging", "Chart", "Clock", "Pairing", "Account", "Create account"};
        Class<?>[] screens = {InterfaceFragment.class, LoggingFragment.class, ChartFragment.class, SetClockFragment.class,
                PairingFragment.class, AccountFragment.class, CreateAccountFragment.class};

        for (int position = 0; position < titles.length; position++) {
            app.drawer(position);
            assertEquals(titles[position], app.title());
            assertEquals(screens[position], app.screen().getClass());
        }
    }

    @Test
    public void pairingListsThermometerPairsAndClears() throws Exception {
        app.start(true);
        ListView list = app.view(R.id.listViewBluetooth);
        // The list is refreshed every second of real time.
        for (int i = 0; i < 20 && list.getAdapter().getCount() == 0; i++) {
            Phone.pass(1);
            Phone.sleep(200);
        }
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("HHT", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals(AppRun.ADDRESS, ((TextView) row.findViewById(R.id.text_address)).getText().toString());
        assertEquals("-60dBm", ((TextView) row.findViewById(R.id.text_rssi)).getText().toString());

        list.performItemClick(row, 0, 0);
        assertEquals("Pair to device HHT at Bluetooth address " + AppRun.ADDRESS + "?", AppRun.alert().getMessage().toString());
        AppRun.answer(android.R.id.button1);
        Phone.pass(1);

        assertEquals(AppRun.ADDRESS, ((BLEContext) AppRun.read("ble.context")).getDeviceAddress());
        assertTrue(app.main.getConnectionState());
        Phone.pass(6);
        assertEquals("HHT-2", app.main.modelNumber());
        assertEquals("SN000123", app.main.serialNumber());

        app.tap(R.id.buttonClearPairing);

        assertFalse(((BLEContext) AppRun.read("ble.context")).isValid());
        assertFalse(app.main.getConnectionState());

        // Once the screen is left, the timer of its list refresh ends.
        long timers = timers();
        app.drawer(MainActivity.POSITION_CHART);
        Phone.sleep(500);
        assertEquals(timers - 1, timers());
    }

    @Test
    public void leavingDuringTheScanStopsIt() {
        // Nothing seen would open the Pairing screen when the scan ends.
        app.hht.goAway();
        app.paired().start(true);
        MainActivity main = app.main;
        app.finish();

        assertFalse(shadowOf(Phone.adapter()).getLeScanCallbacks().contains(main));
        Phone.pass(6);
    }

    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void refusedLocationPermissionShowsDialog() {
        app.start(false);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(app.main).getLastRequestedPermission().requestedPermissions[0]);

        Phone.answerPermissionRequest(app.main, false);

        assertEquals("Permission Required", AppRun.alert().getTitle().toString());
        AppRun.answer(android.R.id.button1);
        // Scan asks again; allowed, the Pairing screen scans.
        app.tap(R.id.buttonStartScanning);
        Phone.answerPermissionRequest(app.main, true);
        assertTrue(shadowOf(Phone.adapter()).getLeScanCallbacks().contains(app.screen()));
    }

    @Test
    public void downloadsLoggedReadingsAndReconnects() throws Exception {
        app.logged(13, 21.5f, 22.25f, 1).logged(14, -10f, 100f, 2).logged(15, 300f, 301.5f, 4).connected();
        Phone.pass(6);

        LinkedList<DataPacket> packets = (LinkedList<DataPacket>) AppRun.read("datapackets.context");
        assertEquals(3, packets.size());
        assertEquals(0, app.hht.loggedCount());
        assertEquals("2026-03-15 13:05:09", Utilities.longToTimestamp(packets.get(0).getDateTime()));
        assertEquals(-10f, packets.get(1).getTemperature1(), 0);
        assertEquals(100f, packets.get(1).getTemperature2(), 0);
        assertEquals(4, packets.get(2).getDisplayMode());

        app.hht.goAway();
        Phone.pass(1);
        assertFalse(app.main.getConnectionState());
        app.hht.comeBack();
        Phone.pass(6);
        assertTrue(app.main.getConnectionState());
    }
}
