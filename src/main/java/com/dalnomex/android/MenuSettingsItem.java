/*
 * Adds an always-shown "Settings" action item to a menu and sends taps on its action view to a
 * click listener. The listener and visibility are stored in fields so they can be set before
 * initialize, which applies them once the item exists.
 */
package com.dalnomex.android;

import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MenuSettingsItem {
  private View.OnClickListener mClickListener;
  private boolean mIsVisible = true;
  private MenuItem mSettingsIcon;

  public MenuSettingsItem() {
  }

  public void initialize(Menu menu) {
    mSettingsIcon = menu.add("Settings");
    mSettingsIcon.setActionView(R.layout.settings_button);
    mSettingsIcon.setVisible(mIsVisible);
    mSettingsIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    if(mClickListener != null) {
      setOnClickListener(mClickListener);
    }
  }

  public void setVisibility(boolean state) {
    mIsVisible = state;

    if(mSettingsIcon != null) {
      mSettingsIcon.setVisible(mIsVisible);
    }
  }

  public void setOnClickListener(View.OnClickListener listener) {
    mClickListener = listener;

    if(mSettingsIcon != null) {
      mSettingsIcon.getActionView().setOnClickListener(listener);
    }
  }
}
