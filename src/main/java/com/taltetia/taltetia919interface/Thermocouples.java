/*
 * Each thermocouple type is a distinct power of two, B at bit 0 up to T at bit 7, so all eight fit
 * in one byte.
 */
package com.taltetia.taltetia919interface;

/**
 * Defines the possible thermocouples for the device
 */
public class Thermocouples{
    public static final short B = 0x01;
    public static final short E = 0x02;
    public static final short J = 0x04;
    public static final short K = 0x08;
    public static final short N = 0x10;
    public static final short R = 0x20;
    public static final short S = 0x40;
    public static final short T = 0x80;

}
