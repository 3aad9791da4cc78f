// A stand-in for the handheld two-channel thermometer (the HHT), played on Robolectric's Bluetooth
// shadows. It advertises its name, address, RSSI and temperature service to the app's LE scans;
// on connectGatt it offers one GATT service with the nine characteristics the app uses and
// answers reads, writes and notifications from the state a run gives it: model and serial number,
// the readings logged on the device, the live channel readings, the clock, the 20 display bytes
// and the keys written (HOLD toggles the display's HOLD bit).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.taltetia.taltetia919interface.TaltetiaDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Thermometer {
    public static final String MODEL_NUMBER = "0a9df2db-b6c9-35ad-6e40-f5f75c991bc1";
    public static final String SERIAL_NUMBER = "afd808c3-37c6-71a0-3e4a-9b6d2581d8c6";
    public static final String READING_COUNT = "e06e3363-62c2-6d8a-804c-06a3d0265dbd";
    public static final String DATA_PACKET = "965fde68-9576-968b-714b-9a4fcd6aa476";
    public static final String REQUEST_READING = "137a3466-4508-0fb2-d743-104d74f7a0b5";
    public static final String CHANNEL_READINGS = "b2932e4e-418a-2cbd-5f4d-0355c7ae0c17";
    public static final String CLOCK = "62d7b137-bd4a-4d9a-2f4e-d31c3ca29eee";
    public static final String KEYS = "31601df0-c733-eca1-f745-4ada15c02ce0";
    public static final String DISPLAY = "fc00b56e-8e69-cbac-114e-0136fea20cea";

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int HOLD = 0x0020;
    /** The HOLD indicator: bit 6 of display byte 6. */
    private static final int HOLD_BYTE = 6;
    private static final int HOLD_BIT = 0x40;

    /** A reading logged on the device: its time and both channels in a display mode (unit code). */
    public static class Reading {
        final LocalDateTime time;
        final float t1;
        final float t2;
        final int mode;

        public Reading(LocalDateTime time, float t1, float t2, int mode) {
            this.time = time;
            this.t1 = t1;
            this.t2 = t2;
            this.mode = mode;
        }
    }

    private final String mName;
    private final String mAddress;
    private int mRssi;
    private boolean mInRange = true;

    private final String mModelNumber;
    private final String mSerialNumber;
    private final LinkedList<Reading> mLogged = new LinkedList<>();
    private float mT1;
    private float mT2;
    private int mUnit = 1;
    private LocalDateTime mClock = LocalDateTime.of(2026, 1, 1, 0, 0, 0);
    private long mClockSetAt = SystemClock.elapsedRealtime();
    private byte[] mDisplay = new byte[20];
    private final List<Integer> mKeys = new ArrayList<>();

    private final BluetoothGattService mService;
    private final Set<String> mNotifying = new HashSet<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    public Thermometer(String name, String address, int rssi, String modelNumber, String serialNumber) {
        mName = name;
        mAddress = address;
        mRssi = rssi;
        mModelNumber = modelNumber;
        mSerialNumber = serialNumber;

        mService = new BluetoothGattService(TaltetiaDevice.TALTETIA_TEMPERATURE_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        addCharacteristic(MODEL_NUMBER, read);
        addCharacteristic(SERIAL_NUMBER, read);
        addCharacteristic(READING_COUNT, read);
        addCharacteristic(DATA_PACKET, notify);
        addCharacteristic(REQUEST_READING, write);
        addCharacteristic(CHANNEL_READINGS, read);
        addCharacteristic(CLOCK, read | write);
        addCharacteristic(KEYS, write);
        addCharacteristic(DISPLAY, read | notify);
    }

    private void addCharacteristic(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(new byte[0]);
        mService.addCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        return mService.getCharacteristic(UUID.fromString(uuid));
    }

    /* ---------------- the state a run sets ---------------- */

    public void log(Reading reading) {
        mLogged.add(reading);
    }

    public int loggedCount() {
        return mLogged.size();
    }

    public void setChannelReadings(float t1, float t2, int unit) {
        mT1 = t1;
        mT2 = t2;
        mUnit = unit;
    }

    public void setClock(LocalDateTime clock) {
        mClock = clock;
        mClockSetAt = SystemClock.elapsedRealtime();
    }

    public LocalDateTime clock() {
        return mClock.plusSeconds((SystemClock.elapsedRealtime() - mClockSetAt) / 1000);
    }

    /** Shows new display bytes and notifies them when the app listens. */
    public void setDisplay(byte[] display) {
        mDisplay = Arrays.copyOf(display, 20);
        notifyChanged(DISPLAY);
    }

    /** The key codes written to the device, a release as 0. */
    public List<Integer> keys() {
        return new ArrayList<>(mKeys);
    }

    public void setSignal(int rssi) {
        mRssi = rssi;
    }

    /** Goes out of range: the connection drops, and it neither advertises nor connects. */
    public void goAway() {
        mInRange = false;
        if (mGatt != null && shadowOf(mGatt).isConnected()) {
            shadowOf(mGatt).notifyDisconnection(mAddress);
        }
    }

    public void comeBack() {
        mInRange = true;
    }

    /* ---------------- the radio ---------------- */

    void install() {
        BluetoothDevice device = Phone.adapter().getRemoteDevice(mAddress);
        shadowOf(device).setName(mName);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** One advertisement to each LE scan the phone runs. */
    public void advertise() {
        if (!mInRange) {
            return;
        }
        BluetoothDevice device = Phone.adapter().getRemoteDevice(mAddress);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(Phone.adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, mRssi, scanRecord());
        }
    }

    /** Flags, the 128-bit service UUID (least significant byte first) and the complete local name. */
    byte[] scanRecord() {
        UUID service = TaltetiaDevice.TALTETIA_TEMPERATURE_SERVICE.getUuid();
        byte[] name = mName.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return record.array();
    }

    private void onConnectGatt(BluetoothGatt gatt) {
        if (!mInRange) {
            return;
        }
        mGatt = gatt;
        mApp = shadowOf(gatt).getGattCallback();
        mNotifying.clear();
        shadowOf(gatt).setGattCallback(new Peripheral());
        shadowOf(gatt).addDiscoverableService(mService);
        shadowOf(gatt).allowCharacteristicNotification(characteristic(DATA_PACKET));
        shadowOf(gatt).allowCharacteristicNotification(characteristic(DISPLAY));
        shadowOf(gatt).notifyConnection(mAddress);
    }

    /** Sends the characteristic's current value to the app, if it has notifications on. */
    private boolean notifyChanged(String uuid) {
        if (mGatt == null || !shadowOf(mGatt).isConnected() || !mNotifying.contains(uuid)) {
            return false;
        }
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCallback app = mApp;
        final BluetoothGattCharacteristic characteristic = characteristic(uuid);
        final byte[] value = value(uuid);
        new Handler(Looper.getMainLooper()).post(() -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        });
        return true;
    }

    /** The bytes a characteristic holds now. */
    private byte[] value(String uuid) {
        switch (uuid) {
            case MODEL_NUMBER:
                return mModelNumber.getBytes(StandardCharsets.US_ASCII);
            case SERIAL_NUMBER:
                return mSerialNumber.getBytes(StandardCharsets.US_ASCII);
            case READING_COUNT:
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mLogged.size()).array();
            case DATA_PACKET:
                return mLogged.isEmpty() ? new byte[0] : packet(mLogged.getFirst());
            case CHANNEL_READINGS:
                return ByteBuffer.allocate(9).putFloat(mT1).putFloat(mT2).put((byte) mUnit).array();
            case CLOCK:
                return time(clock());
            case DISPLAY:
                return mDisplay.clone();
            default:
                return new byte[0];
        }
    }

    /** month, day, year low, year high, 0, hour, minute, second */
    private static byte[] time(LocalDateTime time) {
        return new byte[]{(byte) time.getMonthValue(), (byte) time.getDayOfMonth(), (byte) time.getYear(),
                (byte) (time.getYear() >> 8), 0, (byte) time.getHour(), (byte) time.getMinute(), (byte) time.getSecond()};
    }

    /** The 17-byte data packet: the time, T1 and T2 as big-endian IEEE floats, the display mode. */
    private static byte[] packet(Reading reading) {
        return ByteBuffer.allocate(17).put(time(reading.time)).putFloat(reading.t1).putFloat(reading.t2)
                .put((byte) reading.mode).array();
    }

    private void onWrite(String uuid, byte[] value) {
        switch (uuid) {
            case REQUEST_READING:
                // Each request sends the oldest logged reading and drops it from the log.
                if (value.length == 1 && value[0] == 1 && !mLogged.isEmpty() && notifyChanged(DATA_PACKET)) {
                    mLogged.removeFirst();
                }
                break;
            case CLOCK:
                if (value.length == 8) {
                    setClock(LocalDateTime.of(((value[3] & 0xFF) << 8) | (value[2] & 0xFF), value[0], value[1],
                            value[5], value[6], value[7]));
                }
                break;
            case KEYS:
                int key = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
                mKeys.add(key);
                if (key == HOLD) {
                    mDisplay[HOLD_BYTE] ^= HOLD_BIT;
                    notifyChanged(DISPLAY);
                }
                break;
        }
    }

    /**
     * Sits between the phone's GATT client and the app's callback: reads get the device's current
     * value, writes reach the device, and descriptor writes switch its notifications.
     */
    private class Peripheral extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristic.setValue(value(characteristic.getUuid().toString()));
            mApp.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mApp.onCharacteristicWrite(gatt, characteristic, status);
            onWrite(characteristic.getUuid().toString(), characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String uuid = descriptor.getCharacteristic().getUuid().toString();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                mNotifying.add(uuid);
            } else {
                mNotifying.remove(uuid);
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
            // A new listener to the display gets what it shows now.
            if (uuid.equals(DISPLAY)) {
                notifyChanged(DISPLAY);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mApp.onReadRemoteRssi(gatt, mRssi, status);
        }
    }
}
