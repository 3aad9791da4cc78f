/*
 * Scans for nearby BLE devices that advertise the temperature service, keeps them in a map keyed
 * by Bluetooth address, and lets the user pick one to store as the paired device. Scanning runs in
 * a loop: startScan posts mStopRunnable after 5000 ms, and stopScan posts mStartRunnable after
 * 2000 ms, so the adapter scans for 5 seconds and rests for 2 until onPause removes both
 * callbacks. Scan results go through mHandler into mDevices. A one-second Timer posts to
 * mTimerHandler, which prunes the map and rebuilds the list adapter from it. Confirming a row
 * stores and persists its name and address, then asks the activity to connect.
 */
package com.taltetia.taltetia919interface;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Fragment that scans for nearby Taltetia BLE devices and lets the user pair with one.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 */
public class PairingFragment extends BLEFragment implements  BluetoothAdapter.LeScanCallback, OnFragmentInteractionListener {
    private static final String TAG = "PairingFragment";
    private OnFragmentInteractionListener mListener;
    private DeviceAdapter mAdapter;
    /**
     * Written only by mHandler and pruned and copied by the timer runnable, so both touch it
     * through Handlers rather than from the scan callback or Timer threads. A later result for the
     * same address replaces the earlier entry, so each address appears once.
     */
    private HashMap<String,TaltetiaDevice> mDevices;
    private BluetoothAdapter mBluetoothAdapter;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Set on the first successful onResume so that the initial scan and the timer start once per
     * fragment instance; later resumes skip both.
     */
    private boolean mInitialScan = false;
    /**
     * Shared by the rationale and denied dialogs, so at most one permission dialog built here is
     * showing at a time.
     */
    private AlertDialog mBLEPermissionDialog;

    public PairingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PairingFragment.
     */

    public static PairingFragment newInstance() {
        PairingFragment fragment = new PairingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getAdapter can return null on hardware without Bluetooth; onResume checks
        // mBluetoothAdapter for null before any scan is started.
        mBluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mAdapter = new DeviceAdapter(getActivity());
        mDevices = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final MainActivity main = (MainActivity)getActivity();
        final View rootView = inflater.inflate(R.layout.fragment_pairing, container, false);

        final Button clearPairingButton = (Button)rootView.findViewById(R.id.buttonClearPairing);
        final Button startScanningButton = (Button)rootView.findViewById(R.id.buttonStartScanning);
        final ListView bluetoothListView = (ListView)rootView.findViewById(R.id.listViewBluetooth);

        bluetoothListView.setAdapter(mAdapter);
        // Name and address are read back from the row's text views, which DeviceAdapter.getView
        // filled from the TaltetiaDevice at that position.
        bluetoothListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView name = (TextView)view.findViewById(R.id.text_name);
                final String deviceName = name.getText().toString();
                TextView address = (TextView)view.findViewById(R.id.text_address);
                final String deviceAddress = address.getText().toString();

                AlertDialog alertDialog;

                AlertDialog.Builder builder = new AlertDialog.Builder(PairingFragment.this.getActivity().getWindow().getContext());
                builder.setTitle("Pair Confirmation");
                builder.setMessage("Pair to device " + deviceName + " at Bluetooth address " + deviceAddress + "?");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The context is updated before it is written, so the "ble.context" file
                        // holds the newly chosen name and address; a write failure is only logged
                        // and the in-memory pairing still stands.
                        main.getPairedDeviceContext().setDeviceName(deviceName);
                        main.getPairedDeviceContext().setDeviceAddress(deviceAddress);
                        try {
                            Utilities.writeObject(PairingFragment.this.getActivity(),"ble.context", ((MainActivity)PairingFragment.this.getActivity()).getPairedDeviceContext());
                        } catch(IOException e) {
                            Log.e(TAG,"Error serializing BLE context");
                        }
                        // After pairing, the list is hidden, the scan button is re-enabled for
                        // another scan, and the adapter scan is stopped before the activity
                        // connects.
                        clearPairingButton.setEnabled(true);
                        startScanningButton.setEnabled(true);
                        bluetoothListView.setVisibility(View.INVISIBLE);
                        mBluetoothAdapter.stopLeScan(PairingFragment.this);
                        main.connectToDevice();
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // The clear button is enabled here only when a valid pairing already exists; otherwise it
        // keeps the state the layout gives it until a device is paired.
        if(main.getPairedDeviceContext().isValid()) {
            clearPairingButton.setEnabled(true);
        }

        clearPairingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name and address are blanked, persisted in that state, and only then does
                // the activity disconnect, so a restart reloads the cleared context.
                main.getPairedDeviceContext().setDeviceName("");
                main.getPairedDeviceContext().setDeviceAddress("");
                view.setEnabled(false);
                try {
                    Utilities.writeObject(PairingFragment.this.getActivity(),"ble.context", main.getPairedDeviceContext());
                } catch(IOException e) {
                    Log.e(TAG,"Error serializing BLE context");
                }
                main.disconnectFromDevice();
            }
        });

        // The button disables itself so a second press can't start another scan; a confirmed
        // pairing enables it again.
        startScanningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
                view.setEnabled(false);
                bluetoothListView.setVisibility(View.VISIBLE);
            }
        });

        // getActivity can be null here, so the orientation lock is applied only when an activity
        // is attached.
        final Activity activity = getActivity();
        if(activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.POSITION_PAIRING);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling the timer on detach keeps the TimerTask from posting list refreshes after the
        // fragment has left its activity.
        stopTimerTask(null);
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity main = (MainActivity)getActivity();
        main.kickoffReadings();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // When Bluetooth is missing or off, the enable request is launched and the activity
            // finishes, so nothing below runs and no scan starts on this resume.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            getActivity().finish();
            return;
        }

        // BLE support is checked before any scan; without it the activity also finishes.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getActivity(), "No LE Support.", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        if(!mInitialScan) {
            startScan();
            startTimer();
            mInitialScan = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing both runnables ends the 5 s scan / 2 s pause loop. stopLeScan is guarded by the
        // same permission check that stopScan uses.
        mHandler.removeCallbacks(mStopRunnable);
        mHandler.removeCallbacks(mStartRunnable);
        if(blePermissionAllowed()) {
            mBluetoothAdapter.stopLeScan(this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The portrait lock is repeated when the fragment becomes visible again, because
        // onCreateView does not run on every return to this page.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) { // PairingFragment is visible
            final Activity activity = getActivity();
            if(activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    void onBLEConnect() {

    }

    @Override
    void onBLEDataAvailable(String data, String uuid) {

    }

    @Override
    void onBLEDisconnect() {

    }

    @Override
    void onBLEServicesDiscovered(List<BluetoothGattService> services) {

    }

    @Override
    public void onFragmentMessage(String fragmentTag, Object message) {

    }

    @Override
    public void onBLEPermissionGranted() {
        // startScan checks the permission again, so it scans only if the grant is now visible to
        // checkSelfPermission.
        startScan();
    }

    @Override
    public void onBLEPermissionDenied() {
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // the denial arrives.
        showBLEPermissionDeniedDialog(requireActivity());
    }

    /**
     * The Handler is created when the fragment is constructed, and the TimerTask posts to it so
     * the device list is rebuilt on that Handler's looper rather than on the Timer thread.
     */
    final Handler mTimerHandler = new Handler();

    /**
     * A delay of 0 and a period of 1000 mean the list refreshes at once and then every second.
     * Each call creates a new Timer and a new TimerTask.
     */
    public void startTimer() {
        //set a new Timer
        mTimer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer to run immediately and then every 1000ms
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * cancel drops every pending run of the task. Clearing the field makes a repeated call do
     * nothing.
     */
    public void stopTimerTask(View v) {
        //stop the timer, if it's not already null
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * A new TimerTask is built for each startTimer call because java.util.Timer rejects a task
     * that has already been scheduled.
     */
    public void initializeTimerTask() {
        mTimerTask = new TimerTask() {
            public void run() {

                //use a handler to refresh the device list on the main thread
                mTimerHandler.post(new Runnable() {
                    public void run() {
                        // The iterator's remove lets entries be dropped during the loop without a
                        // ConcurrentModificationException.
                        Iterator<String> iterator = mDevices.keySet().iterator();

                        // drop devices that timed out or have a weak signal
                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            TaltetiaDevice device = mDevices.get(key);
                            // The cutoff matches onLeScan: a stored device last seen at -85 dBm is
                            // dropped, while one at -80 dBm is kept.
                            if(device.timedOut() || device.getSignal() < -80) {
                                iterator.remove();
                            }
                        }

                        // Turning off auto-notify keeps clear and addAll from each refreshing the
                        // list; the single notifyDataSetChanged then redraws it once with the
                        // surviving devices.
                        mAdapter.setNotifyOnChange(false);

                        mAdapter.clear();
                        mAdapter.addAll(mDevices.values());
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    public boolean blePermissionAllowed() {
        // BLE scanning here depends on coarse location permission, which is checked before each
        // scan starts and before each stop.
        return ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestBLEPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.REQUEST_ACCESS_COARSE_LOCATION_PERMISSION);
    }

    private void showBLERationaleDialog(final Activity activity) {
        // A new dialog is built only when none is showing, so repeated scan attempts don't stack
        // rationale dialogs.
        if(mBLEPermissionDialog == null || !mBLEPermissionDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.getWindow().getContext());
            builder.setTitle("Permission Required");
            builder.setMessage("Location permission required for BLE scanning");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Pressing OK cancels the dialog, and cancelling by any means fires this listener, so
            // the system permission request follows every close of the rationale.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) { requestBLEPermission(activity); }
            });
            mBLEPermissionDialog = builder.create();
            mBLEPermissionDialog.show();
        }
    }

    /**
     * Unlike the rationale dialog, this one has no cancel listener, so closing it makes no new
     * request.
     */
    private void showBLEPermissionDeniedDialog(Activity activity) {
        if(mBLEPermissionDialog == null || !mBLEPermissionDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.getWindow().getContext());
            builder.setTitle("Permission Required");
            builder.setMessage("Location permission was denied, which is required for BLE scanning. Please enable the permission in the app settings.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mBLEPermissionDialog = builder.create();
            mBLEPermissionDialog.show();
        }
    }

    private void startScan() {
        final Activity activity = requireActivity();

        // Without permission, no scan starts and no stop is posted, so the scan loop waits for
        // onBLEPermissionGranted to start it again.
        if(!blePermissionAllowed()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showBLERationaleDialog(activity);
            } else {
                requestBLEPermission(activity);
            }
        } else {
            // The scan is filtered to devices that advertise the temperature service UUID, and the
            // results arrive through onLeScan on this fragment.
            mBluetoothAdapter.startLeScan(new UUID[] { TaltetiaDevice.TALTETIA_TEMPERATURE_SERVICE.getUuid() }, this);
            activity.setProgressBarIndeterminateVisibility(true);
            // This schedules the stop half of the loop: 5000 ms of scanning, then stopScan.
            mHandler.postDelayed(mStopRunnable, 5000);
        }
    }

    private void stopScan() {
        // If permission has been revoked, the method returns before posting mStartRunnable, which
        // ends the loop.
        if(!blePermissionAllowed()) {
            return;
        }

        mBluetoothAdapter.stopLeScan(this);
        getActivity().setProgressBarIndeterminateVisibility(false);
        // This schedules the restart: a 2000 ms pause, then startScan.
        mHandler.postDelayed(mStartRunnable, 2000);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.i(TAG, "New LE Device: " + device.getName() + " @ " + rssi);

        // The raw advertisement bytes are parsed into records only for logging and to build the
        // TaltetiaDevice; an empty list is logged and the device is still considered.
        List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);

        if(records.size() == 0) {
            Log.i(TAG, "Scan Record Empty");
        } else {
            Log.i(TAG, "Scan Record: " + TextUtils.join(",", records));
        }

        // Results weaker than -80 dBm are ignored. For example, rssi -79 is kept and -81 is
        // discarded.
        if(rssi >= -80) {
            TaltetiaDevice taltetiaDevice = new TaltetiaDevice(records, device, rssi);

            // The device is handed to mHandler rather than put into mDevices directly, so the map
            // is changed only on the Handler's thread.
            mHandler.sendMessage(Message.obtain(null, 0, taltetiaDevice));
        }
    }

    /**
     * Runs stopScan 5000 ms after each scan starts; onPause removes it.
     */
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Runs startScan 2000 ms after each stop, which closes the scan loop.
     */
    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };

    /**
     * Message what is always 0 here; every message carries one TaltetiaDevice keyed by its address.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TaltetiaDevice device = (TaltetiaDevice) msg.obj;
            // Put replaces any entry with the same address, so a device's latest RSSI and timeout
            // state win.
            mDevices.put(device.getAddress(), device);
        }
    };

    /**
     * The layout resource is 0 because getView inflates item_device_list itself rather than using
     * ArrayAdapter's default view.
     */
    private static class DeviceAdapter extends ArrayAdapter<TaltetiaDevice> {

        public DeviceAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and all three text views are overwritten below, so
            // no stale values remain.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_device_list, parent, false);
            }

            TaltetiaDevice device = getItem(position);
            ((TextView) convertView.findViewById(R.id.text_name)).setText(device.getName());
            ((TextView) convertView.findViewById(R.id.text_address)).setText(device.getAddress());
            ((TextView) convertView.findViewById(R.id.text_rssi)).setText(String.format("%ddBm", device.getSignal()));

            return convertView;
        }
    }
}
