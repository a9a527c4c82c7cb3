/*
 * Shows a paged list of suggested teams, each row with an avatar, a name and a join toggle, and
 * leads on to SuggestedPeopleActivity through a Next action. onCreate sets up a
 * SuggestedTeamsListView with an ApiQueryListener backed by TeamController and a render listener
 * that binds each Team through SuggestedTeamViewHolder. It then broadcasts the finish-signup
 * intent and starts loading. A row tap sends a join or leave request based on the team's current
 * state, and mPendingTeams holds the team until a response or no-response callback arrives so that
 * repeated taps are ignored. Back and home both finish with the reverse slide animation.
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

import java.util.HashSet;
import java.util.Set;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.responses.MemberResponse;
import com.dalnomex.android.api.models.responses.TeamsResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;
import com.makeramen.rounded.RoundedImageView;

import org.holoeverywhere.widget.Button;

public class SuggestedTeamsActivity extends Activity {
	/**
	 * Page size sent to requestSuggested; the perPage argument passed to requestAll is ignored.
	 */
	final private int RESULTS_PER_PAGE = 20;

	// Teams with a join or leave request still waiting for its response.
	private final Set<Team> mPendingTeams = new HashSet<Team>();

	// Views
	private SuggestedTeamsListView mListView;

	/**
	 * Opens this screen from any Context; the intent carries no extras.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, SuggestedTeamsActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("SuggestedTeamsActivity", "Init.", LkEvents.BREADCRUMB);

		super.onCreate(savedInstanceState);

		mListView = new SuggestedTeamsListView(this);
		mListView.setBackgroundResource(R.color.grey_ec);
		setContentView(mListView);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.suggested_teams_actionbar_title));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		Bundle bundle = new Bundle();
		bundle.putBoolean("suggested", true);
		
		mListView.setApiListener(new ApiQueryListener<TeamsResponse>() {
			@Override
			public void requestAll(
					ApiHttpManager.ResponseListener<TeamsResponse> responseListener,
					int perPage, int page) {
				TeamController.requestSuggested(responseListener, RESULTS_PER_PAGE, page);
			}

			@Override
			public void search(ApiHttpManager.ResponseListener<TeamsResponse> responseListener,
					String searchText, int perPage, int page) {

			}
		});

		mListView
				.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<Team>() {

					@Override
					public View onRenderView(int position, final Team team,
							View convertView, ViewGroup viewGroup) {
						// Same image rule as the people list: fresh rows and rows rebound to a new
						// position pass loadImage true.
						boolean loadImage = false;
						View view;
						if (convertView == null) {
							view = getLayoutInflater().inflate(
									R.layout.suggested_team_item);
							loadImage = true;
						} else {
							view = convertView;
							if (view.getTag() == null
									|| !view.getTag().equals(position)) {
								loadImage = true;
							}
						}
						// The tag is read by the loadImage check above and by the sameRow check in
						// the join callback.
						view.setTag(position);

						final SuggestedTeamViewHolder holder = new SuggestedTeamViewHolder(
								view);

						holder.nameLabel.setText(team.getName());
						holder.avatarImage.setImageBitmap(null);
						// A 20dp corner radius and a 1dp grey border are applied on every bind,
						// because recycled rows share one avatar view.
						holder.avatarImage.setCornerRadius(DimHelper.get()
								.convertDPToPixels(20));
						holder.avatarImage.setBorderWidth(DimHelper.get()
								.convertDPToPixels(1));
						holder.avatarImage.setBorderColor(getResources()
								.getColor(R.color.grey_cf));
						// The avatar's own click handler opens the team page instead of toggling
						// membership.
						holder.avatarImage
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										TeamActivity.start(
												SuggestedTeamsActivity.this,
												team.getId(), false);
									}
								});
						// The avatar uses the icon's medium URL.
						final String url = team.getIcon().getMediumUrl();
						LkImageLoader.get().displayImageLoadable(
								new ImageLoadable(url, holder.avatarImage, 0, false, loadImage));

						if (team.hasJoined()) {
							holder.joinImage
									.setImageResource(R.drawable.sharing_checkmark);

						} else {
							holder.joinImage
									.setImageResource(R.drawable.teaminvites_plus_icon);
						}
						// Set join listener.
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Set.add returns false when the team already has a request in
								// flight, so a second tap before the response does nothing.
								if (!mPendingTeams.add(team)) {
									return;
								}
								// The icon is found from the clicked row, and the response updates
								// it only while that row still shows this position.
								final View row = v;
								// The row tag is captured so the callback can skip icon changes on
								// a row that has since been rebound.
								final Object rowTag = v.getTag();
								final ImageView joinIcon = (ImageView) v
										.findViewById(R.id.suggested_team_join_image);
								ApiHttpManager.ResponseListener<MemberResponse> listener = new ApiHttpManager.ResponseListener<MemberResponse>(
										SuggestedTeamsActivity.this) {
									@Override
									public void onDataUpdate(
											ApiResponse<MemberResponse> res) {
										// Removing the team first lets it be tapped again,
										// whatever the response was.
										mPendingTeams.remove(team);
										// A mismatched tag means the row now shows another team,
										// so only the Team model is updated.
										final boolean sameRow = rowTag.equals(row.getTag());
										if (res.isSuccessful()) {
											// setJoined is called only after the response, so
											// hasJoined still holds the pre-request state here and
											// false means the request was a join.
											if (!team.hasJoined()) {
												LkLog.d("SUGGESTED TEAMS", "Adding membership for Team: " + team.getName());
												if (sameRow) joinIcon.setImageResource(R.drawable.sharing_checkmark);
												team.setJoined(true);
												
											} else {
												if (sameRow) joinIcon.setImageResource(R.drawable.teaminvites_plus_icon);
												team.setJoined(false);
											}
											
										} else {
											// A failed join shows the maximum-teams dialog and a
											// failed leave shows a toast; in both cases the icon
											// goes back to its pre-tap state and the Team is left
											// unchanged.
											if (!team.hasJoined()) {
												if (sameRow) joinIcon.setImageResource(R.drawable.teaminvites_plus_icon);
												Utils.showLkDialog(
														SuggestedTeamsActivity.this,
														getString(R.string.suggested_teams_dialog_maxed_out),
														getString(R.string.suggested_teams_dialog_maximum_teams));
											} else {
												if (sameRow) joinIcon.setImageResource(R.drawable.sharing_checkmark);
												Utils.makeCenterToast(
														SuggestedTeamsActivity.this,
														getString(R.string.suggested_teams_error_unable_to_leave));
											}
										}
									}

									@Override
									public void onNoResponse() {
										// Frees the team when no response arrives, so it does not
										// stay blocked in mPendingTeams.
										mPendingTeams.remove(team);
									}
								};
								// Update the view.
								joinIcon.setImageResource(R.drawable.sharing_checkmark_disabled);
								// Join or leave is chosen from the same hasJoined state that the
								// callback reads afterwards.
								if (!team.hasJoined()) {
									TeamController.join(listener, team);
								} else {
									TeamController.leave(listener, team);
								}

							}
						});
						return view;
					}
				});
		// Finish Signup Activities
		sendBroadcast(new Intent("com.android.dalnomex.FINISH_SIGNUP"));
		// Loading begins once both listeners are in place.
		mListView.startLoading();
	}

	@Override
	public void onResume() {
		LkEvents.log("SuggestedTeamsActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the reverse slide after finishing, matching the forward slide used when entering
		// the next screen.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Add the next button to the action bar
		MenuItem nextMenuItem = menu.add("Next");
		nextMenuItem.setActionView(R.layout.signup_next_button);
		nextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		Button nextButton = (Button) nextMenuItem.getActionView()
				.findViewById(R.id.signupNextButton);
		// The Next button gets the Roboto Regular typeface here; the people screen leaves its
		// button font as it is.
		nextButton.setTypeface(Utils.getRobotoRegular(this));
		nextButton.setOnClickListener(getNextButtonListener());

		return true;
	}

	/**
	 * All options menu item click events are handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up/home finishes with the same reverse slide as Back; any other item is reported as not
		// handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			SuggestedTeamsActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		default:
			return false;
		}
	}

	private View.OnClickListener getNextButtonListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the suggested people screen without finishing this one, so Back returns
				// here.
				SuggestedPeopleActivity
						.start(SuggestedTeamsActivity.this);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		};
	}

	/**
	 * Binds InfiniteListView to Team items and TeamsResponse pages; the constructors only forward
	 * to the base class.
	 */
	public class SuggestedTeamsListView extends
			InfiniteListView<Team, TeamsResponse> {
		public SuggestedTeamsListView(Context context) {
			super(context);
		}

		public SuggestedTeamsListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SuggestedTeamsListView(Context context, AttributeSet attrs,
				int defaultStyle) {
			super(context, attrs, defaultStyle);
		}
	}

	/**
	 * Looks up the avatar, name and join views of the suggested_team_item layout once per bind.
	 */
	public class SuggestedTeamViewHolder {
		protected RoundedImageView avatarImage;
		protected TextView nameLabel;
		protected ImageView joinImage;

		public SuggestedTeamViewHolder(View view) {
			super();

			avatarImage = (RoundedImageView) view
					.findViewById(R.id.suggested_team_avatar_image);
			nameLabel = (TextView) view
					.findViewById(R.id.suggested_team_name_label);
			joinImage = (ImageView) view
					.findViewById(R.id.suggested_team_join_image);
		}
	}

}
