/*
 * Stand-in for the Android-BetterPickers library's RadialTimePickerDialog: a support-v4
 * DialogFragment in which the user picks a time of day on a RadialPickerLayout (a plain
 * TimePicker); its OK button hands the picked hour and minute to the OnTimeSetListener.
 */
package com.doomonafireball.betterpickers.radialtimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;

public class RadialTimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private static final String KEY_HOUR = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_24_HOUR = "is_24_hour_view";

    private OnTimeSetListener mListener;
    private int mHourOfDay;
    private int mMinute;
    private boolean mIs24HourMode;
    private RadialPickerLayout mPickerLayout;

    public RadialTimePickerDialog() {
    }

    public void initialize(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        mListener = listener;
        mHourOfDay = hourOfDay;
        mMinute = minute;
        mIs24HourMode = is24HourMode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mHourOfDay = savedInstanceState.getInt(KEY_HOUR, mHourOfDay);
            mMinute = savedInstanceState.getInt(KEY_MINUTE, mMinute);
            mIs24HourMode = savedInstanceState.getBoolean(KEY_24_HOUR, mIs24HourMode);
        }
        mPickerLayout = new RadialPickerLayout(CalendarDatePickerDialog.platformInflaterContext(getActivity()));
        mPickerLayout.setTime(mHourOfDay, mMinute, mIs24HourMode);
        // This is a plain AlertDialog with OK and Cancel buttons, unlike the library's dialog,
        // which inflates its own layout with a single Done button.
        return new AlertDialog.Builder(getActivity())
                .setView(mPickerLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        readPicker();
                        if (mListener != null) {
                            mListener.onTimeSet(mPickerLayout, mHourOfDay, mMinute);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPickerLayout != null) {
            readPicker();
        }
        outState.putInt(KEY_HOUR, mHourOfDay);
        outState.putInt(KEY_MINUTE, mMinute);
        outState.putBoolean(KEY_24_HOUR, mIs24HourMode);
    }

    private void readPicker() {
        mHourOfDay = mPickerLayout.getHours();
        mMinute = mPickerLayout.getMinutes();
    }
}
