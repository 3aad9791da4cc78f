/*
 * Keeps one shared manager that talks to the cloud web API for login, user registration, reading
 * uploads, HHT validation and location lists, each through its own AsyncTask. Each public call
 * stores its arguments and the current activity in fields, then starts a task. The task's
 * background step reads those fields, calls the web API helper, and checks both the returned JSON
 * and the static JSONParser.ErrorResponse; its UI-thread step shows toasts and updates state. The
 * account and HHT contexts are read from storage when the manager is built and written back after
 * a successful login or validation. A successful login chains into a location fetch and, with a
 * connected Bluetooth device that is not yet validated, into an HHT validation. Location results
 * go into AccountContext.AccountContextInstance and are matched to the saved location_index
 * preference.
 */
package com.taltetia.taltetia919interface.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetia.taltetia919interface.AccountContext;
import com.taltetia.taltetia919interface.BluetoothLEService;
import com.taltetia.taltetia919interface.HHTContext;
import com.taltetia.taltetia919interface.MainActivity;
import com.taltetia.taltetia919interface.R;
import com.taltetia.taltetia919interface.TemperatureUnits;
import com.taltetia.taltetia919interface.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager
{
    private static String TAG = "AccountManager";

    /**
     * Keys read from the JSON replies. message is taken as an error text on login and validation,
     * but as a normal reply next to status on registration.
     */
    public static final String JSON_TAG_ACCOUNT_UUID = "account_uuid";
    public static final String JSON_TAG_USER_UUID = "user_uuid";
    public static final String JSON_TAG_MESSAGE = "message";
    public static final String JSON_TAG_STATUS = "status";
    public static final String JSON_TAG_HHT_UUID = "hht_uuid";
    public static final String JSON_TAG_HHT_NAME = "hht_name";

    /**
     * Kept across calls until destroyInstance clears it; the next getInstance then builds a
     * manager that reads the stored contexts again.
     */
    private static AccountManager mInstance = null;
    private AccountContext mAccountContext;
    private HHTContext mHHTContext;
    /**
     * Replaced by every public call, so the toasts, preferences and views in the task callbacks
     * use the activity from the most recent call.
     */
    private MainActivity mContext;

    /**
     * Each task writes its error text here on the background thread, and its onPostExecute shows
     * that text in a toast.
     */
    private String mLoginError = null;
    private String mRegisterMessage;
    private String mRegisterError;
    private String mValidateError;
    private String mSubmitReadingError;
    private String mGetLocationsError;
    /**
     * mLoggedIn comes from the restored account context and from LoginTask; mHHTValidated comes
     * from the restored HHT context and from each ValidateHHTTask result.
     */
    private boolean mLoggedIn = false;
    private boolean mHHTValidated;

    /**
     * Inputs shared with the tasks: the public methods set these fields and the background steps
     * read the fields directly when they run.
     */
    private String mURL;
    private String mUsername;
    private String mPassword;
    private String mAccountNumber;

    private String mRegisterUsername;
    private String mRegisterEmail;

    private String mAccountUUID;
    private String mLocationUUID;
    private String mHHTUUID;
    private String mUserUUID;
    private String mTimeStamp;
    private float mChannelReading1;
    private float mChannelReading2;
    private String mUnit;
    private String mModelNumber;
    private String mSerialNumber;

    /**
     * The latest task of each kind, kept so the cancel methods can reach it and so submitReading
     * can check whether its upload is done.
     */
    private AsyncTask<Void, Void, Boolean> mLoginTask;
    private AsyncTask<Void, Void, Integer> mRegisterTask;
    private AsyncTask<Void, Void, Integer> mSubmitReadingTask;
    private AsyncTask<Void, Void, Boolean> mValidateHHTTask;
    private AsyncTask<Void, Void, Boolean> mGetLocationsTask;

    /**
     * Starts with the server address from the cloud preference and restores both contexts from the
     * files that the task callbacks write.
     */
    private AccountManager(MainActivity context)
    {
        mContext = context;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        mURL = settings.getString("cloud", "https://tegamcloud.com");
        try
        {
            mAccountContext = (AccountContext)Utilities.readObject(mContext, "account.context");
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException in AccountManager constructor (AccountContext)");
        }

        // When no account context came back, an empty one is made and the user counts as logged
        // out; a restored one counts as logged in.
        if (mAccountContext == null)
        {
            mAccountContext = new AccountContext();
        }
        else
        {
            mLoggedIn = true;
        }

        try
        {
            mHHTContext = (HHTContext)Utilities.readObject(mContext, "hht.context");
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException in AccountManager constructor (HHTContext)");
            mHHTContext = new HHTContext();
        }

        if (mHHTContext == null)
        {
            mHHTContext = new HHTContext();
        }
        else
        {
            mHHTValidated = true;
        }

        // Created here but not executed; login builds and starts its own LoginTask.
        mLoginTask = new LoginTask();
    }

    /**
     * The context is used only when the instance is first built; later calls return the existing
     * manager unchanged.
     */
    public static AccountManager getInstance(MainActivity context)
    {
        if (mInstance == null)
        {
            mInstance = new AccountManager(context);
        }
        return mInstance;
    }

    public static void destroyInstance()
    {
        mInstance = null;
    }

    public boolean loggedIn()
    {
        return mLoggedIn;
    }

    public boolean HHTValidated() { return mHHTValidated; }

    /**
     * Replaces the HHT context in memory only; nothing is written to storage here and the
     * validated flag is not changed.
     */
    public void setHHTContext(HHTContext hhtContext)
    {
        mHHTContext = hhtContext;
    }

    public HHTContext getHHTContext() { return mHHTContext; }

    /**
     * Reads from the current account context, which is either the restored one or the one built by
     * the last successful login.
     */
    public String accountUUID()
    {
        return mAccountContext.getAccountUUID();
    }

    public String userUUID()
    {
        return mAccountContext.getUserUUID();
    }

    /**
     * Each call builds a new LoginTask because an AsyncTask can run only once; a login still in
     * progress is not cancelled here.
     */
    public void login(MainActivity context, String url, String userName, String password, String accountNumber)
    {
        mContext = context;
        mURL = url;
        mUsername = userName;
        mPassword = password;
        mAccountNumber = accountNumber;

        Log.i(TAG, "Login call: " + url + " " + userName + " " + accountNumber);

        mLoginTask = new LoginTask();
        mLoginTask.execute();
    }

    public void register(MainActivity context, String url, String userName, String email)
    {
        mContext = context;
        mURL = url;
        mRegisterUsername = userName;
        mRegisterEmail = email;

        Log.i(TAG, "Register call: " + url + " " + userName + " " + email);

        mRegisterTask = new RegisterTask();
        mRegisterTask.execute();
    }

    /**
     * logToChart is passed as the task's first flag (mBluetoothUpload) and handleUpload as its
     * second (mShowError), following the SubmitReadingTask constructor order.
     */
    public void submitReading(MainActivity context, boolean handleUpload, String url, String account_uuid, String loc_uuid, String hht_uuid, String user_uuid, String date_time, float temperature1, float temperature2, String unit, boolean logToChart)
    {
        mContext = context;
        mURL = url;
        mAccountUUID = account_uuid;
        mLocationUUID = loc_uuid;
        mHHTUUID = hht_uuid;
        mUserUUID = user_uuid;
        mTimeStamp = date_time;
        mChannelReading1 = temperature1;
        mChannelReading2 = temperature2;
        mUnit = unit;

        Log.i(TAG, "Submit Reading call: " + url + " " + account_uuid + " " + loc_uuid + " " + hht_uuid + " " + user_uuid + " " + date_time + " " + Float.toString(temperature1) + " " + Float.toString(temperature2) + " " + unit);

        // Only one upload runs at a time. A new task starts only when none exists yet or the last
        // one has FINISHED; otherwise the call just logs the running task's status.
        if (mSubmitReadingTask == null || (mSubmitReadingTask != null && mSubmitReadingTask.getStatus() == SubmitReadingTask.Status.FINISHED))
        {
            mSubmitReadingTask = new SubmitReadingTask(logToChart, handleUpload);
            mSubmitReadingTask.execute();
        }
        else
        {
            Log.i(TAG, "Previous reading submission not finished, status: " + mSubmitReadingTask.getStatus().toString());
        }
    }

    public void validateHHT(MainActivity context, String url, String account_uuid, String model_number, String serial_number)
    {
        mContext = context;
        mURL = url;
        mAccountUUID = account_uuid;
        mModelNumber = model_number;
        mSerialNumber = serial_number;

        Log.i(TAG, "Validate HHT call: " + url + " " + account_uuid + " " + model_number + " " + serial_number);

        mValidateHHTTask = new ValidateHHTTask();
        mValidateHHTTask.execute();
    }

    /**
     * showFailure decides whether a failed fetch shows a toast; the login callback passes false.
     */
    public void getLocations(MainActivity context, boolean showFailure, String url, String account_uuid)
    {
        mContext = context;
        mURL = url;
        mAccountUUID = account_uuid;

        Log.i(TAG, "Get Locations call: " + url);

        mGetLocationsTask = new GetLocationsTask(showFailure);
        mGetLocationsTask.execute();
    }

    /**
     * Returns false when no task exists, or when AsyncTask.cancel refuses, as it does for a task
     * that has already completed. Passing true asks for a running background step to be
     * interrupted.
     */
    public boolean cancelLoginTask()
    {
        boolean response = false;
        if (mLoginTask != null)
        {
            Log.i(TAG, "LoginTask cancelled");
            response = mLoginTask.cancel(true);
        }
        else
        {
            Log.v(TAG, "LoginTask was null when cancelling");
        }

        return response;
    }

    /**
     * Same pattern as cancelLoginTask, applied to the register task.
     */
    public boolean cancelRegisterTask()
    {
        boolean response = false;
        if (mRegisterTask != null)
        {
            Log.i(TAG, "RegisterTask cancelled");
            response = mRegisterTask.cancel(true);
        }
        else
        {
            Log.v(TAG, "RegisterTask was null when cancelling");
        }

        return response;
    }

    public boolean cancelSubmitReadingTask()
    {
        boolean response = false;
        if (mSubmitReadingTask != null)
        {
            Log.i(TAG, "SubmitReadingTask cancelled");
            response = mSubmitReadingTask.cancel(true);
        }
        else
        {
            Log.v(TAG, "SubmitReadingTask was null when cancelling");
        }

        return response;
    }

    public boolean cancelValidateHHTTask()
    {
        boolean response = false;
        if (mValidateHHTTask != null)
        {
            Log.i(TAG, "ValidateHHTTask cancelled");
            response = mValidateHHTTask.cancel(true);
        }
        else
        {
            Log.v(TAG, "ValidateHHTTask was null when cancelling");
        }

        return response;
    }

    public boolean cancelGetLocationsTask()
    {
        boolean response = false;
        if (mGetLocationsTask != null)
        {
            Log.i(TAG, "GetLocationsTask cancelled");
            response = mGetLocationsTask.cancel(true);
        }
        else
        {
            Log.v(TAG, "GetLocationsTask was null when cancelling");
        }

        return response;
    }

     /**
     *
     * AsyncTasks
     *
     **/

     private class LoginTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Cleared first so the manager reads as logged out while the request is in flight;
            // only onPostExecute sets it back to true.
            mLoggedIn = false;

            JSONObject response = TaltetiaWebAPI.login(mURL, mUsername, mPassword, mAccountNumber);
            // ErrorResponse is static and shared by every request. A message there is recorded but
            // does not end the login, so the checks below can still replace it or return true.
            if (JSONParser.ErrorResponse != null && JSONParser.ErrorResponse.has(JSON_TAG_MESSAGE))
            {
                try
                {
                    mLoginError = JSONParser.ErrorResponse.getString(JSON_TAG_MESSAGE);
                }
                catch (JSONException e)
                {
                    mLoginError = "JSONException parsing Login error: " + e.getMessage();
                    Log.e(TAG, mLoginError);
                }
            }

            // A null reply returns false with a fixed text, replacing any message taken from
            // ErrorResponse.
            if (response == null)
            {
                mLoginError = "An error occurred during login. (1)";
                return false;
            }

            // A reply carrying message is treated as a refusal, and its text becomes the toast.
            if (response.has(JSON_TAG_MESSAGE))
            {
                try {
                    mLoginError = response.getString(JSON_TAG_MESSAGE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
            else
            {
                // Success needs both account_uuid and user_uuid. The new AccountContext replaces
                // the old one in memory and is saved in onPostExecute.
                if (response.has(JSON_TAG_ACCOUNT_UUID) && response.has(JSON_TAG_USER_UUID))
                {
                    try
                    {
                        String account_uuid = response.getString(JSON_TAG_ACCOUNT_UUID);
                        String user_uuid = response.getString(JSON_TAG_USER_UUID);

                        mAccountContext = new AccountContext(account_uuid, user_uuid);
                        Log.i(TAG, "Account UUID: " + account_uuid + ", User UUID: " + user_uuid);
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                }
                else
                {
                    mLoginError = "An error occurred during login. (2)";
                    return false;
                }
            }
        }

        /**
         * Runs on the UI thread. On success it saves the new context and resets the saved
         * location. It then starts a silent location fetch and, when needed, an HHT validation,
         * both against the cloud preference rather than the url given to login.
         */
        protected void onPostExecute(Boolean result)
        {
            Log.i(TAG, "LoginTask onPostExecute: " + result.toString());

            if (result)
            {
                mLoggedIn = true;

                try
                {
                    Toast.makeText(mContext, "Successfully logged in.", Toast.LENGTH_SHORT).show();
                    Utilities.writeObject(mContext, "account.context", mAccountContext);

                    // Clear the default location index
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = settings.edit();
                    // The saved location index is dropped because location positions from a
                    // previous account do not apply to the new one. Without the key,
                    // GetLocationsTask asks for the default location after this login.
                    editor.remove("location_index");
                    editor.commit();

                    String cloud = settings.getString("cloud", "https://tegamcloud.com");
                    // showFailure is false, so a failed fetch stays silent; getInstance returns
                    // this same manager while it exists, so the uuid comes from the new context.
                    getLocations(mContext, false, cloud, getInstance(mContext).accountUUID());

                    // Validation starts only with a live Bluetooth connection, using the model and
                    // serial number that the activity reports.
                    if (BluetoothLEService.isConnected() && !HHTValidated())
                        validateHHT(mContext, cloud, getInstance(mContext).accountUUID(), mContext.modelNumber(), mContext.serialNumber());
                }
                catch (IOException e)
                {
                    // A failed save skips the rest of the block, so no location fetch or
                    // validation starts, although the success toast is already showing and
                    // mLoggedIn is true.
                    e.printStackTrace();
                }
            }
            else
            {
                if (mContext != null)
                {
                    Toast.makeText(mContext, mLoginError, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class RegisterTask extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... voids)
        {
            // Unlike login, a message in ErrorResponse ends this task with -1 straight away.
            JSONObject response = TaltetiaWebAPI.register(mURL, mRegisterUsername, mRegisterEmail);
            if (JSONParser.ErrorResponse != null && JSONParser.ErrorResponse.has(JSON_TAG_MESSAGE))
            {
                try
                {
                    mRegisterError = JSONParser.ErrorResponse.getString(JSON_TAG_MESSAGE);
                }
                catch (JSONException e)
                {
                    mRegisterError = "JSONException parsing Register error: " + e.getMessage();
                    Log.e(TAG, mRegisterError);
                }

                return -1;
            }

            if (response == null)
            {
                mRegisterError = "An error occurred during registration. (1)";
                return -1;
            }

            // The reply needs both message and status; the status number becomes the task result
            // and picks the toast in onPostExecute.
            if (response.has(JSON_TAG_MESSAGE) && response.has(JSON_TAG_STATUS))
            {
                try
                {
                    mRegisterMessage = response.getString(JSON_TAG_MESSAGE);
                    int registerStatus = response.getInt(JSON_TAG_STATUS);

                    Log.i(TAG, "Register message: " + mRegisterMessage + ", register status: " + String.valueOf(registerStatus));

                    return registerStatus;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                mRegisterError = "An error occurred during registration. (2)";
                return -1;
            }

            // Reached only when the status could not be parsed
            return -1;
        }

        /**
         * A result of 0 shows a fixed success text, 1 or 2 show the server message, and other
         * non-negative values show a generic error. -1 shows mRegisterError; for example, a reply
         * with status 2 toasts that reply's message.
         */
        protected void onPostExecute(Integer result)
        {
            Log.i(TAG, "RegisterTask onPostExecute: " + result);

            if (result >= 0)
            {
                switch (result)
                {
                    case 0:
                        Toast.makeText(mContext, "Successfully registered new user! Please check your email for account details.", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                    case 2:
                        Toast.makeText(mContext, mRegisterMessage, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(mContext, "An error occurred during registration. (3)", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            else
            {
                if (mContext != null)
                {
                    Toast.makeText(mContext, mRegisterError, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class SubmitReadingTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * Comes from submitReading's logToChart; when false, a success also updates the logging
         * views or signals the device.
         */
        private boolean mBluetoothUpload = false;
        /**
         * Comes from handleUpload; when false, failures stay silent.
         */
        private boolean mShowError = true;

        public SubmitReadingTask(boolean bluetoothUpload, boolean showError)
        {
            mBluetoothUpload = bluetoothUpload;
            mShowError = showError;
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
            // Readings are sent as text through Float.toString, so 21.5f becomes "21.5". The call
            // gives only true or false, so error text comes from ErrorResponse or a fixed message.
            boolean response = TaltetiaWebAPI.submitReading(mURL, mAccountUUID, mLocationUUID, mHHTUUID, mUserUUID, mTimeStamp, Float.toString(mChannelReading1), Float.toString(mChannelReading2), mUnit);
            if (JSONParser.ErrorResponse != null && JSONParser.ErrorResponse.has(JSON_TAG_MESSAGE))
            {
                try
                {
                    mSubmitReadingError = JSONParser.ErrorResponse.getString(JSON_TAG_MESSAGE);
                }
                catch (JSONException e)
                {
                    mSubmitReadingError = "JSONException parsing SubmitReading error: " + e.getMessage();
                    Log.e(TAG, mSubmitReadingError);
                }
                return -1;
            }

            if (response == false)
            {
                mSubmitReadingError = "An error occurred while uploading logged reading. (1)";
               return -1;
            }
            else
            {
                return 1;
            }
        }

        /**
         * The branches exclude each other. A shown error ends here, and a failure with mShowError
         * false matches no branch and does nothing.
         */
        protected void onPostExecute(Integer result)
        {
            Log.i(TAG, "SubmitReadingTask onPostExecute");

            if (mShowError && result == -1 && mContext != null)
            {
                Toast.makeText(mContext, mSubmitReadingError, Toast.LENGTH_SHORT).show();
            }
            else if (!mBluetoothUpload && result == 1)
            {
                // A success drops a packet from the activity's queue before looking at what
                // remains.
                mContext.removeDataPacket();

                if (mContext.getDataPackets().isEmpty())
                {
                    // With the queue empty and a connected device whose characteristics are known,
                    // a single byte of value 1 is written to the characteristic stored under that
                    // UUID key.
                    if (mContext.getConnectionState() && mContext.getCharacteristics() != null && !mContext.getCharacteristics().isEmpty())
                    {
                        byte[] val = new byte[1];
                        val[0] = 1;

                        mContext.writeCharacteristic(mContext.getCharacteristics().get("137a3466-4508-0fb2-d743-104d74f7a0b5"), val);
                    }
                }
                else
                {
                    // Otherwise the next queued packet is shown to three decimals. For example,
                    // 21.5 in Celsius mode gives "21.500 °C", and an unmatched display mode leaves
                    // the unit text empty.
                    float temperature1 = mContext.getDataPackets().getFirst().getTemperature1();
                    float temperature2 = mContext.getDataPackets().getFirst().getTemperature2();
                    int unit = mContext.getDataPackets().getFirst().getDisplayMode();
                    String unitText = "";
                    switch(unit)
                    {
                        // Display mode 0 is shown as Celsius along with TemperatureUnits.C; the
                        // switch compiles only while those two labels stay distinct constants.
                        case TemperatureUnits.C:
                        case 0:
                            unitText = "\u00B0C";
                            break;
                        case TemperatureUnits.F:
                            unitText = "\u00B0F";
                            break;
                        case TemperatureUnits.K:
                            unitText = "K";
                            break;
                        default:
                            break;
                    }

                    ((TextView)mContext.findViewById(R.id.textview_logging_temperature_1)).setText(String.format("%.3f", temperature1) + " " + unitText);
                    ((TextView)mContext.findViewById(R.id.textview_logging_temperature_2)).setText(String.format("%.3f", temperature2) + " " + unitText);
                }
            }
            else if (result == 1)
            {
                // With mBluetoothUpload set, a success only drops the packet and leaves the views
                // and the device alone.
                mContext.removeDataPacket();
            }
        }
    }

    private class ValidateHHTTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Here a null reply is checked before ErrorResponse, so a null reply reports the fixed
            // text (1) even when ErrorResponse holds a message.
            JSONObject response = TaltetiaWebAPI.validateHHT(mURL, mAccountUUID, mModelNumber, mSerialNumber);
            if (response == null)
            {
                mValidateError = "An error occurred during HHT validation. (1)";
                return false;
            }

            if (JSONParser.ErrorResponse != null && JSONParser.ErrorResponse.has(JSON_TAG_MESSAGE))
            {
                try
                {
                    mValidateError = JSONParser.ErrorResponse.getString(JSON_TAG_MESSAGE);
                }
                catch (JSONException e)
                {
                    mValidateError = "JSONException parsing ValidateHHT error: " + e.getMessage();
                    Log.e(TAG, mValidateError);
                }
                return false;
            }

            if (response.has(JSON_TAG_MESSAGE))
            {
                try {
                    mValidateError = response.getString(JSON_TAG_MESSAGE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
            else
            {
                // Both hht_uuid and hht_name are needed. The new HHTContext replaces the old one
                // in memory and is saved in onPostExecute.
                if (response.has(JSON_TAG_HHT_UUID) && response.has(JSON_TAG_HHT_NAME))
                {
                    try
                    {
                        String hht_uuid = response.getString(JSON_TAG_HHT_UUID);
                        String hht_name = response.getString(JSON_TAG_HHT_NAME);

                        mHHTContext = new HHTContext(hht_uuid, hht_name);
                        Log.i(TAG, "HHT UUID: " + hht_uuid + ", HHT Name: " + hht_name);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                }
                else
                {
                    mValidateError = "An error occurred during HHT validation. (2)";
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Log.i(TAG, "ValidateHHTTask onPostExecute: " + result.toString());

            // The flag follows each result, so a failed validation clears an earlier success in
            // memory; the stored hht.context file is not touched on failure.
            mHHTValidated = result;

            if (result)
            {
                try
                {
                    Toast.makeText(mContext, "Successfully validated HHT.", Toast.LENGTH_SHORT).show();
                    // Written to hht.context so that the next AccountManager construction restores
                    // it and marks the HHT validated.
                    Utilities.writeObject(mContext, "hht.context", mHHTContext);
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error serializing HHT context");
                    e.printStackTrace();
                }
            }
            else
            {
                if (mContext != null)
                {
                    Toast.makeText(mContext, mValidateError, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class GetLocationsTask extends AsyncTask<Void, Void, Boolean>
    {
        private boolean mShowError = true;

        public GetLocationsTask(boolean showError)
        {
            mShowError = showError;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // The reply is a JSON array of objects, each with location_name and location_uuid.
            JSONArray response = TaltetiaWebAPI.getLocations(mURL, mAccountUUID);

            // A null reply is checked before ErrorResponse, so the fixed text (1) wins when both
            // apply.
            if (response == null)
            {
                mGetLocationsError = "An error occurred while retrieving user locations. (1)";
                return false;
            }
            else if (JSONParser.ErrorResponse != null && JSONParser.ErrorResponse.has(JSON_TAG_MESSAGE))
            {
                try
                {
                    mGetLocationsError = JSONParser.ErrorResponse.getString(JSON_TAG_MESSAGE);
                }
                catch (JSONException e)
                {
                    mGetLocationsError = "JSONException parsing GetLocations error: " + e.getMessage();
                    Log.e(TAG, mGetLocationsError);
                }
                return false;
            }
            else
            {
                // Clear the Locations in the Context
                  AccountContext.AccountContextInstance.resetLocationNumber();

                // Add new Locations to the Context
                for (int j = 0; j < response.length(); j++)
                {
                    // The shared list was emptied just before this loop, so it holds only this
                    // reply's locations, in reply order. An entry missing a field is logged and
                    // skipped while the rest still load, and an empty array leaves zero locations
                    // with a true result.
                    try
                    {
                        JSONObject jsonObj = response.getJSONObject(j);
                        String location_name = jsonObj.getString("location_name");
                        String location_uuid = jsonObj.getString("location_uuid");

                        Log.i(TAG, "Location Name : " + location_name);
                        Log.i(TAG, "Location UUID : " + location_uuid);

                        // Add Location
                        AccountContext.AccountContextInstance.LocationLoggingPoints(location_uuid, location_name);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "Get Locations JSONException : " + e.getMessage());
                    }
                }
            }
            // Reached after every fill, including one where some entries were skipped.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Log.i(TAG, "GetLocationsTask onPostExecute");

            // A failure with mShowError false falls into the else branch, where result is false,
            // so nothing happens.
            if (mShowError && result == false && mContext != null)
            {
                Toast.makeText(mContext, mGetLocationsError, Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (result == true)
                {
                    // Check if we're on the Logging screen
                    if (mContext.currentTitle().equals(mContext.getString(R.string.title_logging)))
                    {
                        // On the logging screen the spinner is refilled from the shared list in
                        // the same order, so a spinner position equals a location index.
                        Spinner spinner = (Spinner)mContext.findViewById(R.id.spinner_logging_location);
                        List<String> locationNames = new ArrayList<>();

                        int num = AccountContext.AccountContextInstance.getLocationNumber();
                        Log.i(TAG, "Logging - Num of entry = " + AccountContext.AccountContextInstance.getLocationNumber());

                        for (int j = 0; j < num; j++)
                        {
                            locationNames.add(AccountContext.AccountContextInstance.getLocationName(j));
                            Log.i(TAG, "entry = " + AccountContext.AccountContextInstance.getLocationName(j));
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, locationNames);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // The saved index is selected, or 0 when none is saved; after a login has
                        // removed the key, this picks the first location.
                        int position = sharedPreferences.getInt("location_index", 0);
                        Log.i(TAG, "Restoring position " + String.valueOf(position) + " for location");
                        spinner.setSelection(sharedPreferences.getInt("location_index", 0));

                        // Enable log button
                        if (HHTValidated())
                            ((Button)mContext.findViewById(R.id.button_logging_log)).setEnabled(true);
                        else
                        {
                            ((Button)mContext.findViewById(R.id.button_logging_log)).setEnabled(false);
                            // The log button is enabled only when the HHT is validated; otherwise
                            // it is disabled and the user is asked to validate first.
                            Toast.makeText(mContext, "Please validate your HHT before posting readings.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // Check if default account location already chosen
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // The dialog appears only when no default is saved, as after a login,
                        // which drops the saved one.
                        if (!settings.contains("location_index"))
                        {
                            // On any other screen, a chooser lists the locations in the shared
                            // list's order, which is the same order the logging spinner uses.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Select default account location");

                            //Get the LocationPoints
                            int num = AccountContext.AccountContextInstance.getLocationNumber();
                            Log.i(TAG, "MainActivity - Num of entry = " + AccountContext.AccountContextInstance.getLocationNumber());

                            // num comes from the list that doInBackground just refilled.
                            String[] locationNames = new String[num];
                            for (int j = 0; j < num; j++)
                            {
                                locationNames[j] = AccountContext.AccountContextInstance.getLocationName(j);
                                Log.i(TAG, "entry = " + AccountContext.AccountContextInstance.getLocationName(j));
                            }

                            builder.setItems(locationNames, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int item)
                                {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                                    SharedPreferences.Editor editor = settings.edit();
                                    // The tapped row number is stored as location_index. commit
                                    // writes synchronously, so the next read of location_index
                                    // already sees the choice.
                                    editor.putInt("location_index", item);
                                    editor.commit();

                                    dialog.dismiss();
                                }
                            });

                            //Show the Dialog
                            builder.show();
                        }
                    }
                }
            }
        }
    }
}
