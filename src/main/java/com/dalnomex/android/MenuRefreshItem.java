/*
 * Adds a "Refresh" action item to an ActionBarSherlock menu. Its action view holds a refresh image
 * and a progress spinner, and the item swaps between them as loading starts and stops. Visibility
 * and loading state are kept in fields, so setVisibility and setLoadingState may be called before
 * initialize, which then applies the stored values. Tapping the action view calls the refresh
 * listener only when one was given.
 */
package com.dalnomex.android;

import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.widget.ProgressBar;

public class MenuRefreshItem {
  private MenuItem mRefreshIcon;
  private View mRefreshButton;
  private ProgressBar mLoadingSpinner;
  private boolean mIsLoading = false;
  private boolean mIsVisible = true;
  private LkActivity.OnRefreshListener mRefreshListener;
  private RelativeLayout mRefreshButtonLayout;

  public MenuRefreshItem() {
  }

  public MenuRefreshItem(Menu menu, LkActivity.OnRefreshListener refreshListener) {
    initialize(menu, refreshListener);
  }

  /**
   * Builds the item and looks up its image and spinner inside the inflated action-view layout;
   * setLRPadding needs this to have run first, since the layout field is set here.
   */
  public void initialize(Menu menu, LkActivity.OnRefreshListener refreshListener) {
    mRefreshListener = refreshListener;
    mRefreshIcon = menu.add("Refresh");
    mRefreshIcon.setActionView(R.layout.refresh_button);
    mRefreshIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    mRefreshIcon.setVisible(mIsVisible);
    mRefreshButtonLayout = (RelativeLayout) mRefreshIcon.getActionView();
    mRefreshButton = mRefreshButtonLayout.findViewById(R.id.refresh_button_image);
    mLoadingSpinner = (ProgressBar) mRefreshButtonLayout.findViewById(R.id.refresh_button_spinner);

    if(refreshListener != null) {
      mRefreshButton.setVisibility(View.VISIBLE);

      mRefreshIcon.getActionView().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mRefreshListener.onRefresh();
        }
      });

    } else {
      mRefreshButton.setVisibility(View.GONE);
    }

    // Applies any loading state stored before the menu existed; this call decides the final
    // visibility of the image and the spinner.
    setLoadingState(mIsLoading);
  }

  public void setLRPadding(int pDP) {
    // The padding is given in dp and converted to pixels, then applied equally to the left and
    // right only.
    int px = DimHelper.get().convertDPToPixels(pDP);
    mRefreshButtonLayout.setPadding(px, 0, px, 0);
  }

  public void setLoadingState(boolean state) {
    mIsLoading = state;

    // Before initialize the views do not exist, so only the flag is stored and applied later.
    if(mRefreshButtonLayout != null) {
      if(state) {
        mRefreshButton.setVisibility(View.INVISIBLE);
        mLoadingSpinner.setVisibility(View.VISIBLE);

      } else {
        // Without a listener the image stays hidden but, being INVISIBLE rather than GONE, keeps
        // its space in the layout.
        mRefreshButton.setVisibility(mRefreshListener == null ? View.INVISIBLE : View.VISIBLE);
        mLoadingSpinner.setVisibility(View.GONE);
      }
    }
  }

  public void setVisibility(boolean state) {
    mIsVisible = state;

    if(mRefreshIcon != null) {
      mRefreshIcon.setVisible(mIsVisible);
    }
  }
}
