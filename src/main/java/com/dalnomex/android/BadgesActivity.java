/*
 * Shows one user's badges in a paged grid, topped by a header with the user's profile picture,
 * blurred cover and an earned-badge count. onCreate builds the grid, gives it a query listener
 * that fetches pages through BadgeController, attaches the header and calls requestUser. The badge
 * grid only starts loading after the user request succeeds and yields a non-null synced user. The
 * menu refresh item shows loading state, switched on and off both by the grid through the
 * LoadingIndicator callbacks and by requestUser. Badge images join one named memory cache set,
 * which onDestroy clears.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.BadgeController;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.Badge;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.BadgesResponse;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.datamanagers.UserManager;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.BadgeDialog;
import com.dalnomex.android.views.InfiniteGridView;
import com.dalnomex.android.views.OptimizedImageView;

public class BadgesActivity extends Activity implements LoadingIndicator {

	public static final String EXTRA_USER_ID = "userId";
	public static final String EXTRA_FIRST_NAME = "firstName";

	private final int ITEMS_PER_PAGE = 20;
	private final int REQUESTED_COLUMN_WIDTH = 100;
	/**
	 * Every badge image load is tagged with this set id so onDestroy can release them together.
	 */
	private final String CACHE_SET_NAME = "badges";

	/**
	 * Stays -1 if the intent carries no user id; it is used for the user request and passed on
	 * when a badge is tapped.
	 */
	private int mUserId = -1;
	private BadgesGridView mGridView;
	private MenuRefreshItem mRefreshItem;

	// Info Header
	private View mInfoHeader;
	private OptimizedImageView mProfilePicImage;
	private OptimizedImageView mCoverImage;
	private View mCoverGradient;
	private TextView mCountLabel;
	/**
	 * Null until requestUser succeeds; the badge click handler checks for null before reading the
	 * first name.
	 */
	private User mUser;

	public static void start(Context context, int userId, String firstName) {
		Intent intent = new Intent(context, BadgesActivity.class);
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_FIRST_NAME, firstName);
		context.startActivity(intent);
	}

	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		LkEvents.log("BadgesActivity", "Init.", LkEvents.BREADCRUMB);
		super.onCreate(savedInstanceState);
						
		mRefreshItem = new MenuRefreshItem();
				
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// Read here, before requestUser runs at the end of onCreate, because the request uses it.
		mUserId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
		
		// Initalize the grid view
		mGridView = new BadgesGridView(getApplicationContext());
		mGridView.setLoadingIndicator(this);
		mGridView.setPagingEnabled(true);
		mGridView.setOnRenderViewListener(getRenderViewListener());
		mGridView.setImageLoaderForDelay(LkImageLoader.get());
		mGridView.setBackgroundResource(R.color.app_bg);
		mGridView.setNumColumns(GridView.AUTO_FIT);
        // AUTO_FIT with a 100dp requested width and STRETCH_COLUMN_WIDTH fits as many columns as
        // the width allows and spreads the leftover space across them.
        mGridView.setColumnWidth(DimHelper.get().convertDPToPixels(REQUESTED_COLUMN_WIDTH));
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);      
        mGridView.setGravity(Gravity.TOP);
		mGridView.setClipToPadding(false);
				
		// Define input class and data requsting
		mGridView.setApiQueryListener(new ApiQueryListener<BadgesResponse>() {
			// Sends the fixed ITEMS_PER_PAGE of 20, not the itemsPerPage argument. The user id is
			// read from the intent again and is -1 when there are no extras.
			public void requestAll(ApiHttpManager.ResponseListener<BadgesResponse> listener,int itemsPerPage, int currentPage) {
				int userId = -1;
				if(getIntent().getExtras() != null) {
					userId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
				}
				BadgeController.requestAll(listener, ITEMS_PER_PAGE,
						currentPage, userId);
			}

			public void search(ApiHttpManager.ResponseListener<BadgesResponse> listener,String query, int itemsPerPage, int currentPage) {
				
			}
		});	
		
		// Info header
		mInfoHeader = getLayoutInflater().inflate(R.layout.badges_header,mGridView, false);
		// Inflated with the grid as parent but not attached, so the header gets layout params
		// suited to the grid. It is added as a header after setContentView.
		mProfilePicImage = (OptimizedImageView) mInfoHeader.findViewById(R.id.badges_profile_pic_image);							
		mCoverImage = (OptimizedImageView) mInfoHeader.findViewById(R.id.badges_cover_photo_image);
		mCoverGradient = mInfoHeader.findViewById(R.id.badges_cover_gradient);								
		mCountLabel = (TextView) mInfoHeader.findViewById(R.id.badges_count_label);
		
		
		int sidePadding = DimHelper.get().convertDPToPixels(20);				
		// The right padding is cut by the scrollbar width so the scrollbar sits inside the 20dp
		// margin. Because clipToPadding is false, rows scroll through the padding area.
		mGridView.setPadding(sidePadding, 0, sidePadding - mGridView.getVerticalScrollbarWidth(), DimHelper.get().convertDPToPixels(20));
		
		setContentView(mGridView);
		mGridView.addHeaderView(mInfoHeader);
		// Only the user is requested here; the badge pages are requested later, from the user
		// response.
		requestUser();
	}
	
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
			
		super.onConfigurationChanged(newConfig);
		if(mInfoHeader != null) {
			// Force header to be recalculated
			mGridView.removeHeaderView(mInfoHeader);
			mGridView.addHeaderView(mInfoHeader);
		}				
	}
	
	
	@Override
	public void onResume() {				
		super.onResume();
		LkEvents.log("BadgesActivity", "Resumed.", LkEvents.BREADCRUMB);
	}

	
	@Override
	public void onDestroy() {	
		super.onDestroy();
		LkImageLoader.get().clearMemoryCacheSet(CACHE_SET_NAME);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for any item other than home leaves that item to be handled elsewhere.
		boolean handled = true;
		switch (item.getItemId()) {						
			case (android.R.id.home):
				finish();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
		
	}	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
			public void onRefresh() {
				// Refresh drops the loaded badges and restarts paging from the beginning; it does
				// not refetch the header user.
				mGridView.clearAll();
				mGridView.startLoading();
			}
		});		
		mRefreshItem.setLRPadding(7);
		return true;
	}
	
	
	@Override
	public void startLoadingIndicator() {
		mRefreshItem.setLoadingState(true);
	}


	@Override
	public void stopLoadingIndicator() {		
		mRefreshItem.setLoadingState(false);
	}
			
	
	public static class BadgesGridView extends InfiniteGridView<Badge, BadgesResponse> {
		
		public BadgesGridView (Context context) {
			super(context);			
		}

		public BadgesGridView(Context context, AttributeSet attrs) {
			super(context, attrs);			
		}

		public BadgesGridView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);			
		}		
	}
	

	/**
	 * Builds each grid cell. Recycled convertViews are reused, so every field of the cell is reset
	 * on each call.
	 */
	private InfiniteGridView.OnRenderViewListener<Badge> getRenderViewListener() {
		return new InfiniteGridView.OnRenderViewListener<Badge>() {
			
			@Override
			public View onRenderView(final int position, final Badge badge, View convertView, ViewGroup parent) {
				if(convertView == null) {					
					convertView = getLayoutInflater().inflate(R.layout.badge_item);
				}
								
				boolean isEarned = badge.getAwardedAt().getValue() > 0 ? true : false;
								
				// The image of the badge
				final OptimizedImageView badgeIV = (OptimizedImageView) convertView.findViewById(R.id.badge_item_image);
				final TextView badgeTitleTV = (TextView) convertView.findViewById(R.id.badge_item_title_label);				
								
				// Begin image loading
				badgeIV.setImageBitmap(null);				
								
				// The last flag is false only when this view's tag already equals this position,
				// for example when position 5 is rebound to the view tagged 5. A fresh view with
				// no tag, or a view recycled from another position, passes true. The tag is then
				// updated to this position before the load is queued.
				ImageLoadable imageLoadable = new ImageLoadable(badge.getImage().getMediumUrl(), badgeIV, 0, false,
						badgeIV.getTag() != null && badgeIV.getTag().equals(Integer.valueOf(position)) ? false : true);
				badgeIV.setTag(Integer.valueOf(position));
				imageLoadable.requireTag();
				imageLoadable.setCacheSetId(CACHE_SET_NAME);
				LkImageLoader.get().displayImageLoadable(imageLoadable);				
				
				// Set title
				badgeTitleTV.setText(badge.getTitle());
				badgeTitleTV.setTextColor(getResources().getColor(isEarned ? R.color.grey_77 : R.color.grey_aa));
				
				// Add click listener for image
				badgeIV.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(LkEnv.get().isDevMode() == true) {
							// In dev mode a dialog shows the large image. Otherwise BadgeActivity
							// opens, given the first name, or null if the user has not loaded yet.
							BadgeDialog.showBadgeDialog(BadgesActivity.this, mUserId, badge.getSlug(), badge.getImage().getLargeUrl(), badge.getTitle());
						}
						else {
							BadgeActivity.start(BadgesActivity.this, badge.getSlug(), mUserId, mUser == null ? null : mUser.getFirstName());
						}
					}
				});
				
				return convertView;
			}
		};
	}
	
	
	private void requestUser() {
		ApiHttpManager.ResponseListener<UserResponse> listener = new ApiHttpManager.ResponseListener<UserResponse>(this) {

			@Override
			public void onDataUpdate(ApiResponse<UserResponse> res) {
				if (res != null && res.isSuccessful()) {
					// The synced user becomes the source for the header. If it is null the method
					// returns without starting the badge grid or filling the header.
					mUser = UserManager.syncUser(res.getData().getUser());
					
					if(mUser == null) {
						return;
					}
					
					// Begin loading actual badges
					mGridView.startLoading();
					
					// Add profile pic
					if(mUser.getProfileImage() != null && Utils.hasNoValue(mUser.getProfileImage().getSmallUrl()) == false) {
						// The presence check uses the synced user, but the URL is read from the
						// raw response user.
						Utils.downloadBitmap(res.getData().getUser().getProfileImage().getSmallUrl(), mProfilePicImage,
								true);
					}
					
					// A missing badge count shows as 0.
					int badgeCount = 0;
					
					if(mUser.getBadgesCount() != null) {
						badgeCount = mUser.getBadgesCount();
					}
					
					// Badge count label
					if(CurrentUser.get(true).getId().equals(mUser.getId())) {
						// The viewer's own profile gets the "you've earned" string, found by
						// comparing the current user's id with this user's id. The suffix is "s"
						// for 0 or for more than 1 and empty for exactly 1, so 0 → "s", 1 → "", 3
						// → "s".
						mCountLabel.setText(Html.fromHtml(String.format(getString(R.string.badges_youve_earned_n), badgeCount, badgeCount == 0 || badgeCount > 1 ? "s" : "")));
					}
					else {
						// The first name is HTML-encoded before Html.fromHtml, so characters such
						// as < in a name are shown literally rather than read as markup.
						mCountLabel.setText(Html.fromHtml(String.format(getString(R.string.badges_x_has_earned_n), TextUtils.htmlEncode(mUser.getFirstName()), badgeCount, badgeCount == 0 || badgeCount > 1 ? "s" : "")));
					}
					// Add cover
					if(mUser.getCover() != null && Utils.hasNoValue(mUser.getCover().getMediumUrl()) == false) {
						// The gradient fades in and is made visible when the animation ends. The
						// image itself is downloaded from the blurred medium URL, even though the
						// check above tests the plain medium URL.
						Animation animation = AnimationUtils.loadAnimation(BadgesActivity.this, R.anim.fade_in);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mCoverGradient.setVisibility(View.VISIBLE);
							}
						});
						mCoverGradient.startAnimation(animation);
						Utils.downloadBitmap(mUser.getCover().getMediumBlurredUrl(), mCoverImage,
								true);
					}
				}
				stopLoadingIndicator();
			}

			@Override
			public void onNoResponse() {
				stopLoadingIndicator();
			}

		};
		// Turned on before the request is sent; onDataUpdate or onNoResponse turns it off.
		startLoadingIndicator();
		UserController.request(listener, mUserId);
	}
	
}
