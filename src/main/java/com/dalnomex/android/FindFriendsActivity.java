/*
 * Shows the signed-in user's suggested friends from either the Facebook or the Twitter connection,
 * in a list switched by two tabs. Each tab selection sets mCircle, clears the list and, if the
 * current user has that provider connected, starts loading; the list's ApiQueryListener then
 * passes mCircle to ConnectionsController.requestSuggestedFriends, so mCircle must be set before
 * loading starts. Rows are rendered through a view holder and open the tapped user's profile. The
 * activity also serves as the list's loading indicator, mirroring load state on the action-bar
 * refresh item, and its onRefresh reloads whichever tab is selected.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.ConnectionsController;
import com.dalnomex.android.api.models.SharingProvider;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.UsersResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;

import java.util.List;

public class FindFriendsActivity extends Activity implements LkActivity.OnRefreshListener, LoadingIndicator {

	public static void start(Context context) {
		context.startActivity(new Intent(context, FindFriendsActivity.class));
	}
	
	private FriendsListView mFriendsListView;
	private View mFacebookTab;
	private View mTwitterTab;
	private TextView mFacebookTabLabel;
	private TextView mTwitterTabLabel;
	/**
	 * Provider name sent as the circle of the suggested-friends request; written only by
	 * selectFacebook and selectTwitter.
	 */
	private String mCircle;
	private MenuRefreshItem mRefreshItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("FindFriendsActivity", "Init.", LkEvents.BREADCRUMB);
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_find_friends);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setTitle(getString(R.string.find_friends_actionbar_title));
		
		// Created before the menu exists; onCreateOptionsMenu attaches it to the menu later.
		mRefreshItem = new MenuRefreshItem();
		
		mFriendsListView = (FriendsListView)findViewById(R.id.find_friends_list);
		mFacebookTab = findViewById(R.id.find_friends_facebook_tab_layout);
		mTwitterTab = findViewById(R.id.find_friends_twitter_tab);
		mFacebookTabLabel = (TextView)findViewById(R.id.find_friends_facebook_tab_label);
		mTwitterTabLabel = (TextView)findViewById(R.id.find_friends_twitter_tab_label);
		
		mFacebookTab.setOnClickListener(getFacebookClickListener());
		mTwitterTab.setOnClickListener(getTwitterClickListener());
		
		this.initList();
		this.setInitialSelection();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
		} catch(Exception ex) {}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			FlurryAgent.onEndSession(this);
		} catch(Exception ex) {}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch(item.getItemId()) {
		case android.R.id.home:
			this.finish();
			consumed = true;
			break;
		} 
		
		return consumed;
	}
	
	@Override
	public void onResume() {
		LkEvents.log("FindFriendsActivity", "Resumed.", LkEvents.BREADCRUMB);
		
		super.onResume();
	}
	
	private void initList() {
		// The list reports its load start and stop to this activity, which forwards them to the
		// refresh item.
		mFriendsListView.setLoadingIndicator(this);
		mFriendsListView.setPagingEnabled(false);
		
		mFriendsListView.setApiListener(new ApiQueryListener<UsersResponse>(){
			public void requestAll(
					ApiHttpManager.ResponseListener<UsersResponse> response,
					int count, int page) {
				// mCircle is read when each request is made, not when the listener is created, so
				// it follows the currently selected tab.
				ConnectionsController.requestSuggestedFriends(response, count, page, mCircle);
			}
			
			// Search queries produce no request; this list loads through requestAll.
			public void search(ApiHttpManager.ResponseListener<UsersResponse> response,
					String queryString, int count, int page) {}
			
		});
		
		mFriendsListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<User>() {
			public View onRenderView(int position, final User user,
					View convertView, ViewGroup parent) {
				UserViewHolder userViewHolder;
				
				// Rows are recycled: a new row is inflated and given a holder only when
				// convertView is null, otherwise the holder stored in its tag is reused.
				if(convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.find_friends_user, null);
					userViewHolder = new UserViewHolder(convertView);
					convertView.setTag(userViewHolder);
				} else {
					userViewHolder = (UserViewHolder) convertView.getTag();
				}
				
				renderUser(userViewHolder, user, position);
				
				// A new listener is set on each render, capturing this position's user, so a
				// recycled row opens the profile of the user it now shows.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if(v.getTag() instanceof UserViewHolder) {
							ProfileActivity.start(FindFriendsActivity.this, user.getId(), user.getFullName(), null, false);
						}
					}
				});
				
				return convertView;
			}
		});
	}
	
	/**
	 * This is a custom list view.
	 *
	 */
	public static class FriendsListView extends InfiniteListView<User, UsersResponse> {

		/**
		 * The three constructors mirror View's so the class can be inflated from the activity's
		 * layout XML, which the cast in onCreate relies on.
		 */
		public FriendsListView(Context context) {
			super(context);
		}
		
		public FriendsListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public FriendsListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
	}
	
	private void renderUser(UserViewHolder userViewHolder, User user, int position) {
		// Save to prevent flicker when scrolling
		Boolean firstRender = (userViewHolder.mProfileImageImage.getTag() == null || userViewHolder.mProfileImageImage.getTag().equals(user.getId()) == false);
		userViewHolder.mProfileImageImage.setTag(user.getId());
		userViewHolder.mFullNameLabel.setTag(position);
		
		if(firstRender) {
			LkImageLoader.get().displayImageLoadable(new ImageLoadable(user.getProfileImageUrl(), userViewHolder.mProfileImageImage));
			userViewHolder.mFullNameLabel.setText(user.getFullName());
		}

		// The email label is hidden and the relationship icon set on every bind, even when image
		// and name are skipped.
		userViewHolder.mEmailLabel.setVisibility(View.GONE);
		
		userViewHolder.mConnectionIconImage.setImageResource(user.getRelationshipIconResource());
		userViewHolder.mConnectionIconImage.setVisibility(View.VISIBLE);
	}

	private static class UserViewHolder {
		protected final ImageView mProfileImageImage;
		protected final TextView mFullNameLabel;
		protected final TextView mEmailLabel;
		protected final ImageView mConnectionIconImage;
		
		public UserViewHolder(View view) {
			mProfileImageImage = (ImageView) view.findViewById(R.id.find_friends_user_pic_image);
			mFullNameLabel = (TextView) view.findViewById(R.id.find_friends_user_full_name_label);
			mEmailLabel = (TextView) view.findViewById(R.id.find_friends_user_email_label);
			mConnectionIconImage = (ImageView) view.findViewById(R.id.find_friends_user_connection_image);
		}
	}
	
	private void setSelectedTab(View tab, TextView tabLabel) {
		// Both tabs are reset to unselected and grey before the chosen one is highlighted;
		// onRefresh reads this selected state to decide which tab to reload.
		mFacebookTab.setSelected(false);
		mTwitterTab.setSelected(false);
		mFacebookTabLabel.setTextColor(getResources().getColor(R.color.grey_a6));
		mTwitterTabLabel.setTextColor(getResources().getColor(R.color.grey_a6));
		
		tab.setSelected(true);
		tabLabel.setTextColor(getResources().getColor(R.color.grey_47));
	}
	
	private void setInitialSelection() {
		// Facebook wins when both providers are connected.
		if(getProviderId("facebook") != -1) {
			selectFacebook();
		} else if(getProviderId("twitter") != -1) {
			selectTwitter();
		} else {
			// User does not have any providers connected yet, select facebook as default
			selectFacebook();
		}
	}
	
	/**
	 * 
	 * @return The unique identifier for this provider, or -1 if no provider was found
	 */
	private int getProviderId(String name) {
		// Matching is case-insensitive and the first match wins; -1 is returned when the user has
		// no provider list or none matches.
		int id = -1;
		
		List<SharingProvider> providers = CurrentUser.get(true).getSharingProviders();
		
		if(providers != null) {
			for(SharingProvider provider : providers) {
				if(provider.getProvider().equalsIgnoreCase(name)) {
					id = provider.getId();
					break;
				}
			}
		}
		
		return id;
	}
	
	private void selectFacebook() {
		int id = getProviderId("facebook");
		
		// When not connected, the tab is still selected and the list emptied, but no load starts,
		// so the list stays empty behind the connect dialog.
		if(id == -1) {
			// The user hasn't connected to facebook yet, show dialog asking them to do so.
			Utils.showProviderConnectDialog(this, getResources().getString(R.string.generic_facebook));
		}
		
		// Set before startLoading because the list's requestAll reads it.
		mCircle = "facebook";
		setSelectedTab(mFacebookTab, mFacebookTabLabel);
		mFriendsListView.setVisibility(View.VISIBLE);
		mFriendsListView.clearAll();
		
		if(id != -1) {
			mFriendsListView.startLoading();
		}
	}
	
	private void selectTwitter() {
		int id = getProviderId("twitter");
		
		// Same flow as selectFacebook, for the Twitter provider.
		if(id == -1) {
			Utils.showProviderConnectDialog(this, getResources().getString(R.string.generic_twitter));
		}
		
		mCircle = "twitter";
		setSelectedTab(mTwitterTab, mTwitterTabLabel);
		mFriendsListView.setVisibility(View.VISIBLE);
		mFriendsListView.clearAll();
		
		if(id != -1) {
			mFriendsListView.startLoading();
		}
	}
	
	private View.OnClickListener getFacebookClickListener() {
		return new View.OnClickListener() {
			
			public void onClick(View v) {
				selectFacebook();
			}
		};
	}
	
	private View.OnClickListener getTwitterClickListener() {
		return new View.OnClickListener() {
			
			public void onClick(View v) {
				selectTwitter();
			}
		};
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mRefreshItem.initialize(menu, this);
		mRefreshItem.setLRPadding(7);
		
		return true;
	}
	
	public void onRefresh() {
		// Re-selecting the current tab clears the list and reloads it; if neither tab is selected
		// nothing happens.
		if(mFacebookTab.isSelected()) {
			selectFacebook();
		} else if(mTwitterTab.isSelected()) {
			selectTwitter();
		}
	}
	
	/**
	 * Called by the friends list through the LoadingIndicator interface.
	 */
	public void startLoadingIndicator() {
		mRefreshItem.setLoadingState(true);
	}
	
	public void stopLoadingIndicator() {
		mRefreshItem.setLoadingState(false);
	}
}
