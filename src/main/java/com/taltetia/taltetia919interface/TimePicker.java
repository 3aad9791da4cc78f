/*
 * Builds a row of three NumberPickers for hours, minutes and seconds; the constructor sets each
 * wheel's range and starting value, and the getters read the wheels back.
 */
package com.taltetia.taltetia919interface;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A time picker with hours (0-23), minutes and seconds.
 */
public class TimePicker extends LinearLayout {
    private final NumberPicker mHour;
    private final NumberPicker mMinute;
    private final NumberPicker mSecond;

    public TimePicker(Context context, int hourOfDay, int minute, int second) {
        super(context);
        setGravity(Gravity.CENTER);
        mHour = addPicker(23, hourOfDay);
        mMinute = addPicker(59, minute);
        mSecond = addPicker(59, second);
    }

    /**
     * Adds one wheel running from 0 to maxValue; wheels are added in call order, so they read
     * hour, minute, second from left to right.
     */
    private NumberPicker addPicker(int maxValue, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        // The range is set first, so the starting value is placed inside 0..maxValue.
        picker.setValue(value);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads to two digits, so 5 shows as "05".
                return String.format("%02d", value);
            }
        });
        addView(picker);
        return picker;
    }

    public int getHour() {
        return mHour.getValue();
    }

    public int getMinute() {
        return mMinute.getValue();
    }

    public int getSecond() {
        return mSecond.getValue();
    }
}
