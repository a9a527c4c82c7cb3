/*
 * A horizontal pager built on HorizontalScrollView: item views go into one internal horizontal
 * LinearLayout, each sized to the screen width minus mMarginsSize, and scrolling settles on whole
 * pages. Touch events first pass through dispatchTouchEvent, which records where the gesture
 * started, then reach the touch listener set in init, which feeds them to a GestureDetector. A
 * fast fling moves one page; a release or cancel without a fling rounds the scroll position to the
 * nearest page. Both paths update mActiveFeature, scroll to mActiveFeature * width +
 * mOverscrollWidth, notify the page listener on a change and schedule a delayed re-alignment
 * through triggerOnScrollChangedListener.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dalnomex.android.DimHelper;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.R;

import java.util.ArrayList;

public class SnappingHorizontalScrollView extends HorizontalScrollView {
  /**
   * Minimum horizontal travel in pixels from the ACTION_DOWN position, and with the next constant
   * the minimum horizontal fling speed in pixels per second, that onFling needs before it turns a
   * page.
   */
  private static final int SWIPE_MIN_DISTANCE = 5;
  private static final int SWIPE_THRESHOLD_VELOCITY = 300;

  private ArrayList<View> mItems = null;
  /**
   * Index into mItems of the page the view is snapped to; every scroll target is computed from it.
   */
  private int mActiveFeature = 0;
  private GestureDetector mGestureDetector;
  /**
   * Set to 0 in init and subtracted from the view or screen width to get the page width.
   */
  private int mMarginsSize;
  private LinearLayout mInternalLayout;
  /**
   * X of the latest ACTION_DOWN; the snap and fling paths compare the current X against it to tell
   * the drag direction.
   */
  private float mFirstX;

  /**
   * Padding applied on each side of the pages; it stays 0 until enableOverscroll's delayed
   * runnable copies mOverscrollWidthAttrVal in, and every scroll target adds it so page 0 starts
   * at scrollX = mOverscrollWidth.
   */
  private int mOverscrollWidth = 0;
  private int mOverscrollWidthAttrVal = 0;

  // listeners
  private OnScrollChangedListener mScrollChangedListener;
  private OnPageChangedListener mPageChangedListener;

  public interface OnScrollChangedListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
  }

  public interface OnPageChangedListener {
    void onPageChanged(int page, int pageCount);
  }

  public SnappingHorizontalScrollView(Context context) {
    super(context);
    init(context, null);
  }

  public SnappingHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public SnappingHorizontalScrollView(Context context, AttributeSet attrs,
                                      int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Recorded before the superclass dispatches, so the touch listener and gesture detector see
    // the start position of the current gesture.
    if (ev.getAction() == MotionEvent.ACTION_DOWN)
      mFirstX = ev.getX();

    return super.dispatchTouchEvent(ev);
  }

  @Override
  public void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (mScrollChangedListener != null)
      mScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
  }

  private void init(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SnappingHorizontalScrollView);
      // Reads the first attribute of the styleable as a pixel size, defaulting to 0.
      mOverscrollWidthAttrVal = ta.getDimensionPixelSize(0, 0);
      ta.recycle();
    }

    // A HorizontalScrollView hosts a single direct child, so pages are added to this layout rather
    // than to the scroll view.
    mInternalLayout = new LinearLayout(getContext());
    mInternalLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    mInternalLayout.setOrientation(LinearLayout.HORIZONTAL);
    this.addView(mInternalLayout);

    mItems = new ArrayList<View>();
    mMarginsSize = 0;

    this.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        float scrolledPage;
        float nudgePercent;
        final float scrollX = getScrollX();
        final int width = v.getMeasuredWidth() - mMarginsSize;
        // The finger moving left since ACTION_DOWN gives +1, otherwise -1, including when it has
        // not moved.
        if (mFirstX - event.getX() > 0)
          nudgePercent = 1;
        else
          nudgePercent = -1;
        
        // Page position as a fraction, biased 0.4 toward the drag direction: with width 1000 and
        // no overscroll, dragging left from page 0 to scrollX 150 gives 0.15 + 0.4 = 0.55, which
        // rounds to page 1, so a drag past 10% of a page turns it.
        scrolledPage = (scrollX - (float) mOverscrollWidth) / ((float) width) + nudgePercent * 0.4f;

        LkLog.d("AUG SCROLL", "Scroll X = " + scrollX + " ; Dir = "
                              + nudgePercent + " ; Fract = " + scrolledPage);

        // A fling is detected on ACTION_UP; when onFling handles it, the nearest-page snap below
        // is skipped.
        if (mGestureDetector.onTouchEvent(event)) {
          // If the user swipes
          return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
          // If the user releases the touch, snap to the nearest page
          int currPage = mActiveFeature;
          mActiveFeature = Math.round(scrolledPage);
          if (mActiveFeature < 0)
            mActiveFeature = 0;
          else if (mActiveFeature >= mItems.size())
            mActiveFeature = mItems.size() - 1;
          
          // For example page 2 with width 1000 and overscroll 50 gives scrollX 2050.
          int scrollTo = mActiveFeature * width + mOverscrollWidth;
          smoothScrollTo(scrollTo, 0);

          if (currPage != mActiveFeature && SnappingHorizontalScrollView.this.mPageChangedListener != null) {
            SnappingHorizontalScrollView.this.mPageChangedListener.onPageChanged(mActiveFeature, mItems.size());
          }
          triggerOnScrollChangedListener();
          return true;
        }
        // Other events are left to HorizontalScrollView, which performs the free drag scrolling.
        return false;
      }
    });

    mGestureDetector = new GestureDetector(new MyGestureDetector());
    this.setHorizontalScrollBarEnabled(false);
    this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
  }

  public void setOnScrollChangedListener(OnScrollChangedListener l) {
    mScrollChangedListener = l;
  }

  public void setOnPageChangedListener(OnPageChangedListener l) {
    mPageChangedListener = l;
  }

  /**
   * Does nothing once padding is already applied; after 100 ms it pads both ends and jumps to
   * scrollX = mOverscrollWidth so page 0 is shown with its left padding off-screen.
   */
  public void enableOverscroll() {
    if (mOverscrollWidth <= 0) {
      this.postDelayed(new Runnable() {
        @Override
        public void run() {
          mOverscrollWidth = mOverscrollWidthAttrVal;
          mInternalLayout.setPadding(mOverscrollWidth, 0, mOverscrollWidth, 0); // left, top, right, bottom
          scrollTo(mOverscrollWidth, 0);
        }
      }, 100);
    }
  }

  public void refreshPageIndicators() {
    if (mPageChangedListener != null) {
      mPageChangedListener.onPageChanged(mActiveFeature, mItems.size());
    }
  }

  /**
   * The contains check keeps mItems free of duplicates, which resetItemViews relies on when it
   * re-adds every stored item.
   */
  public void addItemView(View itemView) {
    if (!mItems.contains(itemView))
      mItems.add(itemView);
    mInternalLayout.addView(itemView);
    itemView.getLayoutParams().width = DimHelper.get().getScreenWidthPixels() - mMarginsSize;
    itemView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
    if (mPageChangedListener != null)
      mPageChangedListener.onPageChanged(mActiveFeature, mItems.size());
    this.requestLayout();
  }

  /**
   * Rebuilds the layout from mItems while keeping mActiveFeature, then scrolls back to that page;
   * each addItemView call also notifies the page listener.
   */
  public void resetItemViews() {
    mInternalLayout.removeAllViews();

    for (View view : mItems)
      addItemView(view);

    smoothScrollTo(mActiveFeature * (DimHelper.get().getScreenWidthPixels() - mMarginsSize) + mOverscrollWidth, 0);
    if (mPageChangedListener != null)
      mPageChangedListener.onPageChanged(mActiveFeature, mItems.size());
    triggerOnScrollChangedListener();
  }

  public void clearItemViews() {
    mInternalLayout.removeAllViews();
    mItems.clear();
  }

  public boolean atLastItem() {
    // True for an empty list as well, since 0 >= -1.
    return (mActiveFeature >= mItems.size() - 1);
  }

  public int getItemCount() {
    return (mItems == null) ? 0 : mItems.size();
  }

  /**
   * True only while overscroll is on and the scroll is more than 20% into the padding at either
   * end: with padding 100, below scrollX 80, or above 120 past the start of the last page.
   */
  public boolean isPulledToEdge() {
    int width = getMeasuredWidth() - mMarginsSize;
    return (mOverscrollWidth > 0
           && (getScrollX() < 0.80f * mOverscrollWidth ||
           getScrollX() > (mItems.size() - 1) * width + 1.20f * mOverscrollWidth));
  }

  public View getCurrentItemView() {
    return (mActiveFeature < mItems.size()) ? mItems.get(mActiveFeature) : mItems.get(mItems.size() - 1);
  }

  // Fling gesture detector
  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
      // Exceptions are logged and the fling reported unhandled, so an ACTION_UP then falls through
      // to the nearest-page snap in the touch listener.
      try {
        // right to left swipe
        if (mFirstX - e2.getX() > SnappingHorizontalScrollView.SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SnappingHorizontalScrollView.SWIPE_THRESHOLD_VELOCITY) {
          int width = getMeasuredWidth() - mMarginsSize;

          int currPage = mActiveFeature;
          // Next page, staying on the last one at the end.
          mActiveFeature = (mActiveFeature < (mItems.size() - 1))
                          ? mActiveFeature + 1
                          : mItems.size() - 1;
          smoothScrollTo(mActiveFeature * width + mOverscrollWidth, 0);
          if (currPage != mActiveFeature && SnappingHorizontalScrollView.this.mPageChangedListener != null) {
            SnappingHorizontalScrollView.this.mPageChangedListener.onPageChanged(mActiveFeature, mItems.size());
          }
          triggerOnScrollChangedListener();

          return true;
        } else if (e2.getX() - mFirstX > SnappingHorizontalScrollView.SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SnappingHorizontalScrollView.SWIPE_THRESHOLD_VELOCITY) {
          int width = getMeasuredWidth() - mMarginsSize;

          int currPage = mActiveFeature;
          // Previous page, staying on page 0 at the start.
          mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
          smoothScrollTo(mActiveFeature * width + mOverscrollWidth, 0);
          if (currPage != mActiveFeature && SnappingHorizontalScrollView.this.mPageChangedListener != null) {
            SnappingHorizontalScrollView.this.mPageChangedListener.onPageChanged(mActiveFeature, mItems.size());
          }
          triggerOnScrollChangedListener();

          return true;
        }

      } catch (Exception e) {
        Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
      }
      return false;
    }
  }

  /**
   * Runs only when a scroll listener is set; 100 ms later it places scrollX exactly on the active
   * page even if the smooth scroll has not finished, then calls both listeners, so the page
   * listener may be told about the same page twice.
   */
  private void triggerOnScrollChangedListener() {
    if (mScrollChangedListener != null) {
      this.postDelayed(new Runnable() {
        @Override
        public void run() {
          int width = getMeasuredWidth() - mMarginsSize;
          setScrollX(mActiveFeature * width + mOverscrollWidth);
          // All four arguments are zero, so they carry no scroll position.
          mScrollChangedListener.onScrollChanged(0, 0, 0, 0);

          if (mPageChangedListener != null) {
            mPageChangedListener.onPageChanged(mActiveFeature, mItems.size());
          }
        }
      }, 100);
    }
  }
}
