/*
 * Lets the user choose challenge participants from a paged, pull-to-refresh list, then returns the
 * chosen slugs and the participant type as the activity result. getStartIntent packs the source
 * type, source id, current type and current selection into extras, and onCreate reads them back
 * with defaults. The list loads pages from ChallengeParticipantController, chosen by source type.
 * Tapping a row adds or removes its slug in mSelectedParticipants, the one list that the rows, the
 * row indicators and the Done button all share. The Done button checks the minimum selection for
 * the type before it sets RESULT_OK and finishes. Leaving any other way keeps the RESULT_CANCELED
 * set in onCreate.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.ChallengeParticipantController;
import com.dalnomex.android.api.models.ChallengeParticipant;
import com.dalnomex.android.api.models.responses.ChallengeParticipantsResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;
import com.makeramen.rounded.RoundedImageView;

import java.util.ArrayList;

import org.holoeverywhere.widget.Button;

/**
 * Keys and request codes shared with callers; the result keys reuse the same strings as the
 * matching extras.
 */
public class ChallengeChooseParticipantsActivity extends Activity {

	public static final String EXTRA_SOURCE_TYPE = "SourceType";
	public static final String EXTRA_SOURCE_ID = "SourceId";
	public static final String EXTRA_PARTICIPANT_TYPE = "ParticipantType";
	public static final String EXTRA_PARTICIPANTS = "Participants";
	
	public static final String RESULT_DATA_PARTICIPANTS = "Participants";
	public static final String RESULT_DATA_TYPE = "ParticipantType";
	
	public static final int REQUEST_PARTICIPANTS = 100001;



	public static final String EXTRA_CHALLENGE_ID = "ChallengeId";

	public static enum SourceType {
		TEAM, ORG, CHALLENGE;
	}
	
	private ChallengeParticipant.Type mCurrentParticipantType;
	/**
	 * Holds participant slugs, not names or ids. Rows, their indicators and the Done validation
	 * all read and change this list.
	 */
	private ArrayList<String> mSelectedParticipants;
	private SourceType mSourceType;
	private int mSourceId;
	
	private ParticipantListView mListView;
	private View mHeader;
	private TextView mMyTeamHeader;
	private TextView mSubteamsHeader;
	private TextView mTeamsHeader;

	public static Intent getStartIntent(Context context, SourceType sourceType, int sourceId, 
			ArrayList<String> currentParticipants, ChallengeParticipant.Type currentParticipantType) {
		// A null participant type is stored as a null string, so onCreate then ignores the passed
		// selection as well.
		Intent intent = new Intent(context, ChallengeChooseParticipantsActivity.class)
			.putExtra(EXTRA_SOURCE_ID, sourceId)
			.putExtra(EXTRA_SOURCE_TYPE, sourceType.toString())
			.putExtra(EXTRA_PARTICIPANT_TYPE, (currentParticipantType != null ? 
					currentParticipantType.toString() : null))
			.putExtra(EXTRA_PARTICIPANTS, currentParticipants);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("ChallengeChooseParticipantsActivity", "Init.", LkEvents.BREADCRUMB);
		super.onCreate(savedInstanceState);
		
		//Setup actionbar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.challenge_choose_type_title));
		
		//return code
		setResult(RESULT_CANCELED);
		
		//Setup the participant type
		String ownerTypeString = getIntent().getStringExtra(EXTRA_PARTICIPANT_TYPE);
		// Defaults to TEAM. The earlier selection is restored only when a type string was
		// supplied; otherwise the list starts empty, and a null list extra also becomes an empty
		// list.
		mCurrentParticipantType = ChallengeParticipant.Type.TEAM;
		if(ownerTypeString != null) {
			mCurrentParticipantType = ChallengeParticipant.Type.valueOf(ownerTypeString);
			mSelectedParticipants = getIntent().getStringArrayListExtra(EXTRA_PARTICIPANTS);
		}
		mSelectedParticipants = (mSelectedParticipants != null ? mSelectedParticipants : new ArrayList<String>());
		
		//Figure out where to get the list from
		mSourceId = getIntent().getIntExtra(EXTRA_SOURCE_ID, -1);
		// valueOf throws on a missing or unknown name, and the catch turns either case into TEAM.
		try {
			mSourceType = SourceType.valueOf(getIntent().getStringExtra(EXTRA_SOURCE_TYPE));
		} catch(Exception ex) {
			mSourceType = SourceType.TEAM;
		}


		mListView = new ChallengeChooseParticipantsActivity.ParticipantListView(this);

		//Header
		mHeader = LayoutInflater.from(CONTEXT).inflate(R.layout.challenge_choose_participant_header, mListView, false);
		mMyTeamHeader = (TextView)mHeader.findViewById(R.id.challenge_choose_participants_my_team_label);
		mTeamsHeader = (TextView)mHeader.findViewById(R.id.challenge_choose_participants_teams_label);
		mSubteamsHeader = (TextView)mHeader.findViewById(R.id.challenge_choose_participants_my_subteams_label);
		// Exactly one of the three header labels shows, matching the current type. For the
		// CHALLENGE source, the teams label gets multi-team text.
		mMyTeamHeader.setVisibility(mCurrentParticipantType == ChallengeParticipant.Type.MEMBER ? View.VISIBLE : View.GONE);
		mTeamsHeader.setVisibility(mCurrentParticipantType == ChallengeParticipant.Type.TEAM ? View.VISIBLE : View.GONE);
		if(mSourceType == SourceType.CHALLENGE) {
			mTeamsHeader.setText(getString(R.string.challenge_choose_type_multiple_teams));
		}
		mSubteamsHeader.setVisibility(mCurrentParticipantType == ChallengeParticipant.Type.SUBTEAM ? View.VISIBLE : View.GONE);

		mListView.setBackgroundColor(getResources().getColor(R.color.white));
		// The ORG source shows the list without any header.
		if(mSourceType != SourceType.ORG) {
			mListView.addHeaderView(mHeader);
		}
		setContentView(mListView);


		//Set the API listeners
		mListView.setPullToRefreshEnabled(true);
		mListView.setNoResultsMessage("Unable to find any participants");
		mListView.setApiListener(new ApiQueryListener<ChallengeParticipantsResponse>() {

			@Override
			public void requestAll(ApiHttpManager.ResponseListener<ChallengeParticipantsResponse> responseListener, int perPage, int page) {
				// TEAM and ORG sources filter by the current participant type; the CHALLENGE
				// request takes no type. All three pass page before perPage.
				switch(mSourceType) {
				case TEAM:
					ChallengeParticipantController.requestAllPotentialByTeam(responseListener, 
							mCurrentParticipantType, mSourceId, page, perPage);
					break;
				case ORG:
					ChallengeParticipantController.requestAllPotentialByOrg(responseListener, 
							mCurrentParticipantType, mSourceId, page, perPage);
					break;
				case CHALLENGE:
					ChallengeParticipantController.requestAllPotentialByChallenge(responseListener, 
							mSourceId, page, perPage);
					break;
				}
			}

			// Search is left empty, so a search never calls its response listener.
			@Override
			public void search(ApiHttpManager.ResponseListener<ChallengeParticipantsResponse> responseListener,
					String query, int perPage, int page) {}

		});
		
		mListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<ChallengeParticipant>() {
			@Override
			public View onRenderView(final int position, final ChallengeParticipant participant,
					View convertView, ViewGroup listContainer) {
				boolean fadeIn = true;
				// The view's tag holds the position it last showed. Rebinding the same position on
				// a recycled view skips the fade-in, while a new view or a different position
				// fades in.
				if(convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.challenge_participant_item);
				} else if(convertView.getTag() != null && convertView.getTag().equals(position)) {
					fadeIn = false;
				}
				convertView.setTag(position);
				// A new holder is built on every bind instead of being stored on the view, because
				// the tag is already used for the position.
				final ParticipantViewHolder viewHolder = new ParticipantViewHolder(convertView);
				
				viewHolder.nameLabel.setText(participant.getName());
				// Cleared first so a recycled row doesn't show the previous participant's avatar
				// while the new one loads.
				viewHolder.avatarImage.setImageBitmap(null);
				viewHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(ActivityIntentRouter.getIntent(CONTEXT, participant.getInternalUri()));
					}
				});
				LkImageLoader.get().displayImageLoadable(new ImageLoadable(participant.getAvatarUrl(), viewHolder.avatarImage, 0, false, fadeIn));
				
				
				// The indicator is driven by whether the slug is in the shared selection, so a row
				// rebound after scrolling shows the right state.
				if(mSelectedParticipants.contains(participant.getSlug())) {
					viewHolder.chooseImage.setVisibility(View.VISIBLE);
				} else {
					viewHolder.chooseImage.setVisibility(View.GONE);
				}

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles membership. The contains check keeps duplicates out, and because
						// the slug is a String, remove takes the remove(Object) overload rather
						// than removing by index.
						if(mSelectedParticipants.contains(participant.getSlug())) {
							mSelectedParticipants.remove(participant.getSlug());
							viewHolder.chooseImage.setVisibility(View.GONE);
						} else {
							mSelectedParticipants.add(participant.getSlug());
							viewHolder.chooseImage.setVisibility(View.VISIBLE);
						}
					}
				});
				return convertView;
			}
		});
		
		//Start loading the data
		mListView.startLoading();

	}
	
	public class ParticipantViewHolder {
		protected RoundedImageView avatarImage;
		protected TextView nameLabel;
		protected ImageView chooseImage;
		
		public ParticipantViewHolder(View view) {
			avatarImage = (RoundedImageView) view.findViewById(R.id.challenge_participant_avatar_image);
			nameLabel = (TextView) view.findViewById(R.id.challenge_participant_name_label);
			chooseImage = (ImageView) view.findViewById(R.id.challenge_participant_choose_image);
		}
	}

	/**
	 * Fixes the InfiniteListView generics to participants and their response type, with the three
	 * standard view constructors.
	 */
	public static class ParticipantListView extends InfiniteListView<ChallengeParticipant, ChallengeParticipantsResponse> {
		public ParticipantListView(Context context) {
			super(context);
		}
		public ParticipantListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		public ParticipantListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem doneMenuItem = menu.add(getString(R.string.tag_friends_done));
		doneMenuItem.setActionView(R.layout.signup_next_button);
		doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		Button doneButton = (Button) doneMenuItem.getActionView().findViewById(R.id.signupNextButton);	
		doneButton.setText(getString(R.string.tag_friends_done));
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				//Handle errors for no selection/too few selection
				if(mCurrentParticipantType == ChallengeParticipant.Type.TEAM && mSourceType != SourceType.ORG && 
						mSelectedParticipants != null && mSelectedParticipants.size() < 2) {
					Utils.makeCenterToast(CONTEXT, 
							getString(R.string.challenge_choose_participants_error_2_or_more));
				} else
					//Teams by org, NEEDS to have at least 1 team
					if(mCurrentParticipantType == ChallengeParticipant.Type.TEAM && mSourceType == SourceType.ORG && 
						mSelectedParticipants != null && mSelectedParticipants.size() == 0) {
					Utils.makeCenterToast(CONTEXT, 
							getString(R.string.challenge_choose_participants_error_at_least_one_team));
				} else
					//Subteams NEED to have at least 1
					if(mCurrentParticipantType == ChallengeParticipant.Type.SUBTEAM && 
						mSelectedParticipants != null && mSelectedParticipants.size() == 0) {
					Utils.makeCenterToast(CONTEXT, 
							getString(R.string.challenge_choose_participants_error_at_least_one_subteam));
				} else {
					// On success, the type string and slug list go back under the result keys, and
					// the activity finishes.
					Intent dataIntent = new Intent();
					dataIntent.putExtra(RESULT_DATA_TYPE, mCurrentParticipantType.toString());
					dataIntent.putStringArrayListExtra(RESULT_DATA_PARTICIPANTS, mSelectedParticipants);
					setResult(Activity.RESULT_OK, dataIntent);
					finish();
				}
				
			}
		});
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		// Up navigation finishes without setting a result, so the caller gets the RESULT_CANCELED
		// set in onCreate; any other item returns false.
		case android.R.id.home:
			finish();
			break;

		default:
			retValue = false;
			break;
		}
		return retValue;
	}

	@Override
	public void onResume() {
		LkEvents.log("ChallengeChooseParticipantsActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();
	}
}
