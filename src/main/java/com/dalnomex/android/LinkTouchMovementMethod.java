package com.dalnomex.android;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Handles touches on the clickable spans of a text (mentions, links): the span under the finger
 * shows its pressed state while touched and is clicked when the finger is lifted over it. Touches
 * that start outside a span are not consumed, so the row's own click and long click still work.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

	private ClickableSpan mPressedSpan;

	public LinkTouchMovementMethod() {
		super();
	}

	@Override
	public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPressedSpan = getTouchedSpan(textView, spannable, event);
				if (mPressedSpan != null) {
					setPressed(textView, spannable, mPressedSpan, true);
					return true;
				}
				return false;

			case MotionEvent.ACTION_MOVE:
				if (mPressedSpan != null) {
					// Sliding off the span cancels the press.
					if (getTouchedSpan(textView, spannable, event) != mPressedSpan) {
						setPressed(textView, spannable, mPressedSpan, false);
						mPressedSpan = null;
					}
					return true;
				}
				return false;

			case MotionEvent.ACTION_UP:
				if (mPressedSpan != null) {
					ClickableSpan span = mPressedSpan;
					setPressed(textView, spannable, span, false);
					mPressedSpan = null;
					span.onClick(textView);
					return true;
				}
				return false;

			case MotionEvent.ACTION_CANCEL:
				if (mPressedSpan != null) {
					setPressed(textView, spannable, mPressedSpan, false);
					mPressedSpan = null;
				}
				return false;
		}
		return false;
	}

	private void setPressed(TextView textView, Spannable spannable, ClickableSpan span, boolean pressed) {
		if (span instanceof MentionClickableSpan) {
			((MentionClickableSpan) span).setPressed(pressed);
		}
		if (pressed) {
			Selection.setSelection(spannable, spannable.getSpanStart(span), spannable.getSpanEnd(span));
		} else {
			Selection.removeSelection(spannable);
		}
		textView.invalidate();
	}

	/**
	 * The clickable span under the event, or null when the event is off every span or beyond the
	 * end of its line.
	 */
	private ClickableSpan getTouchedSpan(TextView textView, Spannable spannable, MotionEvent event) {
		Layout layout = textView.getLayout();
		if (layout == null) {
			return null;
		}
		int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
		int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();

		int line = layout.getLineForVertical(y);
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return null;
		}
		int offset = layout.getOffsetForHorizontal(line, x);

		ClickableSpan[] spans = spannable.getSpans(offset, offset, ClickableSpan.class);
		return spans.length > 0 ? spans[0] : null;
	}
}
