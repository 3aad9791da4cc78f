/*
 * Shows a BLE device's clock and sets it through one characteristic, looked up by UUID in
 * mCharacteristics. When onStart finds a connection and a non-empty map, clockReadingRunnable
 * reads that characteristic every second; each reply arrives in onBLEDataAvailable, which keeps
 * the last 16 hex digits and shows them decoded by DataToTime. The automatic button writes the
 * phone's current time, and the manual button writes the date and time fields after checking them.
 * Both write 8 bytes as hex: month, day, year low byte, year high byte, a zero byte, hour, minute,
 * second. onStop and onDetach stop the loop.
 */
package com.taltetia.taltetia919interface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class SetClockFragment extends BLEFragment implements OnFragmentInteractionListener {

    private static final String TAG = SetClockFragment.class.getSimpleName();

    /**
     * The no-argument Handler posts to the looper of the thread that builds the fragment;
     * postDelayed and removeCallbacks must use this same instance, or the read loop could not be
     * cancelled.
     */
    private Handler handler = new Handler();
    private OnFragmentInteractionListener mListener;

    /**
     * UUID string to characteristic, taken from MainActivity in onStart and
     * onBLEServicesDiscovered; while it is null or empty both write buttons do nothing.
     */
    private HashMap<String, BluetoothGattCharacteristic> mCharacteristics;

    public static SetClockFragment newInstance() {
        SetClockFragment fragment = new SetClockFragment();
        return fragment;
    }

    /**
     * Root view kept so that click handlers and BLE callbacks can find child views after
     * onCreateView returns.
     */
    View mParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_set_clock, container, false);
        mParent = rootView;


        rootView.findViewById(R.id.button_choose_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker writes its result into the date field, and the manual button reads it
                // from there.
                showDatePickerDialog(view);
            }
        });

        rootView.findViewById(R.id.button_choose_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePickerDialog(view);
            }
        });

        rootView.findViewById(R.id.button_set_clock_automatic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCharacteristics == null || mCharacteristics.isEmpty()) {
                    return;
                }

                // The same UUID key is used by the manual button, the read loop and the filter in
                // onBLEDataAvailable.
                BluetoothGattCharacteristic characteristic = mCharacteristics.get("62d7b137-bd4a-4d9a-2f4e-d31c3ca29eee");
                // A default GregorianCalendar holds the current time in the default time zone.
                Calendar c = new GregorianCalendar();
                String time = "";
                // Calendar.MONTH counts from zero, so one is added; each field becomes two
                // uppercase hex digits, e.g. month 12 gives "0C".
                time += String.format("%02X", c.get(Calendar.MONTH) + 1);
                time += String.format("%02X", c.get(Calendar.DATE));
                // swap exchanges the two low bytes and %04X prints the high byte first, so the
                // year comes out low byte first: 0x1234 becomes 0x3412, printed "3412", the same
                // order TimeToData uses.
                time += String.format("%04X", swap(c.get(Calendar.YEAR)));
                // Fixed zero byte in position 5, which DataToTime skips when decoding.
                time += "00";
                time += String.format("%02X", c.get(Calendar.HOUR_OF_DAY));
                time += String.format("%02X", c.get(Calendar.MINUTE));
                time += String.format("%02X", c.get(Calendar.SECOND));
                Log.i(TAG, "Updating " + characteristic.getUuid().toString() + " with time " + time);
                ((MainActivity) getActivity()).writeCharacteristic(characteristic, time);

                ((TextView)(mParent.findViewById(R.id.textview_set_clock_current_time))).setText(DataToTime(time));
            }
        });

        rootView.findViewById(R.id.button_set_clock_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCharacteristics == null || mCharacteristics.isEmpty()) {
                    return;
                }

                // These fields hold either picker output or typed text, so both formats are
                // checked below.
                EditText etd = (EditText)(mParent.findViewById(R.id.edittext_set_date));
                EditText ett = (EditText)(mParent.findViewById(R.id.edittext_set_time));

                String datestr = etd.getText().toString();
                String timestr = ett.getText().toString();

                // Blank fields are caught first so they get their own message before the format
                // checks.
                if(datestr.equals("") || timestr.equals("")) {
                    Toast.makeText(getActivity(), "Must enter both a date and time.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Expects "MM-dd-yyyy". The layout and digit checks run before parseInt, so a wrong
                // layout or a non-digit is rejected before parsing. Zero values pass.
                if((datestr.length() != 10) || (datestr.charAt(2) != '-') || (datestr.charAt(5) != '-') || !datestr.matches("\\d\\d-\\d\\d-\\d{4}") || (Integer.parseInt(datestr.substring(0, 2)) > 12) || (Integer.parseInt(datestr.substring(3, 5)) > 31) || (Integer.parseInt(datestr.substring(6,10)) > 3000)) {
                    Toast.makeText(getActivity(), "Date not valid.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Expects 24-hour "HH:mm:ss". Because || stops at the first true test, the regex
                // rejects non-digits before any parseInt runs, then hour must be at most 23 and
                // minute and second at most 59.
                if((timestr.length() != 8) || (timestr.charAt(2) != ':') || (timestr.charAt(5) != ':') || !timestr.matches("\\d\\d:\\d\\d:\\d\\d") || (Integer.parseInt(timestr.substring(0, 2)) > 23) || (Integer.parseInt(timestr.substring(3, 5)) > 59) || (Integer.parseInt(timestr.substring(6,8)) > 59)) {
                    Toast.makeText(getActivity(), "Time not valid.", Toast.LENGTH_SHORT).show();
                    return;
                }

                BluetoothGattCharacteristic characteristic = mCharacteristics.get("62d7b137-bd4a-4d9a-2f4e-d31c3ca29eee");

                // Builds the same 16-hex-digit layout as the automatic button.
                String DeviceTimeData = TimeToData(datestr, timestr);

                // After the write, the label shows only the typed time text, not a decoded device
                // value.
                Log.i(TAG, "Updating " + characteristic.getUuid().toString() + " with " + DeviceTimeData);
                ((MainActivity) getActivity()).writeCharacteristic(characteristic, DeviceTimeData);

                ((TextView)(mParent.findViewById(R.id.textview_set_clock_current_time))).setText(timestr);
            }
        });

        // Asks the host activity for portrait each time the view is built; skipped when the
        // fragment has no activity.
        Activity activity = getActivity();
        if(activity != null)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connection state decides the label and whether the write buttons are enabled.
        if (((MainActivity)getActivity()).getConnectionState()) {
            updateConnectionState(R.string.connected);
            mCharacteristics = ((MainActivity)getActivity()).getCharacteristics();
            // The loop starts only with a non-empty map, because the runnable looks up the clock
            // characteristic in it on every tick.
            if(mCharacteristics != null && !mCharacteristics.isEmpty())
            {
                // Starts the one-second read loop; onStop and onDetach stop it.
                handler.postDelayed(clockReadingRunnable, 1000L);
            }
        } else {
            updateConnectionState(R.string.disconnected);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any pending read so nothing is read while the fragment is stopped.
        handler.removeCallbacks(clockReadingRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).kickoffReadings();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.POSITION_CLOCK);
        // The cast checks that the host implements the listener; a failure is rethrown with a
        // message naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // removeCallbacks has no effect when nothing is pending, so calling it after onStop is
        // harmless.
        handler.removeCallbacks(clockReadingRunnable);
        mListener = null;
    }

    public void showDatePickerDialog(View v) {
        // Results skip this fragment: the dialog finds the field through the activity by id.
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    public void showTimePickerDialog(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getActivity().getFragmentManager(), "timePicker");
    }

    /**
     * Offers a time picker with seconds; on set it writes "HH:mm:ss" into the time field, the form
     * the manual button checks.
     */
    public static class TimePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);

            // Create a new instance of TimePickerDialog and return it
            return new MyTimePickerDialog(getActivity(), new MyTimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute, int second) {
                    EditText et = ((EditText) getActivity().findViewById(R.id.edittext_set_time));
                    et.setText(DataToTime(hourOfDay, minute, second));
                }
            }, hour, minute, second, DateFormat.is24HourFormat(getActivity()));
        }
    }

    /**
     * Acts as its own date listener; the picker's month is zero-based, and DataToDate adds one.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            EditText et = ((EditText) getActivity().findViewById(R.id.edittext_set_date));
            // For example month 0 and day 5 give "01-05-" followed by the four-digit year,
            // matching the "MM-dd-yyyy" check.
            et.setText(DataToDate(year, month, day));
        }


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
    public void onBLEServicesDiscovered(List<BluetoothGattService> services) {
        // Only refreshes the map; the read loop is started only in onStart.
        mCharacteristics = ((MainActivity) getActivity()).getCharacteristics();
    }

    @Override
    public void onBLEDataAvailable(String timestamp, String uuid) {
        Log.i(TAG, "SetClockFragment onBLEDataAvailable");
        // Only clock replies are shown; data for any other UUID is logged and dropped.
        if(uuid.equals("62d7b137-bd4a-4d9a-2f4e-d31c3ca29eee")) {
            ((MainActivity) getActivity()).kickoffReadings();
            // Removes all whitespace and keeps at most the last 16 characters (8 bytes); "0C 1F 34
            // 12 00 17 3B 3B" becomes "0C1F341200173B3B".
            String fData = timestamp.replaceAll("\\s+", "").trim();
            if (fData.length() > 16)
                fData = fData.substring(fData.length() - 16);
            Log.i(TAG, "Device time data: " + fData);
            final String DeviceTimeDataStr = fData;
            // The label is updated through runOnUiThread, so the view is touched only on the UI
            // thread, whichever thread delivers the callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((TextView) (mParent.findViewById(R.id.textview_set_clock_current_time))).setText(DataToTime(DeviceTimeDataStr));
                }});
        } else {
            Log.i(TAG, "Discarding data that is not applicable");
            return;
        }
    }

    @Override
    public void onBLEPermissionGranted() {
    }

    @Override
    public void onBLEPermissionDenied() {
    }

    @Override
    public void onFragmentMessage(String tag, Object data) {
    }

    /**
     * Sets the connection label and turns both write buttons on or off; views are looked up
     * through the activity, not mParent.
     */
    private void updateConnectionState(final int resourceId) {
        Activity activity = getActivity();
        ((TextView) activity.findViewById(R.id.textview_set_clock_connection_state)).setText(resourceId);
        // Any other resource id changes only the label and leaves the buttons as they were.
        switch(resourceId) {
            case R.string.connected:
                ((Button) activity.findViewById(R.id.button_set_clock_automatic)).setEnabled(true);
                ((Button) activity.findViewById(R.id.button_set_clock_manual)).setEnabled(true);
                break;
            case R.string.disconnected:
                ((Button) activity.findViewById(R.id.button_set_clock_automatic)).setEnabled(false);
                ((Button) activity.findViewById(R.id.button_set_clock_manual)).setEnabled(false);
                break;
        }
    }

    @SuppressLint("DefaultLocale")
    private String DataToTime(String DeviceTimeDataStr)
    {
        String TimeStr = "";
        // Returns an empty string for 8 or fewer characters, for example before any data has
        // arrived.
        if(DeviceTimeDataStr.length() <= 8)
            return TimeStr;

        TimeStr += String.format("%02d", Utilities.HexToDecimal(DeviceTimeDataStr.substring(0, 2)));
        TimeStr += "-";
        TimeStr += String.format("%02d", Utilities.HexToDecimal(DeviceTimeDataStr.substring(2, 4)));
        TimeStr += "-";
        // Year bytes arrive low byte first, so the two pairs are joined in reverse: "3412" becomes
        // "1234", which is 4660.
        TimeStr += String.format("%04d", Utilities.HexToDecimal(DeviceTimeDataStr.substring(6, 8) + DeviceTimeDataStr.substring(4, 6)));
        TimeStr += " ";
        // Characters 8 and 9, the zero byte, are skipped.
        TimeStr += String.format("%02d", Utilities.HexToDecimal(DeviceTimeDataStr.substring(10, 12)));
        TimeStr += ":";
        TimeStr += String.format("%02d", Utilities.HexToDecimal(DeviceTimeDataStr.substring(12, 14)));
        TimeStr += ":";
        TimeStr += String.format("%02d", Utilities.HexToDecimal(DeviceTimeDataStr.substring(14, 16)));
        return TimeStr;
    }

    @SuppressLint("DefaultLocale")
    private static String DataToDate(int year, int month, int day) {
        String Date = "";
        Date += String.format("%02d", month+1);
        Date += "-";
        Date += String.format("%02d", day);
        Date += "-";
        Date += String.format("%04d", year);
        return Date;
    }

    @SuppressLint("DefaultLocale")
    private static String DataToTime(int hourOfDay, int minute, int second) {
        String dataStr = "";

        dataStr += String.format("%02d", hourOfDay);
        dataStr += ":";
        dataStr += String.format("%02d", minute);
        dataStr += ":";
        dataStr += String.format("%02d", second);

        return dataStr;
    }

    /**
     * Encodes validated "MM-dd-yyyy" and "HH:mm:ss" text; the year is split into low and high
     * bytes, so 4660 (0x1234) is written as "34" then "12".
     */
    private String TimeToData(String DateStr, String TimeStr)
    {
        String TimeStrFixed = "";
        // Byte layout: month, day, year LSB, year MSB, 0x00, hour, minute, second
        int year = Integer.parseInt(DateStr.substring(6, 10));
        TimeStrFixed += String.format("%02X", Integer.parseInt(DateStr.substring(0, 2)));
        TimeStrFixed += String.format("%02X", Integer.parseInt(DateStr.substring(3, 5)));
        TimeStrFixed += String.format("%02X", year & 0x00FF);
        TimeStrFixed += String.format("%02X", (year & 0xFF00) >> 8);
        TimeStrFixed += String.format("%02X", 0);
        TimeStrFixed += String.format("%02X", Integer.parseInt(TimeStr.substring(0, 2)));
        TimeStrFixed += String.format("%02X", Integer.parseInt(TimeStr.substring(3, 5)));
        TimeStrFixed += String.format("%02X", Integer.parseInt(TimeStr.substring(6, 8)));

        return TimeStrFixed;
    }

    // Swaps the two low-order bytes
    public static int swap (int value)
    {
        int b1 = (value >>  0) & 0xff;
        int b2 = (value >>  8) & 0xff;

        return b1 << 8 | b2 << 0;
    }

    /**
     * Each tick asks MainActivity to read the clock characteristic, whose reply comes back through
     * onBLEDataAvailable.
     */
    private Runnable clockReadingRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothGattCharacteristic characteristic = mCharacteristics.get("62d7b137-bd4a-4d9a-2f4e-d31c3ca29eee");
            ((MainActivity) getActivity()).readCharacteristic(characteristic);
            // Reposting itself keeps the loop going until removeCallbacks is called in onStop or
            // onDetach.
            SetClockFragment.this.handler.postDelayed(this, 1000L);
        }};
}
