package com.taltetia.taltetia919interface;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.List;

/**
 * A thermometer seen advertising during a scan, with the signal strength of that sighting.
 */
public class TaltetiaDevice {
    /**
     * The service the thermometer advertises; scans are filtered on it.
     */
    public static final ParcelUuid TALTETIA_TEMPERATURE_SERVICE =
            ParcelUuid.fromString("6f5c0001-2e4b-4b8a-9d31-0919a1f0c0de");

    /**
     * One scan cycle of the Pairing screen: a 5 s scan and a 2 s pause.
     */
    private static final long TIMEOUT = 7000;

    private final String mName;
    private final String mAddress;
    private final int mSignal;
    private final long mSeen;

    public TaltetiaDevice(List<AdRecord> records, BluetoothDevice device, int rssi) {
        String name = device.getName();
        // The advertised local name wins over the name the adapter has cached.
        for (AdRecord record : records) {
            if (record.getType() == AdRecord.TYPE_NAME || record.getType() == AdRecord.TYPE_NAME_SHORT) {
                name = new String(record.getData());
            }
        }

        mName = name;
        mAddress = device.getAddress();
        mSignal = rssi;
        mSeen = SystemClock.elapsedRealtime();
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getSignal() {
        return mSignal;
    }

    /**
     * True when this sighting is older than one scan cycle.
     */
    public boolean timedOut() {
        return SystemClock.elapsedRealtime() - mSeen > TIMEOUT;
    }
}
