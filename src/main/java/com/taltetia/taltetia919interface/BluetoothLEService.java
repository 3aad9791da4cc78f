/*
 * Binds locally to clients, opens a GATT client for one device address at a time, and turns GATT
 * callbacks into broadcast intents so activities learn of connection changes, discovered services
 * and characteristic values. Callers bind, call initialize, then connect. Reads, writes,
 * notification changes and RSSI requests all go through mBluetoothGatt and do nothing while it is
 * null. The connection flag is static: the callback sets it and close clears it. Unbinding closes
 * the client.
 */
package com.taltetia.taltetia919interface;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing the connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device. Every GATT event is broadcast with one of the actions listed in
 * MainActivity.makeGattUpdateIntentFilter().
 */
public class BluetoothLEService extends Service {
    private static final String TAG = BluetoothLEService.class.getSimpleName();

    public static final String ACTION_GATT_CONNECTED = "com.taltetia.taltetia919interface.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.taltetia.taltetia919interface.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.taltetia.taltetia919interface.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.taltetia.taltetia919interface.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.taltetia.taltetia919interface.EXTRA_DATA";
    public static final String EXTRA_UUID = "com.taltetia.taltetia919interface.EXTRA_UUID";

    /**
     * The Client Characteristic Configuration descriptor that turns notifications on and off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static so isConnected can be asked without a bound instance; true from STATE_CONNECTED until
     * STATE_DISCONNECTED or close.
     */
    private static boolean sConnected = false;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address that mBluetoothGatt was opened for; connect compares against it to decide whether to
     * reuse the client.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Wall-clock millis of the last readRemoteRssi request, 0 until the first one; the RSSI result
     * itself is only logged.
     */
    private long mLastRemoteRssiReadTime = 0;

    private final IBinder mBinder = new LocalBinder();

    /**
     * These callbacks come from the Bluetooth stack rather than the main thread, so they only set
     * the flag and broadcast, and receivers do the UI work.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sConnected = true;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts only once the link is up, and its outcome arrives later in
                // onServicesDiscovered. The logged boolean says whether the request was started.
                Log.i(TAG, "Connected to GATT server, starting service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sConnected = false;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so listeners never receive a service list for
            // it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, so no intent is sent for them.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status and go out with the same action as read results, so to
            // a receiver the two look the same.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.v(TAG, "Remote RSSI: " + rssi);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Sends the value as hex bytes separated by spaces, e.g. "05 00 00 00", with the
     * characteristic's UUID.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        final StringBuilder stringBuilder = new StringBuilder();
        if (data != null) {
            for (byte byteChar : data) {
                // %02X on a signed byte prints its unsigned value as two uppercase hex digits,
                // e.g. byte -1 gives "FF". The trailing space after the last byte is trimmed
                // below.
                stringBuilder.append(String.format("%02X ", byteChar));
            }
        }
        // A null or empty value becomes an empty string, e.g. bytes {5, 0} give "05 00".
        intent.putExtra(EXTRA_DATA, stringBuilder.toString().trim());
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When a client unbinds, the GATT client is released, so the connection has to be opened
        // again after the next bind.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter; false when there is none.
     */
    public boolean initialize() {
        // The manager is fetched once and kept, but the adapter is read again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server of the device; the result arrives as ACTION_GATT_CONNECTED.
     */
    public boolean connect(final String address) {
        // initialize must have succeeded first; otherwise the adapter is null and no connection is
        // attempted.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Reuses the open client for the same device.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Returns the result of the reconnect request; the existing client keeps the same
            // callback.
            return mBluetoothGatt.connect();
        }

        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothDeviceAddress = address;
        // autoConnect false asks for a direct connection attempt instead of waiting for the device
        // to come into range.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // True only means the attempt was started; success is reported as ACTION_GATT_CONNECTED.
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The client stays open after disconnect, so a later connect to the same address
            // reuses it. The state change arrives through onConnectionStateChange.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the GATT client; the next connect opens a new one.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Clearing the field turns every other method into a no-op until connect opens a new
            // client.
            mBluetoothGatt = null;
        }
        // Reset here because otherwise only the disconnect callback clears the flag.
        sConnected = false;
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBluetoothGatt != null) {
            // The value is stored on the characteristic object before the write request sends it.
            characteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Turns notifications on or off locally and on the device, through the characteristic's
     * configuration descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }

        // The local call only routes incoming notifications to this client. The device starts
        // sending them only after the descriptor write below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without the configuration descriptor gets only the local change.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void readRemoteRssi() {
        if (mBluetoothGatt != null) {
            // The time is stamped when the request is made, not when the result arrives.
            mLastRemoteRssiReadTime = System.currentTimeMillis();
            mBluetoothGatt.readRemoteRssi();
        }
    }

    public long lastRemoteRssiReadTime() {
        return mLastRemoteRssiReadTime;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            // A fresh empty list when no client is open, so callers can iterate without checking
            // for null.
            return new ArrayList<>();
        }

        return mBluetoothGatt.getServices();
    }
}
