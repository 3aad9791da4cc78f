package com.taltetia.taltetia919interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The rules the jobs rest on: the display bit mapping, the byte and text helpers, advertisement
 * parsing and the age of a sighting.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** 20 display bytes as hex, all zero but the given (index, value) pairs. */
    private static String display(int... pairs) {
        int[] bytes = new int[20];
        for (int i = 0; i < pairs.length; i += 2) {
            bytes[pairs[i]] = pairs[i + 1];
        }
        StringBuilder hex = new StringBuilder();
        for (int b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void temperatureDigitsTakeSegmentsFromTwoBytes() {
        // A, B, C from bits 7..5 of the first byte; D, E, F, G from bits 0, 1, 3, 2 of the second.
        assertEquals(DisplayParser.SEGMENT_A, DisplayParser.Temp1Digit1Segments(display(5, 0x80)));
        assertEquals(DisplayParser.SEGMENT_C, DisplayParser.Temp1Digit1Segments(display(5, 0x20)));
        assertEquals(DisplayParser.SEGMENT_D, DisplayParser.Temp1Digit1Segments(display(6, 0x01)));
        assertEquals(DisplayParser.SEGMENT_E, DisplayParser.Temp1Digit1Segments(display(6, 0x02)));
        assertEquals(DisplayParser.SEGMENT_F, DisplayParser.Temp1Digit1Segments(display(6, 0x08)));
        assertEquals(DisplayParser.SEGMENT_G, DisplayParser.Temp1Digit1Segments(display(6, 0x04)));
        // Bit 4 of the first byte is the decimal point of digit 3 only.
        assertEquals(DisplayParser.SEGMENT_DP, DisplayParser.Temp1Digit3Segments(display(3, 0x10)));
        assertEquals(0, DisplayParser.Temp1Digit4Segments(display(2, 0x10)));
        assertEquals(0x7F, DisplayParser.Temp2Digit3Segments(display(7, 0xE0, 8, 0x0F)));
        // The last digit of temperature 2 takes all its segments from byte 0.
        assertEquals(0x7F, DisplayParser.Temp2Digit4Segments(display(0, 0xEF)));
    }

    @Test
    public void timeDigitsAndColonsTakeOneByteEach() {
        assertEquals(0x7F, DisplayParser.TimeDigit1Segments(display(16, 0xFE)));
        assertEquals(DisplayParser.SEGMENT_A, DisplayParser.TimeDigit6Segments(display(11, 0x08)));
        assertEquals(DisplayParser.SEGMENT_D, DisplayParser.TimeDigit3Segments(display(14, 0x10)));
        assertEquals(DisplayParser.SEGMENT_E, DisplayParser.TimeDigit5Segments(display(12, 0x20)));
        assertEquals(DisplayParser.SEGMENT_F, DisplayParser.TimeDigit2Segments(display(15, 0x80)));
        assertTrue(DisplayParser.TimeColon1(display(15, 0x01)));
        assertFalse(DisplayParser.TimeColon1(display(15, 0xFE)));
        assertTrue(DisplayParser.TimeColon2(display(13, 0x01)));
    }

    @Test
    public void indicatorsAreSingleBits() {
        assertTrue(DisplayParser.IndicatorHOLD(display(6, 0x40)));
        assertFalse(DisplayParser.IndicatorHOLD(display(6, 0xBF)));
        assertTrue(DisplayParser.IndicatorOFFSET(display(6, 0x80)));
        assertTrue(DisplayParser.IndicatorT1Up(display(5, 0x10)));
        assertTrue(DisplayParser.IndicatorT1Down(display(6, 0x10)));
        assertTrue(DisplayParser.IndicatorT2Down(display(7, 0x04)));
        assertTrue(DisplayParser.TemperatureUnitC(display(2, 0x10)));
        assertTrue(DisplayParser.TemperatureUnitK(display(0, 0x10)));
        assertTrue(DisplayParser.ThermocoupleTypeT(display(1, 0x80)));
        assertTrue(DisplayParser.ThermocoupleTypeJ(display(2, 0x02)));
        assertTrue(DisplayParser.BatteryBorder(display(1, 0x08)));
        assertTrue(DisplayParser.BatteryBar3(display(1, 0x04)));
        assertTrue(DisplayParser.IndicatorDATA(display(16, 0x01)));
        assertTrue(DisplayParser.IndicatorSTDEV(display(8, 0x10)));
        assertTrue(DisplayParser.IndicatorBluetooth(display(10, 0x10)));
        assertFalse(DisplayParser.IndicatorRCL(display(10, 0xDF)));
    }

    @Test
    public void swapsReverseBytes() {
        assertEquals(0x44332211, Utilities.swap(0x11223344));
        // A negative short keeps no sign bits in its result.
        assertEquals((short) 0xFF80, Utilities.swap((short) 0x80FF));
        assertEquals(Float.intBitsToFloat(0x00002041), Utilities.swap(10.0f), 0);
        assertEquals(0xE807, SetClockFragment.swap(2024));
    }

    @Test
    public void accountKeepsMoreThanFiftyLocations() {
        AccountContext account = new AccountContext();
        for (int i = 0; i <= 50; i++) {
            account.LocationLoggingPoints("uuid" + i, "place" + i);
        }
        assertEquals(51, account.getLocationNumber());
        assertEquals(50, account.getLocationOfName("place50"));
        assertEquals("uuid50", account.getLocationUuid(50));
    }

    @Test
    public void hexTextHelpers() {
        assertEquals(2024, Utilities.HexToDecimal("7e8"));
        assertEquals(0, Utilities.HexToDecimal(""));
        assertEquals("SN 12", Utilities.HASCII("20534E20313200"));
        // month 3, day 15, year 0x07E8 low byte first, 0, 13:05:09
        assertEquals("2024-03-15 13:05:09", Utilities.longToTimestamp(0x030FE807000D0509L));
    }

    @Test
    public void advertisementSplitsIntoRecords() {
        byte[] record = {2, 0x01, 0x06, 4, 0x09, 'H', 'H', 'T', 0, 0, 0};

        List<AdRecord> records = AdRecord.parseScanRecord(record);

        assertEquals(2, records.size());
        assertEquals(0x09, records.get(1).getType());
        assertEquals("0x09: 48 48 54", records.get(1).toString());
        // A record that runs past the end is dropped.
        assertEquals(1, AdRecord.parseScanRecord(new byte[]{2, 0x01, 0x06, 9, 0x09, 'H'}).size());
        assertEquals(0, AdRecord.parseScanRecord(null).size());
    }

    @Test
    public void sightingTakesAdvertisedNameAndTimesOutAfterOneScanCycle() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        TaltetiaDevice device = new TaltetiaDevice(AdRecord.parseScanRecord(new byte[]{4, 0x09, 'H', 'H', 'T'}),
                adapter.getRemoteDevice("C4:7F:51:0A:19:19"), -70);

        assertEquals("HHT", device.getName());
        assertEquals(-70, device.getSignal());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertFalse(device.timedOut());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(device.timedOut());
        assertEquals(null, new TaltetiaDevice(Collections.<AdRecord>emptyList(), adapter.getRemoteDevice("C4:7F:51:0A:19:18"), -70).getName());
    }
}
