/*
 * Stand-in for the Android-BetterPickers library's RadialPickerLayout: the view in which
 * RadialTimePickerDialog's user picks the time, here a frame around a plain
 * android.widget.TimePicker; it is the view handed to OnTimeSetListener.onTimeSet.
 */
package com.doomonafireball.betterpickers.radialtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {

    private final TimePicker mTimePicker;

    public RadialPickerLayout(Context context) {
        this(context, null);
    }

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTimePicker = new TimePicker(context);
        addView(mTimePicker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setTime(int hourOfDay, int minute, boolean is24HourMode) {
        mTimePicker.setIs24HourView(is24HourMode);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
    }


    public int getHours() {
        // Commits a value still being typed into the picker's fields.
        mTimePicker.clearFocus();
        return mTimePicker.getCurrentHour();
    }

    public int getMinutes() {
        mTimePicker.clearFocus();
        return mTimePicker.getCurrentMinute();
    }
}
