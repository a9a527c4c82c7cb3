/*
 * Base activity that the app's other screens extend to share behavior. onCreate registers a
 * receiver that closes the screen on a finish-session broadcast, clears the action bar title and
 * reads the request code that the overridden startActivityForResult put on the intent. While the
 * screen is visible, a second receiver turns badge broadcasts into a badge dialog. The Menu key
 * opens a "more options" dialog whose views are built once and reused. Subclasses with a fading
 * action bar call initFadingActionBar before setActionBarAlpha.
 */
package com.dalnomex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.views.BadgeDialog;
import com.dalnomex.android.views.RoundedListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A core activity, defining all behavior across all app activities (e.g.
 * global ActionBar items).
 */
public class Activity extends org.holoeverywhere.app.Activity {

    // *********************************************************************************************
    // * Main properties 
    // *********************************************************************************************
    
    // The activity context -- allows us to avoid uniquely typing and passing
    // the context throughout this class.
    protected final    Context CONTEXT    = this;
    
    // The requestCode and its intent extra key.
    protected final String EXTRA_REQUEST_CODE = "requestCode";
    /**
     * Holds the code the parent passed through startActivityForResult, or -1 when the intent
     * carried no such extra, for example when started with plain startActivity.
     */
    protected       int    mRequestCode;
    
    // This broadcast receiver listens for the instruction to finish the 
    // session. 
    private BroadcastReceiver mFinishReceiver;
    
    // ActionBar background drawable for fading in/out as the user 
    // scrolls, along with its current alpha value.
    private Drawable mActionBarBackgroundDrawable;
    /**
     * Stays within 0..255 through setActionBarAlpha; it starts at 0, so the fading action bar
     * begins fully transparent.
     */
    private int      mActionBarAlpha = 0;
    
    // Whether to use the the "finish session" broadcast receiver (to
    // auto-dismiss this activity when that intent is sent out).
    private boolean mUseFinishReceiver = true;
    
    // This receiver is registered in onResume and unregistered in onPause,
    // following the visible lifecycle of the activity.
    private BroadcastReceiver mBadgeReceiver;

    
    // *********************************************************************************************
    // * Lifecycle 
    // *********************************************************************************************
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The finish receiver is registered after super.onCreate, so a subclass must call
        // useFinishReceiver(false) before calling super.onCreate for the flag to take effect.
        super.onCreate(savedInstanceState);
        
        LkEvents.initActivity(this);
        
        // The same flag is checked again in onDestroy, so the receiver is unregistered only if it
        // was registered here.
        if(mUseFinishReceiver){
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalnomex.android.FINISH_SESSION");

            mFinishReceiver = new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent) {
                    // Closes this activity whenever a finish-session broadcast arrives, so every
                    // open screen using the receiver closes together.
                    finish();
                }
            };

            registerReceiver(mFinishReceiver, filter);
        }
        
        // Hide the ActionBar title String.
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle("");
        
        // Get the request code passed from the parent activity.
        mRequestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, -1);
        
        // Enable images to load.
        LkImageLoader.get().setDelayMode(false);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        
        // Puts the request code on the outgoing intent so the child activity can read it back into
        // mRequestCode in its own onCreate.
        if(intent != null)
        	intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancels API tasks tied to this activity; any exception is only logged, so the rest
            // of the teardown still runs.
            ApiHttpManager.getTaskManager().cancelTasks(this);
        } catch (Exception e) { LkLog.e("Task Cancellation", e.getMessage(), e); }
        
        // Closes any open rounded list dialog before the activity is torn down.
        RoundedListDialog.dismissOpenDialog();
        
        super.onDestroy();
        
        // Must mirror the registration check in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if(mUseFinishReceiver)
            unregisterReceiver(mFinishReceiver);
    }
    
    @Override 
    public void onResume(){
    	super.onResume();
    	
    	LkEvents.takeMemorySnapshot(this);
    	
    	// A new badge receiver is created and registered on every resume and unregistered in
    	// onPause, so badge dialogs appear only while this screen is in the foreground.
    	IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalnomex.android.NEW_BADGE");

    	mBadgeReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The dialog is shown only when a user id is present (not -1) and the slug, image
				// URL and title all pass Utils.hasNoValue; otherwise the broadcast is dropped.
				int userId = intent.getIntExtra("userId", -1);
				String badgeSlug = intent.getStringExtra("badgeSlug");
				String badgeUrl = intent.getStringExtra("badgeUrl");
				String badgeTitle = intent.getStringExtra("badgeTitle");
				
				if(userId != -1 && !Utils.hasNoValue(badgeSlug) && !Utils.hasNoValue(badgeUrl) && !Utils.hasNoValue(badgeTitle))
					BadgeDialog.showBadgeDialog(Activity.this, userId, badgeSlug, badgeUrl, badgeTitle);
				
			}
		};
		
		// Registers with BadgeDialog.BADGE_PERMISSION as the broadcaster permission, so Android
		// delivers only broadcasts sent by holders of that permission.
		registerReceiver(mBadgeReceiver, filter, BadgeDialog.BADGE_PERMISSION, null);
    		
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	
    	// Unregisters the instance created in the matching onResume; the pairing keeps
    	// registration and removal balanced.
    	unregisterReceiver(mBadgeReceiver);
    	
    }
    
    
    // *********************************************************************************************
    // * Event Handlers 
    // *********************************************************************************************
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean eventHandled = false;
        
        // Only the Menu key is handled here; every other key goes to the superclass.
        switch(keyCode){
        
            case KeyEvent.KEYCODE_MENU:
                // Menu toggles the dialog: it closes an open one, otherwise opens the more dialog
                // only if the window is active and CurrentUser.get(false) returns a user.
                if(RoundedListDialog.isOpen()) {
                	RoundedListDialog.dismissOpenDialog();
                }
                else if (getWindow().isActive() && CurrentUser.get(false) != null){
                    showMoreDialog();
                }
                // The Menu key always counts as handled, even when nothing was shown, so the
                // superclass never sees it.
                eventHandled = true;
                break;

        }

        if(!eventHandled)
            eventHandled = super.onKeyUp(keyCode, event);
        
        return eventHandled;
        
    }
    
    
    // *********************************************************************************************
    // * Activity Functionality 
    // *********************************************************************************************
    
    /**
     * Determines whether to use the the "finish session" broadcast receiver
     * (to auto-dismiss this activity when that intent is sent out).
     * 
     * @param useFinishReceiver whether to use the receiver.
     */
    public void useFinishReceiver(boolean useFinishReceiver){
        // Read in onCreate and onDestroy, so it must be set before onCreate runs and not changed
        // afterwards.
        this.mUseFinishReceiver = useFinishReceiver;
    }
    
    
    protected int getRequestCode(){
        return mRequestCode;
    }
    
    
    /**
     * Sets up an ActionBar background that can fade in/out. This code
     * should be put in the initialization of the activity that 
     * hosts a fading ActionBar. The hosting activity can then 
     * call the {@link #setActionBarAlpha(int)} method to update
     * the alpha value of the ActionBar. 
     */
    protected void initFadingActionBar(){
        
        // Set the background of the action bar
        mActionBarBackgroundDrawable = getResources().getDrawable(R.drawable.action_bar_bg);
        
        // Each time the drawable invalidates, for example after setAlpha, the callback hands it
        // back to the action bar so the new alpha is shown.
        Drawable.Callback drawableCallback = new Drawable.Callback() {
            
            @Override
            public void invalidateDrawable(Drawable who) {
                
                getSupportActionBar().setBackgroundDrawable(who);
                
            }
            
            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                
            }
            
            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                
            }
            
        };
        
        // The callback is only attached below API 17.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            mActionBarBackgroundDrawable.setCallback(drawableCallback);
        
        // Applies the stored alpha, so a second call keeps the current fade level instead of
        // resetting it.
        mActionBarBackgroundDrawable.setAlpha(mActionBarAlpha);
        getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
        
    }
    
    protected int getActionBarAlpha(){
        return mActionBarAlpha;
    }
    
    protected void setActionBarAlpha(int alpha){
        
        // Out-of-range values clamp to fully opaque, not to the nearest bound: 128 is kept, while
        // both -10 and 300 become 255.
        if(alpha >= 0 && alpha <= 255)
            mActionBarAlpha = alpha;
        else
            mActionBarAlpha = 255;
        
        // Requires initFadingActionBar to have run first, because that is where the background
        // drawable is created.
        mActionBarBackgroundDrawable.setAlpha(mActionBarAlpha);
        getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
        
    }
    
    /**
     * Option views built on the first showMoreDialog call and reused afterwards; only the list
     * that holds them is rebuilt on each call.
     */
    private List<View> mMoreViews;
    private View mMyRewardsLabel;
    private View mSettingsLabel;
    private View mFindFriendsLabel;
    private View mEnterCodeLabel;
    private TextView mDevOptsLabel;
    private View mClearMemCacheLabel;
    private View mClearFileCacheLabel;
    private View mSignOutLabel;
    private TextView mDevModeLabel;
    private TextView mBecomeTestUserLabel;
    
    protected void showMoreDialog(){
        
        // First call only: inflate every option view and attach its click listener, so later calls
        // skip straight to filling the list.
        if(mMoreViews == null){
            
            mMoreViews = new ArrayList<View>();
            
            mMyRewardsLabel = getMoreOptionView(R.string.menu_my_rewards);
            mSettingsLabel = getMoreOptionView(R.string.settings_actionbar_title);
            mFindFriendsLabel = getMoreOptionView(R.string.find_friends_actionbar_title);
            mEnterCodeLabel = getMoreOptionView(R.string.more_dialog_enter_code);

            mDevOptsLabel = (TextView) getMoreOptionView(R.string.more_dialog_dev_opts);
            mDevModeLabel = (TextView) getMoreOptionView(R.string.more_dialog_enable_dev_mode);
            mClearMemCacheLabel = getMoreOptionView(R.string.more_dialog_clear_image_mem_cache);
            mClearFileCacheLabel = getMoreOptionView(R.string.more_dialog_clear_image_file_cache);
            
            mSignOutLabel = getMoreOptionView(R.string.menu_sign_out);
            mBecomeTestUserLabel = (TextView) getMoreOptionView(R.string.more_dialog_become_test_user);
            
            mDevOptsLabel.setTypeface(mDevOptsLabel.getTypeface(), Typeface.BOLD);
            // The become-test-user label is given a bold style like the developer options label.
            mBecomeTestUserLabel.setTypeface(mDevOptsLabel.getTypeface(), Typeface.BOLD);
            
            mSettingsLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    SettingsActivity.start(Activity.this);
                    
                    // Each option closes the shared dialog after starting its screen, so the menu
                    // does not stay open behind the new activity.
                    RoundedListDialog.dismissOpenDialog();
                    
                }
                
            });
            
            mMyRewardsLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    MyRewardsActivity.start(Activity.this);
                    
                    RoundedListDialog.dismissOpenDialog();
                    
                }
                
            });
            
            mFindFriendsLabel.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    FindFriendsActivity.start(Activity.this);
                    RoundedListDialog.dismissOpenDialog();
                }
                
            });
            
            mEnterCodeLabel.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    PinRedemptionActivity.start(Activity.this, null);
                    RoundedListDialog.dismissOpenDialog();
                }
                
            });
            
            mSignOutLabel.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // The dialog is closed before logout clears the current user data.
                    RoundedListDialog.dismissOpenDialog();
                    
                    // Clear all current user data
                    CurrentUser.logout(Activity.this, false);
                    
                }
            });
            
            // Sets the label from the dev-mode state at build time; the click listener below
            // updates it when the mode changes.
            if(LkEnv.get().isDevMode())
                mDevModeLabel.setText("Disable Dev Mode");
            else
                mDevModeLabel.setText("Enable Dev Mode");

            mBecomeTestUserLabel.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        try {
                            
                            // Works only when this activity is a ProfileActivity; from any other
                            // screen the cast throws and the catch shows the error message as a
                            // toast.
                            ProfileActivity activity = (ProfileActivity)CONTEXT;
                            
                            activity.becomeTestUser();

                            RoundedListDialog.dismissOpenDialog();
                        } catch (Exception e) {
                            Utils.makeCenterToast(CONTEXT, "Error: " + e.getMessage());
                        }
                    }
                });
            
            mDevOptsLabel.setOnClickListener(new View.OnClickListener() {
                
                    @Override
                    public void onClick(View v) {
                        
                        RoundedListDialog.dismissOpenDialog();
                        
                        DeveloperOptionsActivity.start(CONTEXT);
                    }
                });
            
            mDevModeLabel.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                
                    // Flips dev mode, then reads it back to pick the label text, so the label
                    // always matches the stored state.
                    LkEnv.get().setDevMode(!LkEnv.get().isDevMode());
                    
                    if(LkEnv.get().isDevMode())
                        mDevModeLabel.setText("Disable Dev Mode");
                    else
                        mDevModeLabel.setText("Enable Dev Mode");
                    
                    RoundedListDialog.dismissOpenDialog();
                }
                
            });
            
            mClearMemCacheLabel.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    
                    LkImageLoader.get().clearCache();
                    Utils.makeCenterToast(CONTEXT, "Image Memory Cache Cleared");
                    
                    RoundedListDialog.dismissOpenDialog();
                    
                }
                
            });
            
            mClearFileCacheLabel.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    
                    // Clears the image loader's file cache, unlike the option above, which clears
                    // its in-memory cache.
                    LkImageLoader.get().getFileCache().clear();
                    Utils.makeCenterToast(CONTEXT, "Image File Cache Cleared");
                    
                    RoundedListDialog.dismissOpenDialog();
                    
                }
                
            });
            
        }
        
        // The list is rebuilt on every call in a fixed order: rewards, find friends, enter code,
        // settings, then sign-out only when this is an LkActivity, and developer options only when
        // the current user is a team member.
        mMoreViews.clear();
        mMoreViews.add(mMyRewardsLabel);
        mMoreViews.add(mFindFriendsLabel);
        mMoreViews.add(mEnterCodeLabel);
        mMoreViews.add(mSettingsLabel);
        
        // Add the sign-out option if we are in the default feed
        if(this instanceof LkActivity){
            mMoreViews.add(mSignOutLabel);
        }
        
        if(this instanceof ProfileActivity){
        }
        
        // Only team members get the developer options entry.
        if(CurrentUser.get(true).isLkTeamMember()){
            mMoreViews.add(mDevOptsLabel);
        }
        
        // Open the dialog with our more views.
        RoundedListDialog.show(CONTEXT, mMoreViews, -1);
        
    }
    
    
    /**
     * Gets a view for a more-options menu.
     * 
     * @param id the resource ID of the string to set the view's title to.
     * @return the option view.
     */
    private View getMoreOptionView(int id){
        
        // Inflates with no parent, and the cast assumes the layout's root view is a TextView.
        TextView label = (TextView)(LayoutInflater.from(CONTEXT).inflate(R.layout.challenge_settings_item, null));
        label.setText(CONTEXT.getString(id));
        return label;
        
    }

}
