/*
 * Shows live two-channel temperature readings from a connected instrument and lets a logged-in
 * user post the latest one, with a chosen location, to the cloud account. While the fragment is
 * resumed, the activity reports a connection and the characteristic map is non-empty, a handler
 * re-reads one characteristic each second. Each matching reply reaches onBLEDataAvailable, which
 * decodes two floats and a unit code into fields and onto the screen. The submit button posts
 * those same fields, so a reading must have been decoded before a post is accepted. Lifecycle
 * callbacks and BLE connect or disconnect events keep the connection label and the button's
 * enabled state in step.
 */
package com.taltetia.taltetia919interface;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetia.taltetia919interface.data.AccountManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment enables the user to submit a current reading to the cloud service.
 * A reading consists of:
 *      An instrument UUID
 *      A location UUID
 *      A user UUID
 *      The readings of both channels of an instrument at a particular time, with their unit
 *
 */

public class LoggingFragment extends BLEFragment implements
        OnFragmentInteractionListener {

    private static final String TAG = LoggingFragment.class.getSimpleName();
    /**
     * Cached copy of the activity's connection flag, refreshed only in onStart and onResume; the
     * BLE connect and disconnect callbacks update the label without touching it.
     */
    private boolean mConnectionState;
    private OnFragmentInteractionListener mListener;
    private MainActivity mMain;

    private View mParent;
    /**
     * Characteristics keyed by UUID string, taken from the activity in onStart and onResume and
     * replaced again whenever services are discovered.
     */
    private HashMap<String, BluetoothGattCharacteristic> mCharacteristics;
    /**
     * Latest decoded value of channel one; it is overwritten on every channel-reading reply and is
     * what a submission sends.
     */
    private float mTemperature1;
    private float mTemperature2;
    /**
     * Display suffix shown next to both values, with a degree sign for Celsius and Fahrenheit.
     */
    private String mTemperatureUnit;
    /**
     * Single-letter unit passed to submitReading alongside the two values.
     */
    private String mUnit;
    /**
     * Local time of the last decoded reading; it stays null until the first reply, and the submit
     * handler refuses to post while it is null.
     */
    private String mChannelReadingTime;
    private long mDataPacketTime;
    private int mReadingCount;
    private boolean mRequestedNotification = false;
    private String mCharacteristicBeingRead = "";

    /**
     * Created at construction, so its posted runnables run on the looper of the thread that builds
     * the fragment.
     */
    private Handler handler = new Handler();

    private static final int RUNNABLE_INTERVAL = 250;

    /**
     * Re-posts itself after each read, so once started it reads the channel-readings
     * characteristic every 1000 ms until onPause or onDetach removes it. The reply comes back
     * through onBLEDataAvailable rather than from this call.
     */
    private Runnable channelReadingsRunnable = new Runnable() {
        @Override
        public void run() {
            mMain.readCharacteristic(mCharacteristics.get("b2932e4e-418a-2cbd-5f4d-0355c7ae0c17"));
            mCharacteristicBeingRead = "ChannelReadings";
            handler.postDelayed(this, 1000L);
        }
    };

    private Runnable readingCountRunnable = new Runnable() {
        @Override
        public void run() {
            mMain.readCharacteristic(mCharacteristics.get("e06e3363-62c2-6d8a-804c-06a3d0265dbd"));
            mCharacteristicBeingRead = "ReadingCount";
        }
    };

    private Runnable dataPacketRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRequestedNotification) {
                mMain.enableNotification(mCharacteristics.get("965fde68-9576-968b-714b-9a4fcd6aa476"));
                mRequestedNotification = true;
                mCharacteristicBeingRead = "DataPacket";
            }
            if (mMain.getDataPackets().isEmpty()) {
                handler.postDelayed(requestNextReadingRunnable, RUNNABLE_INTERVAL);
            }
        }
    };

    private Runnable requestNextReadingRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] request = {1};
            mMain.writeCharacteristic(mCharacteristics.get("137a3466-4508-0fb2-d743-104d74f7a0b5"),
                    request);
        }
    };

    public static LoggingFragment newInstance() {
        LoggingFragment fragment = new LoggingFragment();
        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay even
     * though newInstance exists.
     */
    public LoggingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);
        // Every later call that goes through mMain relies on the hosting activity being a
        // MainActivity.
        mMain = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mParent = inflater.inflate(R.layout.fragment_logging, container, false);
        // Without a login, the log button starts disabled and the user is told why;
        // updateConnectionState also leaves it disabled on connect in this case.
        if (!AccountManager.getInstance(mMain).loggedIn()) {
            Button logButton = (Button) mParent.findViewById(R.id.button_logging_log);
            logButton.setEnabled(false);
            Toast.makeText(LoggingFragment.this.getActivity(),
                    "Please log into your Example Cloud account to post readings.",
                         Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            String account = prefs.getString("account", "");
            TextView accountText =
                    (TextView) mParent.findViewById(R.id.textview_logging_account);
            accountText.setText(account);
            // Set up the location spinner
            String cloud = prefs.getString("cloud", "https://cloud.example");
            // Requests the account's locations from the configured cloud, falling back to the
            // default URL when no "cloud" preference is saved.
            AccountManager.getInstance(mMain).getLocations(mMain,
                    true, cloud, AccountManager.getInstance(mMain).accountUUID());
        }

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        Spinner locationSpinner = mParent.findViewById(R.id.spinner_logging_location);
        // Restores the last chosen spinner position, or the first item when none was saved.
        locationSpinner.setSelection(prefs.getInt("location_index", 0));
        locationSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // commit writes synchronously, so the index is stored before the listener
                        // returns.
                        prefs.edit().putInt("location_index", pos).commit();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                }
        );

        Button submitButton = mParent.findViewById(R.id.button_logging_log);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner location = (Spinner) mParent.findViewById(R.id.spinner_logging_location);
                // Maps the selected item's text to an index and then to a location UUID; a name
                // that yields no UUID is caught by the null check below.
                int index = AccountContext.AccountContextInstance.getLocationOfName(
                        String.valueOf(location.getSelectedItem()));
                String locationUUID = AccountContext.AccountContextInstance.getLocationUuid(index);

                // The checks run in order (login, HHT validation, location, received reading), and
                // the first one that fails shows its message and stops the submission.
                if (!AccountManager.getInstance(mMain).loggedIn()) {
                    Toast.makeText(LoggingFragment.this.getActivity(),
                            "User account is not logged in", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!AccountManager.getInstance(mMain).HHTValidated()) {
                    Toast.makeText(LoggingFragment.this.getActivity(),
                            "HHT is not validated", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (locationUUID == null) {
                    Toast.makeText(LoggingFragment.this.getActivity(),
                            "Invalid location selected", Toast.LENGTH_SHORT).show();
                    return;
                }

                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(getActivity());
                String cloud = prefs.getString("cloud", "https://cloud.example");

                // Submits the values from the most recent channel reading, once one has arrived.
                if (mChannelReadingTime == null) {
                    Toast.makeText(LoggingFragment.this.getActivity(),
                            "No reading received yet", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Sends the values and timestamp from the last decoded reply, not a fresh read, so
                // the post can lag the instrument by up to one polling interval.
                AccountManager.getInstance(mMain).submitReading(mMain, true, cloud,
                        AccountManager.getInstance(mMain).accountUUID(),
                        locationUUID,
                        AccountManager.getInstance(mMain).getHHTContext().getHHTUUID(),
                        AccountManager.getInstance(mMain).userUUID(), mChannelReadingTime,
                        mTemperature1, mTemperature2, mUnit, true);
            }
        });

        // Locks the activity to portrait while this view is shown.
        if (mMain != null) {
            mMain.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        return mParent;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reflects the current connection in the label and the button before the fragment becomes
        // visible.
        mConnectionState = mMain.getConnectionState();
        mCharacteristics = mMain.getCharacteristics();
        if (mConnectionState) {
            updateConnectionState(R.string.connected);
        } else {
            updateConnectionState(R.string.disconnected);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts only when connected and services have been discovered; otherwise the map
        // would have no characteristic to read.
        mMain.kickoffReadings();
        mConnectionState = mMain.getConnectionState();
        mCharacteristics = mMain.getCharacteristics();
        if (mConnectionState) {
            updateConnectionState(R.string.connected);
            if (mCharacteristics != null && !mCharacteristics.isEmpty()) {
                // onPause removes this runnable, so each resume starts a single polling chain.
                handler.postDelayed(channelReadingsRunnable, 1000L);
                TextView modelNumberTextView = mParent.findViewById(
                        R.id.textview_logging_model_number);
                modelNumberTextView.setText(((MainActivity) getActivity()).modelNumber());
                TextView serialNumberTextView = mParent.findViewById(
                        R.id.textview_logging_serial_number);
                serialNumberTextView.setText(((MainActivity) getActivity()).serialNumber());
            }
        } else {
            updateConnectionState(R.string.disconnected);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the one-second polling loop so no reads are issued while the fragment is not in
        // the foreground.
        handler.removeCallbacks(channelReadingsRunnable);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.POSITION_LOGGING);
        try {
            // Rethrows with a message that names the activity when it does not implement the
            // listener.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the polling callback again in case the fragment is detached without passing
        // through onPause.
        handler.removeCallbacks(channelReadingsRunnable);
        mListener = null;
    }

    @Override
    public void onFragmentMessage(String message, Object member) {
    }

    @Override
    public void onBLEConnect() {
        updateConnectionState(R.string.connected);
    }

    @Override
    public void onBLEDisconnect() {
        updateConnectionState(R.string.disconnected);
    }

    @Override
    public void onBLEServicesDiscovered(List<BluetoothGattService> serviceList) {
        // Refreshes the map after discovery but does not start polling; polling begins on the next
        // onResume.
        mCharacteristics = ((MainActivity) getActivity()).getCharacteristics();
    }

    @Override
    public void onBLEDataAvailable(String dataInHex, String characteristicUUID) {
        Log.i(TAG, "LoggingFragment onBLEDataAvailable");
        // Only replies from the channel-readings characteristic are decoded; all other data is
        // logged and dropped.
        if (characteristicUUID.equals("b2932e4e-418a-2cbd-5f4d-0355c7ae0c17")) {
            ((MainActivity) getActivity()).kickoffReadings();
            // Strips all whitespace so that the hex digits can be sliced by position.
            dataInHex = dataInHex.replaceAll("\\s+","").trim();
            // The last 18 hex digits hold two float bit patterns followed by a unit code
            if (dataInHex.length() > 18) {
                // Keeps only the trailing 18 hex digits, which are two 8-digit float bit patterns
                // followed by a 2-digit unit code.
                dataInHex = dataInHex.substring(dataInHex.length() - 18);
            }
            Log.i(TAG, "Channel readings data: " + dataInHex);
            // parseLong accepts patterns above 7FFFFFFF that Integer.parseInt would reject, and
            // intValue keeps the low 32 bits. For example, "C1200000" parses to 3240099840,
            // intValue gives -1054867456, and intBitsToFloat yields -10.0.
            long temperature1 = Long.parseLong(dataInHex.substring(0, 8), 16);
            mTemperature1 = Float.intBitsToFloat(Long.valueOf(temperature1).intValue());
            long temperature2 = Long.parseLong(dataInHex.substring(8, 16), 16);
            mTemperature2 = Float.intBitsToFloat(Long.valueOf(temperature2).intValue());
            int unitCode = Integer.parseInt(dataInHex.substring(16, 18), 16);
            // A code of 0 is treated as Celsius as well. A code that matches none of the three
            // branches leaves the unit fields from the previous reading unchanged.
            if (unitCode == TemperatureUnits.C || unitCode == 0) {
                mTemperatureUnit = "\u00b0C";
                mUnit = "C";
            } else if (unitCode == TemperatureUnits.F) {
                mTemperatureUnit = "\u00b0F";
                mUnit = "F";
            } else if (unitCode == TemperatureUnits.K) {
                mTemperatureUnit = "K";
                mUnit = "K";
            }
            // The timestamp is taken on the device when the reply is decoded, formatted as
            // year-month-day and 24-hour time.
            mChannelReadingTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date());
            // The views are updated on the UI thread because this callback may run on another
            // thread. Each value is shown with three decimals followed by the display unit.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView temperature1 =
                            (TextView) mParent.findViewById(R.id.textview_logging_temperature_1);
                    temperature1.setText(String.format("%.3f", mTemperature1) + " " + mTemperatureUnit);
                    TextView temperature2 =
                            (TextView) mParent.findViewById(R.id.textview_logging_temperature_2);
                    temperature2.setText(String.format("%.3f", mTemperature2) + " " + mTemperatureUnit);
                }
            });
        } else {
            Log.i(TAG, "Discarding data that is not applicable");
        }
    }

    @Override
    public void onBLEPermissionDenied() {}

    @Override
    public void onBLEPermissionGranted() {}

    private void updateConnectionState(int resourceID) {
        TextView connectionState = (TextView) mParent.findViewById(R.id.textview_logging_connection_state);
        connectionState.setText(resourceID);
        // A connected state enables the log button only for a logged-in account, while a
        // disconnected state always disables it. Any other resource ID only changes the label
        // text.
        switch (resourceID) {
            case R.string.connected:
                if (AccountManager.getInstance((MainActivity) getActivity()).loggedIn()) {
                    Button logButton = (Button) mParent.findViewById(R.id.button_logging_log);
                    logButton.setEnabled(true);
                }
                break;
            case R.string.disconnected:
                Button logButton = (Button) mParent.findViewById(R.id.button_logging_log);
                logButton.setEnabled(false);
                break;
        }
    }
}
