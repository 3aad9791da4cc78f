/*
 * Holds the paired device's name and address as a serializable value. Both start as empty strings,
 * so a new context reports no pairing until an address is set.
 */
package com.taltetia.taltetia919interface;

import java.io.Serializable;

/**
 * The paired device, kept in "ble.context". An empty address means no device is paired.
 */
public class BLEContext implements Serializable {
    private static final long serialVersionUID = 0L;

    private String deviceName;
    private String deviceAddress;

    public BLEContext() {
        deviceName = "";
        deviceAddress = "";
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public boolean isValid() {
        // A null address, which setDeviceAddress(null) allows, counts as unpaired just like an
        // empty one.
        return deviceAddress != null && !deviceAddress.equals("");
    }
}
