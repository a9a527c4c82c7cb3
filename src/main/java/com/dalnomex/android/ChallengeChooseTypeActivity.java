/*
 * Lets the user pick who takes part in a challenge: only their own team's members, other teams, or
 * subteams. The team id, slug, name, subteam flag, earlier participants and earlier type all
 * arrive as intent extras. Choosing the member option returns at once; the team and subteam
 * options open ChallengeChooseParticipantsActivity for a result. onActivityResult then passes that
 * result back unchanged. A shared flag stops the team options from responding once the member
 * option has been tapped.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.models.ChallengeParticipant;
import com.dalnomex.android.views.ChallengeTypeView;

import java.util.ArrayList;

public class ChallengeChooseTypeActivity extends Activity {

	public static final String EXTRA_TEAM_ID = "TeamId";
	public static final String EXTRA_TEAM_SLUG = "TeamSlug";
	public static final String EXTRA_TEAM_NAME = "TeamName";
	public static final String EXTRA_HAS_SUBTEAMS = "HasSubteams";
	public static final String EXTRA_RESELECT = "Reselect";
	/**
	 * EXTRA_PARTICIPANTS holds a list of strings. EXTRA_PARTICIPANT_TYPE holds the enum name from
	 * toString, which onCreate turns back into the enum with valueOf.
	 */
	public static final String EXTRA_PARTICIPANTS = "Participants";
	public static final String EXTRA_PARTICIPANT_TYPE = "ParticipantType";

	/**
	 * The result data is an intent built by ChallengeChooseParticipantsActivity.getStartIntent. It
	 * is either passed on from that activity or built in submitMyTeamData.
	 */
	public static final String RESULT_DATA_PARTICIPANTS = "Participants";
	public static final String RESULT_DATA_TYPE = "ParticipantType";

	public static final int REQUEST_PARTICIPANTS = 100001;

	private ChallengeParticipant.Type mChallengeType;
	
	private String mTeamName;

	private ChallengeTypeView mMyTeamLayout;
	private ChallengeTypeView mTeamsLayout;
        private ChallengeTypeView mSubteamsLayout;

	/**
	 * Set when the member option is tapped. From then on the team and subteam click handlers do
	 * nothing, so no participants screen opens while a delayed submit is pending.
	 */
	private boolean mSelectionInProgress = false;
	private boolean mDisplayMembersOnly = false;
	private boolean mHasSubteams = false;

	public static Intent getStartIntent(Context context, int teamId, String teamSlug,  String teamName, boolean hasSubteams, ArrayList<String> participants, ChallengeParticipant.Type participantType) {
		return new Intent(context, ChallengeChooseTypeActivity.class)
			.putExtra(EXTRA_TEAM_ID, teamId)
			.putExtra(EXTRA_TEAM_SLUG, teamSlug)
			.putExtra(EXTRA_TEAM_NAME, teamName)
			.putExtra(EXTRA_HAS_SUBTEAMS, hasSubteams)
			.putExtra(EXTRA_PARTICIPANT_TYPE, participantType != null ? participantType.toString() : null)
			.putExtra(EXTRA_PARTICIPANTS, participants);
	}

	/**
	 * Starts the screen with no extras, so the team name is null. onCreate then enters
	 * members-only mode with MEMBER already selected.
	 */
	public static void start(Context context) {
		context.startActivity(new Intent(context, ChallengeChooseTypeActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("ChallengeChooseTypeActivity", "Init.", LkEvents.BREADCRUMB);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_choose_type);

		// just in case we need to set their result code just in case they cancel
		setResult(Activity.RESULT_CANCELED);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.challenge_choose_type_title));

		// Layouts
		mMyTeamLayout = (ChallengeTypeView) findViewById(R.id.challenge_choose_type_my_team_layout);
		mTeamsLayout = (ChallengeTypeView) findViewById(R.id.challenge_choose_type_teams_layout);
                mSubteamsLayout = (ChallengeTypeView) findViewById(R.id.challenge_choose_type_subteams_layout);

                // Whether the team has subteams.
		mHasSubteams = getIntent().getBooleanExtra(EXTRA_HAS_SUBTEAMS, false);

		mTeamName = getIntent().getStringExtra(EXTRA_TEAM_NAME);
		
		// Get previous challenge type (or not).
		String challengeTypeExtra = getIntent().getStringExtra(EXTRA_PARTICIPANT_TYPE);
		// valueOf throws IllegalArgumentException for a string that is not one of the enum's
		// constant names.
		if (challengeTypeExtra != null) {
			mChallengeType = ChallengeParticipant.Type.valueOf(challengeTypeExtra);
		}
		
		// Without a team name only the member option is offered.
		if (mTeamName == null) {
			mDisplayMembersOnly = true;
			mChallengeType = ChallengeParticipant.Type.MEMBER;
		}
		
		// Values
		ArrayList<String> participants = getIntent().getStringArrayListExtra(EXTRA_PARTICIPANTS);
		int numParticipants = 0;
		if (participants != null) {
			numParticipants = participants.size();
		}

		// What's current.
		mMyTeamLayout.setSelected(mChallengeType == ChallengeParticipant.Type.MEMBER);

                // Members only: hide the team options.
		if (mDisplayMembersOnly) {
			mTeamsLayout.setVisibility(View.GONE);
			mSubteamsLayout.setVisibility(View.GONE);
		}

                // Does not have subteams, so set invisible but taking up space
		if (!mHasSubteams) {
			// This runs after the members-only block. So a members-only start without subteams
			// ends with the subteam option INVISIBLE instead of GONE, and it still takes up space.
			mSubteamsLayout.setVisibility(View.INVISIBLE);
		}

		mTeamsLayout.setSelected(mChallengeType == ChallengeParticipant.Type.TEAM);
		mSubteamsLayout.setSelected(mChallengeType == ChallengeParticipant.Type.SUBTEAM);

		// Text
		if (mTeamName != null) {
			mMyTeamLayout.setSecondaryText(mTeamName);
		} else {
			mMyTeamLayout.setSecondaryText(String.format(getResources().getString(R.string.challenge_choose_type_my_team_secondary)));
		}

		// The format string receives the count and then a suffix. Example: 3 participants gives
		// the suffix "s", and 1 gives an empty suffix.
		mTeamsLayout.setSecondaryText(String.format(getResources().getString(R.string.challenge_choose_type_teams_secondary), numParticipants, (numParticipants == 1) ? "" : "s"));

		mSubteamsLayout.setSecondaryText(String.format(getResources().getString(R.string.challenge_choose_type_subteams_secondary), numParticipants, (numParticipants == 1) ? "" : "s"));

		// Click listeners
		mMyTeamLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before anything else so the team handlers ignore taps during the 1200 ms
				// delay below.
				mSelectionInProgress = true;
				
				// If it wasn't selected yet, show the selection briefly before returning.
				if (!mMyTeamLayout.isSelected()) {
					mMyTeamLayout.postDelayed(new Runnable() {

						@Override
						public void run() {
							submitMyTeamData();
						}
					}, 1200);
				} else {
					submitMyTeamData();
				}
				
				// These run at once, before the delayed submit fires, so the new selection is
				// visible during the pause.
				mMyTeamLayout.setSelected(true);
				mTeamsLayout.setSelected(false);
				mSubteamsLayout.setSelected(false);
			}
		});

		mTeamsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignore clicks once the my team option has been chosen.
				if (!mSelectionInProgress) {
		
					// Get list of participants if we have them.
					ArrayList<String> participants = getIntent().getStringArrayListExtra(EXTRA_PARTICIPANTS);
					
					// Without previously chosen teams, start with this team.
					if (participants == null || mChallengeType != ChallengeParticipant.Type.TEAM || participants.size() == 0) {
						// Example: an earlier SUBTEAM choice with five slugs still starts over
						// with only this team's slug, because the earlier list is reused only for
						// TEAM.
						participants = new ArrayList<String>();
						participants.add(getIntent().getStringExtra(EXTRA_TEAM_SLUG));
					}
					
                                        // Send it off
					Intent intent = ChallengeChooseParticipantsActivity.getStartIntent(CONTEXT,
							ChallengeChooseParticipantsActivity.SourceType.TEAM, getIntent().getIntExtra(EXTRA_TEAM_ID, -1),
							participants, ChallengeParticipant.Type.TEAM);

					// The participants screen's answer comes back through onActivityResult with
					// REQUEST_PARTICIPANTS. The team id defaults to -1 when the extra is missing.
					startActivityForResult(intent, REQUEST_PARTICIPANTS);
				}
				
			}
		});

		mSubteamsLayout.setOnClickListener(new View.OnClickListener() {
		
			// Earlier participants are passed only when the earlier type was SUBTEAM; otherwise
			// the participants screen gets null and starts empty.
			@Override
			public void onClick(View v) {

				// Ignore clicks once the my team option has been chosen.
				if (!mSelectionInProgress) {
				
                                        // If we're currently in Subteams, populate the participants again.
					Intent intent = ChallengeChooseParticipantsActivity.getStartIntent(CONTEXT,
							ChallengeChooseParticipantsActivity.SourceType.TEAM, getIntent().getIntExtra(EXTRA_TEAM_ID, -1),
							((mChallengeType == ChallengeParticipant.Type.SUBTEAM) ? getIntent().getStringArrayListExtra(EXTRA_PARTICIPANTS) : null),
							ChallengeParticipant.Type.SUBTEAM);

					startActivityForResult(intent, REQUEST_PARTICIPANTS);
				}
			}
		});
		
		
	}

	@Override
	public void onResume() {
		LkEvents.log("ChallengeChooseTypeActivity", "Resume.", LkEvents.BREADCRUMB);
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// Data marked with EXTRA_RESELECT keeps this screen open for another pick. Otherwise an OK
		// result for REQUEST_PARTICIPANTS becomes this activity's result, data included, and the
		// activity finishes. A cancel or any other request code changes nothing.
		if (data == null || !data.getBooleanExtra(EXTRA_RESELECT, false)) {

			if (resultCode == RESULT_OK && requestCode == REQUEST_PARTICIPANTS) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
                        // Going up finishes with the RESULT_CANCELED set in onCreate.
                        case android.R.id.home:
                                finish(); // Back button finishes this Activity.
                                handled = true;
                                break;
                        default:
                                break;
                }

		return handled;

	}

	/**
	 * Returns the result for the MY_TEAM option: a participants intent with the MEMBER type,
	 * or no data when only the member option is shown.
	 */
	private void submitMyTeamData() {

		// The participants intent is never started. It only carries the result, with a null
		// participant list and a team id of -1 when no id was supplied.
		Intent data = null;
		if (!mDisplayMembersOnly) {
			data = ChallengeChooseParticipantsActivity.getStartIntent(CONTEXT, ChallengeChooseParticipantsActivity.SourceType.TEAM, getIntent().getIntExtra(EXTRA_TEAM_ID, -1),
					null, ChallengeParticipant.Type.MEMBER);
		}

		// In members-only mode this returns RESULT_OK with null data.
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
