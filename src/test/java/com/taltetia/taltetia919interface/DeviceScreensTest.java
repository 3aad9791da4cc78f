/*
 * Checks the screens fed by a connected thermometer. Interface mirrors the display bytes and
 * writes key presses, Chart draws the kept readings, and Clock reads and sets the thermometer's
 * time. Stored readings and the Device screen are opened as separate activities. Most tests start
 * with app.connected() and then switch screens through the drawer, letting Phone time pass before
 * each check; tearDown finishes MainActivity if a test left it running.
 */
package com.taltetia.taltetia919interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Calendar;

import standin.Phone;

/**
 * The Interface, Chart and Clock screens, stored readings and the Device screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private final AppRun app = new AppRun();

    @After
    public void tearDown() {
        if (app.controller != null) {
            app.finish();
        }
    }

    private static boolean shown(View view) {
        // Only VISIBLE counts, so INVISIBLE and GONE are both false.
        return view.getVisibility() == View.VISIBLE;
    }

    private void press(int id) {
        View key = app.view(id);
        // A down and an up are sent instead of a click, because the key writes once on each, as
        // the two entries in hht.keys() show.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Phone.pass(0.5);
    }

    @Test
    public void interfaceMirrorsDisplayAndWritesKeys() {
        app.connected();
        app.drawer(MainActivity.POSITION_INTERFACE);
        // T1 (byte 6 bit 5), degrees F (byte 4 bit 4), type K (byte 2 bit 0), battery border and
        // two bars (byte 1 bits 3, 0, 1), temperature 1 digit 1 segments A, B, C (byte 5 bits 7..5).
        byte[] display = new byte[20];
        display[6] = 0x20;
        display[4] = 0x10;
        display[2] = 0x01;
        display[1] = 0x0B;
        display[5] = (byte) 0xE0;
        app.hht.setDisplay(display);
        // Gives the new display time to reach the screen.
        Phone.pass(0.5);

        assertTrue(shown(app.view(R.id.textview_indicator_t1)));
        assertTrue(shown(app.view(R.id.textview_degrees_f)));
        assertTrue(shown(app.view(R.id.textview_thermocouple_k)));
        assertTrue(shown(app.view(R.id.battery_bars_parent)) && shown(app.view(R.id.battery_bar2)));
        // Flags that are not set leave their views INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, app.view(R.id.battery_bar3).getVisibility());
        assertEquals(View.INVISIBLE, app.view(R.id.textview_indicator_hold).getVisibility());
        assertEquals(View.INVISIBLE, app.view(R.id.textview_degrees_c).getVisibility());
        // Segments 0x70 are the cell at column 0, row 7 of the segment map.
        Bitmap digit = ((BitmapDrawable) ((ImageView) app.view(R.id.imageview_display_temperature1_digit1)).getDrawable()).getBitmap();
        assertEquals(0, shadowOf(digit).getCreatedFromX());
        assertEquals(7 * 75, shadowOf(digit).getCreatedFromY());

        press(R.id.imageview_button_hold);

        // HOLD (0x0020) is written byte-swapped as 20 00, then 00 00 on release.
        assertEquals(Arrays.asList(0x0020, 0), app.hht.keys());
        assertTrue(shown(app.view(R.id.textview_indicator_hold)));

        app.hht.goAway();
        // Gives the app time to notice the lost connection.
        Phone.pass(1);
        assertTrue(shown(app.view(R.id.interface_connection_state)));
        // Opened again while disconnected.
        app.drawer(MainActivity.POSITION_INTERFACE);
        assertTrue(shown(app.view(R.id.interface_connection_state)));
        assertEquals("Disconnected", app.text(R.id.interface_connection_state));
        // While disconnected, the display area is GONE and the state text says so.
        assertEquals(View.GONE, app.view(R.id.interface_display_top).getVisibility());
    }

    @Test
    public void chartPlotsKeptReadingsAndRedrawsOnNewPacket() {
        // T1 goes 10 then 12 and T2 goes 20 then 18.
        app.logged(1, 10f, 20f, 1).logged(2, 12f, 18f, 1).connected();
        app.drawer(MainActivity.POSITION_CHART);
        View chart = app.screen().getView();
        // The view needs a size before it can be drawn.
        chart.layout(0, 0, 300, 200);

        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);

        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        assertEquals(2, drawn.getPathPaintHistoryCount());
        assertEquals(Color.RED, drawn.getDrawnPathPaint(0).getColor());
        // T1 runs from the bottom at 10 (the lowest reading) up to 12, in stored order.
        assertEquals(Arrays.asList(184f, 184f - 2f / 10f * 168f), Arrays.asList(
                shadowOf(drawn.getDrawnPath(0)).getPoints().get(1).getY(), shadowOf(drawn.getDrawnPath(0)).getPoints().get(2).getY()));

        // Clearing the flag means only a redraw caused by the new packet is counted.
        shadowOf(chart).clearWasInvalidated();
        app.hht.log(new standin.Thermometer.Reading(LocalDateTime.of(2026, 3, 15, 3, 0), 15f, 16f, 1));
        // Gives the new reading time to arrive; two kept packets plus this one make three.
        Phone.pass(4);
        assertEquals(3, app.main.getDataPackets().size());
        assertTrue(shadowOf(chart).wasInvalidated());
    }

    @Test
    public void clockShowsDeviceTimeAndWritesTimeSet() {
        app.hht.setClock(LocalDateTime.of(2025, 7, 4, 10, 20, 30));
        app.connected();
        app.drawer(MainActivity.POSITION_CLOCK);
        Phone.pass(1.5);
        // Only the prefix is compared, because the thermometer's clock keeps running during the
        // waits.
        assertTrue(app.text(R.id.textview_set_clock_current_time).startsWith("07-04-2025 10:2"));

        app.tap(R.id.button_set_clock_automatic);
        Calendar now = Calendar.getInstance();
        // The automatic button writes the phone's current time, and the test allows 3 s of drift.
        assertTrue(Duration.between(LocalDateTime.of(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)),
                app.hht.clock()).abs().getSeconds() < 3);

        EditText date = app.view(R.id.edittext_set_date);
        EditText time = app.view(R.id.edittext_set_time);
        date.setText("03-15-2024");
        time.setText("13:05:09");
        app.tap(R.id.button_set_clock_manual);
        // Seconds are replaced before comparing, so a tick between the write and the read does not
        // fail the test.
        assertEquals(LocalDateTime.of(2024, 3, 15, 13, 5, 9), app.hht.clock().withSecond(9));

        // Each bad date or time is refused with its own toast and leaves the clock's year
        // unchanged.
        String[][] wrong = {{"", "13:05:09", "Must enter both a date and time."}, {"13-15-2024", "13:05:09", "Date not valid."},
                {"0a-15-2024", "13:05:09", "Date not valid."}, {"03-15-2024", "13:60:09", "Time not valid."},
                {"03-15-2024", "1a:05:09", "Time not valid."}};
        for (String[] input : wrong) {
            date.setText(input[0]);
            time.setText(input[1]);
            app.tap(R.id.button_set_clock_manual);
            assertEquals(input[2], AppRun.toast());
            assertEquals(2024, app.hht.clock().getYear());
        }

        // Reconnected while the screen is shown, the buttons write again.
        app.hht.goAway();
        Phone.pass(1);
        app.hht.comeBack();
        // Gives the thermometer time to reconnect before the buttons are tried again.
        Phone.pass(6);
        app.tap(R.id.button_set_clock_automatic);
        assertEquals(now.get(Calendar.YEAR), app.hht.clock().getYear());

        app.tap(R.id.button_choose_date);
        // Accepting the date dialog fills today's date as month-day-year.
        AppRun.answer(android.R.id.button1);
        assertEquals(String.format("%02d-%02d-%04d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), now.get(Calendar.YEAR)),
                date.getText().toString());
        app.tap(R.id.button_choose_time);
        AppRun.answer(android.R.id.button1);
        // The time is only checked for its HH:mm:ss shape, since it changes from run to run.
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

        // While the app is stopped, the screen reads the clock no more; started again, it does.
        TextView shown = app.view(R.id.textview_set_clock_current_time);
        // Paused and stopped but not destroyed, so start().resume() brings the same activity back.
        app.controller.pause().stop();
        app.hht.setClock(LocalDateTime.of(2030, 1, 1, 0, 0, 0));
        Phone.pass(2);
        assertFalse(shown.getText().toString().startsWith("01-01-2030"));
        app.controller.start().resume();
        Phone.pass(1.5);
        assertTrue(app.text(R.id.textview_set_clock_current_time).startsWith("01-01-2030"));
    }

    @Test
    public void storedReadingsListsKeptPackets() {
        app.logged(13, 21.5f, 22.25f, 2).connected();

        // Built on its own, it lists the packets the connected app has kept.
        ActivityController<DataPacketActivity> stored = Robolectric.buildActivity(DataPacketActivity.class).setup();
        ListView list = stored.get().findViewById(R.id.listViewDataPackets);
        View row = list.getAdapter().getView(0, null, list);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2026-03-15 13:05:09", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Mode 2 shows both channels in °F with three decimals, separated by four spaces.
        assertEquals("T1 21.500 \u00B0F    T2 22.250 \u00B0F", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void deviceMenuShowsCharacteristicsAndReadsOne() {
        app.connected();
        app.drawer(MainActivity.POSITION_PAIRING);
        shadowOf(app.main).clickMenuItem(R.id.action_device);
        // The started intent is captured and used to build DeviceControlActivity, since
        // Robolectric does not launch it.
        Intent intent = shadowOf(app.main).getNextStartedActivity();

        ActivityController<DeviceControlActivity> device = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        Phone.pass(1);
        DeviceControlActivity activity = device.get();
        assertEquals("HHT", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals(AppRun.ADDRESS, ((TextView) activity.findViewById(R.id.device_address)).getText().toString());
        assertEquals("Connected", ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());
        ListView list = activity.findViewById(R.id.gatt_characteristics);
        // The thermometer exposes nine characteristics.
        assertEquals(9, list.getAdapter().getCount());

        int serial = 0;
        // The serial number is found by search instead of by a fixed index.
        while (!list.getAdapter().getItem(serial).equals(standin.Thermometer.SERIAL_NUMBER)) {
            serial++;
        }
        list.performItemClick(null, serial, serial);
        // MainActivity's reads of other characteristics go on meanwhile.
        Phone.pass(3);
        // "SN000123" in ASCII
        assertEquals("53 4E 30 30 30 31 32 33", ((TextView) activity.findViewById(R.id.data_value)).getText().toString());
        // Torn down here, because tearDown only finishes MainActivity.
        device.pause().stop().destroy();
    }

    @Test
    public void deviceMenuWithoutPairingToasts() {
        app.start(true);
        shadowOf(app.main).clickMenuItem(R.id.action_device);

        // Without a stored pairing, the menu only shows a toast.
        assertEquals("A device has not been selected from the Pairing menu.", AppRun.toast());
    }

    @Test
    public void deviceMenuBeforeAnyConnectionOpensDevice() {
        // Paired, but not seen at the start: the Pairing screen, with no connection made.
        app.hht.goAway();
        app.paired().start(true);
        // Gives the scan time to run without finding the thermometer.
        Phone.pass(6);
        shadowOf(app.main).clickMenuItem(R.id.action_device);

        assertEquals(DeviceControlActivity.class.getName(), shadowOf(app.main).getNextStartedActivity().getComponent().getClassName());
    }
}
