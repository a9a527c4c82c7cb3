package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that reports every change of its selection (cursor moves included) to a listener.
 */
public class MentionEditText extends EditText {

    private OnSelectionChangedListener mOnSelectionChangedListener;

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mOnSelectionChangedListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The TextView constructor already calls this, before the listener field is set.
        if (mOnSelectionChangedListener != null) {
            mOnSelectionChangedListener.onSelectionChanged(selStart, selEnd);
        }
    }

    public interface OnSelectionChangedListener {
        public void onSelectionChanged(int selStart, int selEnd);
    }
}
