/*
 * Static helpers shared across the app: byte-order swaps, hex string decoding, formatting of a
 * packed timestamp, and saving, loading and deleting serialized objects. Saved objects live in the
 * activity's files directory under a file named by the key.
 */
package com.taltetia.taltetia919interface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class Utilities {
    public static String TAG = "Utilities";

    /**
     * Reverses all four bytes, e.g. 0x12345678 becomes 0x78563412.
     */
    public static int swap(int value)
    {
        int b1 = (value >>  0) & 0xff;
        int b2 = (value >>  8) & 0xff;
        int b3 = (value >> 16) & 0xff;
        int b4 = (value >> 24) & 0xff;

        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }

    /**
     * Reverses the two bytes of a short, e.g. 0x1234 becomes 0x3412.
     */
    public static short swap(short value)
    {
        short b1 = (short)((value >>  0) & 0xff);
        short b2 = (short)((value >>  8) & 0xff);

        return (short)(b1 << 8 | b2 << 0);
    }

    /**
     * Reverses the byte order of the float's IEEE 754 bit pattern and rebuilds a float from it.
     */
    public static float swap(float floatval) {
        return Float.intBitsToFloat(swap(Float.floatToIntBits(floatval)));
    }

    /**
     * Reads the string as base 16 regardless of letter case, adding one digit at a time: "1F"
     * gives 16*1+15 = 31; an empty string gives 0.
     */
    public static int HexToDecimal(String hex)
    {
        int dec = 0;
        String digits = "0123456789ABCDEF";
        hex = hex.toUpperCase();

        for (int i = 0; i < hex.length(); i++) {
            int d = digits.indexOf(hex.charAt(i));
            dec = 16*dec + d;
        }

        return dec;
    }

    /**
     * Turns each pair of hex digits into one character and trims the result; "4142" gives "AB".
     */
    public static String HASCII(String hex)
    {
        StringBuilder sb = new StringBuilder();

        for( int i=0; i<hex.length(); i+=2 ){

            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);

            sb.append((char)decimal);
        }

        return sb.toString().trim();
    }

    @SuppressLint("DefaultLocale")
    public static String longToTimestamp(long LongDate)
    {
        // The year's high byte sits at bits 32-39; shifting right by 24 leaves it multiplied by
        // 256, and the low byte from bits 40-47 is then added.
        int year = (int) ((0xFF00000000L & LongDate) >> 24);
        year += (int)((0xFF0000000000L & LongDate) >> 40);
        String LongTimestamp = String.format("%04d", year);
        LongTimestamp += "-";
        LongTimestamp += String.format("%02d", (int)((0xFF00000000000000L & LongDate) >> 56));
        LongTimestamp += "-";
        LongTimestamp += String.format("%02d", (int)((0x0000FF000000000000L & LongDate) >> 48));
        LongTimestamp += " ";
        LongTimestamp += String.format("%02d", (int)((0x0000000000FF0000L & LongDate) >> 16));
        LongTimestamp += ":";
        LongTimestamp += String.format("%02d", (int)((0x000000000000FF00L & LongDate) >> 8));
        LongTimestamp += ":";
        LongTimestamp += String.format("%02d", (int)(0x00000000000000FFL & LongDate));
        return LongTimestamp;
    }

    /**
     * Overwrites any file with this key; closing the ObjectOutputStream also flushes and closes
     * the buffered and file streams beneath it.
     */
    public static void writeObject(Activity activity, String key, Object object) throws IOException {
        File f = new File(activity.getFilesDir(), key);
        FileOutputStream fos = new FileOutputStream(f);
        OutputStream buffer = new BufferedOutputStream(fos);
        ObjectOutput output = new ObjectOutputStream(buffer);
        try{
            output.writeObject(object);
        }
        finally{
            output.close();
        }
    }

    /**
     * Returns null when no file exists for the key, and also when reading fails, since those
     * exceptions are logged here rather than thrown.
     */
    public static Object readObject(Activity activity, String key) throws IOException {
        File f = new File(activity.getFilesDir(), key);
        if(f.exists()) {
            Object o = null;
            try (FileInputStream fis = new FileInputStream(f)) {
                InputStream buffer = new BufferedInputStream(fis);
                ObjectInput input = new ObjectInputStream(buffer);
                try {
                    o = input.readObject();
                } finally {
                    input.close();
                }
            } catch(ClassNotFoundException cnfe) {
                Log.e(TAG, "ClassNotFoundException when deserializing object");
            } catch(IOException ioe) {
                Log.e(TAG, "IOException when deserializing object");
            }

            return o;
        } else {
            Log.i(TAG, "Object does not exist");
            return null;
        }
    }

    /**
     * Returns true only when the file existed and File.delete succeeded.
     */
    public static boolean deleteObject(Activity activity, String key) {
        File f = new File(activity.getFilesDir(), key);
        if(f.exists()) {
            return f.delete();
        } else {
            Log.i(TAG, "Object does not exist");
            return false;
        }
    }
}
