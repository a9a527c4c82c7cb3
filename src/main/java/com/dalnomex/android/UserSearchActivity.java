/*
 * Shows a searchable, paged list of users and opens a user's profile when a row is tapped.
 * onCreate gives the SearchActivity base two listeners. One sends search queries to UserController
 * and leaves the no-query request empty. The other builds each row through a view holder kept in
 * the row's tag. renderUser fills a row, reloading the image and name only when the row now shows
 * a different user, and onStart and onStop bracket a Flurry analytics session.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.UsersResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;

public class UserSearchActivity extends SearchActivity<User, UsersResponse> {
	/**
	 * Caches a row's child views so that recycled rows skip findViewById; it is stored as the row
	 * view's tag.
	 */
	private static class UserViewHolder {
		protected final ImageView profileImageImage;
		protected final TextView fullNameLabel;
		protected final ImageView connectionIconImage;
		protected final TextView rewardAmountLabel;

		public UserViewHolder(View view) {
			profileImageImage = (ImageView) view.findViewById(R.id.user_profile_image);
			fullNameLabel = (TextView) view.findViewById(R.id.user_full_name_label);
			connectionIconImage = (ImageView) view.findViewById(R.id.user_connection_icon_image);
			rewardAmountLabel = (TextView) view.findViewById(R.id.user_reward_amount_label);
		}
	}

	/**
	 * Page size sent with every search request.
	 */
	private final int RESULTS_PER_PAGE = 20;

	public static void start(Context context) {
		Intent intent = new Intent(context, UserSearchActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("UserSearchActivity", "Init.", LkEvents.BREADCRUMB);

		super.onCreate(savedInstanceState);
		// Set custom query listener.
		setApiQueryListener(new ApiQueryListener<UsersResponse>() {
			@Override
			public void requestAll(ApiHttpManager.ResponseListener<UsersResponse> responseListener, int resultsPerPage, int page) {
				// Do nothing.
			}

			@Override
			public void search(ApiHttpManager.ResponseListener<UsersResponse> responseListener, String query, int resultsPerPage, int page) {
				// The page size always comes from RESULTS_PER_PAGE (20), whatever resultsPerPage
				// the caller passes.
				UserController.search(responseListener, query, RESULTS_PER_PAGE, page);
			}
		});
		// Set custom render override.
		setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<User>() {
			@Override
			public View onRenderView(int i, final User user, View convertView, ViewGroup viewGroup) {
				UserViewHolder holder = null;
				// A null convertView means there is no recycled row, so one is inflated and given
				// a new holder; otherwise the holder stored in its tag is reused.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.user, null);
					holder = new UserViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (UserViewHolder) convertView.getTag();
				}
				renderUser(holder, user, i);

				// The listener is set again on every render, so a recycled row opens the profile
				// of the user it now shows rather than the one it showed before.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag() instanceof UserViewHolder) {
							ProfileActivity.start(UserSearchActivity.this, user.getId(), user.getFullName(), null, false);
						}
					}
				});

				return convertView;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics exceptions are swallowed so they cannot break the activity lifecycle.
		try {
			FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
		} catch (Exception e) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		LkEvents.log("UserSearchActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();
	}

	private void renderUser(UserViewHolder holder, User user, int i) {
		// The image view's tag holds the id of the user last drawn into this row. For example, a
		// recycled row tagged 7 that now shows user 9 counts as a first render, while redrawing
		// user 7 skips the image reload and the name update.
		Boolean firstRender = holder.profileImageImage.getTag() == null || !holder.profileImageImage.getTag().equals(user.getId());
		holder.profileImageImage.setTag(user.getId());
		holder.fullNameLabel.setTag(i);

		if (firstRender) {
			LkImageLoader.get().displayImageLoadable(new ImageLoadable(user.getProfileImageUrl(), holder.profileImageImage));
			holder.fullNameLabel.setText(user.getFullName());
		}

		// A reward amount takes the place of the connection icon; without one, the icon is shown
		// instead.
		if (user.getRewardAmount() != null) {
			holder.connectionIconImage.setVisibility(View.GONE);
			holder.rewardAmountLabel.setText(user.getRewardAmount().toString());
			holder.rewardAmountLabel.setVisibility(View.VISIBLE);
		} else {
			holder.rewardAmountLabel.setVisibility(View.GONE);

			// The signed-in user's own row gets an empty icon rather than a relationship icon.
			if (user.getId().equals(CurrentUser.get(true).getId())) {
				holder.connectionIconImage.setImageDrawable(null);
			} else {
				holder.connectionIconImage.setImageResource(user.getRelationshipIconResource());
			}

			holder.connectionIconImage.setVisibility(View.VISIBLE);
		}
	}
}
