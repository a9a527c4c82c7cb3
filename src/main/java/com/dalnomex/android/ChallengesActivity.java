/*
 * Shows a paged list of challenges for the current user, a team or an organization, chosen by the
 * source id and type in the launch intent. A drop-down in the action bar picks the state filter:
 * active, scheduled or archived. Changing the filter clears the list and reloads it. Every page
 * request reads mSourceType, mSourceId and mSelectedState at call time to choose the controller
 * call. Results from other screens either trigger a full reload or, for a new post, update the
 * matching challenge's counters in place.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.ChallengeController;
import com.dalnomex.android.api.models.Challenge;
import com.dalnomex.android.api.models.ChallengeBase;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.responses.ChallengesResponse;
import com.dalnomex.android.datamanagers.PostManager;
import com.dalnomex.android.views.InfiniteListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChallengesActivity extends Activity {

	/**
	 * Used as a request code in onActivityResult, where an OK result carrying a postId updates
	 * counters instead of reloading the list.
	 */
	public static final int CHALLENGE_UPDATE_RESULT = 1;

	public static final String EXTRA_SOURCE_ID = "SourceId";
	public static final String EXTRA_SOURCE_TYPE = "SourceType";
	public static final String EXTRA_CAN_CREATE = "CanCreate";

	private MenuAddItem mAddItem;
	private ChallengesListView mChallengesListView;


	private int mSourceId;
	private SourceType mSourceType;
	private boolean mCanCreate;
	/**
	 * Server-side state names, in the same order as mFilterLabels, so a drop-down position maps
	 * straight to a state; for example position 1 is scheduled.
	 */
	private String[] mFilterTypes = new String[]{
		"active",
		"scheduled",
		"archived" };
	private List<String> mFilterLabels;

	private static final int REQUEST_NEW_CHALLENGE = 11111;

	/**
	 * Relies on mFilterTypes being set first by field order; starting at active matches the
	 * drop-down's initial position 0.
	 */
	private String mSelectedState = mFilterTypes[0];

	/**
	 * The source type travels as its enum name and is parsed back by SourceType.getSourceType, so
	 * an unknown name falls back to ME.
	 */
	public static void start(Context context, int sourceId, SourceType sourceType , boolean canCreate) {
		context.startActivity(
				new Intent(context, ChallengesActivity.class)
						.putExtra(EXTRA_SOURCE_ID, sourceId)
						.putExtra(EXTRA_SOURCE_TYPE, sourceType.toString())
						.putExtra(EXTRA_CAN_CREATE, canCreate));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("ChallengesActivity", "Init.", LkEvents.BREADCRUMB);
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("");

		mAddItem = new MenuAddItem();
		// -1 marks a launch without a source id; then the type extra is not read and the list
		// shows the user's own challenges.
		mSourceId =  getIntent().getIntExtra(EXTRA_SOURCE_ID,-1);
		if(mSourceId != -1){
			mSourceType = SourceType.getSourceType(getIntent().getStringExtra(EXTRA_SOURCE_TYPE));
		}else{
			mSourceType = SourceType.ME;
		}

		mCanCreate = getIntent().getBooleanExtra(EXTRA_CAN_CREATE, false);
		mAddItem.setVisibility(mCanCreate);
		mAddItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Only ORG opens the create screen; for ME or TEAM the click does nothing.
				switch (mSourceType){
					case ORG:
						intent = CreateChallengePlusActivity.getStartIntent(CONTEXT, mSourceType, mSourceId);
						startActivityForResult(intent, REQUEST_NEW_CHALLENGE);
						break;
				}
			}
		});

		mChallengesListView = new ChallengesListView(this);
		mChallengesListView.setBackgroundResource(R.color.app_bg);
		Utils.setSinglePadding(mChallengesListView, 1, 4);
		Utils.setSinglePadding(mChallengesListView, 3, 4);
		mChallengesListView.setClipToPadding(false);
		setContentView(mChallengesListView);

		mFilterLabels = new ArrayList<String>(Arrays.asList(
				getString(R.string.challenges_filter_active),
				getString(R.string.challenges_filter_scheduled),
				getString(R.string.challenges_filter_archived)));

		ArrayAdapter<String> feedSelectorAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_dropdown_spinner_item, mFilterLabels);
		feedSelectorAdapter.setDropDownViewResource(R.layout.simple_dropdown_list_item);
		actionBar.setListNavigationCallbacks(feedSelectorAdapter, new ActionBar.OnNavigationListener(){
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Reloads only when the position is in range and names a different state. For
				// example, going from active to position 2 sets archived, clears the list and
				// restarts loading, while re-selecting active does nothing.
				if(mFilterTypes.length > itemPosition && !mSelectedState.equals(mFilterTypes[itemPosition])) {
					mSelectedState = mFilterTypes[itemPosition];
					mChallengesListView.clearAll();
					mChallengesListView.startLoading();
				}
				return true;
			}
		});
		// mSelectedState already equals the state at position 0, so this selection causes no
		// reload; the first load comes from startLoading below, after the API listener is set.
		actionBar.setSelectedNavigationItem(0);

		mChallengesListView.setPullToRefreshEnabled(true);
		mChallengesListView.setApiListener(new ApiQueryListener<ChallengesResponse>() {
			@Override
			public void requestAll(ApiHttpManager.ResponseListener<ChallengesResponse> listener, int perPage, int page) {
				switch (mSourceType) {
					case ME:
						ChallengeController.requestAll(listener, mSelectedState, perPage, page);
						break;
					case TEAM:
						ChallengeController.requestAllByTeam(listener, mSourceId, mSelectedState, perPage, page);
						break;
					case ORG:
						ChallengeController.requestAllByOrg(listener, mSourceId, mSelectedState, perPage, page);
						break;
				}
			}

			@Override
			public void search(ApiHttpManager.ResponseListener<ChallengesResponse> listener, String query, int perPage, int page) {

			}
		});
		mChallengesListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<Challenge>() {
			@Override
			public View onRenderView(int position, Challenge item, View view, ViewGroup parent) {
				view = ChallengeCellRenderer.getChallengeView(CONTEXT, view, mChallengesListView, item);
				RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.challenge_cell_layout);

				// The cast requires the cell layout to sit inside a LinearLayout. The 4dp left,
				// right and top margins are written into the existing params object on every
				// render, including recycled cells.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
				int sidemargin = DimHelper.get().convertDPToPixels(4);
				int topmargin = DimHelper.get().convertDPToPixels(4);
				params.leftMargin = sidemargin;
				params.rightMargin = sidemargin;
				params.topMargin = topmargin;

				return view;
			}
		});
		mChallengesListView.startLoading();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ChallengeCellRenderer.REQUEST_DATA_UPDATED:
			// REQUEST_DATA_UPDATED is handled the same way as a new challenge: a full reload, but
			// only on RESULT_OK.
			case REQUEST_NEW_CHALLENGE:
				if (resultCode == RESULT_OK) {
					mChallengesListView.clearAll();
					mChallengesListView.startLoading();
				}
				break;
			case Activity.RESULT_CANCELED:
				break;
			// A missing intent or a postId of 0 or less falls back to a full reload; otherwise
			// only the cached post is used to bump counters locally.
			case CHALLENGE_UPDATE_RESULT:
				if(resultCode == RESULT_OK) {

					int postId = data != null ? data.getIntExtra("postId", 0) : 0;
					if (data == null || postId <= 0) {
						mChallengesListView.clearAll();
						mChallengesListView.startLoading();
					} else {
						Post post = PostManager.getPost(postId);
						// The post must be cached with a body and a challenge id; otherwise
						// nothing changes and the list is not redrawn.
						if (post != null && post.getBody() != null && post.getChallengeId() != null) {

							// List of challenges
							List<Challenge> challenges = mChallengesListView.getItemList();
							// Stops at the first challenge whose id matches. A challenge showing 3
							// posts then shows 4, and its participation count is incremented; if
							// it had no participation, a new participation object is created and
							// incremented once.
							for (Challenge challenge : challenges)	{
								if (challenge.getId().equals(post.getChallengeId()))		{
									// Update challenge post count
									int countPosts = challenge.getPostsCount();
									challenge.setPostsCount(countPosts + 1);

									// Check my participation.
									if (challenge.getMyParticipation() != null)	{
										// increment participation count
										challenge.getMyParticipation().incrementPostsCount();
									}
									else	{
										// Create new participating object for my account
										ChallengeBase.MyParticipation p = new ChallengeBase.MyParticipation();
										p.incrementPostsCount();
										challenge.setMyParticipation(p);
									}
									break;
								}
							}
							// Runs even when no challenge matched, redrawing the current items.
							mChallengesListView.notifyDataSetChanged();
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				itemHandled = true;
				break;
		}
		return itemHandled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mAddItem.initialize(menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		LkEvents.log("ChallengesActivity", "Resumed.", LkEvents.BREADCRUMB);
	}


	public static class ChallengesListView extends InfiniteListView<Challenge, ChallengesResponse> {

		public ChallengesListView(Context context) {
			super(context);
		}

		public ChallengesListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ChallengesListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
	}

	public enum SourceType{
		ME,
		TEAM,
		ORG;

		/**
		 * valueOf is case-sensitive and throws on null or an unknown name. For example TEAM gives
		 * TEAM, while team or null gives ME.
		 */
		public static SourceType getSourceType(String sourceType){
			SourceType type;
			try{
				type = SourceType.valueOf(sourceType);
			}catch (Exception e){
				type = ME;
			}
			return type;
		}
	}
}
