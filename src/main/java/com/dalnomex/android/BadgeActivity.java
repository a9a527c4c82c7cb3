/*
 * Shows one badge for one user, using the badge slug, user id and optional first name passed as
 * intent extras. onCreate binds the views and calls requestBadge, which turns on the refresh
 * indicator and asks BadgeController for the badge. The listener fills in the image, title,
 * description and next-level text, and for an earned badge builds an "earned" sentence from a
 * subject, verb, prize word and relative time. Both listener callbacks turn the indicator off
 * again, and Flurry analytics sessions follow onStart and onStop.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.BadgeController;
import com.dalnomex.android.api.models.Badge;
import com.dalnomex.android.api.models.responses.BadgeResponse;
import com.dalnomex.android.views.OptimizedImageView;

public class BadgeActivity extends Activity implements LoadingIndicator {
    
    public final static String EXTRA_BADGE_SLUG = "badgeSlug";
    public final static String EXTRA_USER_ID = "userId";
    public final static String EXTRA_FIRST_NAME = "firstName";
    
    private String mBadgeSlug = "";
    private int mUserId = -1;
    private String mFirstName;
    
    private OptimizedImageView mBadgeImage;
    private TextView           mTitleLabel;
    private TextView           mDescLabel;
    private TextView           mNextLevelLabel;
    private TextView           mDateEarnedLabel;
    
    private MenuRefreshItem mRefreshItem;
    
    /**
     * The first name may be null; the earned sentence then uses a generic "they" string.
     */
    public static void start(Context ctx, String badgeSlug, int userId, String firstName){
        
        ctx.startActivity(new Intent(ctx, BadgeActivity.class)
            .putExtra(EXTRA_BADGE_SLUG, badgeSlug)
            .putExtra(EXTRA_USER_ID, userId)
            .putExtra(EXTRA_FIRST_NAME, firstName));
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Logs a breadcrumb before super.onCreate, so it is recorded even if setup fails later.
        LkEvents.log("BadgeActivity", "Init.", LkEvents.BREADCRUMB);
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_badge);
        
        // Missing extras leave the slug null and the user id -1, and both are passed as-is to the
        // badge request.
        mBadgeSlug = getIntent().getStringExtra(EXTRA_BADGE_SLUG);
        mUserId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
        mFirstName = getIntent().getStringExtra(EXTRA_FIRST_NAME);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("");
        
        // Must be created before requestBadge, because startLoadingIndicator uses it straight
        // away.
        mRefreshItem = new MenuRefreshItem();
        
        mBadgeImage = (OptimizedImageView)findViewById(R.id.badge_image);
        mTitleLabel = (TextView)findViewById(R.id.badge_title_label);
        mDescLabel = (TextView)findViewById(R.id.badge_desc_label);
        mNextLevelLabel = (TextView)findViewById(R.id.badge_next_level_label);
        mDateEarnedLabel = (TextView)findViewById(R.id.badge_date_earned_label);
        
        requestBadge();
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Analytics failures are swallowed so they never stop the screen from starting or
        // stopping.
        try {
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        } catch (Exception e) { }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {}
        
    }
    
    @Override 
    public void onResume(){
        
        LkEvents.log("BadgeActivity", "Resumed.", LkEvents.BREADCRUMB);
        
        super.onResume();
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        mRefreshItem.initialize(menu, null);
        mRefreshItem.setLRPadding(7);
        
        return true;

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Handle item selection
        boolean optSel = false;
        // Only the Home button is handled, by closing the screen; any other item returns false.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            optSel = true;
            break;
        }

        return optSel;
    }
    
    @Override
    public void startLoadingIndicator() {
        mRefreshItem.setLoadingState(true);          
    }
    
    @Override
    public void stopLoadingIndicator() {
        mRefreshItem.setLoadingState(false);
    }
    
    private void requestBadge(){
        
        ApiHttpManager.ResponseListener<BadgeResponse> listener = new ApiHttpManager.ResponseListener<BadgeResponse>(BadgeActivity.this) {
            
            @Override
            public void onDataUpdate(ApiResponse<BadgeResponse> result) {
                
                // A missing or unsuccessful response only shows an error toast; the indicator is
                // still turned off at the end of this method.
                if(result == null || !result.isSuccessful()){
                    
                    Utils.makeCenterToast(BadgeActivity.this, getString(R.string.badge_error_unable_to_load));
                    
                } else {
                    
                    // isEarned checks for null before reading the award time, and counts the badge
                    // as earned only when that time is greater than 0.
                    Badge badge = result.getData().getBadge();
                    
                    // True if the badge has been earned; otherwise, false (in-progress)
                    boolean isEarned = badge != null && badge.getAwardedAt().getValue() > 0L;
                    
                    if(badge == null){
                        
                        Utils.makeCenterToast(BadgeActivity.this, getString(R.string.badge_error_unable_to_load));
                        
                    } else {
                        
                        // Update the badge image
                        Utils.downloadBitmap(badge.getImage().getLargeUrl(), mBadgeImage, true);
                        
                        // Fill in the text fields
                        mTitleLabel.setText(badge.getTitle());
                        mDescLabel.setText(badge.getDescription());
                        
                        if(badge.getNextLevel() != null){
                            
                            mNextLevelLabel.setText(badge.getNextLevel());
                            
                        } else {
                            mNextLevelLabel.setVisibility(View.GONE);
                        }
                        
                        if(isEarned){
                            
                            String subject;
                            
                            // Chooses the subject: the "you" string when the badge belongs to the
                            // signed-in user, else the passed first name, else the "they" string.
                            // For example, viewing user 42 while signed in as 7 with firstName
                            // "Sam" gives "Sam".
                            if(CurrentUser.get(true).getId().equals(mUserId)){
                                
                                subject = getString(R.string.generic_you); 
                                
                            } else if (mFirstName != null) {
                                
                                subject = mFirstName;
                                
                            } else {
                                
                                subject = getString(R.string.generic_they);
                                
                            }
                            
                            // Level-dependent wording: a level-1 badge uses the badge/earned
                            // strings, while level 3, for example, uses the level/reached strings.
                            String prize = (badge.getLevel() > 1)
                                             ? getString(R.string.badge_level)
                                             : getString(R.string.badge_badge);
                            
                            String verb = (badge.getLevel() > 1)
                                             ? getString(R.string.badge_reached)
                                             : getString(R.string.badge_earned);
                            
                            String time;
                            
                            try {
                                // If the relative-time call fails, the sentence uses a fixed "a
                                // while back" string instead.
                                time = Utils.getRelativeTimeSpanString(badge.getAwardedAt().getValue()).toString();
                            } catch(Exception e) {
                                time = getString(R.string.badge_a_while_back);
                            }
                            
                            mDateEarnedLabel.setVisibility(View.VISIBLE);
                            // The format string receives its arguments in this order: subject,
                            // verb, prize, time.
                            mDateEarnedLabel.setText(String.format(getString(R.string.badge_earned_on), subject, verb, prize, time));
                            
                        } else {
                            mDateEarnedLabel.setVisibility(View.GONE);
                        }
                        
                    }
                    
                }
                
                stopLoadingIndicator();
                
            }
            
            @Override
            public void onNoResponse() {
                
                // With no response at all, the indicator is only turned off; no toast is shown.
                stopLoadingIndicator();
            }
            
        };
        
        // The indicator is started before the request, and every listener path turns it off again.
        startLoadingIndicator();
        
        BadgeController.request(listener, mUserId, mBadgeSlug);
        
    }
    
}
