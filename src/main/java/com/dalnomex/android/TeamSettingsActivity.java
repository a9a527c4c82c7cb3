/*
 * Shows one team's settings screen and reloads it on every resume. onResume loads the team through
 * TeamManager and renders it, then calls updateTeam, which requests the team again through
 * TeamController and re-renders the synced copy. renderTeamData copies the membership settings
 * into mSettings, sets visibility by role and privacy, wires the navigation and leave listeners,
 * and rebuilds the notification rows. Tapping a push or email icon flips the matching field in
 * mSettings, then sends the membership through updateSettings. The refresh menu item doubles as
 * the loading indicator, and the activity result stays RESULT_CANCELED unless leaving the team
 * succeeds.
 */
package com.dalnomex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.responses.MemberResponse;
import com.dalnomex.android.api.models.responses.TeamResponse;
import com.dalnomex.android.datamanagers.TeamManager;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.makeramen.rounded.RoundedImageView;

public class TeamSettingsActivity extends Activity implements LoadingIndicator, ApiHttpManager.NoResponseListener{
	public static final String EXTRA_TEAM_ID = "teamId";
	public static final int CHANGE_SETTINGS = 1112;
	
	private RoundedImageView mTeamIconImage;
	private TextView mTeamNameLabel;
	private TextView mMemberCountLabel;
	private TextView mChallengesLabel;
	private View mOffensesLayout;
	private TextView mOffenseCountLabel;
	private Button mEditButton;
	private Button mLeaveTeamButton;
	private LinearLayout mAdminLayout;
	private LinearLayout mNotificationsLayout;
	private View mInvitesLayout;
	private Team mTeam;
	private Team.Membership.TeamSettings mSettings;
	/**
	 * True while a leave request is pending; read by the dialog's confirm button.
	 */
	private boolean mLeavingInProgress = false;
	/**
	 * This menu item serves as the loading indicator, and onCreateOptionsMenu attaches it to the
	 * menu.
	 */
	private MenuRefreshItem mRefreshItem;
		
	public static Intent getStartIntent(Context c, int teamId) {
		return new Intent(c, TeamSettingsActivity.class)
		.putExtra(EXTRA_TEAM_ID, teamId);
	}
	
	public static void start(Context c, int teamId) {
		c.startActivity(getStartIntent(c, teamId));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("TeamSettingsActivity", "Init.", LkEvents.BREADCRUMB);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_settings);
		
		// This default makes a back or home exit report canceled; only a successful leave replaces
		// it with RESULT_OK.
		setResult(RESULT_CANCELED);
			
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.team_settings_actionbar_title));
		
		// Created here so it exists before onResume calls startLoadingIndicator.
		mRefreshItem = new MenuRefreshItem();
		
		mTeamIconImage = (RoundedImageView) this.findViewById(R.id.team_settings_team_icon_image);
		mTeamNameLabel = (TextView) this.findViewById(R.id.team_settings_team_name_label);
		mMemberCountLabel = (TextView) this.findViewById(R.id.team_settings_member_count_label);
		mChallengesLabel = (TextView) this.findViewById(R.id.team_settings_challenges_label);
		mOffensesLayout = this.findViewById(R.id.team_settings_offenses_layout);
		mOffenseCountLabel = (TextView) this.findViewById(R.id.team_settings_offenses_count_label);
		mEditButton = (Button) this.findViewById(R.id.team_settings_edit_button);
		mLeaveTeamButton = (Button) this.findViewById(R.id.team_settings_leave_team_button);
		mAdminLayout = (LinearLayout) this.findViewById(R.id.team_settings_admin_layout);
		mNotificationsLayout = (LinearLayout) this.findViewById(R.id.team_settings_notifications_layout);
		mInvitesLayout = this.findViewById(R.id.team_settings_invites_layout);
		
		mTeamIconImage.setCornerRadius(DimHelper.get().convertDPToPixels(18));
		mTeamIconImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
		mTeamIconImage.setBorderColor(getResources().getColor(R.color.grey_d8));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try { FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY); } catch(Exception e) { }
	}
		
	@Override
	public void onStop() {
		super.onStop();
		try { FlurryAgent.onEndSession(this); } catch(Exception e) { }
	}
	
	@Override
	public void onResume() {		
		LkEvents.log("TeamSettingsActivity", "Resumed.", LkEvents.BREADCRUMB);
		
		super.onResume();
	
		ApiHttpManager.ResponseListener<TeamResponse> listener = new ApiHttpManager.ResponseListener<TeamResponse>(this) {
			
			@Override
			public void onDataUpdate(ApiResponse<TeamResponse> res) {
				// On success the method returns without stopping the indicator, because updateTeam
				// starts a second request whose listener stops it. On failure the toast is shown
				// and the indicator stops here.
				if(res.isSuccessful() && res.getData().getTeam() != null){
					mTeam = res.getData().getTeam();
					renderTeamData();
					updateTeam();
					return;
				}else{
					Utils.makeCenterToast(TeamSettingsActivity.this, getString(R.string.team_settings_error_load_settings));
				}
				TeamSettingsActivity.this.stopLoadingIndicator();
			}
		};

		startLoadingIndicator();
		// If the extra is missing, the id requested is -1.
		TeamManager.getTeam(getIntent().getIntExtra(EXTRA_TEAM_ID, -1),listener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Pressing refresh fetches the team again through updateTeam.
		mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				updateTeam();			
			}
		});
		
		mRefreshItem.setLRPadding(7);
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing here leaves the result at RESULT_CANCELED.
			this.finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void startLoadingIndicator() {
		mRefreshItem.setLoadingState(true);
	}

	@Override
	public void stopLoadingIndicator() {
		mRefreshItem.setLoadingState(false);
	}

	/**
	 * Clears the spinner and the leave guard when a request gets no response, since no
	 * onDataUpdate will clear them.
	 */
	@Override
	public void onNoResponse() {
		mRefreshItem.setLoadingState(false);
		mLeavingInProgress = false;
	}
	
	private void renderTeamData() {
		if(mTeam != null) {
			// The notification rows display mSettings, and the toggle listeners flip its fields.
			mSettings  = mTeam.getMyMembership().getSettings();
			
			LkImageLoader.get().displayImageLoadable(new ImageLoadable(mTeam.getIcon().getSmallUrl(), mTeamIconImage, 0, false, true));
						
			mTeamNameLabel.setText(mTeam.getName());
			// Builds the label from a string resource, the member count and a closing parenthesis.
			// With 12 members it reads as that text followed by "12)".
			mMemberCountLabel.setText(getString(R.string.team_settings_members_concat) + 
					mTeam.getMembersCount() + ")");
			
			Team.Role role = mTeam.getMyMembership().getRole();
			// Only owners keep the admin layout and edit button. Nothing here makes them visible
			// again, so for owners the layout's own visibility applies.
			if(role != Team.Role.OWNER) {
				mAdminLayout.setVisibility(View.GONE);
				mEditButton.setVisibility(View.GONE);
			}
			
			// Invites are shown only for a team without an organization whose user is the owner or
			// whose privacy is PUBLIC. A plain member of a public team with no organization sees
			// them; an owner of a team in an organization does not.
			if(!mTeam.hasOrganization() && 
				(role == Team.Role.OWNER || (mTeam.getPrivacyLevelEnum() == Team.PrivacyLevel.PUBLIC))) {
				mInvitesLayout.setVisibility(View.VISIBLE);
			}
			else {
				mInvitesLayout.setVisibility(View.GONE);
			}
			
			// Listeners are set again on each render and read mTeam when clicked, so they follow
			// the latest loaded team.
			mEditButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CreateTeamActivity.start(TeamSettingsActivity.this, mTeam.getId(), -1);
				}
			});
			
			mMemberCountLabel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					TeamMembersActivity.start(TeamSettingsActivity.this, mTeam.getId());					
				}	
			});
			
			mChallengesLabel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ChallengesActivity.start(CONTEXT, mTeam.getId(), ChallengesActivity.SourceType.TEAM, false);
				}
			});
			
			mInvitesLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					TeamInvitesActivity.start(TeamSettingsActivity.this, mTeam.getId());
				}
			});
			
			// A null unread count is shown as "0".
			mOffenseCountLabel.setText((mTeam.getUnreadOffensesCount() != null)
					? mTeam.getUnreadOffensesCount().toString()
					: "0");
			
			mOffensesLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OffensesActivity.start(CONTEXT, OffensesActivity.ListType.TEAM, mTeam.getId());					
				}	
			});
			
			mLeaveTeamButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder adb = new AlertDialog.Builder(TeamSettingsActivity.this);
					adb.setTitle(getString(R.string.team_settings_dialog_resign_team));
					adb.setMessage(getString(R.string.team_settings_dialog_resign_desc));
					// A null listener means Cancel only dismisses the dialog.
					adb.setNegativeButton(getString(R.string.generic_cancel), null);
					adb.setPositiveButton(getString(R.string.team_settings_dialog_resign), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Guards against a second tap sending another leave request. It is
							// cleared when the reply arrives, when no reply arrives or when leave
							// throws before sending.
							if(!mLeavingInProgress) {
								mLeavingInProgress = true;
								try {
									TeamController.leave(new ApiHttpManager.ResponseListener<MemberResponse>(TeamSettingsActivity.this) {
										@Override
										public void onDataUpdate(ApiResponse<MemberResponse> res) {
											// Cleared before checking the result so a failed leave
											// can be tried again.
											mLeavingInProgress = false;
											if(res.isSuccessful()) {
												Utils.makeCenterToast(TeamSettingsActivity.this, getString(R.string.team_settings_you_resigned));
												// RESULT_OK tells the caller the user left the team,
												// and finishing closes a screen for a team they no
												// longer belong to.
												TeamSettingsActivity.this.setResult(RESULT_OK);
												TeamSettingsActivity.this.finish();
											}
											else {
												// Shows the server's own error message when one is
												// present, otherwise a generic resign error.
												if(res.getData().getError() != null) {
													Utils.makeCenterToast(TeamSettingsActivity.this, res.getData().getError().getMessage());
												}
												else {
													Utils.makeCenterToast(TeamSettingsActivity.this, getString(R.string.team_settings_error_resigning));
												}
											}
										}
									}, mTeam);
								} catch (Exception e) {
									mLeavingInProgress = false;
								}
							}
						}
					});
					adb.show();
				}
			});
			
			// Notification rows are rebuilt from the new mSettings each time the team is rendered.
			renderNotificationsSection();
		}
		else {
			// A null team cannot be shown, so the screen closes after the toast.
			Utils.makeCenterToast(this, getString(R.string.team_settings_error_load_team));
			this.finish();
		}
	}
	
	private void renderNotificationsSection() {
		// Old rows are removed first so repeated renders do not stack duplicates. When mSettings
		// is null the section stays empty.
		mNotificationsLayout.removeAllViews();
		
		if(mSettings != null) {
			// All four setting types support both push and email. Each row starts from the current
			// pair of push and email values.
			renderNotificationItem(Team.TeamSettingType.BROADCASTS, true, true, mSettings.getPushBroadcasts(), mSettings.getEmailBroadcasts());
			renderNotificationItem(Team.TeamSettingType.NEW_POSTS, true, true, mSettings.getPushNewPosts(), mSettings.getEmailNewPosts());
			renderNotificationItem(Team.TeamSettingType.NEW_MEMBERS, true, true, mSettings.getPushNewMembers(), mSettings.getEmailNewMembers());
			renderNotificationItem(Team.TeamSettingType.TEAM_CHANGES, true, true, mSettings.getPushTeamChanges(), mSettings.getEmailTeamChanges());
		}
	}
	
	private void renderNotificationItem(Team.TeamSettingType type, boolean supportsPush, boolean supportsEmail,
			boolean pushEnabled, boolean emailEnabled) {
		// Inflating against the parent without attaching gives the row the layout params of
		// mNotificationsLayout. The row is added at the end.
		View item = getLayoutInflater().inflate(R.layout.settings_notification, mNotificationsLayout, false);
		
		TextView nameTV = (TextView) item.findViewById(R.id.settings_notification_item_name_label);
		nameTV.setText(type.getFriendlyName(TeamSettingsActivity.this));
				
		ImageView pushIV = (ImageView) item.findViewById(R.id.settings_notification_item_push_image);
		if(supportsPush) {
			setPushResource(pushIV, pushEnabled);
			// The tag holds the setting type so the shared click listener knows which field to
			// flip.
			pushIV.setTag(type);
			pushIV.setOnClickListener(getPushClickListener());
		}
		else {
			// An unsupported channel is disabled and hidden but keeps its space.
			pushIV.setEnabled(false);
			pushIV.setVisibility(View.INVISIBLE);
		}
		
		ImageView emailIV = (ImageView) item.findViewById(R.id.settings_notification_item_email_image);
		if(supportsEmail) {
			setEmailResource(emailIV, emailEnabled);
			emailIV.setTag(type);
			emailIV.setOnClickListener(getEmailClickListener());			
		}
		else {
			emailIV.setEnabled(false);
			emailIV.setVisibility(View.INVISIBLE);
		}
		
		
		mNotificationsLayout.addView(item);
	}

	private void setPushResource(ImageView v, Boolean selected) {
		v.setImageResource(selected
				? R.drawable.settings_phone_selected
				: R.drawable.settings_phone);
	}

	private void setEmailResource(ImageView v, Boolean selected) {
		v.setImageResource(selected
				? R.drawable.settings_email_selected
				: R.drawable.settings_email);
	}
	
	private View.OnClickListener getPushClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The assignment inside each setter call captures the new value. For example, push
				// broadcasts at true becomes false, and the icon switches to the unselected phone
				// image.
				boolean toggle = false;
				Team.TeamSettingType type = (Team.TeamSettingType) v.getTag();

				switch (type) {
				case BROADCASTS:
					mSettings.setPushBroadcasts(toggle = !mSettings.getPushBroadcasts());
					break;

				case NEW_POSTS:
					mSettings.setPushNewPosts(toggle = !mSettings.getPushNewPosts());
					break;
					
				case NEW_MEMBERS:
					mSettings.setPushNewMembers(toggle = !mSettings.getPushNewMembers());
					break;
					
				case TEAM_CHANGES:
					mSettings.setPushTeamChanges(toggle = !mSettings.getPushTeamChanges());
					break;

				// An unmatched type only logs and returns, without changing the icon or sending a
				// request.
				default:
					LkLog.d("Team Settings", "No name matched (pushClickListener), better look into that");
					return;
				}
				
				// The icon updates before the server replies. A failed save shows a toast, but the
				// flipped value and icon stay as they are.
				setPushResource((ImageView) v, toggle);
				updateSettings();
			}
		};
	}
	
	private View.OnClickListener getEmailClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the push listener, working on the email fields and email icons.
				boolean toggle = false;
				Team.TeamSettingType type = (Team.TeamSettingType) v.getTag();
				
				switch (type) {
				case BROADCASTS:
					mSettings.setEmailBroadcasts(toggle = !mSettings.getEmailBroadcasts());
					break;
					
				case NEW_POSTS:
					mSettings.setEmailNewPosts(toggle = !mSettings.getEmailNewPosts());
					break;
					
				case NEW_MEMBERS:
					mSettings.setEmailNewMembers(toggle = !mSettings.getEmailNewMembers());
					break;
					
				case TEAM_CHANGES:
					mSettings.setEmailTeamChanges(toggle = !mSettings.getEmailTeamChanges());
					break;
					
				default:
					LkLog.d("Team Settings", "No name matched (EmailClickListener), better look into that");
					return;
				}

				// As with push, the icon changes immediately and the whole membership is sent.
				setEmailResource((ImageView) v, toggle);
				updateSettings();
			}
		};
	}
	
	/**
	 * Requests the team by the intent's id and passes the response team through
	 * TeamManager.syncTeam before rendering. On failure it shows the save-changes error text. Both
	 * onResume and the refresh item call this method.
	 */
	public void updateTeam(){
		ApiHttpManager.ResponseListener<TeamResponse> listener = new ApiHttpManager.ResponseListener<TeamResponse>(this) {
			
			@Override
			public void onDataUpdate(ApiResponse<TeamResponse> res) {
				if(res.isSuccessful()){
					mTeam = TeamManager.syncTeam(res.getData().getTeam());
					renderTeamData();
				}else{
					Utils.makeCenterToast(TeamSettingsActivity.this, getString(R.string.team_settings_error_save_changes));
				}
				TeamSettingsActivity.this.stopLoadingIndicator();
			}
		};

		startLoadingIndicator();
		TeamController.request(listener, getIntent().getIntExtra(EXTRA_TEAM_ID, -1));
	}
	
	private void updateSettings(){
		ApiHttpManager.ResponseListener<TeamResponse> listener = new ApiHttpManager.ResponseListener<TeamResponse>(this) {
			
			@Override
			public void onDataUpdate(ApiResponse<TeamResponse> res) {
				// A null response is handled as a failed save as well.
				if(res == null || !res.isSuccessful()){
					Utils.makeCenterToast(TeamSettingsActivity.this, getString(R.string.team_settings_error_save_changes));
				}
				TeamSettingsActivity.this.stopLoadingIndicator();
			}

		};
		
		startLoadingIndicator();
		// Each toggle sends mTeam, so one request goes out per tap.
		TeamController.updateMyMembership(listener, mTeam, false);
	}
}
