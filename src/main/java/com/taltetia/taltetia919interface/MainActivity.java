/*
 * Drives the app's main screen: it swaps navigation drawer fragments, looks for the stored paired
 * device with a five-second BLE scan, binds BluetoothLEService to connect to it, and then pulls
 * temperature readings through a timed chain of characteristic reads, a notification and writes.
 * GATT events arrive as broadcasts in mGattUpdateReceiver; the activity parses each one first and
 * then forwards it to whichever BLEFragment is current. Each received data packet is appended to
 * mDataPackets and saved to "datapackets.context". The oldest stored packet is submitted to the
 * cloud through AccountManager when an account is logged in, the HHT is validated and a location
 * index is saved. The paired device is kept in "ble.context". The runnables on handler share
 * mCharacteristics, mReadingCount and mCharacteristicBeingRead, and they run in the order model
 * number, serial number, reading count, data packet.
 */
package com.taltetia.taltetia919interface;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.taltetia.taltetia919interface.data.AccountManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Main activity hosting the navigation drawer and its fragments.
 *
 * On start, BLE scanning is initiated for a stored BLE device context. If the
 * paired device is found, a connection is initiated, after which the services
 * and characteristics of the device are discovered. When connected the
 * temperature readings from the HHT can start to be retrieved.
 */
public class MainActivity extends AppCompatActivity
        implements BluetoothAdapter.LeScanCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, OnFragmentInteractionListener {
    private static final String TAG = "MainActivity";

    /**
     * The fragments we can navigate through.
     */
    public final static int POSITION_INTERFACE = 0;
    /**
     * These values serve both as drawer indices and as switch keys in
     * onNavigationDrawerItemSelected and onSectionAttached; any other value shows a
     * PlaceholderFragment and leaves the title unchanged.
     */
    public final static int POSITION_LOGGING = 1;
    public final static int POSITION_CHART = 2;
    public final static int POSITION_CLOCK =  3;
    public final static int POSITION_PAIRING = 4;
    public final static int POSITION_ACCOUNT = 5;
    public final static int POSITION_CREATE_ACCOUNT = 6;

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are not
     * forwarded to the current fragment.
     */
    public final static Integer REQUEST_ACCESS_COARSE_LOCATION_PERMISSION = 3598;

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Replaced on every drawer selection, and the target of every forwarded GATT event and
     * permission result, so those reach only the fragment that is shown at the time.
     */
    private BLEFragment mCurrentFragment;

    /**
     * Set the current position whenever a fragment is shown.
     */
    private int mCurrentPosition = 0;

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentPosition and onCreate reads it
     * back.
     */
    private static final String POSITION = "POSITION";

    /***********************************************
     * Bluetooth fields
     ***********************************************/
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Accepts only upper-case hex pairs separated by colons, e.g. "AB:CD:EF:01:23:45" matches but
     * the same address in lower case does not, so no connect is attempted for it.
     */
    private static final String MAC_PATTERN = "[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}";

    /**
     * Request code for the system enable-Bluetooth prompt launched from onCreate.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter mBluetoothAdapter;
    private Intent enableBtIntent;

    private ProgressDialog mProgressDialog;
    /**
     * Loaded from "ble.context" in onCreate and never null afterwards; an empty device address
     * means no device is paired, which sends the user to the pairing screen instead of scanning.
     */
    private BLEContext mPairedDeviceContext;

    private boolean mScanning;

    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Filled on the main thread by mHandler as scan results arrive, keyed by address so a device
     * seen twice keeps only its latest entry; cleared on disconnect.
     */
    private HashMap<String, TaltetiaDevice> mDevices; //Devices that are advertising we found.

    private BluetoothLEService mBluetoothLeService; //Custom service used for BLE.
    /**
     * Becomes true after the first onResume, so the initial scan or pairing redirect happens only
     * once per activity instance.
     */
    private boolean mStarted = false;
    /**
     * Set once the service is bound so connectToDevice binds only once and onDestroy unbinds only
     * what was bound.
     */
    private boolean mServiceRegistered = false;
    /**
     * Set once onResume registers the GATT receiver, so onDestroy unregisters only what was registered.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Keeps dataPacketRunnable from enabling the data packet notification more than once per
     * connection; onBLEDisconnect resets it.
     */
    private boolean mRequestedNotification = false;

    // Characteristics supported by the Connected device.

    private HashMap<String, BluetoothGattCharacteristic> mCharacteristics;
    private String mModelNumber;        // characteristic HASCII to string
    private String mSerialNumber;       // characteristic HASCII to string

    // Temperatures and time as received from data characteristic
    private int mReadingCount;          // characteristic
    /**
     * Device timestamp decoded from the first 16 hex digits of a data packet.
     */
    private long mDataPacketTime;           // characteristic
    private float mTemperature1;            // characteristic
    private float mTemperature2;            // characteristic
    private String mTemperatureUnit;        // String representation of unit

    private String mData;                   // characteristic data
    private String mUUID;                   // characteristic

    /**
     * Queue of readings not yet uploaded, oldest first: new packets are appended at the tail,
     * uploads always send the head, and removeDataPacket drops the head.
     */
    private LinkedList<DataPacket> mDataPackets; // deserialized from app
    /**
     * Time of the last parsed reading count or data packet; kickoffReadings compares against it to
     * avoid restarting a chain that is still running.
     */
    private long mLastUpdate;  // For Runnable behavior w/ BLE callbacks
    /**
     * Name of the last step started by the runnables, used by onBLEDisconnect to decide which
     * pending runnable to cancel.
     */
    private String mCharacteristicBeingRead = "";

    /**
     * Base delay in milliseconds for the whole read chain: each step is posted this long after the
     * previous, the first model number read waits four times this, and RSSI is refreshed at most
     * once per interval.
     */
    private static final int RUNNABLE_INTERVAL = 1000;  // 1 second interval

    /**
     * Created with the activity on the main thread, so messages posted from onLeScan are handled
     * there and mDevices is only changed on that thread; startScan also posts mStopRunnable here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message sent by onLeScan carries a TaltetiaDevice in obj, so the cast holds for
            // all messages this handler receives.
            TaltetiaDevice device = (TaltetiaDevice)msg.obj;
            mDevices.put(device.getAddress(),device);
        }
    };

    /**
     * Carries the read chain runnables; the chain is a sequence of postDelayed calls rather than a
     * loop, so a step that never gets a response simply ends the chain.
     */
    private Handler handler = new Handler();

    /**
     * Reads the reading-count characteristic; the chain continues only when its value comes back
     * through onBLEDataAvailable, which then posts either this runnable again or
     * dataPacketRunnable.
     */
    private Runnable readingCountRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCharacteristics != null) {
                readCharacteristic(mCharacteristics.get("e06e3363-62c2-6d8a-804c-06a3d0265dbd"));
                mCharacteristicBeingRead = "ReadingCount";
            }
        }
    };

    /**
     * Enables the data packet notification on the first run of each connection and always
     * schedules the write that asks the device for the next reading one interval later.
     */
    private Runnable dataPacketRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRequestedNotification) {
                if (mCharacteristics != null) {
                    enableNotification(mCharacteristics.get("965fde68-9576-968b-714b-9a4fcd6aa476"));
                    mRequestedNotification = true;
                    mCharacteristicBeingRead = "DataPacket";
                }
            }
            // Runs even when the notification was already on, so every pass through this runnable
            // requests one more reading.
            handler.postDelayed(requestNextReadingRunnable, RUNNABLE_INTERVAL);
        }
    };

    /**
     * Writes a single byte with value 1 to the request characteristic; the device's answer arrives
     * as a data packet notification handled in onBLEDataAvailable.
     */
    private Runnable requestNextReadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCharacteristics != null) {
                byte[] value = new byte[1];

                value[0] = (byte) 0b001;

                writeCharacteristic(mCharacteristics.get("137a3466-4508-0fb2-d743-104d74f7a0b5"), value);
            }
        }
    };

    /**
     * First step of the chain started by onBLEConnect; it reads the model number and, whether or
     * not the characteristics are known yet, schedules the serial number read one interval later.
     */
    private Runnable modelNumberRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCharacteristics != null) {
                readCharacteristic(mCharacteristics.get("0a9df2db-b6c9-35ad-6e40-f5f75c991bc1"));
                mCharacteristicBeingRead = "ModelNumber";
            }
            // Chaining here, and not on the response, keeps the order model number then serial
            // number then reading count with one-second gaps.
            handler.postDelayed(serialNumberRunnable,RUNNABLE_INTERVAL);
        }
    };

    /**
     * Second step: it reads the serial number and schedules the first reading-count read one
     * interval later.
     */
    private Runnable serialNumberRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCharacteristics != null) {
                readCharacteristic(mCharacteristics.get("afd808c3-37c6-71a0-3e4a-9b6d2581d8c6"));
                mCharacteristicBeingRead = "SerialNumber";
            }
            handler.postDelayed(readingCountRunnable, RUNNABLE_INTERVAL);
        }
    };

    /**
     * Runs 5000 ms after startScan, on mHandler; it ends the scan and either connects to the
     * paired device or falls back to the pairing screen.
     */
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();

            // If no device was found at all, the paired context is kept and the user is only sent
            // to pairing; if devices were found but not the paired one, the context is also
            // cleared below.
            if (mDevices.size() > 0) {
                if (!mPairedDeviceContext.getDeviceAddress().equals("")) {
                    boolean pairedDeviceFound = false;

                    for (TaltetiaDevice device : mDevices.values()) {
                        if (device.getAddress().equals(mPairedDeviceContext.getDeviceAddress())) {
                            // The paired device must have a stored signal above -80 to count as
                            // found; a weaker match is treated like a missing device.
                            if (device.getSignal() > -80) {
                                pairedDeviceFound = true;
                                break;
                            }
                        }
                    }

                    if (pairedDeviceFound) {
                        connectToDevice();
                    } else {
                        // Clearing and saving the empty context makes the next onResume go
                        // straight to pairing instead of scanning again.
                        mPairedDeviceContext.setDeviceName("");
                        mPairedDeviceContext.setDeviceAddress("");

                        try {
                            Utilities.writeObject(MainActivity.this, "ble.context", mPairedDeviceContext);
                        } catch (IOException e){
                            Log.e(TAG,"Error serializing BLE context");
                        }

                        // Dismisses the "Scanning for paired device..." dialog opened in onResume
                        // or the reconnect dialog opened in onBLEDisconnect.
                        mProgressDialog.dismiss();
                        onNavigationDrawerItemSelected(POSITION_PAIRING); //Device not found
                    }
                }
            } else {
                mProgressDialog.dismiss();
                onNavigationDrawerItemSelected(POSITION_PAIRING); //Device not found
            }
        }
    };

    // Code to manage Service lifecycle.
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Binding is asynchronous, so on the first connectToDevice the service is still null
        // there; this callback performs that first connect using the mDeviceAddress already set by
        // connectToDevice.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            /**
             * Attempts to initialize bluetooth in interface
             */
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            // On failure the activity is finished, but the method still goes on to the address
            // check below.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                Toast.makeText(MainActivity.this,"Unable to initialize Bluetooth",Toast.LENGTH_SHORT).show();
                finish();
            }

            /**
             * Connects using the stored device address.
             */
            if (mDeviceAddress != null && Pattern.matches(MAC_PATTERN, mDeviceAddress)) {
                // A non-empty address that fails MAC_PATTERN gets a toast instead of a connect; a
                // null or empty address is skipped without a message.
                mBluetoothLeService.connect(mDeviceAddress);
            } else if (mDeviceAddress != null && !mDeviceAddress.equals("")) {
                Toast.makeText(MainActivity.this,"Bluetooth MAC address " + mDeviceAddress + " is not valid",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that code checking for a null service stops issuing GATT calls after the
            // binding is lost.
            mBluetoothLeService = null;
        }
    };

    /**
     * Handles various events fired by the Service. ACTION_GATT_CONNECTED:
     * connected to a GATT server. ACTION_GATT_DISCONNECTED: disconnected from a
     * GATT server. ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
     * ACTION_DATA_AVAILABLE: received data from the device. This can be a
     * result of read or notification operations.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // The activity always handles each event before forwarding it to mCurrentFragment, so a
        // fragment already sees updated fields such as mCharacteristics or mModelNumber when its
        // callback runs.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.v(TAG, "Received GATT server broadcast: " + action);

            if ("com.taltetia.taltetia919interface.ACTION_GATT_CONNECTED".equals(action)) {
                onBLEConnect();
                // onBLEConnect dismisses the progress dialog and schedules the read chain before
                // the fragment is told of the connection.
                mCurrentFragment.onBLEConnect();

            } else if ("com.taltetia.taltetia919interface.ACTION_GATT_DISCONNECTED".equals(action)) {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.bluetooth_event_disconnected),Toast.LENGTH_SHORT).show();

                // Closes the GATT client before onBLEDisconnect starts a new scan, so the
                // reconnect goes through a fresh connectToDevice.
                mBluetoothLeService.close();

                onBLEDisconnect();
                mCurrentFragment.onBLEDisconnect();

            } else if ("com.taltetia.taltetia919interface.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Rebuilds mCharacteristics from the service's discovered services; the runnables
                // find nothing to act on until this has run.
                onBLEServicesDiscovered(mBluetoothLeService.getSupportedGattServices());
                mCurrentFragment.onBLEServicesDiscovered(mBluetoothLeService.getSupportedGattServices());

            } else if ("com.taltetia.taltetia919interface.ACTION_DATA_AVAILABLE".equals(action)) {
                //BLE Device returned data for characteristic or indicated data pending
                mData = intent.getStringExtra(
                        "com.taltetia.taltetia919interface.EXTRA_DATA");

                mUUID = intent.getStringExtra(
                        "com.taltetia.taltetia919interface.EXTRA_UUID");

                Log.i(TAG, "Receiver onBLEDataAvailable data: " + mData + ", UUID: " +
                        mUUID);

                onBLEDataAvailable(mData, mUUID);
                mCurrentFragment.onBLEDataAvailable(mData, mUUID);

                // After each data callback the remote RSSI is refreshed if the last refresh is at
                // least RUNNABLE_INTERVAL old, e.g. 1200 ms since the last read triggers a new
                // one, 600 ms does not.
                long elapsedTimeSinceUpdate = System.currentTimeMillis() - mBluetoothLeService.lastRemoteRssiReadTime();

                // Refresh the remote RSSI at most once per interval
                if (elapsedTimeSinceUpdate >= RUNNABLE_INTERVAL) {
                    mBluetoothLeService.readRemoteRssi();
                }
            }
        }
    };

    /**
     * Restores the drawer position, loads the paired device and stored readings from disk, sets up
     * the drawer and asks the user to enable Bluetooth if the adapter is off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to UI Frag
        if (savedInstanceState != null) {
            // A recreated activity comes back to the fragment it showed before; onStart reopens it
            // when it is not the interface screen.
            mCurrentPosition = savedInstanceState.getInt(POSITION);
        } else {
            mCurrentPosition = POSITION_INTERFACE;
        }

        // Get BLE context of paired device
        try {
            Log.v(TAG, "Deserializing BLEContext");
            // An IOException leaves the context null, and a missing file may also yield null, so
            // both are covered by the null check below.
            mPairedDeviceContext = (BLEContext) Utilities.readObject(this, "ble.context");
        } catch(IOException e) {
            Log.e(TAG, "IOException when deserializing BLEContext");
        }

        // Guarantees a non-null context so later calls to getDeviceAddress never have to check for
        // null.
        if (mPairedDeviceContext == null) {
            mPairedDeviceContext = new BLEContext();
        }

        try {
            Log.v(TAG, "Deserializing Data Packets");
            // The cast is unchecked; the file is expected to hold the LinkedList written by
            // removeDataPacket and onBLEDataAvailable.
            mDataPackets = (LinkedList<DataPacket>) Utilities.readObject(this, "datapackets.context");
        } catch (IOException e){
            Log.e(TAG, "IOException when deserializing Data Packets");
            mDataPackets = new LinkedList<>();
        }

        if (mDataPackets == null) {
            mDataPackets = new LinkedList<>();
        }

        mModelNumber = "";
        mSerialNumber = "";
        mScanning = false;

        /************************BLUETOOTH COMPONENTS**********************/

        // Sets the layout to be used to show the fragment selected
        setContentView(R.layout.activity_main);

        // Get the navigation drawer fragment
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        //Get the system BLE handler.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        //Obtain the bluetooth adapter from the Bluetooth Manager
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Devices without a Bluetooth adapter skip the enable prompt; the missing LE feature is
        // handled in onResume.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // Created here because mHandler and mStopRunnable use this map as soon as the first scan
        // in onResume starts.
        mDevices = new HashMap<>();
        mProgressDialog = new ProgressDialog(this);
        mLastUpdate = System.currentTimeMillis();
    }

    /**
     * Reopens a non-default fragment after recreation and, for a logged-in account, fetches the
     * account's locations so that uploads can find a location UUID.
     */
    @Override
    public void onStart() { //Called anytime main gets focus and user sees it.
        super.onStart();

        // Only non-interface positions are reopened here; the interface position is left to the
        // drawer setup done in onCreate.
        if (mCurrentPosition != POSITION_INTERFACE) {
            onNavigationDrawerItemSelected(mCurrentPosition);
        }

        // Check if account is logged in and prompt if not
        if (AccountManager.getInstance(this).loggedIn()) {
            // Get account locations from cloud
            String cloudAddress = PreferenceManager.getDefaultSharedPreferences(this).getString("cloud", "https://cloud.example");
            String uuid = AccountManager.getInstance(this).accountUUID();

            AccountManager.getInstance(this).getLocations(this, true, cloudAddress, uuid);
        } else {
            Toast.makeText(this,"Please log into your account to automatically upload readings",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves at once on devices without BLE; otherwise it registers the GATT receiver and, on the
     * first resume only, either scans for the paired device or opens pairing.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Make sure device supports LE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "No LE Support.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //Register broadcast receiver for GATT updates
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        mReceiverRegistered = true;

        // Scanning needs a non-empty paired address; e.g. a fresh install has "" and goes to
        // pairing, while a stored address shows a progress dialog and starts the five-second scan.
        if (!mStarted && !mPairedDeviceContext.getDeviceAddress().equals("")) {
            mScanning = true; // start scanning if mac is not null, i.e., pairing checks

            mProgressDialog = ProgressDialog.show(MainActivity.this,"","Scanning for paired device...",true);
            startScan();
        } else {
            mScanning = false;
        }

        // Cue up pairing if mac is null
        if (!mScanning && !mStarted) {
            // Runs only on the first resume, when there is no paired address to scan for.
            onNavigationDrawerItemSelected(POSITION_PAIRING);
        }

        // Set after both checks so that later resumes neither rescan nor force the pairing screen.
        mStarted = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the drawer position read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(POSITION, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops a running scan and the pending steps, unregisters the GATT receiver, then disconnects
     * and closes the GATT client before unbinding the service, so no connection outlives the
     * activity.
     */
    @Override //called before destroyed
    public void onDestroy() {
        super.onDestroy();

        mHandler.removeCallbacks(mStopRunnable);
        handler.removeCallbacksAndMessages(null);
        if (mScanning) {
            stopScan();
        }

        if (mReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
        }

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect(); //disconnect and delete those resources correctly
            mBluetoothLeService.close();
        }

        // Unbinding only when bindService was called avoids unbinding a connection that was never
        // bound.
        if (mServiceConnection != null && mServiceRegistered) {
            unbindService(mServiceConnection);
        }

        mBluetoothLeService = null;
    }

    /**
     * Builds a new fragment for the position, updates the drawer check and the title, then
     * replaces the container; mCurrentFragment is switched before the transaction commits, so GATT
     * events go to the new fragment from then on.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        /**
         * Change the fragment shown for the selected position
         */
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Stored before anything else because onCreateOptionsMenu, onSaveInstanceState and the
        // title all read it.
        mCurrentPosition = position; // current position always needed

        if(mPairedDeviceContext != null) {
            mPairedDeviceContext.getDeviceName();
            mPairedDeviceContext.getDeviceAddress();
        } else {
            Log.v(TAG, "Paired device context null");
        }

        // Every selection builds a new fragment instance, even when the same position is chosen
        // again.
        switch (position) {
            case POSITION_INTERFACE:
                mCurrentFragment = InterfaceFragment.newInstance();
                break;
            case POSITION_LOGGING:
                mCurrentFragment = LoggingFragment.newInstance();
                break;
            case POSITION_CHART:
                mCurrentFragment = ChartFragment.newInstance();
                break;
            case POSITION_CLOCK:
                mCurrentFragment = SetClockFragment.newInstance();
                break;
            case POSITION_PAIRING:
                mCurrentFragment = PairingFragment.newInstance();
                break;
            case POSITION_ACCOUNT:
                mCurrentFragment = AccountFragment.newInstance();
                break;
            case POSITION_CREATE_ACCOUNT:
                mCurrentFragment = CreateAccountFragment.newInstance();
                break;
            default:
                mCurrentFragment = PlaceholderFragment.newInstance(position);
                break;
        }

        // The drawer fragment can be null when this runs before setContentView has found it.
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.setItemChecked(mCurrentPosition);
        }
        onSectionAttached(mCurrentPosition);
        restoreActionBar();

        // replace removes whatever fragment was in the container, so only one BLEFragment is shown
        // at a time.
        fragmentManager.beginTransaction()
                .replace(R.id.container, mCurrentFragment)
                .commit();
    }

    /**
     * Maps a position to its title string; an unknown position keeps the previous title.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case POSITION_INTERFACE:
                mTitle = getString(R.string.title_interface);
                break;
            case POSITION_LOGGING:
                mTitle = getString(R.string.title_logging);
                break;
            case POSITION_CHART:
                mTitle = getString(R.string.title_chart);
                break;
            case POSITION_CLOCK:
                mTitle = getString(R.string.title_clock);
                break;
            case POSITION_PAIRING:
                mTitle = getString(R.string.title_pairing);
                break;
            case POSITION_ACCOUNT:
                mTitle = getString(R.string.title_account);
                break;
            case POSITION_CREATE_ACCOUNT:
                mTitle = getString(R.string.title_create_account);
                break;
        }
    }

    /**
     * Applies mTitle to the support action bar; it relies on getSupportActionBar returning a bar,
     * as it has no null check.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * The menu is shown only while the drawer is closed; while it is open the default menu
     * handling is used.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            /**
             * Inflate the menu; the device action is only shown on the
             * pairing screen
             */
            getMenuInflater().inflate(R.menu.main, menu);

            // Settings is always hidden, and the device action is visible only on the pairing
            // screen.
            menu.findItem(R.id.action_settings).setVisible(false);
            if (mCurrentPosition != POSITION_PAIRING) {
                menu.findItem(R.id.action_device).setVisible(false);
            }

            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each known action opens its screen or shows a toast; the result of the superclass handler is
     * returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId(); //Handle action bar item clicks, automatically handle clicks on the Home/Up button.

        if (id == R.id.action_settings) {
            Toast.makeText(this,"Settings not implemented in this build.",Toast.LENGTH_SHORT).show();
        } else if (id == R.id.action_device) { //Accesses DeviceControlActivity
            if (mPairedDeviceContext.isValid()) {
                // The current connection is dropped before DeviceControlActivity opens, and the
                // paired device's name and address are passed to it in the EXTRAS_ keys.
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                }

                final Intent intent = new Intent(this, DeviceControlActivity.class);
                intent.putExtra(MainActivity.EXTRAS_DEVICE_NAME, mPairedDeviceContext.getDeviceName());
                intent.putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, mPairedDeviceContext.getDeviceAddress());
                startActivity(intent);
            } else {
                Toast.makeText(this,"A device has not been selected from the Pairing menu.",Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.action_view_stored_readings) { //Global method to view saved readings
            Intent intent = new Intent(this, DataPacketActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the coarse location result to the current fragment; an empty result array, as from
     * a cancelled request, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            if (requestCode == REQUEST_ACCESS_COARSE_LOCATION_PERMISSION) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   mCurrentFragment.onBLEPermissionGranted();
                } else {
                    mCurrentFragment.onBLEPermissionDenied();
                }
            }
        }
    }

    /** Getters and Setters to global objects. **/
    public String currentTitle() {
        return mTitle.toString();
    }
    /**
     * Returns the live list, not a copy, so callers share and change the same queue that is saved
     * to disk.
     */
    public LinkedList<DataPacket> getDataPackets() {
        return mDataPackets;
    }
    /**
     * Drops the oldest stored reading, which is the one every upload sends; an empty list removes
     * nothing but is still written back to disk.
     */
    public void removeDataPacket() {
        if((mDataPackets == null) || (mDataPackets.isEmpty()) == true){
            //Do Nothing
        } else {
            mDataPackets.removeFirst();
        }

        //The following code will update the serialized list of data packets after a reading has been successfully
        //posted to the cloud.

        try {
            // Overwrites "datapackets.context" with the whole remaining queue so a restart resumes
            // with the same pending readings.
            Utilities.writeObject(this, "datapackets.context", mDataPackets);
        } catch (IOException e) {
            Log.e(TAG, "Error serializing list of data packets");
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Every BLE wrapper below checks this first and silently does nothing when coarse location has
     * not been granted.
     */
    public boolean blePermissionAllowed() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**********************BLUETOOTH***********************/
    public static IntentFilter makeGattUpdateIntentFilter() {
        // Lists the four actions that mGattUpdateReceiver handles; onResume registers the receiver
        // with this filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.taltetia.taltetia919interface.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.taltetia.taltetia919interface.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.taltetia.taltetia919interface.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.taltetia.taltetia919interface.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Turns on notifications only when the permission is granted, the characteristic exists, the
     * service is bound and the characteristic advertises PROPERTY_NOTIFY; otherwise nothing
     * happens.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic) {
        if (!blePermissionAllowed()) {
            return;
        }

        if (characteristic == null) {
            Log.e(TAG, "Null characteristic on enableNotification");
            return;
        }

        final int charaProp = characteristic.getProperties();

        // Checking the property bit keeps a request for a characteristic without notify support
        // from reaching the service.
        if (mBluetoothLeService != null && (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(characteristic, true);
        }
    }

    /**
     * Mirror of enableNotification with the same checks, turning notifications off.
     */
    public void disableNotification(BluetoothGattCharacteristic characteristic) {
        if (!blePermissionAllowed()) {
            return;
        }

        if (characteristic == null) {
            Log.e(TAG, "Null characteristic on disableNotification");
            return;
        }

        final int charaProp = characteristic.getProperties();

        if (mBluetoothLeService != null && (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(characteristic, false);
        }
    }

    /**
     * Starts an asynchronous read; the value arrives later as ACTION_DATA_AVAILABLE and is parsed
     * in onBLEDataAvailable.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!blePermissionAllowed()) {
            return;
        }

        if (characteristic == null) {
            Log.e(TAG, "Null characteristic on readCharacteristic");
            return;
        }

        final int charaProp = characteristic.getProperties();

        if (mBluetoothLeService != null && (charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            mBluetoothLeService.readCharacteristic(characteristic);
        }
    }

    /**
     * Sends raw bytes only when the characteristic has PROPERTY_WRITE; characteristics that allow
     * only write-without-response are skipped.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (!blePermissionAllowed()) {
            return;
        }

        if (characteristic == null) {
            Log.e(TAG, "Null characteristic on writeCharacteristic");
            return;
        }

        final int charaProp = characteristic.getProperties();

        if (mBluetoothLeService != null && (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            mBluetoothLeService.writeCharacteristic(characteristic, data);
        }
    }

    /**
     * Same checks as the byte version, but the data is first converted from a hex string.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                    String data) {
        if (!blePermissionAllowed()) {
            return;
        }

        if (characteristic == null) {
            Log.e(TAG, "Null characteristic on writeCharacteristic");
            return;
        }

        final int charaProp = characteristic.getProperties();

        if (mBluetoothLeService != null && (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            byte[] byteArray = hexStringToByteArray(data);
            mBluetoothLeService.writeCharacteristic(characteristic, byteArray);
        }
    }

    /**
     * Function Information: This function converts a Hex String into a byte
     * array, turning each pair of hex digits a,b into 0xab.
     * Note that a*16 = a<<4 = a shifted left four times
     */
    private static byte[] hexStringToByteArray(String str) {
        // Each pair of hex digits becomes one byte, e.g. "1A" gives (1 << 4) + 10 = 26; the input
        // must have an even length because the loop reads str.charAt(i + 1) for every even i.
        int len = str.length();
        byte[] toSend = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            toSend[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character
                    .digit(str.charAt(i + 1), 16));
        }
        return toSend;
    }

    /**
     * Returns the connection state
     */
    public boolean getConnectionState() {
        // Without the location permission the device is reported as not connected, whatever the
        // service state.
        if (!blePermissionAllowed()) {
            return false;
        }

        // isConnected is static, but it is only consulted while an instance is bound, so an
        // unbound service always reads as disconnected.
        if (mBluetoothLeService != null) {
            return BluetoothLEService.isConnected();
        }

        return false;
    }

    /**
     * Returns the current paired device being used.
     */
    public BLEContext getPairedDeviceContext() {
        return mPairedDeviceContext;
    }

    /**
     * Returns the characteristics of the connected device, keyed by UUID.
     */
    public HashMap<String, BluetoothGattCharacteristic> getCharacteristics() {
        return mCharacteristics;
    }

    /**
     * Schedules a reading count request if connected and no update arrived recently.
     */
    public void kickoffReadings() {
        // Restarts the read chain from the reading-count step, one interval later, when connected
        // and idle.
        if (!blePermissionAllowed()) {
            return;
        }

        Log.v(TAG, "Kickoff reading count and data packet");

        long currentTime = System.currentTimeMillis();

        // The chain counts as idle after two intervals without a parsed update, e.g. last update
        // 1500 ms ago gives no restart, 2500 ms ago does.
        if (getConnectionState() && (currentTime - mLastUpdate >= RUNNABLE_INTERVAL * 2)) {
            handler.postDelayed(readingCountRunnable, RUNNABLE_INTERVAL);
        }
    }

    public String modelNumber() {
        return mModelNumber;
    }

    public String serialNumber() {
        return mSerialNumber;
    }

    private void onBLEConnect() {
        Log.v(TAG, "onBLEConnect");

        // Dismisses the connecting dialog and waits four intervals before the first model number
        // read, giving the service time to discover characteristics before the chain needs them.
        mProgressDialog.dismiss();

        //Kickoff sequence of commands starting with model number
        handler.postDelayed(modelNumberRunnable, RUNNABLE_INTERVAL * 4);
    }

    /**
     * Cancels the pending chain step, forgets scan results and characteristics, and rescans for
     * the paired device when one is still stored.
     */
    private void onBLEDisconnect() {
        Log.v(TAG, "onBLEDisconnect");

        // Only the runnable named by the last started step is removed, so a step posted by another
        // path can still run and find the emptied characteristic map.
        if (mCharacteristicBeingRead.equals("ReadingCount")) {
            handler.removeCallbacks(readingCountRunnable);
        } else if (mCharacteristicBeingRead.equals("DataPacket")) {
            handler.removeCallbacks(dataPacketRunnable);
        }

        // Fresh empty maps mean the runnables' null checks pass but every lookup returns null,
        // which the BLE wrappers log and ignore.
        mDevices = new HashMap<>();
        mCharacteristics = new HashMap<>();

        // Reset so the notification is enabled again on the next connection.
        mRequestedNotification = false;

        // Retry scan here if the paired address is not still empty
        if (!mPairedDeviceContext.getDeviceAddress().equals("")) {
            // A reconnect uses the same path as the first start: scan for five seconds, then
            // mStopRunnable connects or sends the user to pairing.
            mScanning = true; // start scanning if mac is not null, i.e., pairing checks

            mProgressDialog = ProgressDialog.show(MainActivity.this,"","Attempting to reconnect...",true);
            startScan();
        }

    }

    /**
     * Flattens the characteristics of all discovered services into one map keyed by the lower-case
     * UUID string the runnables look up.
     */
    private void onBLEServicesDiscovered(List<BluetoothGattService> gattServices) {
        Log.v(TAG, "onBLEServicesDiscovered");

        // Replaces, rather than merges, any earlier map, so characteristics from a previous
        // connection never linger.
        mCharacteristics = new HashMap<>();

        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService
                    .getCharacteristics()) {

                // If two services share a characteristic UUID, the later one overwrites the
                // earlier.
                mCharacteristics.put(gattCharacteristic.getUuid().toString(), gattCharacteristic);
            }
        }
    }

    /**
     * Parses a value by the UUID of the characteristic it came from, updates the activity's state,
     * and posts the next step of the read chain.
     */
    private void onBLEDataAvailable(String data, String uuid) { //called from onReceive when data is available
        Log.v(TAG, "MainActivity onBLEDataAvailable");
        mData = data;

        String dataParsed;

        // Reading-count branch.
        if (uuid.equals("e06e3363-62c2-6d8a-804c-06a3d0265dbd")) {
            // The service delivers hex text that may contain spaces, e.g. "05 00 00 00"; all
            // whitespace is removed before parsing.
            dataParsed = data.replaceAll("\\s+", "").trim();

            // Keeps the last 8 hex digits; the parse below expects at least 8.
            if (dataParsed.length() > 8) {
                dataParsed = dataParsed.substring(dataParsed.length() - 8); // truncate if more result characters from service value
            }

            Log.v(TAG, "Reading count data: " + dataParsed);

            mLastUpdate = System.currentTimeMillis();

            // The four bytes are little-endian, so the pairs are reversed before parsing, e.g.
            // "05000000" becomes "00000005", giving a count of 5.
            mReadingCount = Integer.parseInt(dataParsed.substring(6, 8) +
                    dataParsed.substring(4, 6) +
                    dataParsed.substring(2, 4) +
                    dataParsed.substring(0, 2), 16);

            // With readings pending, the data packet step starts one interval later; with none,
            // the reading count is polled again after one interval.
            if (mReadingCount > 0) {
                Log.v(TAG, "Readings available, enable notification for Data Packet and request next reading");

                handler.postDelayed(dataPacketRunnable, RUNNABLE_INTERVAL);
            } else {
                handler.postDelayed(readingCountRunnable, RUNNABLE_INTERVAL);
            }

            /**
             * CODE TO HANDLE STORED DATAPACKET SUBMISSION TO THE CLOUD.
             * A LOCATION HAS TO BE SELECTED FOR READINGS TO BE UPLOADED.
             */

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // At most one stored packet, the oldest, is submitted per reading-count response, so a
            // backlog drains one packet per poll.
            int storedPacketCount = getDataPackets().size();

            // Check if account is logged in AND HHT validated AND saved location index
            if ((storedPacketCount > 0) && AccountManager.getInstance(this).loggedIn() &&
                    AccountManager.getInstance(this).HHTValidated() &&
                    preferences.contains("location_index")) {

                String cloudAddress = preferences.getString("cloud", "https://cloud.example");
                String uuidAddress;

                //Grab user selected from account list

                int locationIndex = preferences.getInt("location_index", 0);

                // The saved index is resolved to a location UUID; a null result means the location
                // list is not loaded, so it is fetched again instead of uploading.
                uuidAddress = AccountContext.AccountContextInstance.getLocationUuid(locationIndex);
                Log.i(TAG,String.valueOf(storedPacketCount) + " data packets remaining in stored readings");
                Log.v(TAG, "Saved location index: " + String.valueOf(locationIndex));

                if (uuidAddress != null) {
                    // Unit letter for the cloud comes from the packet's display mode: 1 gives C, 2
                    // gives F, 4 gives K, and any other mode defaults to C.
                    int dispMode = (getDataPackets().getFirst()).getDisplayMode();
                    String units;

                    switch (dispMode) {
                        case TemperatureUnits.C:
                            units = "C";
                            break;
                        case TemperatureUnits.F:
                            units = "F";
                            break;
                        case TemperatureUnits.K:
                            units = "K";
                            break;
                        default:
                            units = "C";
                    }

                    //Now submit the datapacket to the cloud.

                    AccountManager.getInstance(this).submitReading(this, false, cloudAddress, AccountManager.getInstance(this).accountUUID(),
                            uuidAddress, AccountManager.getInstance(this).getHHTContext().getHHTUUID(),
                            AccountManager.getInstance(this).userUUID(),
                            Utilities.longToTimestamp((getDataPackets().getFirst()).getDateTime()), (getDataPackets().getFirst()).getTemperature1(),
                            (getDataPackets().getFirst()).getTemperature2(), units, true);
                } else {
                    // Refresh the location list
                    AccountManager.getInstance(this).getLocations(this, false, cloudAddress, AccountManager.getInstance(this).accountUUID());
                }
            }

        } else if (uuid.equals("965fde68-9576-968b-714b-9a4fcd6aa476")) {
            // Data packet branch, reached through the notification enabled by dataPacketRunnable.
            dataParsed = data.replaceAll("\\s+", "").trim();

            // A packet is 34 hex digits: 16 for the time, 8 for each temperature and 2 for the
            // display mode; longer input keeps only the last 34.
            if (dataParsed.length() > 34) {
                dataParsed = dataParsed.substring(dataParsed.length() - 34); // truncate if more result characters from service value
            }

            Log.v(TAG, "Data packet data: " + dataParsed);

            mLastUpdate = System.currentTimeMillis();

            try {
                // The first 8 bytes are read as one big-endian number.
                mDataPacketTime = Long.parseLong(dataParsed.substring(0, 16), 16);

                long temperature1Bits = Long.parseLong(dataParsed.substring(16, 24), 16);
                long temperature2Bits = Long.parseLong(dataParsed.substring(24, 32), 16);

                // Each temperature is a 32-bit IEEE float, e.g. 41200000 gives 10.0; parsing as a
                // long and narrowing with intValue keeps the sign bit, so C1200000 gives -10.0,
                // whereas Integer.parseInt would reject it.
                mTemperature1 = Float.intBitsToFloat(Long.valueOf(temperature1Bits).intValue());
                mTemperature2 = Float.intBitsToFloat(Long.valueOf(temperature2Bits).intValue());

            } catch (NumberFormatException e) {
                Log.e(TAG, "Error parsing data from data packet");
                Log.e(TAG, e.toString());
            }

            // The last byte selects the unit shown in the app: 0 or 1 is Celsius, 2 Fahrenheit, 4
            // Kelvin; any other value leaves mTemperatureUnit as it was.
            int displayModeInt = Integer.parseInt(dataParsed.substring(32, 34), 16);

            switch (displayModeInt){
                case TemperatureUnits.C:
                case 0:
                    mTemperatureUnit = "\u00B0C";
                    break;
                case TemperatureUnits.F:
                    mTemperatureUnit = "\u00B0F";
                    break;
                case TemperatureUnits.K:
                    mTemperatureUnit = "K";
                    break;
            }

            // The raw display mode number, not the unit string, is stored with the packet; uploads
            // translate it again.
            DataPacket packet = new DataPacket(mDataPacketTime, mTemperature1, mTemperature2, displayModeInt);
            getDataPackets().add(packet); //add to global datapackets!

            try {
                Utilities.writeObject(this, "datapackets.context", getDataPackets());
            } catch (IOException e) {
                Log.e(TAG, "Error serializing list of data packets");
                Log.e(TAG, e.toString());
            }

            // One packet has been consumed, so the count of readings left on the device drops by
            // one.
            --mReadingCount;

            // While readings remain, the next one is requested after half an interval; after the
            // last one the reading count is polled again, which also restarts the stored-packet
            // upload.
            if (mReadingCount > 0) {
                //Request next reading
                handler.postDelayed(requestNextReadingRunnable, RUNNABLE_INTERVAL / 2);
            } else {
                //Request reading count
                handler.postDelayed(readingCountRunnable, RUNNABLE_INTERVAL);
            }

            Log.i(TAG,String.valueOf(mReadingCount) + " data packets remaining");

            /**
             * CODE TO HANDLE DATAPACKET SUBMISSION TO THE CLOUD. A LOCATION
             * HAS TO BE SELECTED FOR READINGS TO BE UPLOADED. CHECK FOR ALL
             * ACCOUNT CREDENTIALS AND DEVICE VALIDATION
             */
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Check if account is logged in and HHT validated
            if (AccountManager.getInstance(this).loggedIn() &&
                    AccountManager.getInstance(this).HHTValidated() &&
                    preferences.contains("location_index")) {

                // The upload here needs no packet-count check because the packet just appended
                // guarantees the list is not empty.
                String cloudAddress = preferences.getString("cloud", "https://cloud.example");
                String uuidAddress;

                // Grab user selected address from account list

                int locationIndex = preferences.getInt("location_index", 0);

                uuidAddress = AccountContext.AccountContextInstance.getLocationUuid(locationIndex);

                Log.v(TAG, "Saved location index: " + String.valueOf(locationIndex));

                // getFirst returns the oldest stored packet, which is the one just received only
                // when nothing else was pending.
                if (uuidAddress != null) {
                    // Handle translation for API text
                    int dispMode = (getDataPackets().getFirst()).getDisplayMode();
                    String units;

                    switch (dispMode) {
                        case TemperatureUnits.C:
                            units = "C";
                            break;
                        case TemperatureUnits.F:
                            units = "F";
                            break;
                        case TemperatureUnits.K:
                            units = "K";
                            break;
                        default:
                            units = "C";
                    }

                    // Now submit the datapacket to the cloud
                    AccountManager.getInstance(this).submitReading(this, false, cloudAddress, AccountManager.getInstance(this).accountUUID(),
                            uuidAddress, AccountManager.getInstance(this).getHHTContext().getHHTUUID(),
                            AccountManager.getInstance(this).userUUID(), Utilities.longToTimestamp((getDataPackets().getFirst()).getDateTime()),
                            (getDataPackets().getFirst()).getTemperature1(), (getDataPackets().getFirst()).getTemperature2(),
                            units, true);
                }
            }
        } else if(uuid.equals("0a9df2db-b6c9-35ad-6e40-f5f75c991bc1")) {
            // Model number branch: it keeps the last 32 hex digits and converts them to text with
            // Utilities.HASCII.
            dataParsed = data.replaceAll("\\s+", "").trim();

            if(dataParsed.length() > 32) {
                dataParsed = dataParsed.substring(dataParsed.length() - 32); //truncate if more result characters from service value
            }

            Log.i(TAG, "Model number data: " + dataParsed);

            // Stored for modelNumber() and for the HHT validation done when the serial number
            // arrives.
            mModelNumber = Utilities.HASCII(dataParsed);
        } else if(uuid.equals("afd808c3-37c6-71a0-3e4a-9b6d2581d8c6")) {
            dataParsed = data.replaceAll("\\s+", "").trim();

            if(dataParsed.length() > 32) {
                dataParsed = dataParsed.substring(dataParsed.length() - 32); // truncate if more result characters from service value
            }

            Log.i(TAG, "Serial number data: " + dataParsed);

            // Converted the same way as the model number.
            mSerialNumber = Utilities.HASCII(dataParsed);

            Log.i(TAG, "Serial number data: " + mSerialNumber);

            // The model number is read one interval earlier in the chain, so both are normally set
            // at this point; validation only starts with a logged-in account.
            if (!mModelNumber.equals("") && !mSerialNumber.equals("")) {
                // Verify the HHT is registered with the cloud so we know the auth headers will be valid.
                if (AccountManager.getInstance(this).loggedIn()) {
                    String cloudAddress = PreferenceManager.getDefaultSharedPreferences(this).getString("cloud", "https://cloud.example");
                    String accountUuid = AccountManager.getInstance(this).accountUUID();

                    // Registers this model and serial number with the account in the cloud.
                    AccountManager.getInstance(this).validateHHT(this, cloudAddress, accountUuid, mModelNumber, mSerialNumber);
                }
            }
        } else { //We got nothing, so do nothing with this data
            Log.v(TAG,"Discarding data that is not applicable");
        }
    }

    /**
     * Called from mStopRunnable once the paired device was seen; it swaps the scanning dialog for
     * a connecting dialog, binds the service on first use and connects when the service is already
     * bound.
     */
    public void connectToDevice() {
        mProgressDialog.dismiss();

        if (!blePermissionAllowed()) {
            return;
        }

        mProgressDialog = ProgressDialog.show(MainActivity.this,"","Connecting to device...",true);

        // The address must be set before binding, because onServiceConnected reads mDeviceAddress
        // for the first connect.
        mDeviceName = mPairedDeviceContext.getDeviceName();
        mDeviceAddress = mPairedDeviceContext.getDeviceAddress();

        // Binds only once per activity; reconnects reuse the bound service.
        if (!mServiceRegistered) {
            Intent gattServiceIntent = new Intent(this, BluetoothLEService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            mServiceRegistered = true;
        }

        // Null on the first call, since binding has not completed; the connect then happens in
        // onServiceConnected.
        if (mBluetoothLeService != null) {
            if (Pattern.matches(MAC_PATTERN, mDeviceAddress)) {
                final boolean result = mBluetoothLeService.connect(mDeviceAddress);
                Log.d(TAG, "Connect request result = " + result);

                //Now we handle the state updates in the ACTION_GATT_CONNECTED/ACTION_GATT_DISCONNECTED case in onReceive
            }
        }
    }

    /**
     * Disconnects only when the service is bound and reports a connection; the result arrives as
     * ACTION_GATT_DISCONNECTED.
     */
    public void disconnectFromDevice() {
        if (!blePermissionAllowed()) {
            return;
        }

        if (mBluetoothLeService != null && BluetoothLEService.isConnected()) {
            mBluetoothLeService.disconnect();
        }
    }

    /**
     * Scans only for devices advertising the temperature service UUID and stops after 5000 ms
     * through mStopRunnable.
     */
    private void startScan() {
        if (!blePermissionAllowed()) {
            return;
        }

        // Found devices are reported to onLeScan on this activity.
        mBluetoothAdapter.startLeScan(new UUID[]{TaltetiaDevice.TALTETIA_TEMPERATURE_SERVICE.getUuid()},this);

        // mStopRunnable decides the outcome from whatever mDevices holds when it runs, so devices
        // reported later are ignored.
        mHandler.postDelayed(mStopRunnable, 5000);
    }

    /**
     * Stops the scan started by startScan and clears mScanning; it is called from mStopRunnable.
     */
    private void stopScan() {
        if (!blePermissionAllowed()) {
            return;
        }

        mScanning = false;
        mBluetoothAdapter.stopLeScan(this);
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Parses the advertisement into AdRecords and passes devices with a strong enough signal to
     * mHandler, which stores them in mDevices.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        Log.v(TAG, "New LE Device: " + device.getName() + " @ " + rssi);

        // The parsed records are logged here and passed into the TaltetiaDevice built below.
        List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);

        if (records.size() == 0) {
            Log.v(TAG, "Scan Record Empty");
        } else {
            Log.v(TAG, "Scan Record: " + TextUtils.join(",", records));
        }

        // Only keep devices with a strong enough signal
        if (rssi >= -80) {
            // Devices below -80 dBm are dropped here, before they reach mDevices.
            TaltetiaDevice taltetiaDevice = new TaltetiaDevice(records, device, rssi);
            // Sending a message rather than writing the map directly keeps every change to
            // mDevices on mHandler's thread.
            mHandler.sendMessage(Message.obtain(null, 0, taltetiaDevice));
        }
    }

    /********************************SHARED FUNCTIONS**************************/
    @Override
    public void onFragmentMessage(String tag, Object data) {
    }
}
