/*
 * A tab strip for a ViewPager: it draws one icon tab per page from a SlipPagerAdapter and a
 * sliding underline (a TranslateView) along the bottom edge. setViewPager makes the indicator the
 * pager's page-change listener, and when the pager's adapter implements SlipPagerAdapter it
 * rebuilds the tabs through notifyDataSetChanged. Each pager callback is forwarded first to the
 * listener given to setOnPageChangeListener. While the pager scrolls, onPageScrolled moves the
 * underline and sets each icon's transition level, which TransitionImageView turns into a draw
 * alpha. Tab and underline widths are recomputed on every measure.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnomex.android.fragments.LkFragment;
import com.dalnomex.android.views.TranslateView;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class LkPageIndicator extends RelativeLayout implements PageIndicator {
	
	/**
	 * Tabs are built only when the pager's adapter implements this; getTabRes supplies each tab's
	 * icon resource, and getItem's result is cast to LkFragment when the active tab is clicked
	 * again.
	 */
	public interface SlipPagerAdapter {
		public int getCount();
		public int getTabRes(int pos);
		public Fragment getItem(int pos);
	}
	
	private Context mContext;
	private TranslateView mSliderLayout;
	private boolean mShowDividers;
	/**
	 * Starts at 0, follows onPageSelected and is clamped to the tab count on each rebuild.
	 */
	private int mSelectedTabIndex;
	private ViewPager mViewPager;
	/**
	 * Tab views in page order, so the list index equals the page index; dividers go only into
	 * mTabsLayout, never into this list.
	 */
	private List<View> mTabs;
	private SlipPagerAdapter mAdapter;
	private ViewPager.OnPageChangeListener mListener;
	private OnClickListener mTabClickListener;
	private LinearLayout mTabsLayout;
	/**
	 * A value of 1 makes the underline span the full tab width.
	 */
	private float mUnderlineWidthPct = 1;
	private Interpolator mInterpolator;
	private float mInactiveAlpha = 0.5f;
	
	public LkPageIndicator(Context context) {
		super(context);
		init(context);
	}
	
	public LkPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public LkPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{		
		mContext = context;
		mTabClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tags are set in addTab to the page index, so the tag identifies which page to
				// show.
				if (v.getTag() instanceof Integer)
				{
					// Integer.equals with the autoboxed current item compares by value, so this
					// matches only when the tapped tab's page is already showing.
					if (v.getTag().equals(mViewPager.getCurrentItem()))
					{
						if (mAdapter != null)
						{
							LkFragment frag = (LkFragment)mAdapter.getItem((Integer)v.getTag());
							frag.onActiveSelected();
						}
					}
					setCurrentItem((Integer)v.getTag());
				}
			}
		};
		
		mTabsLayout = new LinearLayout(context);		
		
		// The view must be added before its layout params are read, because addView gives it
		// default RelativeLayout params; the slider is added second so it draws on top of the
		// tabs.
		addView(mTabsLayout);
		RelativeLayout.LayoutParams tabsLP = (RelativeLayout.LayoutParams)mTabsLayout.getLayoutParams();
		tabsLP.width = LayoutParams.MATCH_PARENT;
		tabsLP.height = LayoutParams.MATCH_PARENT;
		tabsLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		mSliderLayout = new TranslateView(context);
		addView(mSliderLayout);
		RelativeLayout.LayoutParams sliderLP = (RelativeLayout.LayoutParams)mSliderLayout.getLayoutParams();
		sliderLP.width = LayoutParams.MATCH_PARENT;
		sliderLP.height = getResources().getDimensionPixelSize(R.dimen.lk_tabs_slider_height);
		// The underline sits 2dp above the bottom edge.
		sliderLP.setMargins(0, 0, 0, DimHelper.get().convertDPToPixels(2));
		sliderLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		mTabs = new ArrayList<View>();
		
		mInterpolator = new DecelerateInterpolator();
	}	
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs after super.onMeasure so getMeasuredWidth already holds the new width.
		resetTabWidth();
	}

	@Override
	public void setViewPager(ViewPager view)
	{
		// Rebinding the same pager returns early and does not rebuild the tabs.
		if (mViewPager == view)
		{
			return;
		}
		if (mViewPager != null)
		{
			// Detaches from the old pager so it no longer sends callbacks here.
			mViewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null)
		{
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		
		// With any other adapter type, mAdapter keeps its previous value and no tabs are rebuilt.
		if (view.getAdapter() instanceof SlipPagerAdapter)
		{
			mAdapter = (SlipPagerAdapter)view.getAdapter();
			notifyDataSetChanged();
		}
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition)
	{
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item)
	{
		if (mViewPager == null)
		{
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged()
	{
		mTabsLayout.removeAllViews();
		// mAdapter is set only in setViewPager after mViewPager, so whenever the block below runs
		// a pager is bound and setCurrentItem will not throw.
		mTabs = new ArrayList<View>();
		if (mAdapter != null)
		{
			final int count = mAdapter.getCount();
			for (int i = 0; i < count; i++)
			{
				addTab(i, mAdapter.getTabRes(i));
			}
			// Example: selected index 4 with 3 pages becomes 2; with 0 pages it becomes -1, which
			// skips the highlight below.
			if (mSelectedTabIndex >= count)
			{
				mSelectedTabIndex = count - 1;
			}			
			//If selected tab initial has been set, set alpha level to 1.0.
			if (mSelectedTabIndex >= 0)
			{
				((TransitionImageView)mTabs.get(mSelectedTabIndex).findViewById(R.id.lk_tab_icon_image)).setTransitionLevel(1.0f);
			}
			// Returns at once when there are no tabs, avoiding a division by zero.
			resetTabWidth();
			setCurrentItem(mSelectedTabIndex);
			
			requestLayout();
		}
	}	

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if (mListener != null)
		{
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		mSliderLayout.setTranslate(positionOffset, 0f, position);
		mSliderLayout.invalidate();
		
		//Set the transition levels on the icons based on the approximate scroll position
		float slideBoundStart = position + positionOffset;
		// A one-tab-wide window starts at position + offset, and each tab's level is the length of
		// its overlap with that window, so levels run from 0 to 1.
		float slideBoundEnd = slideBoundStart + 1;
		
		for (int i = 0; i < mTabs.size(); i++)
        {					
            float tabBoundStart = i;
            float tabBoundEnd = i + 1;
            
            TransitionImageView tabIconIV = (TransitionImageView)mTabs.get(i).findViewById(R.id.lk_tab_icon_image);
            if (tabBoundStart > slideBoundEnd || tabBoundEnd < slideBoundStart)
            {
            	tabIconIV.setTransitionLevel(0.0f);
            }
            else
            {
            	float fade;
            	// Example: position 1 and offset 0.25 give the window [1.25, 2.25]; tab 1 gets 2 -
            	// 1.25 = 0.75, tab 2 gets 2.25 - 2 = 0.25, and tabs 0 and 3 lie outside and get 0.
            	if (tabBoundEnd <= slideBoundEnd)
            	{
				    fade = tabBoundEnd - slideBoundStart;
            	}
            	else
            	{
            	    fade = slideBoundEnd - tabBoundStart;            		
            	}
            	tabIconIV.setTransitionLevel(fade);
            }            
        }
	}

	@Override
	public void onPageSelected(int position)
	{
		if (mListener != null)
		{
			mListener.onPageSelected(position);
		}
		// Stored for getSelectedTabIndex and for the highlight after the next rebuild.
		mSelectedTabIndex = position;
		mSliderLayout.setCurrentPosition(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (mListener != null)
		{
			mListener.onPageScrollStateChanged(state);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilding re-inflates the tabs with resources for the new configuration.
		notifyDataSetChanged();
	}

	public int getSelectedTabIndex()
	{
		return mSelectedTabIndex;
	}
	
	/**
	 * Sets the indicator visibility for a tab. 
	 * @param tabPosition Tab position
	 * @param visible true if indicator is should be shown, false otherwise
	 * @return always null
	 */
	public View setIndicator(int tabPosition, boolean visible)
	{
		// Only the upper bound is checked; an index at or past the tab count is ignored.
		if (mTabs != null && tabPosition < mTabs.size())
		{
			View indicator = mTabs.get(tabPosition).findViewById(R.id.lk_tab_indicator_image);
			// INVISIBLE keeps the indicator's layout space, so the tab does not shift.
			indicator.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
		}
		return null;
	}
	
	
	public void setShowDividers(boolean showDividers)
	{
		// Read only in addTab, so it takes effect at the next notifyDataSetChanged.
		mShowDividers = showDividers;
	}
	
	/**
	 * Sets the percentage of total tab width to use for the underline
	 * For example, 0.8 would be 80% of the tab width.
	 * @param widthPct
	 */
	public void setUnderlineWidthPct(float widthPct)
	{
		// Read in resetTabWidth, so it applies on the next measure or rebuild.
		mUnderlineWidthPct = widthPct;
	}
	
	/**
	 * Sets the alpha value for inactive tabs.
	 * @param alpha (max value 1.0)
	 */
	public void setInactiveAlpha(float alpha)
	{
		// Copied into each icon in addTab, so tabs that already exist keep the old value until a
		// rebuild.
		mInactiveAlpha = alpha;
	}
	
	/**
	 * Sets the width of the active tab based on the total tabs layout
	 * measured width.  The width is a percentage of the total width
	 * so the width is acting like it matches parent.
	 */
	private void resetTabWidth()
	{
		if (mSliderLayout == null || mTabs.isEmpty())
		{
			return;
		}
		final int totalWidth = getMeasuredWidth();
		// Integer division drops the remainder: 1000 px across 3 tabs gives 333; with a percentage
		// of 0.8 the underline is round(266.4) = 266.
		final int tabWidth = totalWidth/mTabs.size();		
		
		mSliderLayout.setTabWidth(tabWidth);
		mSliderLayout.setSliderWidth(Math.round(tabWidth * mUnderlineWidthPct));
		mSliderLayout.invalidate();
	}

	private void addTab(int position, int iconResId)
	{
		// Inflated against the tabs layout for its params but not attached; addTab attaches it
		// itself with weighted params.
		RelativeLayout tabView = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.lk_tab, mTabsLayout, false);
		
		TransitionImageView iconIV = (TransitionImageView)tabView.findViewById(R.id.lk_tab_icon_image);
		iconIV.setInterpolator(mInterpolator);
		iconIV.setInactiveAlpha(mInactiveAlpha);
		iconIV.setImageResource(iconResId);
		
		tabView.setTag(new Integer(position));
		tabView.setOnClickListener(mTabClickListener);
		
		// Each tab except the first gets a 1dp divider before it, with weight 0 so it takes no
		// share of the spare width.
		if (position != 0 && mShowDividers)
        {
			View divider = new View(mContext);
			divider.setBackgroundResource(R.drawable.lk_tab_divider);
            mTabsLayout.addView(divider, new LinearLayout.LayoutParams(DimHelper.get().convertDPToPixels(1), LayoutParams.MATCH_PARENT, 0));
        }
		
		mTabs.add(tabView);
		// Zero width with weight 1 shares the row's width among the tabs.
		mTabsLayout.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));		
	}
	
	/**
	 * View that will fade out and in based on it's transition level.
	 *
	 */
	public static class TransitionImageView extends ImageView
	{
		/**
		 * The last level set, reapplied in onLayout.
		 */
		private float mTransitionLevel;
		private Interpolator mInterpolator;
		private float mInactiveAlpha = 0.5f;
		/**
		 * Draw alpha from 0 to 255; the icon is fully opaque until the first setTransitionLevel.
		 */
		private int mCurrentAlpha = 255;
		
		public TransitionImageView(Context context)
		{
			super(context);
			mTransitionLevel = 0.0f;
		}
		
		public TransitionImageView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			mTransitionLevel = 0.0f;
		}
		
		public TransitionImageView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			mTransitionLevel = 0.0f;
		}

		@Override
		public void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
			// Reapplies the level so the alpha reflects an interpolator or inactive alpha set
			// after construction.
			setTransitionLevel(mTransitionLevel);
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			// The image is drawn into an offscreen layer that is composited at mCurrentAlpha.
			canvas.saveLayerAlpha(null, mCurrentAlpha, Canvas.ALL_SAVE_FLAG);
			super.onDraw(canvas);
		}
		
		public void setInterpolator(Interpolator interpolator)
		{
			mInterpolator = interpolator;
		}
		
		public void setInactiveAlpha(float alpha)
		{
			mInactiveAlpha = alpha;
		}		
		
		public void setTransitionLevel(float transitionLevel)
		{
			mTransitionLevel = transitionLevel;
			
			// LkPageIndicator passes a DecelerateInterpolator, 1 - (1 - t)^2, so 0.5 becomes 0.75.
			final float interpolatedLevel = mInterpolator != null?mInterpolator.getInterpolation(transitionLevel):transitionLevel;
			// Maps level 0 to the inactive alpha and level 1 to full opacity; with 0.5 inactive
			// and the decelerated 0.75, (0.5 + 0.5 * 0.75) * 255 = 223.125 truncates to 223.
			mCurrentAlpha = (int)((mInactiveAlpha + (1.0f - mInactiveAlpha) * interpolatedLevel) * 255);
			invalidate();
		}
	}
	
}
