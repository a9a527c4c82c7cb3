/*
 * Stand-in for the Android-BetterPickers library's CalendarDatePickerDialog: a support-v4
 * DialogFragment in which the user picks a date on a plain android.widget.DatePicker; its OK
 * button hands the picked year, zero-based month and day to the OnDateSetListener.
 */
package com.doomonafireball.betterpickers.calendardatepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.DatePicker;

public class CalendarDatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    private OnDateSetListener mListener;
    private int mYear;
    private int mMonthOfYear;
    private int mDayOfMonth;
    private DatePicker mDatePicker;

    public CalendarDatePickerDialog() {
    }

    /** monthOfYear is zero-based, as in java.util.Calendar. */
    public void initialize(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        mListener = listener;
        mYear = year;
        mMonthOfYear = monthOfYear;
        mDayOfMonth = dayOfMonth;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mYear = savedInstanceState.getInt(KEY_YEAR, mYear);
            mMonthOfYear = savedInstanceState.getInt(KEY_MONTH, mMonthOfYear);
            mDayOfMonth = savedInstanceState.getInt(KEY_DAY, mDayOfMonth);
        }
        mDatePicker = new DatePicker(platformInflaterContext(getActivity()));
        mDatePicker.init(mYear, mMonthOfYear, mDayOfMonth, null);
        return new AlertDialog.Builder(getActivity())
                .setView(mDatePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        readPicker();
                        if (mListener != null) {
                            mListener.onDateSet(CalendarDatePickerDialog.this, mYear, mMonthOfYear, mDayOfMonth);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The activity's context, but inflating with the platform's own LayoutInflater: the pickers'
     * layouts name android.widget classes (CalendarView, NumberPicker) that HoloEverywhere's
     * inflater would swap for its own look-alikes, which the pickers can't cast.
     */
    public static Context platformInflaterContext(final Activity activity) {
        return new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                if (LAYOUT_INFLATER_SERVICE.equals(name)) {
                    return ((LayoutInflater) activity.getBaseContext().getSystemService(name)).cloneInContext(this);
                }
                return super.getSystemService(name);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDatePicker != null) {
            readPicker();
        }
        outState.putInt(KEY_YEAR, mYear);
        outState.putInt(KEY_MONTH, mMonthOfYear);
        outState.putInt(KEY_DAY, mDayOfMonth);
    }

    private void readPicker() {
        // Commits a value still being typed into the picker's fields.
        mDatePicker.clearFocus();
        mYear = mDatePicker.getYear();
        mMonthOfYear = mDatePicker.getMonth();
        mDayOfMonth = mDatePicker.getDayOfMonth();
    }
}
