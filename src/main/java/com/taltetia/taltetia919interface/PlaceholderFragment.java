package com.taltetia.taltetia919interface;

import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The empty screen MainActivity shows for a drawer position it does not know.
 */
public class PlaceholderFragment extends BLEFragment {

    /**
     * Every unknown position gets the same empty screen, whatever its number.
     */
    public static PlaceholderFragment newInstance(int sectionNumber) {
        return new PlaceholderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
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
