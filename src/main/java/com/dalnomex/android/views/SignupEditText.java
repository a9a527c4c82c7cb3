package com.dalnomex.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dalnomex.android.R;

/**
 * Sign-up field that can be marked invalid after the server rejected its value: its text and hint
 * turn pink_warning. Editing the field clears the mark.
 */
public class SignupEditText extends EditText {

    private boolean mInvalid = false;
    private ColorStateList mTextColors;
    private ColorStateList mHintColors;

    public SignupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInvalid(boolean invalid) {
        if (invalid == mInvalid) {
            return;
        }
        mInvalid = invalid;
        if (invalid) {
            // The normal colours are kept to be put back when the mark is cleared.
            mTextColors = getTextColors();
            mHintColors = getHintTextColors();
            int warning = getContext().getResources().getColor(R.color.pink_warning);
            setTextColor(warning);
            setHintTextColor(warning);
        } else {
            if (mTextColors != null) {
                setTextColor(mTextColors);
            }
            if (mHintColors != null) {
                setHintTextColor(mHintColors);
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the TextView constructor too, before mInvalid could be set.
        if (mInvalid) {
            setInvalid(false);
        }
    }
}
