/*
 * Binds to BluetoothLEService on creation. Once bound, it initializes the service and connects to
 * the address from the launching intent, finishing if initialization fails. A receiver registered
 * only while the activity is resumed turns the service's broadcasts into screen updates: the
 * connection text, the characteristic list rebuilt on each discovery, and the value of the last
 * tapped characteristic. Unbinding in onDestroy lets the service close its GATT client.
 */
package com.taltetia.taltetia919interface;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the device named in the EXTRAS_DEVICE_* extras and lists the characteristics of its
 * services; tapping one reads it and shows the value.
 */
public class DeviceControlActivity extends AppCompatActivity {

    private String mDeviceAddress;
    private BluetoothLEService mBluetoothLeService;
    /**
     * Kept parallel to mAdapter: entry i here is the characteristic whose UUID appears in row i.
     */
    private final List<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    /** The UUID of the characteristic last tapped; only its value is shown. */
    private String mReadUuid;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder works because the service runs in this process.
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                finish();
                return;
            }
            // The boolean result is ignored; the connection is shown when ACTION_GATT_CONNECTED
            // arrives.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that taps made while the service is gone issue no reads.
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The receiver runs on the main thread, so it updates views directly.
            if (BluetoothLEService.ACTION_GATT_CONNECTED.equals(action)) {
                ((TextView) findViewById(R.id.connection_state)).setText(R.string.connected);
            } else if (BluetoothLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                ((TextView) findViewById(R.id.connection_state)).setText(R.string.disconnected);
            } else if (BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Both lists are cleared together so row positions stay aligned when discovery
                // happens again.
                mCharacteristics.clear();
                mAdapter.clear();
                for (BluetoothGattService service : mBluetoothLeService.getSupportedGattServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        mCharacteristics.add(characteristic);
                        mAdapter.add(characteristic.getUuid().toString());
                    }
                }
            } else if (BluetoothLEService.ACTION_DATA_AVAILABLE.equals(action)
                    && intent.getStringExtra(BluetoothLEService.EXTRA_UUID).equals(mReadUuid)) {
                ((TextView) findViewById(R.id.data_value)).setText(intent.getStringExtra(BluetoothLEService.EXTRA_DATA));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        final Intent intent = getIntent();
        String deviceName = intent.getStringExtra(MainActivity.EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(MainActivity.EXTRAS_DEVICE_ADDRESS);

        getSupportActionBar().setTitle(deviceName);
        ((TextView) findViewById(R.id.device_name)).setText(deviceName);
        ((TextView) findViewById(R.id.device_address)).setText(mDeviceAddress);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView characteristicsList = (ListView) findViewById(R.id.gatt_characteristics);
        characteristicsList.setAdapter(mAdapter);
        characteristicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps made before the service is bound do nothing.
                if (mBluetoothLeService != null) {
                    // The UUID is stored before the read so the reply can be matched. Values from
                    // any other characteristic, notifications included, are not shown.
                    mReadUuid = mCharacteristics.get(position).getUuid().toString();
                    mBluetoothLeService.readCharacteristic(mCharacteristics.get(position));
                }
            }
        });

        // BIND_AUTO_CREATE starts the service if it is not running; the connection itself is made
        // in onServiceConnected.
        bindService(new Intent(this, BluetoothLEService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is in the foreground; broadcasts sent while it is
        // paused are not received.
        registerReceiver(mGattUpdateReceiver, MainActivity.makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If this is the last bound client, the service's onUnbind closes the GATT client.
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }
}
