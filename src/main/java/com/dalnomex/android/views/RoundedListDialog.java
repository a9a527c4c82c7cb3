/*
 * Shows a list of caller-supplied views in a borderless dialog and keeps at most one such dialog
 * in a static field: each show call clears and dismisses the previous one before building the
 * next. Items are added in order, each followed by an inflated divider, inside a scroll view whose
 * height shrinks to its content when the list is shorter than the threshold.
 */
package com.dalnomex.android.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalnomex.android.R;

import java.util.List;

public class RoundedListDialog extends Dialog {

	private static RoundedListDialog mDialog;
	private ScrollView mScrollView;
	private LinearLayout mListLayout;

	public static void show(final Context context, List<View> items) {
		show(context, items, 5);
	}
	
	public static void show(final Context context, List<View> items, int scrollThreshold) {
		if (mDialog != null) {
			// Emptying the old list detaches the item views, so the same views can be added to the
			// new dialog; a view that still has a parent cannot be added again.
			mDialog.clearList();
			mDialog.dismiss();
		}
		mDialog = new RoundedListDialog(context, items, scrollThreshold);
		mDialog.show();
	}

	public static boolean isOpen() {
		boolean isOpen = false;
		if (mDialog != null && mDialog.isShowing()) {
			isOpen = true;
		}
		return isOpen;
	}

	public static void dismissOpenDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public RoundedListDialog(final Context context, List<View> items, int scrollThreshold) {
		super(context);
		initDialog(items, scrollThreshold);
		// The dialog doesn't pass the menu key on to the activity, so forward
		// it there ourselves.
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& context instanceof Activity) {
					((Activity) context).dispatchKeyEvent(event);
					handled = true;
				}
				return handled;
			}
		});

		// Must run after initDialog, which sets mListLayout.
		mListLayout.removeAllViews();
		if (items != null && items.size() > 0) {
			for (View view : items) {
				mListLayout.addView(view);
				mListLayout.addView(LayoutInflater.from(context).inflate(R.layout.tag_friends_divider, mListLayout, false));
			}
		}
	}

	public void clearList() {
		mListLayout.removeAllViews();
	}

	private void initDialog(List<View> items, int scrollThreshold) {
		// Has to come before setContentView, because window features cannot be requested once
		// content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		// set the background transparent so that only our rounded corners
		// will show in the corners
		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);

		setContentView(R.layout.tagged_friends_modal);
		mScrollView = (ScrollView) findViewById(R.id.tagged_friends_scrollview);
		mListLayout = (LinearLayout) findViewById(R.id.tagged_friends_layout);
		
		// Example: with the default threshold of 5, three items wrap the height, five keep the
		// layout's height, and -1 always wraps; a null list keeps the layout's height.
		if (items != null 
				&& (items.size() < scrollThreshold || scrollThreshold == -1)) {
			((FrameLayout.LayoutParams)mScrollView.getLayoutParams()).height = FrameLayout.LayoutParams.WRAP_CONTENT;
		}
	}

}
