/*
 * Base fragment activity that closes itself on a session-finish broadcast and, while in the
 * foreground, shows a badge dialog for each complete new-badge broadcast. The finish receiver
 * lives from onCreate to onDestroy and the badge receiver from onResume to onPause, each
 * registered and unregistered in matched pairs.
 */
package com.dalnomex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dalnomex.android.views.BadgeDialog;

public class FragmentActivity extends android.support.v4.app.FragmentActivity {
	private BroadcastReceiver mFinishReceiver;
	/**
	 * Read in both onCreate and onDestroy; useFinishReceiver must be called before this class's
	 * onCreate runs and not changed afterwards, or registering and unregistering would not match.
	 */
	private boolean mUseFinishReceiver = true;
	private BroadcastReceiver mBadgeReceiver;
	
	@Override
	protected void onCreate(Bundle data) {
		super.onCreate(data);
		
		if(mUseFinishReceiver) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dalnomex.android.FINISH_SESSION");
			
			mFinishReceiver = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) {
					FragmentActivity.this.finish();
				}
	        	
	        };
	        
	        registerReceiver(mFinishReceiver, intentFilter);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mUseFinishReceiver) {
			unregisterReceiver(mFinishReceiver);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter badgeFilter = new IntentFilter();
		badgeFilter.addAction("com.dalnomex.android.NEW_BADGE");
		
		mBadgeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int userId = intent.getIntExtra("userId", -1);
				String badgeSlug = intent.getStringExtra("badgeSlug");
				String badgeUrl = intent.getStringExtra("badgeUrl");
				String badgeTitle = intent.getStringExtra("badgeTitle");
				
				// The dialog is shown only when a user id was supplied and none of slug, URL or
				// title is flagged by Utils.hasNoValue; otherwise the broadcast is ignored.
				if(userId != -1 && Utils.hasNoValue(badgeSlug) == false && Utils.hasNoValue(badgeUrl) == false && Utils.hasNoValue(badgeTitle) == false) {
					BadgeDialog.showBadgeDialog(FragmentActivity.this, userId, badgeSlug, badgeUrl, badgeTitle);
				}
			}
        	
        };
        
        // Only senders holding BadgeDialog.BADGE_PERMISSION can deliver this broadcast.
        registerReceiver(mBadgeReceiver, badgeFilter, BadgeDialog.BADGE_PERMISSION, null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		unregisterReceiver(mBadgeReceiver);
	}
	
	public void useFinishReceiver(boolean value) {
		mUseFinishReceiver = value;
	}
}
