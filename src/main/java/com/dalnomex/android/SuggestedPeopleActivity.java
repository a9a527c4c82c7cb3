/*
 * Shows a paged list of suggested users, each row with a profile picture, a name and a follow
 * toggle, plus a Next action that opens LkActivity in a fresh task. onCreate builds a
 * SuggestedPeopleListView and gives it two listeners: an ApiQueryListener that fetches pages
 * through ConnectionsController, and a render listener that binds each User into a recycled row
 * through UserViewHolder. Both listeners must be set before startLoading begins fetching. Tapping
 * a row sends a follow or unfollow request chosen from the user's current state. The response
 * updates the User, and it changes the row's icon only if the row still shows the same position.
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.ConnectionsController;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.api.models.responses.UsersResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;
import com.makeramen.rounded.RoundedImageView;

import org.holoeverywhere.widget.Button;

public class SuggestedPeopleActivity extends Activity {
	/**
	 * Page size sent to requestSuggestedFriends; requestAll always passes this value and ignores
	 * the perPage argument the list view hands it.
	 */
	final private int RESULTS_PER_PAGE = 20;

	// Views
	private SuggestedPeopleListView mListView;

	/**
	 * Opens this screen from any Context; the intent carries no extras.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, SuggestedPeopleActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("SuggestedPeopleActivity", "Init.", LkEvents.BREADCRUMB);

		super.onCreate(savedInstanceState);

		mListView = new SuggestedPeopleListView(this);
		mListView.setBackgroundResource(R.color.grey_ec);
		setContentView(mListView);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.suggested_people_actionbar_title));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		Bundle bundle = new Bundle();
		bundle.putString("type", "suggested");

		mListView.setApiListener(new ApiQueryListener<UsersResponse>() {
			@Override
			public void requestAll(
					ApiHttpManager.ResponseListener<UsersResponse> responseListener,
					int perPage, int page) {
				// Only the page number comes from the list view, so a page size other than
				// RESULTS_PER_PAGE cannot be requested from here.
				ConnectionsController.requestSuggestedFriends(
						responseListener, RESULTS_PER_PAGE, page, null);
			}

			@Override
			public void search(
					ApiHttpManager.ResponseListener<UsersResponse> responseListener,
					String searchText, int perPage, int page) {

			}
		});

		mListView
				.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<User>() {

					@Override
					public View onRenderView(int position, final User user,
							View convertView, ViewGroup viewGroup) {
						// loadImage is true for a freshly inflated row or for a recycled row that
						// last showed a different position, and it is passed on to ImageLoadable.
						// Example: a row tagged 3 reused for position 7 gives true, while the same
						// row bound again to position 3 gives false.
						boolean loadImage = false;
						View view;
						if (convertView == null) {
							view = getLayoutInflater().inflate(
									R.layout.team_member_item);
							loadImage = true;
						} else {
							view = convertView;
							if (view.getTag() == null
									|| !view.getTag().equals(position)) {
								loadImage = true;
							}
						}
						// The position tag is what the loadImage check above and the click
						// callback's sameRow check compare against, so it must be set on every
						// bind.
						view.setTag(position);

						// A new holder is built on each bind by id lookups; nothing is cached on
						// the row.
						final UserViewHolder holder = new UserViewHolder(view);
						// The shared team_member_item layout has a category header that this list
						// hides, and its moderate image serves as the follow toggle.
						holder.categoryLabel.setVisibility(View.GONE);
						holder.categoryDivider.setVisibility(View.GONE);
						holder.addImage.setVisibility(View.VISIBLE);

						holder.nameLabel.setText(user.getFullName());
						// Clears the previous bitmap so a recycled row does not show another
						// user's picture while the new one loads.
						holder.profilePicImage.setImageBitmap(null);
						holder.profilePicImage.setCornerRadius(0);
						holder.profilePicImage.setBorderWidth(DimHelper.get()
								.convertDPToPixels(1));
						holder.profilePicImage.setBorderColor(getResources()
								.getColor(R.color.grey_cf));
						// The picture has its own click handler, so tapping it opens the profile
						// rather than reaching the row's follow listener.
						holder.profilePicImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ProfileActivity.start(
										SuggestedPeopleActivity.this,
										user.getId(),
										user.getFullName(),
										null,
										false);
							}
						});
						final String url = user.getProfileImage().getSmallUrl();
						LkImageLoader.get().displayImageLoadable(
								new ImageLoadable(url, holder.profilePicImage, 0, false, loadImage));
						
						// The icon mirrors the follow state stored on the User, which the click
						// callback updates on success.
						if (user.isFollowedByMe()) {
							holder.addImage.setImageResource(R.drawable.sharing_checkmark);
						
						} else {
							holder.addImage.setImageResource(R.drawable.teaminvites_plus_icon);
						}
						
						// Set follow listener.
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The icon is found from the clicked row itself, and the callback
								// updates it only while that row still shows this position.
								final View row = v;
								// The tag is captured at click time so the callback can later tell
								// whether this row has been rebound to another position.
								final Object rowTag = v.getTag();
								final ImageView inviteIcon = (ImageView) v
										.findViewById(R.id.team_member_moderate_image);
								
								// Determine the intended action.
								ConnectionsController.Action selectedAction;
								// The action is fixed from the state at click time, and the
								// callback uses it to decide which icon and which message apply.
								if (user.isFollowedByMe()) {
									selectedAction = ConnectionsController.Action.UNFOLLOW;
								} else {
									selectedAction = ConnectionsController.Action.FOLLOW;
								}
								
								final ConnectionsController.Action action = selectedAction;
								
								ApiHttpManager.ResponseListener<UserResponse> listener = new ApiHttpManager.ResponseListener<UserResponse>(
										SuggestedPeopleActivity.this) {

									@Override
									public void onDataUpdate(
											ApiResponse<UserResponse> res) {
										// If the row was recycled while the request was pending,
										// the tags differ and the icon is left alone, but the User
										// is still updated so the next bind draws it correctly.
										// Example: a tap at position 4, then a scroll that rebinds
										// the row to 12, gives sameRow false.
										final boolean sameRow = rowTag.equals(row.getTag());
										// On success the icon and the stored follow status both
										// switch to the new state.
										if (res.isSuccessful()) {
											if (action == ConnectionsController.Action.FOLLOW) {
												if (sameRow) inviteIcon
														.setImageResource(R.drawable.sharing_checkmark);
												user.setFollowedByMeStatus("confirmed");
												
											} else {
												if (sameRow) inviteIcon
														.setImageResource(R.drawable.teaminvites_plus_icon);
												user.setFollowedByMeStatus("unconfirmed");
											}

										} else {
											// On failure the User is left unchanged, and the icon
											// is put back to what it showed before the disabled
											// checkmark.
											if (action == ConnectionsController.Action.FOLLOW) {
												if (sameRow) inviteIcon
														.setImageResource(R.drawable.teaminvites_plus_icon);
												Utils.makeCenterToast(
														SuggestedPeopleActivity.this,
														getString(R.string.suggested_people_error_unable_to_follow));
											} else {
												if (sameRow) inviteIcon
														.setImageResource(R.drawable.sharing_checkmark);
												Utils.makeCenterToast(
														SuggestedPeopleActivity.this,
														getString(R.string.suggested_people_error_unable_to_unfollow));
											}
										}
									}
								};

								// Update the view.
								inviteIcon.setImageResource(R.drawable.sharing_checkmark_disabled);
								// The disabled checkmark set just above stays until onDataUpdate
								// replaces it; the action is sent in its JSON form.
								ConnectionsController.update(listener, user, selectedAction.getJsonRep());
							}
						});
						return view;
					}
				});
		// Loading starts only after both listeners are set, because fetching and row rendering go
		// through them.
		mListView.startLoading();
	}

	@Override
	public void onResume() {
		LkEvents.log("SuggestedPeopleActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Next item uses a custom action view, so its clicks go to the button's listener and
		// never reach onOptionsItemSelected.
		super.onCreateOptionsMenu(menu);

		// Add the next button to the action bar
		MenuItem nextMenuItem = menu.add("Next");
		nextMenuItem.setActionView(R.layout.signup_next_button);
		nextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		Button nextButton = (Button) nextMenuItem.getActionView()
				.findViewById(R.id.signupNextButton);
		nextButton.setOnClickListener(getNextButtonListener());

		return true;
	}

	/**
	 * All options menu item click events are handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up/home finishes this screen; any other item is reported as not handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			SuggestedPeopleActivity.this.finish();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Builds the listener for the Next button added in onCreateOptionsMenu.
	 */
	private View.OnClickListener getNextButtonListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// overridePendingTransition must directly follow the start call to apply the
				// slide-in animation to this transition. LkActivity starts a fresh task, so the
				// sign-up screens do not stay behind it.
				startActivity(new Intent(SuggestedPeopleActivity.this, LkActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		};
	}

	/**
	 * Binds InfiniteListView to User items and UsersResponse pages; the constructors only forward
	 * to the base class.
	 */
	public class SuggestedPeopleListView extends
			InfiniteListView<User, UsersResponse> {
		public SuggestedPeopleListView(Context context) {
			super(context);
		}

		public SuggestedPeopleListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SuggestedPeopleListView(Context context, AttributeSet attrs,
				int defaultStyle) {
			super(context, attrs, defaultStyle);
		}
	}

	/**
	 * Looks up the row views of the team_member_item layout by id once per bind.
	 */
	public class UserViewHolder {
		protected TextView categoryLabel;
		protected View categoryDivider;
		protected RoundedImageView profilePicImage;
		protected TextView nameLabel;
		protected ImageView addImage;
		protected View bottomDivider;
		
		public UserViewHolder(View view) {
			super();
			
			categoryLabel =
					(TextView) view.findViewById(R.id.team_member_category_label);
			categoryDivider =
					view.findViewById(R.id.team_member_category_divider);
			profilePicImage =
					(RoundedImageView) view.findViewById(R.id.team_member_profile_pic_image);
			nameLabel =
					(TextView) view.findViewById(R.id.team_member_name_label);
			addImage =
					(ImageView) view.findViewById(R.id.team_member_moderate_image);
			bottomDivider =
					view.findViewById(R.id.suggested_team_bottom_divider);
		}
	}
}
