/*
 * An ArrayAdapter of users whose rows show a profile image, full name, and either a reward amount
 * or a relationship icon. When the keep-appending flag is on, one extra row is reported past the
 * last user and drawn as a loading indicator. Each added user is swapped for the instance returned
 * by UserManager.syncUser and observed, so any change to it redraws the list; remove and clear
 * detach that observer again. Row views carry a UserViewHolder in their tag, while the loader row
 * carries a String tag so it is never reused as a user row. Clicking a user row opens its profile,
 * with the position read back from the name label's tag.
 */
package com.dalnomex.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnomex.android.CurrentUser;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.ProfileActivity;
import com.dalnomex.android.R;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.datamanagers.UserManager;
import com.dalnomex.android.lazylist.ImageLoadable;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UsersAdapter extends ArrayAdapter<User> {
	
	private final LayoutInflater mInflater;
	private final Activity mActivity;
	/**
	 * Unboxed in getView and getCount, so it must not be null.
	 */
	private Boolean mKeepOnAppending;
	private View.OnClickListener mUserClickListener;
	/**
	 * One observer instance is shared by every user, so deleteObserver in remove and clear can
	 * find the same object that add registered.
	 */
	private final Observer mUserObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			UsersAdapter.this.notifyDataSetChanged();
		}
	};
	
	public UsersAdapter(Activity activity, List<User> users, Boolean keepOnAppending) {
		super(activity, R.layout.user, users);
		mActivity = activity;
		mInflater = activity.getLayoutInflater();
		mKeepOnAppending = keepOnAppending;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = convertView; 
		
		// The slot one past the real users is the loader row; with 3 users getCount is 4 and
		// position 3 is inflated as the progress bar.
		if (position == super.getCount() && mKeepOnAppending) {
			result = mInflater.inflate(R.layout.dot_loader_progressbar, null);
			result.setTag("loading");
		} else {
			UserViewHolder userViewHolder;
			
			// A String tag marks a recycled loader row, which has no holder, so a fresh user row
			// is inflated instead of casting the tag.
			if (result == null || result.getTag() instanceof String) {
				result = mInflater.inflate(R.layout.user, null);
				userViewHolder = new UserViewHolder(result);			
				result.setTag(userViewHolder);
			} else {
				userViewHolder = (UserViewHolder)result.getTag();
			}
			
			renderUser(userViewHolder, position);
			result.setOnClickListener(getUserClickListener());	
		}
				
		return result;
	}
	
	@Override
	public void add(User userToAdd) {
		
		// The instance returned by syncUser is the one stored and observed, and any change to it
		// redraws the whole list. The adapter registers its single observer at most once per user.
		User user = UserManager.syncUser(userToAdd);	
		
		user.addObserver(mUserObserver);
		
		super.add(user);
		
	}
	
	@Override
	public void remove(User user) {
		user.deleteObserver(mUserObserver);
		super.remove(user);
	}
	
	@Override
	public void clear() {
		// Uses size() rather than getCount() so the loader slot is never passed to getItem.
		for (int i = 0; i < size(); i++) {
			getItem(i).deleteObserver(mUserObserver);
		}
		super.clear();
	}
	
	@Override
	public int getCount() {
		// Adds the loader row when appending, e.g. 10 users report 11 rows.
		return (mKeepOnAppending ? (super.getCount() + 1) : super.getCount());
	}
	
	/**
	 * The count of real users, without the loader row.
	 */
	public int size() {
		return super.getCount();
	}
	
	public void setKeepOnAppending(Boolean keepOnAppending) {
		mKeepOnAppending = keepOnAppending;
	}
	
	private void renderUser(UserViewHolder userViewHolder, int position) {
		User user = getItem(position);
		
		// True when this image view last showed no user or a different user id, which is how a
		// recycled row is detected; the flag goes to ImageLoadable.
		Boolean firstRender = (userViewHolder.profileImage.getTag() == null || !userViewHolder.profileImage.getTag().equals(user.getId())); 
		
		// Image
		// Check if the listview has been recycled.			
		userViewHolder.profileImage.setTag(user.getId());
		// The click listener reads this position back to find which user was tapped.
		userViewHolder.fullNameLabel.setTag(position);
		
		ImageLoadable il = new ImageLoadable(user.getProfileImageUrl(), userViewHolder.profileImage, 0, false, firstRender);
		il.setDefaultCacheItemKey("missingActivityFeedImage");
		
		LkImageLoader.get().displayImageLoadable(il);
		
		// Full name
		userViewHolder.fullNameLabel.setText(user.getFullName());
		
		// Status icon
		// Reward Amount (if present)	
		if (user.getRewardAmount() != null) {
			userViewHolder.connectionIconImage.setVisibility(View.GONE);
			userViewHolder.rewardAmountLabel.setText(user.getRewardAmount().toString());
			userViewHolder.rewardAmountLabel.setVisibility(View.VISIBLE);
		} else {
			userViewHolder.rewardAmountLabel.setVisibility(View.GONE);
			// Relationship icon
			if (user.getId().equals(CurrentUser.get(true).getId())) { // User can't have a relationship with self
				userViewHolder.connectionIconImage.setImageDrawable(null);
			} else {
				userViewHolder.connectionIconImage.setImageResource(user.getRelationshipIconResource());
			}
			userViewHolder.connectionIconImage.setVisibility(View.VISIBLE);			
		}
			
	}
	
	/**
	 * Created lazily once and shared by all rows, since it finds the user through the clicked
	 * view's tag.
	 */
	private View.OnClickListener getUserClickListener() {
		if (mUserClickListener == null) {
			mUserClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {							
					if (v.getTag() instanceof UserViewHolder) {
						UserViewHolder uvh = (UserViewHolder)v.getTag();
						int position = (Integer)uvh.fullNameLabel.getTag();
						
						// Make sure the click is on a valid user
						if (position <= size() - 1) {
							User user = getItem(position);
							Intent profileActivityIntent = ProfileActivity.getStartIntent(mActivity, user.getId(), user.getFullName(), null, false);
							profileActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mActivity.startActivity(profileActivityIntent);
						}						
					}
					
				}
			};
		}
		return mUserClickListener;
	}
	
	/**
	 * Caches the four child views of a row so getView does not repeat the findViewById lookups on
	 * reuse.
	 */
	private static class UserViewHolder {
		protected final ImageView profileImage;
		protected final TextView fullNameLabel;
		protected final ImageView connectionIconImage;
		protected final TextView rewardAmountLabel;
		
		public UserViewHolder(View view) {
			profileImage = (ImageView)view.findViewById(R.id.user_profile_image);
			fullNameLabel = (TextView)view.findViewById(R.id.user_full_name_label);
			connectionIconImage = (ImageView)view.findViewById(R.id.user_connection_icon_image);	
			rewardAmountLabel = (TextView)view.findViewById(R.id.user_reward_amount_label);
		}	
	}

}
