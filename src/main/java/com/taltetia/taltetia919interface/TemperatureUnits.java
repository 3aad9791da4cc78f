package com.taltetia.taltetia919interface;

/**
 * Defines the possible temperature units for the device
 */
public class TemperatureUnits{
    /**
     * Values are single bits, 1, 2 and 4.
     */
    public static final short C = 0x01;
    public static final short F = 0x02;
    public static final short K = 0x04;
}
