/*
 * A compound view with a date row and a time row over one shared DateTime. Tapping a row opens a
 * calendar or radial picker dialog, and that dialog's listener writes the picked fields into the
 * DateTime and swaps the row's tap prompt for a formatted label. Each row keeps its own chosen
 * flag, and its close image clears only that flag, so getDateTime returns a value only when both
 * flags are set. Fields marked for StateBundler persistence are turned back into view state by
 * onRestore, which setDateTime also calls. The two nested dialog subclasses resize their window on
 * resume and on configuration change.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.dalnomex.android.Activity;
import com.dalnomex.android.DimHelper;
import com.dalnomex.android.R;
import com.dalnomex.android.StateBundler;

import org.joda.time.DateTime;

public class TimePickerLayout extends FrameLayout implements StateBundler.Persistable {

    private RadialTimePickerDialog.OnTimeSetListener mTimeSetListener;
    private CalendarDatePickerDialog.OnDateSetListener mDateSetListener;

    private RelativeLayout mDateLayout;
    private RelativeLayout mTimeLayout;
    private TextView mDateTapLabel;
    private TextView mTimeTapLabel;
    private TextView mDateLabel;
    private TextView mTimeLabel;
    private View mDateArrowsImage;
    private View mTimeArrowsImage;
    private View mDateCloseImage;
    private View mTimeCloseImage;

    /**
     * Holds both the date part and the time part. It is kept when a row is cleared, so reopening a
     * picker starts from the last value.
     */
    @StateBundler.Persist
    private DateTime mDateTime;
    /**
     * The two chosen flags are independent. Each is set by its picker listener and cleared by its
     * close image.
     */
    @StateBundler.Persist
    private boolean mDateChosen;
    @StateBundler.Persist
    private boolean mTimeChosen;
    /**
     * Starts true, then init overrides it from styled attribute index 0 when attrs are given, and
     * setUnclearable can set it false.
     */
    @StateBundler.Persist
    private boolean mIsClearable = true;
    @StateBundler.Persist
    private boolean mIsChangeable = true;

    public TimePickerLayout(Context context) {
        super(context);
        // Field initializers have already run at this point, so init sees mIsClearable as true
        // before any styled attribute replaces it.
        init(context, null);
    }

    public TimePickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimePickerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    public void onRestore() {
        // For a chosen row with mIsClearable false, the arrow and close visibilities are left as
        // they already are.
        if (mDateChosen) {
            mDateLabel.setVisibility(VISIBLE);
            mDateTapLabel.setVisibility(GONE);
            if (mIsClearable) {
                mDateArrowsImage.setVisibility(GONE);
                mDateCloseImage.setVisibility(VISIBLE);
            }
            mDateLabel.setText(mDateTime.toString("MMM d, yyyy"));
        } else {
            mDateLabel.setVisibility(GONE);
            mDateTapLabel.setVisibility(VISIBLE);
            mDateArrowsImage.setVisibility(VISIBLE);
            mDateCloseImage.setVisibility(GONE);
        }

        if (mTimeChosen) {
            mTimeLabel.setVisibility(VISIBLE);
            mTimeTapLabel.setVisibility(GONE);
            if (mIsClearable) {
                mTimeArrowsImage.setVisibility(GONE);
                mTimeCloseImage.setVisibility(VISIBLE);
            }
            // Example: 14:05 formats as "2:05PM".
            mTimeLabel.setText(mDateTime.toString("h:mma"));
        } else {
            mTimeLabel.setVisibility(GONE);
            mTimeTapLabel.setVisibility(VISIBLE);
            mTimeArrowsImage.setVisibility(VISIBLE);
            mTimeCloseImage.setVisibility(GONE);
        }
        // This only changes views when the flag is false. It then hides every arrow and close
        // image that the branches above may have shown.
        setChangeable(mIsChangeable);
    }

    public void init(final Context context, AttributeSet attrs) {
        // Attaching to this means the findViewById calls below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.time_picker_layout, this, true);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimePickerLayout);
            // Index 0 is the first attribute of the TimePickerLayout styleable. A missing value
            // keeps the default, true.
            mIsClearable = a.getBoolean(0, true);
            a.recycle();
        }

        // The field has no initializer, so on a call from a constructor this is always null.
        if (mDateTime == null) {
            // Example: at 22:30 this gives 00:00 on the next day.
            mDateTime = DateTime.now().plusDays(1).withTimeAtStartOfDay();
        }

        mDateLayout = (RelativeLayout) findViewById(R.id.time_picker_date_layout);
        mTimeLayout = (RelativeLayout) findViewById(R.id.time_picker_time_layout);
        mDateTapLabel = (TextView) findViewById(R.id.time_picker_date_tap_label);
        mTimeTapLabel = (TextView) findViewById(R.id.time_picker_time_tap_label);
        mDateLabel = (TextView) findViewById(R.id.time_picker_date_label);
        mTimeLabel = (TextView) findViewById(R.id.time_picker_time_label);
        mDateArrowsImage = findViewById(R.id.time_picker_date_arrows_image);
        mTimeArrowsImage = findViewById(R.id.time_picker_time_arrows_image);
        mDateCloseImage = findViewById(R.id.time_picker_date_close_image);
        mTimeCloseImage = findViewById(R.id.time_picker_time_close_image);

        mTimeSetListener = new RadialTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                // Fall back to now if no date is set
                if (mDateTime == null) {
                    mDateTime = DateTime.now();
                }

                // Keeps year, month and day and replaces only hour and minute, which leaves
                // seconds and millis at zero. Example: hourOfDay 14 and minute 5 give 14:05, shown
                // as "2:05PM".
                mDateTime = new DateTime(mDateTime.getYear(), mDateTime.getMonthOfYear(), mDateTime.getDayOfMonth(), hourOfDay, minute);
                mTimeLabel.setText(mDateTime.toString("h:mma"));
                if (mIsClearable) {
                    mTimeArrowsImage.setVisibility(GONE);
                    mTimeCloseImage.setVisibility(VISIBLE);
                }
                mTimeTapLabel.setVisibility(GONE);
                mTimeLabel.setVisibility(VISIBLE);
                mTimeChosen = true;
            }
        };

        mDateSetListener = new CalendarDatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                // Fall back to now if no date is set
                if (mDateTime == null) {
                    mDateTime = DateTime.now();
                }

                // The dialog's monthOfYear is zero-based and Joda's runs from 1 to 12, so 0
                // becomes January. The hour and minute are carried over from the current value.
                mDateTime = new DateTime(year, monthOfYear + 1, dayOfMonth, mDateTime.getHourOfDay(), mDateTime.getMinuteOfHour());
                mDateLabel.setText(mDateTime.toString("MMM d, yyyy"));
                if (mIsClearable) {
                    mDateArrowsImage.setVisibility(GONE);
                    mDateCloseImage.setVisibility(VISIBLE);
                }
                mDateLabel.setVisibility(VISIBLE);
                mDateTapLabel.setVisibility(GONE);
                mDateChosen = true;
            }
        };

        mDateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Context might not be an Activity
                if (context instanceof Activity && mIsChangeable) {
                    Activity activity = (Activity) context;
                    DateTime secondsDate = mDateTime != null ? mDateTime : DateTime.now();
                    // A new dialog is built on each tap and registered under the "dateSetter" tag.
                    LkCalendarDatePickerDialog calendarDatePickerDialog = new LkCalendarDatePickerDialog();
                    calendarDatePickerDialog.initialize(mDateSetListener,
                            secondsDate.getYear(), secondsDate.getMonthOfYear() - 1, secondsDate.getDayOfMonth());
                    calendarDatePickerDialog.show(activity.getSupportFragmentManager(), "dateSetter");
                }
            }
        });

        mTimeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Context might not be an Activity
                if (context instanceof Activity && mIsChangeable) {
                    Activity activity = (Activity) context;
                    DateTime secondsDate = mDateTime != null ? mDateTime : DateTime.now();
                    LkRadialTimePickerDialog timePickerDialog = new LkRadialTimePickerDialog();
                    timePickerDialog.initialize(mTimeSetListener, secondsDate.getHourOfDay(), secondsDate.getMinuteOfHour(), false);
                    timePickerDialog.show(activity.getSupportFragmentManager(), "timeSetter");
                }
            }
        });

        mDateCloseImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag and the views change; mDateTime keeps its date, but getDateTime
                // returns null until the row is picked again.
                mDateChosen = false;
                mDateLabel.setVisibility(GONE);
                mDateTapLabel.setVisibility(VISIBLE);
                mDateArrowsImage.setVisibility(VISIBLE);
                mDateCloseImage.setVisibility(GONE);
            }
        });

        mTimeCloseImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimeChosen = false;
                mTimeLabel.setVisibility(GONE);
                mTimeTapLabel.setVisibility(VISIBLE);
                mTimeArrowsImage.setVisibility(VISIBLE);
                mTimeCloseImage.setVisibility(GONE);
            }
        });
    }

    /**
     * Hides both close images. Both arrows are shown again only while the view is changeable, and
     * this holds even for rows already chosen.
     */
    public void setUnclearable() {
        mIsClearable = false;
        mTimeCloseImage.setVisibility(GONE);
        mDateCloseImage.setVisibility(GONE);
        if (mIsChangeable) {
            mTimeArrowsImage.setVisibility(VISIBLE);
            mDateArrowsImage.setVisibility(VISIBLE);
        }
    }

    /**
     * Only false has an effect on the views. It detaches both row listeners and makes the rows
     * unclickable, while true just stores the flag and attaches nothing.
     */
    public void setChangeable(boolean isChangeable) {
        mIsChangeable = isChangeable;
        if (!mIsChangeable) {
            mTimeArrowsImage.setVisibility(GONE);
            mDateArrowsImage.setVisibility(GONE);
            mTimeCloseImage.setVisibility(GONE);
            mDateCloseImage.setVisibility(GONE);
            mTimeLayout.setOnClickListener(null);
            mTimeLayout.setClickable(false);
            mDateLayout.setOnClickListener(null);
            mDateLayout.setClickable(false);
        }
    }

    public void setDateTapLabel(String dateTapLabelText) {
        mDateTapLabel.setText(dateTapLabelText);
    }

    public void setTimeTapLabel(String timeTapLabelText) {
        mTimeTapLabel.setText(timeTapLabelText);
    }

    /**
     * Marks both rows chosen and reuses onRestore to refresh the labels and images from the new
     * value.
     */
    public void setDateTime(DateTime dateTime) {
        mDateTime = dateTime;
        mTimeChosen = true;
        mDateChosen = true;
        onRestore();
    }

    public DateTime getDateTime() {
        return mTimeChosen && mDateChosen ? mDateTime : null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isCompleteSelection() {
        // True when both rows or neither row is chosen, and false when exactly one is chosen.
        return mDateChosen && mTimeChosen || (!mDateChosen && !mTimeChosen);
    }

    /**
     * Radial time dialog that sets its window width each time it resumes or its configuration
     * changes.
     */
    public static class LkRadialTimePickerDialog extends RadialTimePickerDialog {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            adjustLayout();
        }

        @Override
        public void onResume() {
            super.onResume();
            adjustLayout();
        }

        private void adjustLayout() {
            // The window and its attributes are checked for null before the width is written.
            if (getDialog().getWindow() != null) {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                if (params != null) {
                    // Screens narrower than 550dp get 286dp, and wider ones get 540dp, converted
                    // to pixels. Example: a 400dp screen gives 286dp.
                    int screenWidth = DimHelper.get().convertDPToPixels(DimHelper.get().getScreenWidthDP() < 550 ? 286 : 540);
                    params.width = screenWidth;
                    getDialog().getWindow().setAttributes(params);
                    // A tap outside the window dismisses the dialog.
                    getDialog().setCanceledOnTouchOutside(true);
                }
            }
        }
    }

    /**
     * Calendar counterpart of the time dialog with the same resize logic.
     */
    public static class LkCalendarDatePickerDialog extends CalendarDatePickerDialog {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            adjustLayout();
        }

        @Override
        public void onResume() {
            super.onResume();
            adjustLayout();
        }

        private void adjustLayout() {
            if (getDialog().getWindow() != null) {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                if (params != null) {
                    // The wide case here is 550dp, not the 540dp the time dialog uses.
                    int screenWidth = DimHelper.get().convertDPToPixels(DimHelper.get().getScreenWidthDP() < 550 ? 286 : 550);
                    params.width = screenWidth;
                    getDialog().getWindow().setAttributes(params);
                    getDialog().setCanceledOnTouchOutside(true);
                }
            }
        }
    }
}
