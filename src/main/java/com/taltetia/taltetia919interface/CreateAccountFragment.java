/*
 * Shows a name and email form. The submit button reads both fields and the cloud address
 * preference and passes them, with the activity, to AccountManager's register. Resuming asks the
 * activity to start readings, attaching reports this screen's drawer position, and every BLE and
 * permission event is ignored.
 */
package com.taltetia.taltetia919interface;

import android.app.Activity;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.taltetia.taltetia919interface.data.AccountManager;

import java.util.List;

/**
 * Registers a new user with the cloud saved on the Account screen; the cloud's answer is shown
 * as a toast.
 */
public class CreateAccountFragment extends BLEFragment {

    /**
     * The inflated root, kept so the click handler can look up the text fields.
     */
    View mParent;

    public static CreateAccountFragment newInstance() {
        return new CreateAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_create_account, container, false);

        mParent.findViewById(R.id.button_create_account_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity main = (MainActivity) getActivity();
                // If no "cloud" preference has been saved, the default given here is used.
                String cloudUrl = PreferenceManager.getDefaultSharedPreferences(main).getString("cloud", "https://cloud.example");
                // Both fields are sent as typed, with no trimming or empty check here.
                String name = ((EditText) mParent.findViewById(R.id.edittext_create_account_name)).getText().toString();
                String email = ((EditText) mParent.findViewById(R.id.edittext_create_account_email)).getText().toString();

                // The activity serves both as the context for obtaining the shared AccountManager
                // and as the first argument to register.
                AccountManager.getInstance(main).register(main, cloudUrl, name, email);
            }
        });

        return mParent;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).kickoffReadings();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.POSITION_CREATE_ACCOUNT);
    }

    @Override
    void onBLEServicesDiscovered(List<BluetoothGattService> gattServices) { }

    @Override
    void onBLEConnect() { }

    @Override
    void onBLEDisconnect() { }

    @Override
    void onBLEDataAvailable(String data, String uuid) { }

    @Override
    public void onBLEPermissionGranted() { }

    @Override
    public void onBLEPermissionDenied() { }
}
