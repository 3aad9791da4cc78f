package com.taltetia.taltetia919interface;

import android.bluetooth.BluetoothGattService;
import android.support.v4.app.Fragment;

import java.util.List;

/**
 * A screen shown by MainActivity. The activity handles each GATT event and permission result
 * first and then hands it to the BLEFragment it shows.
 */
public abstract class BLEFragment extends Fragment {

    abstract void onBLEServicesDiscovered(List<BluetoothGattService> gattServices);

    abstract void onBLEConnect();

    abstract void onBLEDisconnect();

    /**
     * @param data the characteristic value as hex bytes, e.g. "05 00 00 00"
     * @param uuid the characteristic UUID
     */
    abstract void onBLEDataAvailable(String data, String uuid);

    public abstract void onBLEPermissionGranted();

    public abstract void onBLEPermissionDenied();
}
