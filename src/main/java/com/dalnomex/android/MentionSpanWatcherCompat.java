/*
 * Imitates SpanWatcher callbacks for mention spans by comparing snapshots. Each watch() call takes
 * the current MentionSpanState of the edit text and compares it with the snapshot saved by the
 * previous call. It then reports new spans as added, moved or edited ones as changed, and missing
 * ones as removed. The first call has nothing to compare against, so it only saves a snapshot.
 * isRequired always returns true.
 */
package com.dalnomex.android;

import android.text.SpanWatcher;
import android.widget.EditText;

public class MentionSpanWatcherCompat {

	private EditText mEditText;
	private MentionTextWatcher.MentionSpanState mSpanState;
	private SpanWatcher mSpanWatcher;

	public static boolean isRequired()
	{
		return true;
	}
	
	public MentionSpanWatcherCompat(EditText editText, SpanWatcher spanWatcher)
	{
		this.mEditText = editText;
		this.mSpanWatcher = spanWatcher;
	}
	
	public void watch()
	{
		MentionTextWatcher.MentionSpanState currState = MentionTextWatcher.MentionSpanState.getState(mEditText);
		if(mSpanState != null) {
			int i;
			// walk through currState, comparing bounds to the previous state, dispatching as appropriate
			MentionUtils.MentionSpan span;
			for (i = 0; i < currState.getSpans().size(); i++) {
				int spanIndex;
				span = (MentionUtils.MentionSpan) currState.getSpans().get(i);
				// The bounds array holds start/end pairs, so the span at previous index 3 has its
				// old bounds at positions 6 and 7.
				spanIndex = mSpanState.getSpans().indexOf(span);
				if (spanIndex > -1) {
					int newStart = span.getSpanStart();
					int newEnd = span.getSpanEnd();
					int oldStart = mSpanState.getBounds()[(spanIndex * 2)];
					int oldEnd = mSpanState.getBounds()[(spanIndex * 2 + 1)];

					// Report a change when the bounds or the text of the span changed
					String sub = this.mEditText.getText().toString().substring(newStart, newEnd);
					if ((newStart != oldStart) 
							|| (newEnd != oldEnd) || ( (span.getContent() != null) && (!sub.equals(span.getContent()))) ) {
						mSpanWatcher.onSpanChanged(mEditText.getEditableText(), span, oldStart, oldEnd, newStart,
						                           newEnd);
					}
					// mark the matched span as handled in the previous state
					mSpanState.getSpans().set(spanIndex, null);
				} else {
					mSpanWatcher.onSpanAdded(mEditText.getEditableText(), span, span.getSpanStart(), span.getSpanEnd());
				}
			}

			// Entries in the old snapshot that were not set to null had no match in the current
			// state, so each one is reported as removed at its old bounds.
			for (i = 0; i < mSpanState.getSpans().size(); i++) {
				span = (MentionUtils.MentionSpan) mSpanState.getSpans().get(i);
				if (span != null) {
					mSpanWatcher.onSpanRemoved(mEditText.getEditableText(), span, mSpanState.getBounds()[(i * 2)], mSpanState.getBounds()[(i * 2 + 1)]);
				}
			}
		}
		
		// The current snapshot becomes the baseline for the next call; the old list, whose entries
		// were set to null while matching, is dropped.
		mSpanState = currState;
	}
}
