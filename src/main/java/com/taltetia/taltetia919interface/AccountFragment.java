/*
 * Shows an account form whose fields are pre-filled from the default shared preferences, with
 * fixed defaults for keys not yet stored. Submitting reads all four fields at click time, saves
 * the cloud URL, account name and number, drops any stored password, and passes the typed values
 * to AccountManager's login along with the host activity. The host must be a MainActivity that
 * implements OnFragmentInteractionListener: attaching reports the account section to it, and
 * resuming asks it to start readings. The BLE callbacks and fragment messages are accepted but
 * ignored.
 */
package com.taltetia.taltetia919interface;

import android.app.Activity;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.taltetia.taltetia919interface.data.AccountManager;

import java.util.List;

public class AccountFragment extends BLEFragment implements OnFragmentInteractionListener {
    private static final String TAG = AccountFragment.class.getSimpleName();

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    private OnFragmentInteractionListener mListener;
    View mParent;

    public AccountFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the submit listener looks the text fields up again when clicked.
        mParent = inflater.inflate(R.layout.fragment_account, container, false);

        // The password key is removed on every submit, so after a login the password field shows
        // its default here instead of the typed value.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ((EditText) mParent.findViewById(R.id.edittext_account_cloud_url)).setText(
                sharedPref.getString("cloud", "https://cloud.vendor.example"));
        ((EditText) mParent.findViewById(R.id.edittext_account_account_name)).setText(
                sharedPref.getString("account", "exampleuser"));
        ((EditText) mParent.findViewById(R.id.edittext_account_account_number)).setText(
                sharedPref.getString("number", "YOUR_ACCOUNT_NUMBER"));
        ((EditText) mParent.findViewById(R.id.edittext_account_password)).setText(
                sharedPref.getString("password", "YOUR_PASSWORD"));

        mParent.findViewById(R.id.button_account_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetched at click time from the activity attached then, rather than reused from
                // onCreateView.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AccountFragment.this.getActivity());
                String cloudUrl = ((EditText)AccountFragment.this.mParent.findViewById(R.id.edittext_account_cloud_url)).getText().toString();
                String accountName = ((EditText)AccountFragment.this.mParent.findViewById(R.id.edittext_account_account_name)).getText().toString();
                String accountNumber = ((EditText)AccountFragment.this.mParent.findViewById(R.id.edittext_account_account_number)).getText().toString();
                String password = ((EditText)AccountFragment.this.mParent.findViewById(R.id.edittext_account_password)).getText().toString();

                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putString("cloud", cloudUrl);
                sharedPrefEditor.putString("account", accountName);
                sharedPrefEditor.putString("number", accountNumber);
                // The password is sent to log in but not kept; the login itself is kept in account.context.
                sharedPrefEditor.remove("password");
                // commit writes synchronously, so the saved values are in place before login
                // starts.
                sharedPrefEditor.commit();

                // The password reaches login straight from the field, even though it was just
                // removed from preferences.
                AccountManager.getInstance((MainActivity)AccountFragment.this.getActivity()).login(
                        (MainActivity)AccountFragment.this.getActivity(),
                        cloudUrl,
                        accountName,
                        password,
                        accountNumber);
            }
        });

        // getActivity returns null when the fragment is not attached; the portrait request applies
        // to the whole host activity.
        Activity activity = getActivity();
        if(activity != null)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return mParent;
    }

    @Override
    public void onResume() {
        // Each time the fragment comes to the front it asks MainActivity to start readings; the
        // cast requires that host type.
        super.onResume();
        ((MainActivity)getActivity()).kickoffReadings();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.POSITION_ACCOUNT);
        try {
            // Rethrown with a message naming the host, so a host without the interface fails at
            // attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it left.
        mListener = null;
    }

    @Override
    public void onFragmentMessage(String message, Object data) {
        // noop.
    }

    /**
     * Like the other BLE hooks below, this override from BLEFragment does nothing, as the account
     * screen reacts to no BLE events.
     */
    @Override
    void onBLEServicesDiscovered(List<BluetoothGattService> gattServices) {
        // noop.
    }

    @Override
    void onBLEConnect() {
        // noop.
    }

    @Override
    void onBLEDisconnect() {
        // noop.
    }

    @Override
    void onBLEDataAvailable(String hexDataInBytes, String uuid) {
        // noop.
    }

    @Override
    public void onBLEPermissionDenied() {
        // noop.
    }

    @Override
    public void onBLEPermissionGranted() {
        // noop.
    }
}
