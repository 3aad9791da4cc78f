/*
 * Mirrors a remote instrument's front panel over Bluetooth LE and sends presses on on-screen keys
 * back to it. Lifecycle callbacks and the onBLE* callbacks take the UUID-keyed characteristic map
 * from MainActivity, read the display characteristic, and enable its notifications once, guarded
 * by mRequestedNotification until a disconnect clears it. Each display value reaching
 * onBLEDataAvailable is trimmed and then decoded field by field through DisplayParser on the UI
 * thread. The results become cropped digit bitmaps and shown or hidden indicators. Touch listeners
 * write a key code to the button characteristic on press and a release code on lift, tracking one
 * held key at a time through mCurrentButton, while updateConnectionState swaps between the status
 * text and the display rows.
 */
package com.taltetia.taltetia919interface;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Needs a MainActivity host, because nearly every callback casts getActivity() or the attached
 * activity to it. onAttach also requires the host to implement OnFragmentInteractionListener and
 * rethrows a ClassCastException with a message otherwise.
 */
public class InterfaceFragment extends BLEFragment implements OnFragmentInteractionListener {
    private static final String TAG = InterfaceFragment.class.getSimpleName();

    /**
     * Status view shown in place of the display rows while disconnected. After the first layout
     * pass its height is set to the measured height of the display container.
     */
    private TextView mConnectionState;
    /**
     * Grid holding the key images. It is hidden with GONE whenever onResume, onBLEConnect or
     * onBLEDisconnect finds the link down, and shown again when it is up.
     */
    private GridLayout mButtons;
    private LinearLayout mDisplay;
    /**
     * Four digit images per temperature row and six for the time row. Each one shows a single 45
     * by 75 pixel cell that drawSegment cuts from mSegmentMap.
     */
    private ImageView mTemp1Digit1;
    private ImageView mTemp1Digit2;
    private ImageView mTemp1Digit3;
    private ImageView mTemp1Digit4;
    private ImageView mTemp2Digit1;
    private ImageView mTemp2Digit2;
    private ImageView mTemp2Digit3;
    private ImageView mTemp2Digit4;
    private ImageView mTimeDigit1;
    private ImageView mTimeDigit2;
    private ImageView mTimeDigit3;
    private ImageView mTimeDigit4;
    private ImageView mTimeDigit5;
    private ImageView mTimeDigit6;

    /**
     * Sheet of digit glyphs decoded once in onCreateView. drawSegment crops from it for every
     * digit on every packet, so it must be set before the first draw, which is why it is decoded
     * ahead of the initial drawSegment calls.
     */
    private Bitmap mSegmentMap;
    /**
     * True between an accepted press and its release, and false otherwise.
     */
    private boolean mButtonDown;
    /**
     * The key currently held, or a fresh View with id 0 meaning no key is held. The touch handler
     * compares events against it to drop a second press while one key is down and to drop a
     * release that lands on a different key.
     */
    private View mCurrentButton;
    /**
     * Characteristic map fetched from MainActivity and keyed by UUID string. It is refreshed in
     * onResume, onBLEConnect and onBLEServicesDiscovered. While it is null or empty, touches are
     * swallowed and reads and notification requests are skipped.
     */
    private HashMap<String, BluetoothGattCharacteristic> mCharacteristics;
    /**
     * Host cast to the listener interface in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Becomes true once onResume has run; nothing in this class sets it back to false.
     */
    private boolean mStarted = false;
    /**
     * Whether enableNotification has already been called for the display characteristic on the
     * current link. It stops onResume, onBLEConnect and onBLEDataAvailable from enabling twice.
     * onBLEDisconnect clears it, and onDetach uses it to decide whether to disable.
     */
    private boolean mRequestedNotification = false;
    /**
     * Running count of accepted display packets, used only to number the log lines.
     */
    private int mDisplayDataCount = 0;

    /**
     * Size in pixels of one glyph cell in mSegmentMap. drawSegment multiplies the grid column by
     * the width and the grid row by the height to find where a crop starts.
     */
    private final int SEVEN_SEGMENT_WIDTH = 45;
    private final int SEVEN_SEGMENT_HEIGHT = 75;

    /**
     * Number of cells in each row of the glyph sheet. A slice value splits into column slice % 16
     * and row slice / 16.
     */
    private final int SEVEN_SEGMENT_X = 16;
    private final int SEVEN_SEGMENT_Y = 16;

    /**
     * Static factory taking no arguments. The fragment holds no constructor state; everything it
     * needs is loaded in its lifecycle callbacks.
     */
    public static InterfaceFragment newInstance() {
        InterfaceFragment fragment = new InterfaceFragment();
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs in order to recreate the fragment after
     * a configuration change or a process restart.
     */
    public InterfaceFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_interface, container, false);
        mConnectionState = (TextView) rootView.findViewById(R.id.interface_connection_state);
        mButtons = (GridLayout) rootView.findViewById(R.id.interface_buttons);
        // Keys stay hidden until onResume or onBLEConnect sees a live connection.
        mButtons.setVisibility(View.GONE);
        mDisplay = (LinearLayout) rootView.findViewById(R.id.interface_display);
        // drawSegment crops regions reaching up to 720 by 1200 pixels of this bitmap, so the
        // decoded sheet must be at least that large for every crop to succeed.
        mSegmentMap = BitmapFactory.decodeResource(getResources(), R.drawable.seven_segment_map);
        mTemp1Digit1 = (ImageView) rootView.findViewById(R.id.imageview_display_temperature1_digit1);
        mTemp1Digit2 = (ImageView) rootView.findViewById(R.id.imageview_display_temperature1_digit2);
        mTemp1Digit3 = (ImageView) rootView.findViewById(R.id.imageview_display_temperature1_digit3);
        mTemp1Digit4 = (ImageView) rootView.findViewById(R.id.imageview_display_temperature1_digit4);
        mTemp2Digit1 = (ImageView) rootView.findViewById(R.id.imageview_display_temperature2_digit1);
        mTemp2Digit2 = (ImageView) rootView.findViewById(R.id.imageview_display_temperature2_digit2);
        mTemp2Digit3 = (ImageView) rootView.findViewById(R.id.imageview_display_temperature2_digit3);
        mTemp2Digit4 = (ImageView) rootView.findViewById(R.id.imageview_display_temperature2_digit4);
        mTimeDigit1 = (ImageView) rootView.findViewById(R.id.imageview_display_time_digit1);
        mTimeDigit2 = (ImageView) rootView.findViewById(R.id.imageview_display_time_digit2);
        mTimeDigit3 = (ImageView) rootView.findViewById(R.id.imageview_display_time_digit3);
        mTimeDigit4 = (ImageView) rootView.findViewById(R.id.imageview_display_time_digit4);
        mTimeDigit5 = (ImageView) rootView.findViewById(R.id.imageview_display_time_digit5);
        mTimeDigit6 = (ImageView) rootView.findViewById(R.id.imageview_display_time_digit6);
        // Every digit starts out showing cell 0, 0 of the sheet, the top-left glyph, until the
        // first display packet replaces it.
        drawSegment(mTemp1Digit1, 0, 0);
        drawSegment(mTemp1Digit2, 0, 0);
        drawSegment(mTemp1Digit3, 0, 0);
        drawSegment(mTemp1Digit4, 0, 0);
        drawSegment(mTemp2Digit1, 0, 0);
        drawSegment(mTemp2Digit2, 0, 0);
        drawSegment(mTemp2Digit3, 0, 0);
        drawSegment(mTemp2Digit4, 0, 0);
        drawSegment(mTimeDigit1, 0, 0);
        drawSegment(mTimeDigit2, 0, 0);
        drawSegment(mTimeDigit3, 0, 0);
        drawSegment(mTimeDigit4, 0, 0);
        drawSegment(mTimeDigit5, 0, 0);
        drawSegment(mTimeDigit6, 0, 0);
        // Sentinel standing for no key held. The touch handler treats any non-zero id as a key
        // already down, and real key views carry non-zero resource ids, so recording one of them
        // marks a key as held.
        mCurrentButton = new View(getActivity());
        mCurrentButton.setId(0);
        mButtonDown = false;

        final LinearLayout display = (LinearLayout) rootView.findViewById(R.id.interface_display);
        // The listener runs after layout, when the display container's real height is known. It
        // unregisters itself first so the resize happens only once rather than on every later
        // layout pass.
        display.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Auto-resize interface_connection_state TextView based on size of display
                // (and thus, the size of the device)
                display.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mConnectionState.setHeight(display.getHeight());
            }
        });

        // Wires twelve keys. BUTTON_VIEW_IDS and BUTTON_KEY_CODES must each have at least twelve
        // entries, matched by position. The index is copied into a final local so each anonymous
        // listener keeps its own key.
        for (int i = 0; i < 12; i++) {
            final int index = i;
            ImageView button = (ImageView) rootView.findViewById(DeviceButtons.BUTTON_VIEW_IDS[i]);
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String keyCodeString;
                    int action = event.getAction();

                    // Before the characteristic map is filled there is nothing to write to, so the
                    // touch is consumed and nothing is sent.
                    if (mCharacteristics == null || mCharacteristics.isEmpty()) {
                        return true;
                    }

                    // Looked up on every touch rather than once, so a map refreshed after a
                    // reconnect is picked up without rewiring the listeners.
                    BluetoothGattCharacteristic characteristic = mCharacteristics.get("31601df0-c733-eca1-f745-4ada15c02ce0");
                    // Only presses and releases matter. Other actions, such as MOVE, are consumed
                    // and ignored, so dragging a finger across keys sends nothing.
                    if (mCurrentButton == null || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP))
                        return true;

                    characteristic.getProperties();
                    // Two cases are rejected: a release on any view other than the held key, and a
                    // press while another key is already held. Example: press key A, then press
                    // key B while A is still down. B's press is dropped, and only A's release
                    // later sends the release code.
                    if (((action == MotionEvent.ACTION_UP) && !mCurrentButton.equals(v)) ||
                            ((action == MotionEvent.ACTION_DOWN && mCurrentButton.getId() != 0))) {

                        // If ACTION_UP is not the current button--ex., let's say you touched
                        // the up button and moved your finger to the home button but didn't
                        // lift it--ignore it.
                        return true;
                    }

                    // Key code 0 is sent on release
                    short keyCode = Keys.NONE;
                    // Only a press records the key and loads its code. A release keeps the
                    // Keys.NONE value set just above.
                    if (action == MotionEvent.ACTION_DOWN) {
                        mCurrentButton = v;
                        mButtonDown = true;
                        // The key's code is taken from the same position as its view id and passed
                        // through Utilities.swap before it is formatted.
                        keyCode = Utilities.swap(DeviceButtons.BUTTON_KEY_CODES[index]);
                    }

                    // Formats the short as exactly four upper-case hex digits. 0x12 becomes 0012,
                    // and a negative short prints as its unsigned 16-bit value, so -1 becomes
                    // FFFF.
                    keyCodeString = String.format("%04X", keyCode);
                    Log.i(TAG, "Updating " + characteristic.getUuid().toString() + " with key code " + keyCodeString);
                    ((MainActivity)getActivity()).writeCharacteristic(characteristic, keyCodeString);

                    // Reset only after the release has been written, so the next press on any key
                    // is accepted again.
                    if (action == MotionEvent.ACTION_UP) {
                        mCurrentButton = new View(getActivity());
                        mCurrentButton.setId(0);
                        mButtonDown = false;
                    }

                    // Returns true even for ignored events so this view stays the target of the
                    // gesture. Returning false on ACTION_DOWN would stop later events, including
                    // the release, from reaching this listener.
                    return true;
                }
            });
        }

        // Lock orientation
        Activity activity = getActivity();
        // getActivity() can return null, in which case the portrait lock is skipped and the
        // orientation is left as it was.
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        return rootView;
    }

    /**
     * Runs before onResume, and mCharacteristics is first set in onResume, onBLEConnect or
     * onBLEServicesDiscovered. So on a fresh fragment the read below happens only if one of those
     * has already run.
     */
    @Override
    public void onStart() {
        super.onStart();

        BluetoothGattCharacteristic characteristic;

        // Reads the display once on start so the panel can show its current state before any
        // notification arrives. It is skipped when disconnected or when the map is empty, and
        // onBLEServicesDiscovered issues the same read later.
        if (((MainActivity)getActivity()).getConnectionState() &&
                (mCharacteristics != null && !mCharacteristics.isEmpty())) {

            // Read the Interface Display characteristic
            Log.i(TAG, "InterfaceFragment onStart, read Interface Display Char");
            characteristic = mCharacteristics.get("fc00b56e-8e69-cbac-114e-0136fea20cea");
            ((MainActivity) getActivity()).readCharacteristic(characteristic);
        }
    }

    /**
     * Runs each time the fragment returns to the foreground. It asks MainActivity to start its
     * readings, refreshes the characteristic map, syncs the connection view, and enables display
     * notifications if that has not happened on this link yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        BluetoothGattCharacteristic characteristic;

        ((MainActivity) getActivity()).kickoffReadings();
        // Fetched again here so a map built while the fragment was paused is used by the checks
        // below.
        mCharacteristics = ((MainActivity) getActivity()).getCharacteristics();

        // Keys and display rows follow MainActivity's connection flag; when it is false, the
        // status view is shown instead and the keys are hidden.
        if (((MainActivity) getActivity()).getConnectionState()) {
            updateConnectionState(R.string.connected);
            mButtons.setVisibility(View.VISIBLE);
        }
        else {
            updateConnectionState(R.string.disconnected);
            mButtons.setVisibility(View.GONE);
        }

        // Enables notifications at most once per link. The flag is set right after the request is
        // issued, not when it is confirmed, so the request is not repeated until onBLEDisconnect
        // clears the flag.
        if (mCharacteristics != null && !mCharacteristics.isEmpty() && !mRequestedNotification) {
            // Enable notifications
            Log.i(TAG, "InterfaceFragment onResume, read enable notification");
            characteristic = mCharacteristics.get("fc00b56e-8e69-cbac-114e-0136fea20cea");
            ((MainActivity)getActivity()).enableNotification(characteristic);
            mRequestedNotification = true;
        }

        mStarted = true;
    }

    @Override
    public void onAttach(Activity activity) {
        // Reports this fragment's section position to MainActivity. This cast throws
        // ClassCastException for any other kind of host before the interface check below is
        // reached.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.POSITION_INTERFACE);

        try {
            // A host that fails this cast gets a ClassCastException whose message names the
            // required interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        BluetoothGattCharacteristic characteristic;

        // Disables only what this fragment enabled, using the same flag that onResume,
        // onBLEConnect and onBLEDataAvailable set.
        if (mCharacteristics != null && !mCharacteristics.isEmpty() && mRequestedNotification) {
            // Disable notifications
            Log.i(TAG, "InterfaceFragment onDetach, disable notification");
            characteristic = mCharacteristics.get("fc00b56e-8e69-cbac-114e-0136fea20cea");
            ((MainActivity)getActivity()).disableNotification(characteristic);
        }

        mListener = null;
    }

    /**
     * Called when the link comes up. It shows the display rows and keys, refreshes the map, and
     * enables notifications under the same once-only guard as onResume. If the map is still empty
     * here, the guard skips, and notifications are enabled later by onBLEDataAvailable when the
     * first display data arrives.
     */
    public void onBLEConnect() {
        BluetoothGattCharacteristic characteristic;

        updateConnectionState(R.string.connected);
        // The map is refreshed before the guard below so the guard tests the current link's
        // characteristics.
        mCharacteristics = ((MainActivity) getActivity()).getCharacteristics();
        mButtons.setVisibility(View.VISIBLE);

        if (mCharacteristics != null && !mCharacteristics.isEmpty() && !mRequestedNotification) {
            // Enable notifications
            Log.i(TAG, "InterfaceFragment onBLEConnect, read enable notification");
            characteristic = mCharacteristics.get("fc00b56e-8e69-cbac-114e-0136fea20cea");
            ((MainActivity)getActivity()).enableNotification(characteristic);
            mRequestedNotification = true;
        }
    }

    /**
     * Called when the link drops. It shows the status view, hides the display rows and keys, and
     * clears the notification flag.
     */
    public void onBLEDisconnect() {
        updateConnectionState(R.string.disconnected);
        mButtons.setVisibility(View.GONE);
        // Clearing the flag lets the next onBLEConnect or onResume enable notifications again on
        // the new link.
        mRequestedNotification = false;
    }

    /**
     * Called once services are known. It refreshes the map from MainActivity and, if still
     * connected, issues a first read of the display characteristic.
     */
    public void onBLEServicesDiscovered(List<BluetoothGattService> gattServices) {
        BluetoothGattCharacteristic characteristic;

        mCharacteristics = ((MainActivity) getActivity()).getCharacteristics();

        if (((MainActivity)getActivity()).getConnectionState() &&
                (mCharacteristics != null && !mCharacteristics.isEmpty())) {

            // Read the Interface Display characteristic
            characteristic = mCharacteristics.get("fc00b56e-8e69-cbac-114e-0136fea20cea");
            ((MainActivity) getActivity()).readCharacteristic(characteristic);
        }
    }

    /**
     * Permission results need no action in this fragment.
     */
    public void onBLEPermissionGranted() { }
    public void onBLEPermissionDenied() { }

    /**
     * Messages from other fragments are accepted and ignored.
     */
    @Override
    public void onFragmentMessage(String message, Object data) { }

    /**
     * Receives characteristic values together with their UUIDs. Only the display characteristic
     * passes; every other value is logged and dropped.
     */
    public void onBLEDataAvailable(final String dataS, final String uuid) {
        if(!uuid.equals("fc00b56e-8e69-cbac-114e-0136fea20cea")) {
            Log.i(TAG, "Discarding data that is not applicable");
            return;
        }

        // If uuid was what we're looking for...
        ((MainActivity)getActivity()).kickoffReadings();

        // Removes all whitespace, so a value such as "0A 1B\n2C" becomes "0A1B2C" before parsing.
        String data = dataS.replaceAll("\\s+","").trim();

        // Keeps only the last 40 characters. With 46 characters the first 6 are dropped; with 40
        // or fewer the string is kept whole. DisplayParser receives this trimmed string.
        if (data.length() > 40)
            data = data.substring(data.length() - 40);

        BluetoothGattCharacteristic characteristic;
        // If display data arrives before notifications were enabled, for example as the result of
        // the read in onStart or onBLEServicesDiscovered, this packet triggers the enable. In both
        // branches the counter goes up by one and the packet is drawn below.
        if (!mRequestedNotification && mCharacteristics != null && !mCharacteristics.isEmpty()) {
            Log.i(TAG, "Initial display data (" + String.valueOf(++mDisplayDataCount) + "): " + data);
            // Enable notifications
            characteristic = mCharacteristics.get("fc00b56e-8e69-cbac-114e-0136fea20cea");
            ((MainActivity)getActivity()).enableNotification(characteristic);
            mRequestedNotification = true;
        }
        else {
            Log.i(TAG, "Display data (" + String.valueOf(++mDisplayDataCount) + "): " + data);
        }

        // Copied into a final local so the Runnable can capture the trimmed value.
        final String fData = data;
        // Views may only be changed on the UI thread, so the whole redraw is posted there.
        // getActivity() must be non-null when this runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int slice;

                try {
                    // Each slice encodes a cell of the segment map: column in the low nibble, row in the high nibble
                    //----------------- 7-SEG (TEMP 1) -----------------//
                    slice = DisplayParser.Temp1Digit1Segments(fData);
                    // Worked example: a slice of 0x3A (58) gives column 58 % 16 = 10 and row 58 /
                    // 16 = 3. drawSegment turns that into a crop starting at pixel 450, 225. Every
                    // digit below uses the same split.
                    int x = (slice % SEVEN_SEGMENT_X);
                    int y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTemp1Digit1, x, y);

                    slice = DisplayParser.Temp1Digit2Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTemp1Digit2, x, y);

                    slice = DisplayParser.Temp1Digit3Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTemp1Digit3, x, y);

                    slice = DisplayParser.Temp1Digit4Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTemp1Digit4, x, y);

                    //----------------- 7-SEG (TEMP 2) -----------------//
                    slice = DisplayParser.Temp2Digit1Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTemp2Digit1, x, y);

                    slice = DisplayParser.Temp2Digit2Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTemp2Digit2, x, y);

                    slice = DisplayParser.Temp2Digit3Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTemp2Digit3, x, y);

                    slice = DisplayParser.Temp2Digit4Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTemp2Digit4, x, y);

                    //----------------- TIME SEG -----------------//
                    slice = DisplayParser.TimeDigit1Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTimeDigit1, x, y);

                    slice = DisplayParser.TimeDigit2Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTimeDigit2, x, y);

                    if (DisplayParser.TimeColon1(fData)) {
                        // Each colon is toggled between VISIBLE and INVISIBLE. INVISIBLE keeps its
                        // width, so the digits beside it do not shift when it blinks off.
                        TextView colon1 = (TextView) mDisplay.findViewById(R.id.textview_display_time_colon1);
                        colon1.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView colon1 = (TextView) mDisplay.findViewById(R.id.textview_display_time_colon1);
                        colon1.setVisibility(View.INVISIBLE);
                    }

                    slice = DisplayParser.TimeDigit3Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTimeDigit3, x, y);

                    slice = DisplayParser.TimeDigit4Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTimeDigit4, x, y);

                    if (DisplayParser.TimeColon2(fData)) {
                        TextView colon1 = (TextView) mDisplay.findViewById(R.id.textview_display_time_colon2);
                        colon1.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView colon1 = (TextView) mDisplay.findViewById(R.id.textview_display_time_colon2);
                        colon1.setVisibility(View.INVISIBLE);
                    }

                    slice = DisplayParser.TimeDigit5Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTimeDigit5, x, y);

                    slice = DisplayParser.TimeDigit6Segments(fData);
                    x = (slice % SEVEN_SEGMENT_X);
                    y = (slice / SEVEN_SEGMENT_X);
                    drawSegment(mTimeDigit6, x, y);

                    //------------- DEGREES C, DEGREES F, DEGREES K --------------//
                    if (DisplayParser.TemperatureUnitC(fData)) {
                        // The three unit labels are tested independently, so none, one, or several
                        // can be shown at once, depending on the flags.
                        TextView dc = (TextView) mDisplay.findViewById(R.id.textview_degrees_c);
                        dc.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView dc = (TextView) mDisplay.findViewById(R.id.textview_degrees_c);
                        dc.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.TemperatureUnitF(fData)) {
                        TextView df = (TextView) mDisplay.findViewById(R.id.textview_degrees_f);
                        df.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView df = (TextView) mDisplay.findViewById(R.id.textview_degrees_f);
                        df.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.TemperatureUnitK(fData)) {
                        TextView dk = (TextView) mDisplay.findViewById(R.id.textview_degrees_k);
                        dk.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView dk = (TextView) mDisplay.findViewById(R.id.textview_degrees_k);
                        dk.setVisibility(View.INVISIBLE);
                    }

                    //----------------- THERMOCOUPLE INDICATORS -----------------//
                    if (DisplayParser.ThermocoupleTypeT(fData)) {
                        // Eight thermocouple-type labels follow, each driven by its own flag and
                        // each hidden with INVISIBLE so the row keeps its spacing.
                        TextView tT = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_t);
                        tT.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView tT = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_t);
                        tT.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.ThermocoupleTypeS(fData)) {
                        TextView tS = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_s);
                        tS.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView tS = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_s);
                        tS.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.ThermocoupleTypeR(fData)) {
                        TextView tR = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_r);
                        tR.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView tR = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_r);
                        tR.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.ThermocoupleTypeN(fData)) {
                        TextView tN = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_n);
                        tN.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView tN = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_n);
                        tN.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.ThermocoupleTypeB(fData)) {
                        TextView tB = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_b);
                        tB.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView tB = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_b);
                        tB.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.ThermocoupleTypeE(fData)) {
                        TextView tE = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_e);
                        tE.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView tE = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_e);
                        tE.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.ThermocoupleTypeJ(fData)) {
                        TextView tJ = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_j);
                        tJ.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView tJ = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_j);
                        tJ.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.ThermocoupleTypeK(fData)) {
                        TextView tK = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_k);
                        tK.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView tK = (TextView) mDisplay.findViewById(R.id.textview_thermocouple_k);
                        tK.setVisibility(View.INVISIBLE);
                    }

                    // ----------------- BATTERY -----------------//
                    if (DisplayParser.BatteryBorder(fData)) {
                        // The border flag shows or hides the bars' parent layout and the top cap
                        // together. The three bar flags below are applied separately.
                        LinearLayout bb = (LinearLayout) mDisplay.findViewById(R.id.battery_bars_parent);
                        bb.setVisibility(View.VISIBLE);
                        ImageView bt = (ImageView) mDisplay.findViewById(R.id.battery_bar_top);
                        bt.setVisibility(View.VISIBLE);
                    }
                    else {
                        LinearLayout bb = (LinearLayout) mDisplay.findViewById(R.id.battery_bars_parent);
                        bb.setVisibility(View.INVISIBLE);
                        ImageView bt = (ImageView) mDisplay.findViewById(R.id.battery_bar_top);
                        bt.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.BatteryBar1(fData)) {
                        ImageView bb = (ImageView) mDisplay.findViewById(R.id.battery_bar1);
                        bb.setVisibility(View.VISIBLE);
                    }
                    else {
                        ImageView bb = (ImageView) mDisplay.findViewById(R.id.battery_bar1);
                        bb.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.BatteryBar2(fData)) {
                        ImageView bb = (ImageView) mDisplay.findViewById(R.id.battery_bar2);
                        bb.setVisibility(View.VISIBLE);
                    }
                    else {
                        ImageView bb = (ImageView) mDisplay.findViewById(R.id.battery_bar2);
                        bb.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.BatteryBar3(fData)) {
                        ImageView bb = (ImageView) mDisplay.findViewById(R.id.battery_bar3);
                        bb.setVisibility(View.VISIBLE);
                    }
                    else {
                        ImageView bb = (ImageView) mDisplay.findViewById(R.id.battery_bar3);
                        bb.setVisibility(View.INVISIBLE);
                    }

                    //------------------ INDICATORS -----------------//
                    if (DisplayParser.IndicatorHOLD(fData)) {
                        // The remaining indicators follow the same pattern: one DisplayParser flag
                        // per view, VISIBLE when set and INVISIBLE otherwise. Each view is looked
                        // up again on every packet.
                        TextView h = (TextView) mDisplay.findViewById(R.id.textview_indicator_hold);
                        h.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView h = (TextView) mDisplay.findViewById(R.id.textview_indicator_hold);
                        h.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorOFFSET(fData)) {
                        TextView o = (TextView) mDisplay.findViewById(R.id.textview_indicator_offset);
                        o.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView o = (TextView) mDisplay.findViewById(R.id.textview_indicator_offset);
                        o.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorT1(fData)) {
                        TextView t1 = (TextView) mDisplay.findViewById(R.id.textview_indicator_t1);
                        t1.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView t1 = (TextView) mDisplay.findViewById(R.id.textview_indicator_t1);
                        t1.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorT1Down(fData)) {
                        ImageView t1Down = (ImageView) mDisplay.findViewById(R.id.imageview_indicator_temp1_down);
                        t1Down.setVisibility(View.VISIBLE);
                    }
                    else {
                        ImageView t1Down = (ImageView) mDisplay.findViewById(R.id.imageview_indicator_temp1_down);
                        t1Down.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorT1Up(fData)) {
                        ImageView t1Up = (ImageView) mDisplay.findViewById(R.id.imageview_indicator_temp1_up);
                        t1Up.setVisibility(View.VISIBLE);
                    }
                    else {
                        ImageView t1Up = (ImageView) mDisplay.findViewById(R.id.imageview_indicator_temp1_up);
                        t1Up.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorT1Minus(fData)) {
                        TextView t1Minus = (TextView) mDisplay.findViewById(R.id.textview_indicator_t1minus);
                        t1Minus.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView t1Minus = (TextView) mDisplay.findViewById(R.id.textview_indicator_t1minus);
                        t1Minus.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorT2(fData)) {
                        TextView t2 = (TextView) mDisplay.findViewById(R.id.textview_indicator_t2);
                        t2.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView t2 = (TextView) mDisplay.findViewById(R.id.textview_indicator_t2);
                        t2.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorT2Up(fData)) {
                        ImageView t2Up = (ImageView) mDisplay.findViewById(R.id.imageview_indicator_temp2_up);
                        t2Up.setVisibility(View.VISIBLE);
                    }
                    else {
                        ImageView t2Up = (ImageView) mDisplay.findViewById(R.id.imageview_indicator_temp2_up);
                        t2Up.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorT2Down(fData)) {
                        ImageView t2Down = (ImageView) mDisplay.findViewById(R.id.imageview_indicator_temp2_down);
                        t2Down.setVisibility(View.VISIBLE);
                    }
                    else {
                        ImageView t2Down = (ImageView) mDisplay.findViewById(R.id.imageview_indicator_temp2_down);
                        t2Down.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorDATA(fData)) {
                        TextView data = (TextView) mDisplay.findViewById(R.id.textview_indicator_data);
                        data.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView data = (TextView) mDisplay.findViewById(R.id.textview_indicator_data);
                        data.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorMIN(fData)) {
                        TextView min = (TextView) mDisplay.findViewById(R.id.textview_indicator_min);
                        min.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView min = (TextView) mDisplay.findViewById(R.id.textview_indicator_min);
                        min.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorMAX(fData)) {
                        TextView max = (TextView) mDisplay.findViewById(R.id.textview_indicator_max);
                        max.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView max = (TextView) mDisplay.findViewById(R.id.textview_indicator_max);
                        max.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorAVG(fData)) {
                        TextView avg = (TextView) mDisplay.findViewById(R.id.textview_indicator_avg);
                        avg.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView avg = (TextView) mDisplay.findViewById(R.id.textview_indicator_avg);
                        avg.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorRNG(fData)) {
                        TextView rng = (TextView) mDisplay.findViewById(R.id.textview_indicator_rng);
                        rng.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView rng = (TextView) mDisplay.findViewById(R.id.textview_indicator_rng);
                        rng.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorSTDEV(fData)) {
                        TextView stdev = (TextView) mDisplay.findViewById(R.id.textview_indicator_stdev);
                        stdev.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView stdev = (TextView) mDisplay.findViewById(R.id.textview_indicator_stdev);
                        stdev.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorCLK(fData)) {
                        TextView clk = (TextView) mDisplay.findViewById(R.id.textview_indicator_clk);
                        clk.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView clk = (TextView) mDisplay.findViewById(R.id.textview_indicator_clk);
                        clk.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorINT(fData)) {
                        TextView int_ = (TextView) mDisplay.findViewById(R.id.textview_indicator_int);
                        int_.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView int_ = (TextView) mDisplay.findViewById(R.id.textview_indicator_int);
                        int_.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorRCL(fData)) {
                        TextView rcl = (TextView) mDisplay.findViewById(R.id.textview_indicator_rcl);
                        rcl.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView rcl = (TextView) mDisplay.findViewById(R.id.textview_indicator_rcl);
                        rcl.setVisibility(View.INVISIBLE);
                    }

                    if (DisplayParser.IndicatorBluetooth(fData)) {
                        ImageView b = (ImageView) mDisplay.findViewById(R.id.imageview_bluetooth);
                        b.setVisibility(View.VISIBLE);
                    }
                    else {
                        ImageView b = (ImageView) mDisplay.findViewById(R.id.imageview_bluetooth);
                        b.setVisibility(View.INVISIBLE);
                    }
                }
                catch (NumberFormatException e) {
                    // A malformed packet stops the redraw at the failing field. Elements already
                    // updated in this pass show the new values, and later ones keep the previous
                    // packet's state. The stack trace is printed instead of the exception leaving
                    // the Runnable.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps the two status strings to two screen states; any other resource id changes nothing. The
     * views are found through the activity, so the fragment's view must already be in the
     * activity's hierarchy and getActivity() must be non-null.
     */
    private void updateConnectionState(final int resourceId) {
        Activity activity = getActivity();
        switch(resourceId) {
            case R.string.connected:
                mConnectionState.setVisibility(View.GONE);

                // Connected shows the four display rows. Disconnected hides them with GONE so they
                // take no space while the status view is shown.
                activity.findViewById(R.id.interface_display_top).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.interface_display_temperature1).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.interface_display_temperature2).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.interface_display_bottom).setVisibility(View.VISIBLE);
                break;
            case R.string.disconnected:
                mConnectionState.setVisibility(View.VISIBLE);

                activity.findViewById(R.id.interface_display_top).setVisibility(View.GONE);
                activity.findViewById(R.id.interface_display_temperature1).setVisibility(View.GONE);
                activity.findViewById(R.id.interface_display_temperature2).setVisibility(View.GONE);
                activity.findViewById(R.id.interface_display_bottom).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Crops the glyph cell at column x and row y out of mSegmentMap with Bitmap.createBitmap and
     * sets the result on the given image view. Callers pass the column and row split from a slice
     * value, or 0, 0 for the initial glyph.
     */
    private void drawSegment(ImageView image, int x, int y) {
        // The segment map is a 16x16 grid of digit images, each SEVEN_SEGMENT_WIDTH x SEVEN_SEGMENT_HEIGHT
        int xStart = x * SEVEN_SEGMENT_WIDTH;
        // Keeps the 45-pixel-wide crop inside 720 pixels. x = 15 gives 675 and passes unchanged; x
        // = 16 would give 720 and is pulled back to 675, so the last column is shown again.
        if (xStart > 720 - SEVEN_SEGMENT_WIDTH)
            xStart = 720 - SEVEN_SEGMENT_WIDTH;

        int yStart = y * SEVEN_SEGMENT_HEIGHT;
        // Same rule for rows. y = 15 gives 1125, the last start that fits in 1200, and a slice of
        // 256 or more gives y = 16, so 1200, which is clamped to 1125.
        if (yStart > 1200 - SEVEN_SEGMENT_HEIGHT)
            yStart = 1200 - SEVEN_SEGMENT_HEIGHT;

        // The crop size is always 45 by 75, so every digit image gets the same dimensions
        // whichever cell was chosen.
        Bitmap subMap = Bitmap.createBitmap(mSegmentMap, xStart, yStart, SEVEN_SEGMENT_WIDTH, SEVEN_SEGMENT_HEIGHT);
        image.setImageBitmap(subMap);
    }

}
