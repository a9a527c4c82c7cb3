/*
 * A text field that shows how many characters remain in a separate TextView label. The limit (256
 * by default) and the visibility threshold (10 by default) come from XML attributes or from
 * setMax. The label is given through setCountLabel or found by id in the host Activity on the
 * first text change. Each edit recomputes remaining = max minus length, colours the label grey or
 * pink, and shows it only when remaining falls below the threshold.
 */
package com.dalnomex.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnomex.android.R;

public class CountedEditText extends EditText {
    private int mMax = 256;
    private int mCountVisibilityThreshold = 10;
    /**
     * Set only from the XML attribute, and used to find the label when none was given directly.
     */
    private int mCountLabelId;
    private TextView mCountLabel;

    public CountedEditText(Context context) {
        super(context);
        init(context, null);
    }

    public CountedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CountedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setCountLabel(TextView label) {
        mCountLabel = label;
    }

    /**
     * The new values apply from the next text change; the label is not refreshed right away.
     */
    public void setMax(int max, int visibilityThreshold) {
        mMax = max;
        mCountVisibilityThreshold = visibilityThreshold;
    }

    private void init(final Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CountedEditText);
            // -1 marks a missing attribute. Zero or negative values also keep the field defaults,
            // because only positive values replace them.
            int max = ta.getInt(0, -1);
            int visibilityThreshold = ta.getInt(1, -1);
            int countLabelId = ta.getResourceId(2, -1);
            ta.recycle();

            mMax = (max > 0) ? max : mMax;
            mCountVisibilityThreshold = (visibilityThreshold > 0) ? visibilityThreshold : mCountVisibilityThreshold;
            mCountLabelId = (countLabelId > 0) ? countLabelId : mCountLabelId;
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getCountLabel() != null) {
                    // Example: with max 140 and threshold 10, 135 characters leave 5, shown in
                    // grey; 142 characters leave -2, shown in the pink warning colour. Both counts
                    // are below 10, so the label is visible in each case.
                    int charsLeft = mMax - s.length();
                    getCountLabel().setText("" + charsLeft);
                    if (charsLeft >= 0) {
                        getCountLabel().setTextColor(context.getResources().getColor(R.color.grey_aa));
                    } else {
                        getCountLabel().setTextColor(context.getResources().getColor(R.color.pink_warning));
                    }

                    // When enough characters remain, the label is INVISIBLE rather than GONE, so
                    // it keeps its space and nearby views do not shift.
                    if (charsLeft < mCountVisibilityThreshold) {
                        getCountLabel().setVisibility(View.VISIBLE);
                    } else {
                        getCountLabel().setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * A label set directly takes priority. Otherwise the id is looked up in the hosting Activity
     * and the result is cached. A failed lookup stays null and is retried on the next edit, and a
     * context that is not an Activity never finds a label.
     */
    private TextView getCountLabel() {
        if (mCountLabel != null) {
            return mCountLabel;
        } else if (mCountLabelId >= 0 && getContext() instanceof Activity) {
            mCountLabel = (TextView) ((Activity) getContext()).findViewById(mCountLabelId);
            return mCountLabel;
        }

        return null;
    }
}
