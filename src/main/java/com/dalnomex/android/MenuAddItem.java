/*
 * Wraps an "Add" action-bar item that is always shown and is drawn by the menu_add_button action
 * view. Visibility and the click listener are stored in fields, so they can be set before or after
 * initialize(menu) creates the item.
 */
package com.dalnomex.android;

import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MenuAddItem {

	private MenuItem mAddIcon;
	private boolean mIsVisible = true;
	private View.OnClickListener mClickListener;
	
	public void initialize(Menu menu)
	{
		mAddIcon = menu.add("Add");
		mAddIcon.setActionView(R.layout.menu_add_button);
		mAddIcon.setVisible(mIsVisible);
		mAddIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// A listener set before the menu existed is attached now.
		if(mClickListener != null)
			setOnClickListener(mClickListener);
	}

	public void setVisibility(boolean isVisible)
	{
		mIsVisible = isVisible;
		if(mAddIcon != null)
			mAddIcon.setVisible(isVisible);
	}
	
	public void setOnClickListener(View.OnClickListener listener)
	{
		mClickListener = listener;
		if(mAddIcon != null)
			mAddIcon.getActionView().setOnClickListener(listener);
	}
}
