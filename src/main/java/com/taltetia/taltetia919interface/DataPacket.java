package com.taltetia.taltetia919interface;

import java.io.Serializable;

/**
 * One reading downloaded from the HHT; a LinkedList of them is kept in "datapackets.context".
 */
public class DataPacket implements Serializable {
    private static final long serialVersionUID = 0L;

    private long dateTime;
    private float temperature1;
    private float temperature2;
    private int displayMode;

    /**
     * @param dateTime the device time as read from the packet: month, day, year low byte, year
     *                 high byte, 0, hour, minute, second, high byte first (see Utilities.longToTimestamp)
     * @param displayMode the unit code: 0 or 1 Celsius, 2 Fahrenheit, 4 Kelvin
     */
    public DataPacket(long dateTime, float temperature1, float temperature2, int displayMode) {
        this.dateTime = dateTime;
        this.temperature1 = temperature1;
        this.temperature2 = temperature2;
        this.displayMode = displayMode;
    }

    public long getDateTime() {
        return dateTime;
    }

    public float getTemperature1() {
        return temperature1;
    }

    public float getTemperature2() {
        return temperature2;
    }

    public int getDisplayMode() {
        return displayMode;
    }
}
