package com.dalnomex.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ActivityFeedController;
import com.dalnomex.android.api.controllers.RewardController;
import com.dalnomex.android.api.models.ImageUrl;
import com.dalnomex.android.api.models.Organization;
import com.dalnomex.android.api.models.Reward;
import com.dalnomex.android.api.models.responses.RewardResponse;
import com.dalnomex.android.lazylist.ImageLoadable;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The Reward activity is used to initiate and display the process of claiming a reward from
 * an organization.  It fetches and displays information about and redemptions of the reward.
 * The reward must be passed in via the intent extras.
 */
public class RewardActivity extends Activity implements LoadingIndicator {

	public static final String EXTRA_REWARD_ID = "rewardId";
	public static final String EXTRA_REWARD_TITLE = "rewardTitle";
	public static final String EXTRA_REWARD_DESC = "rewardDesc";
	public static final String EXTRA_REWARD_POINT_VALUE = "rewardPointValue";
	public static final String EXTRA_REWARD_IMAGE_URL = "rewardImageUrl";
	public static final String EXTRA_ORG_ID = "orgId";
	public static final String EXTRA_ORG_NAME = "orgName";
	public static final String EXTRA_ACTIVITY_ID = "activityId";
	
	private MenuRefreshItem mRefreshItem;

	private Reward mReward;
	private TextView mRewardTitleLabel;
	private ImageView mRewardImageImage;
	private TextView mOrganizationNameLabel;

	private LinearLayout mRewardRedemptionsSectionLayout;
	private LinearLayout mRewardRedemptionsLayout;

	private TextView mRewardDescriptionLabel;
	private TextView mRewardInstructionsLabel;
	private TextView mRewardTermsLabel;
	private TextView mRewardCostLabel;
	private Button mRewardWantButton;

	private Dialog mRedeemDialog;
	
	

	/////////////////////////////////////
	// Runtime
	/////////////////////////////////////
	/**
	 * Static method to start this activity
	 */
	public static void start(Context context, int rewardId, String rewardTitle, String rewardDesc, int rewardPointValue,
			String rewardImageUrl, int orgId, String orgName, String activityId) {
		context.startActivity(new Intent(context, RewardActivity.class)
				.putExtra(EXTRA_REWARD_ID, rewardId)
				.putExtra(EXTRA_REWARD_TITLE, rewardTitle)
				.putExtra(EXTRA_REWARD_DESC, rewardDesc)
				.putExtra(EXTRA_REWARD_POINT_VALUE, rewardPointValue)
				.putExtra(EXTRA_REWARD_IMAGE_URL, rewardImageUrl)
				.putExtra(EXTRA_ORG_ID, orgId)
				.putExtra(EXTRA_ORG_NAME, orgName)
				.putExtra(EXTRA_ACTIVITY_ID, activityId)
		);
	}	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("RewardActivity", "Init.", LkEvents.BREADCRUMB);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reward);
		Intent intent;
		
		// This is created before the user check so the menu and loading indicator calls never meet
		// a null field, even when the rest of onCreate is skipped.
		mRefreshItem = new MenuRefreshItem();
		
		// Everything below, including the view references, runs only when a current user exists.
		// Without one, the layout is shown but nothing is filled in or requested.
		if (CurrentUser.get(true) != null) {

			intent = getIntent();
			
			// Mark activity as read if this reward was accessed from an activity feed item
			if (intent.getStringExtra(EXTRA_ACTIVITY_ID) != null){
				String activityID = intent.getStringExtra(EXTRA_ACTIVITY_ID);
				ActivityFeedController.markItemAsRead(null, activityID);
			}
			
			// Load the reward object with the values passed in by the calling activity.
			// This quickly displays the desired reward while we fetch the full reward
			// information from the backend.
			mReward = new Reward(intent.getIntExtra(EXTRA_REWARD_ID, 0));
			mReward.setTitle(intent.getStringExtra(EXTRA_REWARD_TITLE));
			mReward.setDescription(intent.getStringExtra(EXTRA_REWARD_DESC));
			// A missing or zero extra leaves the point value unset, and render then leaves the
			// cost label as it is rather than showing 0.
			if (intent.getIntExtra(EXTRA_REWARD_POINT_VALUE, 0) > 0)
				mReward.setPointValue(intent.getIntExtra(EXTRA_REWARD_POINT_VALUE, 0));
			mReward.setOrganization(new Organization(intent.getIntExtra(EXTRA_ORG_ID, 0),
					intent.getStringExtra(EXTRA_ORG_NAME)));
			ImageUrl imageUrl = new ImageUrl();
			imageUrl.setLarge(intent.getStringExtra(EXTRA_REWARD_IMAGE_URL));
			mReward.setImageUrl(imageUrl);

			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);			
			
			initViews();
			// The seeded reward has only what the extras carried, so render shows those fields and
			// skips the rest until the full reward arrives.
			render(); // Display the basic reward info while the full object is downloading
			
			// The request uses the org id and reward id from the extras; a missing extra becomes
			// 0.
			requestReward();
		}
		
	}

    /**
     * Begins the Flurry session.
     */
	@Override
    public void onStart() {

        super.onStart();
        //Start Flurry Session
        try {
        	// Analytics errors are swallowed so a session failure cannot stop the activity from
        	// starting.
        	FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        }catch (Exception ex) {}
    }	
	
    /**
     * Ends the Flurry session.
     */
    @Override
    public void onStop() {

        super.onStop();
        //Stop Flurry Session
        try {
        	// This mirrors onStart: every started session is ended here, and errors are ignored
        	// the same way.
        	FlurryAgent.onEndSession(this);
        }catch (Exception ex){}
    }
	

	@Override
	public void onResume() {
		LkEvents.log("RewardActivity", "Resumed.", LkEvents.BREADCRUMB);
		
		super.onResume();
	}
	
	/**
	 * Main Options menu item handler.  Handles the up arrow, takes the user back to LkActivity
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;

	    switch (item.getItemId()) {

	    case android.R.id.home:

	        Intent upIntent = new Intent(this, LkActivity.class);
	        // If LkActivity is not already running, a new stack is built so Up lands on it.
	        // Otherwise finish() alone returns to the running instance.
	        if (!LkApplication.isLKActivityRunning()){
	        	TaskStackBuilder.create(this).addNextIntent(upIntent).startActivities();
	        }
	        finish();
	        handled = true;
	    }
	    return handled;
	}
	
    /**
     * Used to create the refresh button in the action bar at the top of the app
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
       	// init the custom refresh button icon
    	mRefreshItem.initialize(menu, null);
    	mRefreshItem.setLRPadding(7);

    	return true;
    }	

	/////////////////////////////////////
	// Progress bar
	/////////////////////////////////////
	/**
	 * Progress bar control
	 */
	@Override
	public void startLoadingIndicator() {
		mRefreshItem.setLoadingState(true);
	}
	
	/**
	 * Progress bar control
	 */
	@Override
	public void stopLoadingIndicator() {
		mRefreshItem.setLoadingState(false);
	}
	

	/////////////////////////////////////
	// Layout
	/////////////////////////////////////
	/**
	 *  Initializes the view references
	 */
	private void initViews() {
		mRewardTitleLabel = (TextView) findViewById(R.id.reward_redeemed_title_label);
		mRewardImageImage = (ImageView) findViewById(R.id.reward_redeemed_image);
		mOrganizationNameLabel = (TextView) findViewById(R.id.reward_org_label);

		mRewardRedemptionsSectionLayout = (LinearLayout) findViewById(R.id.reward_redemptions_layout);
		mRewardRedemptionsLayout = (LinearLayout) findViewById(R.id.reward_redemptions_collection_layout);

		mRewardDescriptionLabel = (TextView) findViewById(R.id.reward_desc_label);
		mRewardInstructionsLabel = (TextView) findViewById(R.id.reward_instructions_label);
		mRewardTermsLabel = (TextView) findViewById(R.id.reward_terms_label);
		mRewardCostLabel = (TextView) findViewById(R.id.reward_cost_label);
		mRewardWantButton = (Button) findViewById(R.id.reward_want_button);
	}

	/**
	 *  Method accesses the reward data and renders it into the view.  The assumption is that if
	 *  a field is null, it wasn't part of the API response, so it won't be placed in the view (which
	 *  deals with null just fine, of course, but if there is an absence of data to display then it
	 *  makes sense not to show the entire section in the view).
	 */
	private void render() {
		// Main reward information (always visible)
		mRewardTitleLabel.setText(mReward.getTitle());
		if (mReward.getImageUrl() != null && mReward.getImageUrl().getLarge() != null)
			LkImageLoader.get().displayImageLoadable(new ImageLoadable(mReward.getImageUrl().getLarge(), mRewardImageImage));
		if (mReward.getOrganization() != null && mReward.getOrganization().getName() != null) {
			mOrganizationNameLabel.setText(mReward.getOrganization().getName());
			mOrganizationNameLabel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// This reads mReward at click time, so after a refresh it opens the
					// organization of the newly loaded reward.
					OrgActivity.start(RewardActivity.this, mReward.getOrganization().getId());					
				}});
		}
		else
			mOrganizationNameLabel.setText("");

		// My Reward Redemptions
		if (mReward.getMyRedemptions() != null && mReward.getMyRedemptions().size() > 0) {
			// render runs again after every successful response, so old rows are cleared first to
			// avoid duplicates.
			mRewardRedemptionsLayout.removeAllViews();
			
			for (Reward.RewardRedemption redemption : mReward.getMyRedemptions())
				mRewardRedemptionsLayout.addView(createViewForRedemption(redemption));
			
			mRewardRedemptionsSectionLayout.setVisibility(View.VISIBLE);
		}
		else 
			mRewardRedemptionsSectionLayout.setVisibility(View.GONE);

		// About this reward
		if (mReward.getDescription() != null)
			mRewardDescriptionLabel.setText(mReward.getDescription());
		if (mReward.getInstructions() != null){
			// Html.fromHtml does not lay out list items here, so each one becomes a bullet line.
			// For example, "<li>A</li><li>B</li>" becomes "&#8226; A<br/>&#8226; B<br/>".
			String instructions = mReward.getInstructions().replace("<li>", "&#8226; ");
			instructions = instructions.replace("</li>", "<br/>");
			mRewardInstructionsLabel.setText(Html.fromHtml(instructions));
			mRewardInstructionsLabel.setLinkTextColor(getResources().getColor(R.color.lk_green_darker));
		}

		// Fine print
		if (mReward.getTerms() != null)
			mRewardTermsLabel.setText(Html.fromHtml(mReward.getTerms()));

		// Cost and purchase button
		if (mReward.getPointValue() != null)
			mRewardCostLabel.setText(NumberFormat.getInstance().format(mReward.getPointValue()));
		// A null redeemable disables the button but keeps its text and listener. False removes the
		// listener and shows "got it" if the user holds a redemption, otherwise "missed it".
		if (mReward.getRedeemable() != null) {
			mRewardWantButton.setEnabled(mReward.getRedeemable());
			if (mReward.getRedeemable()) {
				mRewardWantButton.setText(getString(R.string.reward_i_want_it));
				mRewardWantButton.setOnClickListener(getRewardWantClickListener());
			}
			else {
				if (mReward.getMyRedemptions() != null && mReward.getMyRedemptions().size() > 0)
					mRewardWantButton.setText(getString(R.string.reward_you_got_it));
				else
					mRewardWantButton.setText(getString(R.string.reward_you_missed_it));
				mRewardWantButton.setOnClickListener(null);
			}
		}
		else {
			mRewardWantButton.setEnabled(false);
		}
	}

	/**
	 * Create the view for a redemption.  Code, expiration date and link are each shown only when present.
	 */
	private View createViewForRedemption(Reward.RewardRedemption redemption) {
		
		// Inflate a new item view from the redemption layout and set the content.
		View view = getLayoutInflater().inflate(R.layout.reward_redemption, mRewardRedemptionsLayout, false);
				
		// Reward Code
		if (redemption.getCode() != null)
			((TextView)view.findViewById(R.id.reward_redemption_code_label)).setText(redemption.getCode());
		else
			// If we don't have a code, don't show that part of the item
			view.findViewById(R.id.reward_redemption_code_layout).setVisibility(View.GONE);
		
		// Reward expiration
		if (redemption.getExpiresAt() != null)			
			((TextView)view.findViewById(R.id.reward_redemption_expires_label)).setText(redemption.getExpiresAtString());
		else
			// If we don't have an expiration, don't show that part of the item
			view.findViewById(R.id.reward_redemption_expires_layout).setVisibility(View.GONE);
		
		// Reward use button, only shown when the redemption has a link
		if (redemption.getLink() != null) {
			Button useButton = (Button) view.findViewById(R.id.reward_redemption_use_button);
			// The link rides on the view tag so one shared listener serves every redemption row.
			useButton.setTag(redemption.getLink());
			useButton.setOnClickListener(getUseButtonClickListener());
		}
		else
			view.findViewById(R.id.reward_redemption_use_button).setVisibility(View.GONE);
		
		return view;
	}
	
	/**
	 * Returns the listener for the USE button on a reward redemption.  If it's clicked, we open
	 * the link stored on the button in the browser.
	 */
	private android.view.View.OnClickListener getUseButtonClickListener() {
		return new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					String httpUri = (String) v.getTag();
					
					// We may get sent a url without a protocol... add it in case none exists.
					if (!httpUri.startsWith("http://") && !httpUri.startsWith("https://"))
						httpUri = "http://" + httpUri;
				
					// Attempt to access the URL 
					Uri uriUrl = Uri.parse(httpUri);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					startActivity(launchBrowser);	
				}
			}
		};
	}
	
	/**
	 * Returns the listener for the I want it button once a reward has been loaded.
	 * When "i want it" is hit, here is where the user has their last chance to
	 * opt out of adding the reward before it's added.
	 */
	private android.view.View.OnClickListener getRewardWantClickListener() {
		return new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LkEvents.log("RewardActivity", "Clicked \'I want it\'.", LkEvents.BREADCRUMB);
				
				// Set up the dialog that allows the user to opt out of actually claiming the reward object
				mRedeemDialog = new Dialog(RewardActivity.this, R.style.RewardDialog);
				mRedeemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mRedeemDialog.setCancelable(true);
				mRedeemDialog.setCanceledOnTouchOutside(true);
				mRedeemDialog.setContentView(R.layout.reward_dialog);
				
				// Set up the data in the design - simple stuff like the org name and reward title
				final TextView rewardDialogOrgNameTV = (TextView) mRedeemDialog.findViewById(R.id.reward_dialog_org_name_label);
				rewardDialogOrgNameTV.setText(mReward.getOrganization().getName());
				final TextView rewardDialogTitleTV = (TextView) mRedeemDialog.findViewById(R.id.reward_dialog_title_label);
				rewardDialogTitleTV.setText(mReward.getTitle());
				
				// Both this value and the reward's point value are unboxed in the comparison
				// below, so they must be non-null by this point.
				Integer unredeemedPoints = CurrentUser.get(true).getKrazePoints().getUnredeemed();
				final TextView rewardDialogPointsToSpendTV = (TextView) mRedeemDialog.findViewById(R.id.reward_dialog_points_to_spend_label);
				rewardDialogPointsToSpendTV.setText(NumberFormat.getInstance().format(unredeemedPoints));
				final TextView rewardDialogCostTV = (TextView) mRedeemDialog.findViewById(R.id.reward_dialog_cost_label);
				rewardDialogCostTV.setText(NumberFormat.getInstance().format(mReward.getPointValue()));
								
				// Then we have to set the click listeners on the buttons
				final Button rewardDialogCancelBT = (Button) mRedeemDialog.findViewById(R.id.reward_dialog_cancel_button);
				rewardDialogCancelBT.setOnClickListener(getRedeemDialogCancelListener());
				final Button rewardDialogRedeemBT = (Button) mRedeemDialog.findViewById(R.id.reward_dialog_redeem_button);
				rewardDialogRedeemBT.setOnClickListener(getRedeemDialogRedeemListener());
				
				// Depending on the amount of points the user needs to redeem the reward, either disable or enable
				// the redeem button
				rewardDialogRedeemBT.setEnabled(unredeemedPoints < mReward.getPointValue() ? false : true);
				
				mRedeemDialog.show();
			}
		};
	};
	
	/**
	 * Listens for clicks to cancel the redemption of a reward
	 */
	private android.view.View.OnClickListener getRedeemDialogCancelListener() {
		return new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRedeemDialog.dismiss();
			}
		};
	};
	
	/**
	 * Listens for clicks to confirm the redemption of a reward
	 */
	private android.view.View.OnClickListener getRedeemDialogRedeemListener() {
		return new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				// The button is disabled at once so repeated taps cannot send a second redeem
				// while one is in flight. The dialog stays open until a response dismisses it.
				tv.setEnabled(false);
				tv.setText(getString(R.string.reward_redeeming));
				redeemReward();
			}
		};
	};

	
	/////////////////////////////////////
	// Parse API responses
	/////////////////////////////////////
	/**
	 * Listener for handling responses from the reward API
	 */
	private ApiHttpManager.ResponseListener<RewardResponse> getRewardListener() {
		// Both fetching and redeeming use this listener. A successful redeem replaces mReward with
		// the returned reward, closes the dialog and re-renders, and also logs the "View Reward"
		// event.
		return new ApiHttpManager.ResponseListener<RewardResponse>(this) {
			@Override
			public void onDataUpdate(ApiResponse<RewardResponse> res) {
				if (res.isSuccessful() && res.getData() != null && res.getData().getReward() != null) {
					// Success:
					mReward = res.getData().getReward();
					
					// If the reward dialog is showing, dismiss it
					if (mRedeemDialog != null && mRedeemDialog.isShowing())
						mRedeemDialog.dismiss();
					
					// The dialog is dismissed before rendering so the refreshed button state is
					// what the user sees.
					render();
					
					// Analytics failures, such as a reward without an organization, are swallowed
					// so they cannot undo the render that already happened.
					try {
						Map<String, String> data = new HashMap<String, String>();
						data.put("Organization", mReward.getOrganization().getName());
						data.put("Reward", mReward.getTitle());
						if (mReward.getPointValue() != null) {
							data.put("Point Value", mReward.getPointValue().toString());
						}
						LkEvents.log("View Reward", data, LkEvents.EVENT | LkEvents.EVENT_DETAIL);
					} catch (Exception ex) {}
				}
				else {
					// Failure:
					if (!res.isSuccessful())
						LkLog.e("Reward Activity", "Exception while getting reward: " + res.getEx().getMessage(), res.getEx());
					else if (res.getData() != null && res.getData().getError() != null)
						LkLog.e("Reward Activity", "Error while getting reward: " + res.getData().getError().getMessage());
					// A failed fetch or redeem leaves mReward and the view as they were, closes any
					// open redeem dialog and shows this message.
					if (mRedeemDialog != null && mRedeemDialog.isShowing())
						mRedeemDialog.dismiss();
					Toast.makeText(RewardActivity.this, getString(R.string.reward_error_retrieving_reward), Toast.LENGTH_LONG).show();
				}
				
				// The indicator is stopped on success and on failure alike, so each start in
				// requestReward or redeemReward gets exactly one stop.
				stopLoadingIndicator();
			}

			@Override
			public void onNoResponse() {
				if (mRedeemDialog != null && mRedeemDialog.isShowing())
					mRedeemDialog.dismiss();
				stopLoadingIndicator();
			}
		};
	}

	/**
	 * Request the reward object from the API
	 */
	private void requestReward() {
		startLoadingIndicator();
		// On the first call the ids come from the intent extras. On later calls they come from the
		// last reward the server returned.
		RewardController.request(getRewardListener(), mReward.getOrganization().getId(), mReward.getId());
	}

	/**
	 * Fire off the API request to claim the reward 
	 */
	private void redeemReward() {

		// The event is logged before the request, and any logging failure is swallowed so it never
		// blocks the redeem call.
		try {
			Map<String, String> data = new HashMap<String, String>();
			data.put("Organization", mReward.getOrganization().getName());
			data.put("Reward", mReward.getTitle());
			if (mReward.getPointValue() != null) {
				data.put("Point Value", mReward.getPointValue().toString());
			}
			
			LkEvents.log("Redeem Reward", data, LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);
		} catch (Exception ex) {}		
		
		startLoadingIndicator();
		RewardController.redeem(getRewardListener(), mReward.getOrganization().getId(), mReward.getId());
	}
}
