/*
 * Shows the current user's Me tab: a header with profile, cover, reward and organization buttons
 * above an infinite activity feed. onCreateView inflates both, wires the list's render,
 * load-complete and API listeners, and creates an observer that marks the header stale when the
 * current user changes. The header is redrawn only on selection or refresh while mDataChanged is
 * set, and each redraw registers the observer on the user again. The mMarkAsRead flag, set on
 * selection and refresh, decides whether feed requests mark items as read.
 */
package com.dalnomex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.client.util.DateTime;
import com.dalnomex.android.ActivityIntentRouter;
import com.dalnomex.android.ChallengesActivity;
import com.dalnomex.android.CurrentUser;
import com.dalnomex.android.DiscoverActivity;
import com.dalnomex.android.LkActivity;
import com.dalnomex.android.LkEnv;
import com.dalnomex.android.LkEvents;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.OrgActivity;
import com.dalnomex.android.OrgsActivity;
import com.dalnomex.android.ProfileActivity;
import com.dalnomex.android.R;
import com.dalnomex.android.StatsActivity;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ActivityFeedController;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.OrgController;
import com.dalnomex.android.api.controllers.TileController;
import com.dalnomex.android.api.models.ActivityItem;
import com.dalnomex.android.api.models.Organization;
import com.dalnomex.android.api.models.Tile;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.ActivityItemsResponse;
import com.dalnomex.android.api.models.responses.OrgsResponse;
import com.dalnomex.android.api.models.responses.TileResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.notifications.LKNotificationDispatcher;
import com.dalnomex.android.views.InfiniteListView;
import com.dalnomex.android.views.OptimizedImageView;
import com.dalnomex.android.views.OptimizedRoundedImageView;

import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements the activity's refresh callback, so pull-to-refresh reloads the feed and, when the
 * header is stale, the header too.
 */
public class MeFragment extends LkFragment implements LkActivity.OnRefreshListener{
	/**
	 * Page size sent to the feed API. The list's own perPage argument is not passed on; this value
	 * is used instead.
	 */
	private final int ACTIVITY_PAGE_SIZE=40;
	private View mMeHeader;
	private ActivityFeedListView mActivityLV;
	private TextView mOrgsButtonTV;
	private View mOrgsButtonLayout;
	/**
	 * Set when onResume runs without an activity, so that onAttach finishes the resume later.
	 */
	private boolean mResumePending;
	/**
	 * Starts true so that the first selection renders the header. The user observer sets it again
	 * on changes, and renderHeader clears it.
	 */
	private boolean mDataChanged=true;
	/**
	 * Becomes true once the first delayed startLoading runs. Later selections send a direct feed
	 * request instead.
	 */
	private boolean mInitialized=false;
	private boolean mMarkAsRead=true; //This determines if activity feed items should be marked as read upon fetch
	/**
	 * Registered on the current user in renderHeader and onResume, and removed in onPause.
	 */
	private Observer mCurrentUserObserver;

	//Used to initialize views in code as opposed to setting explicitly in markup
	private LayoutInflater mInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LkEvents.log("MeFragment","Init.",LkEvents.BREADCRUMB);
		super.onCreate(savedInstanceState);
		mInflater=inflater;

		// Inflated without a parent so that it can be added to the list as a header.
		mMeHeader=inflater.inflate(R.layout.me_header, null);
		initHeader();

		mActivityLV=(ActivityFeedListView) inflater.inflate(R.layout.fragment_me, null);
		// A null data object and false for selectable keep the header row from being clicked as a
		// list item, while it still scrolls with the feed.
		mActivityLV.addHeaderView(mMeHeader,null,false);
		mActivityLV.setOnRenderViewListener(getOnRenderViewListener());
		mActivityLV.setOnLoadCompleteListener(getOnLoadCompleteListener());
		
		mActivityLV.setPullToRefreshEnabled(true);
		mActivityLV.setApiListener(new ApiQueryListener<ActivityItemsResponse>(){
			@Override
			public void requestAll(ApiHttpManager.ResponseListener<ActivityItemsResponse> listener, int perPage, int page) {
				// Sends the current mMarkAsRead value, so whether a page marks items as read
				// depends on the last selection or refresh.
				ActivityFeedController.requestAll(listener, ACTIVITY_PAGE_SIZE, page,false,mMarkAsRead,"full");
			}

			@Override
			public void search(ApiHttpManager.ResponseListener<ActivityItemsResponse> listener, String query, int perPage, int page) {
				//this request is not a search
			}					
		});

		// Only flips the stale flag. The header itself redraws on the next selection or refresh.
		mCurrentUserObserver=new Observer(){
			@Override
			public void update(Observable obs, Object obj) {
				//TODO, use graphic overlay instead of reloading all for
				//new message count only
				mDataChanged=true;
			}		
		};

		return mActivityLV;
	}

	@Override
	public void onResume(){
		super.onResume();
		LkEvents.log("MeFragment","Resumed.",LkEvents.BREADCRUMB);
		// With an activity present, the user observer is registered again and the resume runs now.
		// Otherwise it waits for onAttach.
		if(getActivity()!=null){
			LkEvents.log("MeFragment","MeFragment not attached to activity yet. Rescheduling resume logic to occur on onAttach().",LkEvents.BREADCRUMB);
			// Change tracking, stopped in onPause, starts again.
			if(CurrentUser.get(false)!=null) CurrentUser.get(true).addObserver(mCurrentUserObserver);
			resumeFragment();
		}
		else{
			// onAttach checks this flag to run resumeFragment later.
			mResumePending=true;
		}
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		if(mResumePending){
			resumeFragment();
		}
	}

	public void onSelected(){
		// Selection can arrive before onCreateView, when the header and list are still null.
		if(mMeHeader==null||mActivityLV==null) return;

		if(mDataChanged){
			// Redraws the header 300 ms later on the thread whose looper this Handler binds to.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					renderHeader();					
				}
			}, 300);
		}

		if(getLKActivity()!=null){
			// Registers this fragment and its pull-to-refresh layout as the activity's current ME
			// fragment.
			getLKActivity().setCurrentFragment(LkActivity.FragmentName.ME, this, mActivityLV.getPullToRefreshLayout());
		}
		// The first selection starts the list's own load with items marked as read; later ones send
		// a page 1 request with no listener and items marked as read.
		if(!mInitialized){
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					// The first load always marks items as read, whatever onRefresh last set.
					mMarkAsRead=true;
					mActivityLV.startLoading();
					mInitialized=true;
				}
			}, 300);
		}
		else{
			ActivityFeedController.requestAll(null,ACTIVITY_PAGE_SIZE, 1,true,true,"full");
		}
	}

	/**
	 * Selecting the tab that is already active scrolls the feed back to the top.
	 */
	public void onActiveSelected(){
		if(mActivityLV!=null){
			mActivityLV.smoothScrollToPosition(0);
		}
	}

	@Override
	public void onRefresh() {
		//Items are only marked as read when the Me tab is the one currently selected
		if(mActivityLV!=null){
			if(getLKActivity()!=null){
				// Tab index 2 is treated as the Me tab here and in onLoadComplete. For example, if
				// tab 0 is selected the flag becomes false and the reload leaves items unread.
				mMarkAsRead=getLKActivity().getSelectedTab()==2?true:false;
				if(mDataChanged){
					renderHeader();
				}
			}
			// Reloads the feed whenever the list exists, even with no activity; in that case the
			// previous mMarkAsRead value is kept.
			mActivityLV.startLoading();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		if(getLKActivity()!=null){
			// Stops change tracking while paused; onResume and renderHeader add the observer back.
			if(CurrentUser.get(false)!=null) CurrentUser.get(true).deleteObserver(mCurrentUserObserver);
		}
	}

	/**
	 * Clears the pending flag, and sets it again only when the fragment is detached with no
	 * activity, so that onAttach tries the resume again.
	 */
	private void resumeFragment(){
		mResumePending=false;
		if(isDetached()&&getActivity()==null){
			mResumePending=true;
		}
	}

	private LkActivity getLKActivity(){
		// getActivity returns null before attach and after detach, which is why callers check for
		// null.
		return (LkActivity)getActivity();
	}

	private void initHeader(){
		// Captured once, so the profile button opens whichever user was current when the header
		// was built.
		final User currentUser=CurrentUser.get(true);

		View profileButtonLayout=mMeHeader.findViewById(R.id.me_header_profile_layout);
		View rewardsButtonLayout=mMeHeader.findViewById(R.id.me_header_rewards_layout);
		View statsButtonLayout=mMeHeader.findViewById(R.id.me_header_stats_layout);
		View challengesButtonLayout=mMeHeader.findViewById(R.id.me_header_challenges_layout);
		// Kept as fields because renderHeader later sets this button's visibility, label and click
		// target.
		mOrgsButtonLayout=mMeHeader.findViewById(R.id.me_header_orgs_layout);
		mOrgsButtonTV=(TextView) mMeHeader.findViewById(R.id.me_header_org_label);

		profileButtonLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ProfileActivity.start(getActivity(),currentUser.getId(),currentUser.getFullName(),null,false);
			}
		});

		rewardsButtonLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				DiscoverActivity.start(getActivity());
			}
		});

		statsButtonLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				StatsActivity.start(getActivity());
			}
		});

		challengesButtonLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ChallengesActivity.start(getActivity(), -1, ChallengesActivity.SourceType.ME,false);
			}
		});
	}

	private void renderHeader(){
		// Cleared first, so an observer update arriving during the asynchronous loads below marks
		// the header stale again.
		mDataChanged=false;

		final OptimizedImageView profileCoverIV=(OptimizedImageView) mMeHeader.findViewById(R.id.me_header_profile_cover_image);
		final OptimizedRoundedImageView profilePhotoIV=(OptimizedRoundedImageView) mMeHeader.findViewById(R.id.me_header_profile_photo_image);
		final OptimizedImageView rewardCoverIV=(OptimizedImageView) mMeHeader.findViewById(R.id.me_header_reward_cover_image);

		TextView profileNameTV=(TextView) mMeHeader.findViewById(R.id.me_header_profile_name_label);

		//Download /display user info
		User currentUser=CurrentUser.get(true);
		profileNameTV.setText(currentUser.getFullName());
		// The last argument is true only while the view has no tag, that is, on the first render.
		// The tags are set just after these calls.
		Utils.downloadBitmap(currentUser.getCover().getMediumBlurredUrl(),profileCoverIV,profileCoverIV.getTag()==null?true:false);
		Utils.downloadBitmap(currentUser.getProfileImage().getLargeUrl(),profilePhotoIV,profilePhotoIV.getTag()==null?true:false);

		// The featured tile is requested only while the reward view has no tag; the callback sets
		// that tag, so later renders skip the request.
		if(rewardCoverIV.getTag()==null){
			TileController.requestFeatured(new ApiHttpManager.ResponseListener<TileResponse>(getActivity()){
				@Override
				public void onDataUpdate(ApiResponse<TileResponse> res) {
					// Stays empty when the response failed, had no tile, or the image URL lookup
					// threw an exception. The empty URL is still handed to the image loader.
					String url="";
					if(res!=null&&res.isSuccessful()){
						Tile tile=res.getData().getTile();
						if(tile!=null) {
							try{
								url=tile.getPresentable().getImageUrls().getSmallBlurred();
							}
							catch(Exception e){url="";}
						}
					}
					// The last argument is true here only until the tag is set two lines below.
					ImageLoadable il=new ImageLoadable(url, rewardCoverIV, 0,false,rewardCoverIV.getTag()==null);
					il.setDefaultCacheItemKey("defaultCoverImage");
					LkImageLoader.get().displayImageLoadable(il);
					rewardCoverIV.setTag("loaded");
				}			
			});
		}

		profileCoverIV.setTag("loaded");
		profilePhotoIV.setTag("loaded");

		//Set button to view organization/organizations (depending on number of organizations)
		if(currentUser.getOrganizationsCount()==0){
			// No organizations hides the button. Exactly one fetches the list to label and link
			// its first entry. Any larger count shows a generic label that opens the organizations
			// screen.
			mOrgsButtonLayout.setVisibility(View.GONE);
		}
		else if(currentUser.getOrganizationsCount()==1){
			OrgController.requestAll(new ApiHttpManager.ResponseListener<OrgsResponse>(getActivity()){
				@Override
				public void onDataUpdate(ApiResponse<OrgsResponse> res) {
					if(res!=null&&res.isSuccessful()){
						final List<Organization> orgs=res.getData().getOrganizations();
						// If the request fails or returns no organizations, the button keeps
						// whatever state it had before.
						if(orgs!=null&&orgs.size()>0){
							mOrgsButtonLayout.setVisibility(View.VISIBLE);
							mOrgsButtonTV.setText(orgs.get(0).getName());
							mOrgsButtonLayout.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View view) {
									OrgActivity.start(getActivity(),orgs.get(0).getId());
								}
							});
						}
					}
				}			
			});
		}
		else{
			mOrgsButtonLayout.setVisibility(View.VISIBLE);
			mOrgsButtonTV.setText(getString(R.string.me_organizations));
			mOrgsButtonLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					OrgsActivity.start(getActivity());
				}
			});
		}
		// Registers the observer again so that later user changes mark the header stale.
		currentUser.addObserver(mCurrentUserObserver);
	}

	//===================ACTIVITY FEED ADAPTER-RELATED STUFF======================//

	public static class ActivityFeedListView extends InfiniteListView<ActivityItem, ActivityItemsResponse> {
		/**
		 * These constructors mirror the standard View ones, so the list can be inflated from the
		 * fragment_me layout, as onCreateView does.
		 */
		public ActivityFeedListView(Context context, AttributeSet attrs,int defStyle) {
			super(context, attrs, defStyle);
		}
		public ActivityFeedListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		public ActivityFeedListView(Context context) {
			super(context);
		}
	}

	private InfiniteListView.OnLoadCompleteListener getOnLoadCompleteListener(){
		return new InfiniteListView.OnLoadCompleteListener(){
			@Override
			public void onLoadComplete() {
				if(getLKActivity()!=null){
					// Stops the tab indicator and the pull-to-refresh spinner only while Me, tab
					// index 2, is still selected.
					if(getLKActivity().getPageIndicator().getSelectedTabIndex()==2){
						//MeFragment is still the current selected tab -- stop swipe refresh indicator
						getLKActivity().getPageIndicator().setIndicator(2,false);
						getLKActivity().getPullToRefreshAttacher().setRefreshComplete();
					}
				}
			}
		};
	}

	private InfiniteListView.OnRenderViewListener<ActivityItem> getOnRenderViewListener(){
		InfiniteListView.OnRenderViewListener<ActivityItem> listener=new InfiniteListView.OnRenderViewListener<ActivityItem>(){
			@Override
			public View onRenderView(int index, final ActivityItem activityItem, View view, ViewGroup viewgroup) {		
				View dataView;
				// Reuses a recycled row when one is supplied, and inflates a new one only
				// otherwise.
				if(view==null)dataView=mInflater.inflate(R.layout.activity_item, viewgroup,false);
				else {dataView=view;}

				//A view last rendered for a different index counts as a first render
				boolean firstRender;
				// For example, a recycled view tagged 5 that now renders index 7 counts as a first
				// render, while one tagged 7 rendering 7 does not.
				if(dataView.getTag()==null||!dataView.getTag().equals(index))firstRender=true;
				else firstRender=false; //view is being reused
				// The next render compares against this index tag.
				dataView.setTag(index);

				final View activityItemLayout=dataView.findViewById(R.id.menuActivityItemLayout);
				OptimizedRoundedImageView avatar=(OptimizedRoundedImageView) dataView.findViewById(R.id.activity_item_image);
				OptimizedImageView badgeAvatar=(OptimizedImageView) dataView.findViewById(R.id.activity_item_square_image);
				ImageView icon=(ImageView)dataView.findViewById(R.id.activity_item_icon_image);
				TextView pointCount=(TextView) dataView.findViewById(R.id.activity_item_points_label);
				TextView descTV=(TextView)dataView.findViewById(R.id.activity_item_desc_label);
				TextView timeTV=(TextView)dataView.findViewById(R.id.activity_item_time_label);

				if(activityItem!=null){
					try{
						DateTime clientDate=activityItem.getDate();
						Date currentDate = new Date();
						//Make sure the item date is not later than the system time
						if(currentDate.getTime()<clientDate.getValue()){
							// For example, an item dated one minute ahead of the device clock is
							// shown at the current time, so its relative time never lies in the
							// future.
							clientDate = new DateTime(currentDate);
						}

						descTV.setText(activityItem.getSentence(true));
						timeTV.setText(Utils.getRelativeTimeSpanString(clientDate.getValue()));

						activityItemLayout.setOnClickListener(
								new View.OnClickListener(){

									@Override
									public void onClick(View v){
										// A tap switches the row to the same background that read
										// items use.
										activityItemLayout.setBackgroundResource(R.drawable.shaded_press_state);
										// Outside dev mode, a tap opens the item's screen. In dev
										// mode it dispatches the item as a notification for the
										// current user instead.
										if(!LkEnv.get().isDevMode()){
											getActivity().startActivity(getAFIntent(activityItem));	
										}
										else{
											LKNotificationDispatcher.dispatchNotification(getActivity(), 
													activityItem, CurrentUser.get(true).getId());
										}
									}
								});

						// Clears images left over from another row before the new ones load.
						if(firstRender){
							badgeAvatar.setImageBitmap(null);
							avatar.setImageBitmap(null);
						}

						if(activityItem.getIconUrl()!=null){
							Utils.downloadBitmap(activityItem.getIconUrl(),avatar,firstRender);

							View avatarView=avatar;
							// Items with the action earn show their icon in the square badge view,
							// which is hidden for every other action.
							if("earn".equals(activityItem.getAction())){
								avatarView=badgeAvatar;
								badgeAvatar.setVisibility(View.VISIBLE);
							}
							else{
								badgeAvatar.setVisibility(View.GONE);
							}

							// Loads the icon into whichever view was chosen, with
							// missingActivityFeedImage as the default cache key.
							ImageLoadable il = new ImageLoadable(activityItem.getIconUrl(),avatarView,0,false,firstRender);
							il.setDefaultCacheItemKey("missingActivityFeedImage");
							LkImageLoader.get().displayImageLoadable(il);
						}
						else{
							LkImageLoader.get().displayImageLoadable(new ImageLoadable("missingActivityFeedImage",avatar,0));
						}

						//Reward items show their point value, all others show an icon
						if(!activityItem.getAction().equals("reward")){
							icon.setVisibility(View.VISIBLE);
							pointCount.setVisibility(View.GONE);
							// The icon is picked from the item's target type and action by
							// getIconResource.
							icon.setImageResource(getIconResource(activityItem.getTargetType(),activityItem.getAction()));						
						}
						else{
							icon.setVisibility(View.GONE);
							pointCount.setVisibility(View.VISIBLE);
							pointCount.setText(activityItem.getValue().toString());
						}
						// Unread items get their own background. Read items get the background a
						// tap sets.
						if(!activityItem.isRead())
							activityItemLayout.setBackgroundResource(R.drawable.activityfeed_unread_state);
						else
							activityItemLayout.setBackgroundResource(R.drawable.shaded_press_state);
					}
					catch(Exception e){
						// Any exception while binding, such as a null date or action, replaces the
						// description with the error text.
						descTV.setText(getActivity().getString(R.string.activity_feed_adapter_error));
					}
				}		
				else{
					// A null item shows the missing-image key and the error text.
					LkImageLoader.get().displayImageLoadable(new ImageLoadable("missingActivityFeedImage", avatar, 0));
					descTV.setText(getActivity().getString(R.string.activity_feed_adapter_error));
				}
				return dataView;
			}				
		};	
		return listener;
	}

	private Intent getAFIntent(ActivityItem afItem){
		Intent activityIntent = ActivityIntentRouter.getIntent(getActivity(), afItem);
		// With CLEAR_TOP, if the target activity is already in the task, the activities above it
		// are finished instead of a new instance being stacked on top.
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return activityIntent;
	}

	/**
	 * Checks the action first, then the target type, and the first match wins. For example, the
	 * action comment on a challenge yields the comment icon, and an unmatched pair yields the
	 * message icon.
	 */
	private int getIconResource(String target, String action){
		int resId;
		if(action.contains("comment")) resId=R.drawable.activityfeed_comment_icon;
		else if(action.contains("follow")) resId=R.drawable.activityfeed_follow_icon;
		else if(action.equals("high_five")) resId=R.drawable.activityfeed_highfive_icon;
		else if(target!=null && target.equals("challenge")) resId=R.drawable.activityfeed_trophy_icon;
		else if(target!=null && target.equals("badge")) resId=R.drawable.activityfeed_badge_icon;
		else if(target!=null && target.equals("video")) resId=R.drawable.activityfeed_video_icon;
		else resId=R.drawable.activityfeed_message_icon;

		return resId;
	}
}
