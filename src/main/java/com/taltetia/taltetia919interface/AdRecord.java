package com.taltetia.taltetia919interface;

import java.util.ArrayList;
import java.util.List;

/**
 * One record of a BLE advertisement: a length byte (covering type and data), a type byte and
 * the data.
 */
public class AdRecord {
    public static final int TYPE_NAME_SHORT = 0x08;
    public static final int TYPE_NAME = 0x09;

    private final int mType;
    private final byte[] mData;

    public AdRecord(int type, byte[] data) {
        mType = type;
        mData = data;
    }

    /**
     * Splits the scan record into its records; a zero length byte, as in the zero padding after
     * the last record, ends the list, and a record running past the end is dropped.
     */
    public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<>();

        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            if (length == 0 || index + length > scanRecord.length) {
                break;
            }

            int type = scanRecord[index] & 0xFF;
            byte[] data = new byte[length - 1];
            System.arraycopy(scanRecord, index + 1, data, 0, length - 1);
            records.add(new AdRecord(type, data));

            index += length;
        }

        return records;
    }

    public int getType() {
        return mType;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("0x%02X:", mType));
        for (byte b : mData) {
            sb.append(String.format(" %02X", b));
        }
        return sb.toString();
    }
}
