/*
 * Shows text in which chosen character ranges are drawn in a second foreground color. Ranges are
 * kept as start/end pairs in one flat list. The add, set and clear methods only change that list,
 * so the coloring appears after the next applyHighlightColor or setText call. Every setText
 * reapplies the color, and applyHighlightColor writes its result back through setText under a flag
 * that stops the override from recursing. XML attributes can supply the color and one initial
 * range.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalnomex.android.R;
import com.dalnomex.android.api.models.PostBase;

import java.util.ArrayList;
import java.util.List;

public class TwoToneTextView extends TextView {
    /**
     * Holds a packed color value passed straight to ForegroundColorSpan, not a resource id.
     */
    private int mSecondaryColorId = -1;
    /**
     * True only while applyHighlightColor calls setText, so the override skips reapplying and
     * cannot recurse.
     */
    private boolean mSetInProgress;
    /**
     * Flat list of pairs: each even index is a start, and the following odd index is its end,
     * exclusive.
     */
    private List<Integer> mHighlightBounds = new ArrayList<Integer>();

    public TwoToneTextView(Context context) {
        super(context);
        init(context, null);
    }

    public TwoToneTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public TwoToneTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context, attributeSet);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if (!mSetInProgress) { applyHighlightColor(mSecondaryColorId); }
    }

    public void addHighlightBounds(PostBase.BodyAnnotation ann) {
        if (ann != null && ann.getIndex() != null && ann.getLength() != null) {
            int startIndex = ann.getIndex();
            // A null annotation, index or length adds nothing; for example, index 4 and length 3
            // give the pair 4, 7, which covers characters 4 to 6.
            int endIndex = ann.getIndex() + ann.getLength();
            addHighlightBounds(startIndex, endIndex);
        }
    }

    public void addHighlightBounds(int start, int end) {
        mHighlightBounds.add(start);
        mHighlightBounds.add(end);
    }

    public void setHighlightBounds(PostBase.BodyAnnotation ann) {
        mHighlightBounds.clear();
        addHighlightBounds(ann);
    }

    public void setHighlightBounds(int start, int end) {
        mHighlightBounds.clear();
        addHighlightBounds(start, end);
    }

    public void clearHighlightBounds() {
        mHighlightBounds.clear();
    }

    public void applyHighlightColor(int secondaryColorId) {
        mSecondaryColorId = secondaryColorId;
        // May be called from the super constructor before field initialization
        if (mHighlightBounds == null) { mHighlightBounds = new ArrayList<Integer>(); }
        // -5555 marks "no secondary color"
        if (mSecondaryColorId != -5555 && mHighlightBounds.size() > 1) {
            SpannableStringBuilder str = new SpannableStringBuilder(getText());
            // Drops spans copied from the current text, so highlights from earlier bounds don't
            // linger.
            str.clearSpans();
            for (int i = 0; i < mHighlightBounds.size(); i += 2) {
                int startIndex = mHighlightBounds.get(i);
                int endIndex = mHighlightBounds.get(i + 1);
                // A pair with a negative start or an end past the text is skipped instead of being
                // passed to setSpan.
                if (startIndex > -1 && endIndex <= getText().length()) {
                    str.setSpan(new ForegroundColorSpan(mSecondaryColorId), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            mSetInProgress = true;
            setText(str);
            mSetInProgress = false;
        }
    }

    private void init(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray args = context.obtainStyledAttributes(attributeSet, R.styleable.TwoToneTextView);
            // Attribute index 0 is the color, 1 and 2 the range; a missing color gives -5555, so
            // nothing is colored.
            mSecondaryColorId = args.getColor(0, -5555);
            int highlightStart = args.getInt(1, 0);
            int highlightEnd = args.getInt(2, 0);
            // With the defaults of 0 and 0, the end > 0 test fails, so no range is added unless an
            // end is given.
            if (highlightStart > -1 && highlightEnd > 0) { addHighlightBounds(highlightStart, highlightEnd); }
            args.recycle();
        }
        // Runs even without attributes, so text already set by the super constructor gets colored.
        applyHighlightColor(mSecondaryColorId);
    }
}
