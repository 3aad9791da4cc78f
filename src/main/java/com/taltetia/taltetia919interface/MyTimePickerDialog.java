package com.taltetia.taltetia919interface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog that picks a time to the second; OK hands the time to the listener.
 */
public class MyTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int second);
    }

    private final TimePicker mTimePicker;
    private final OnTimeSetListener mCallback;

    /**
     * The picker always shows 24-hour time, the form the clock screen's time field takes, so
     * is24HourView changes nothing.
     */
    public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int second, boolean is24HourView) {
        super(context);
        mCallback = callBack;
        mTimePicker = new TimePicker(context, hourOfDay, minute, second);
        setView(mTimePicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mCallback != null) {
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute(), mTimePicker.getSecond());
        }
    }
}
