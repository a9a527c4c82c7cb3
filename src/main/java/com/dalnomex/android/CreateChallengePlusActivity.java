/*
 * Runs a form for creating a new challenge or, when started with challenge JSON that parses to a
 * non-empty challenge, editing that challenge. The participant, time and keep-score rows each open
 * a picker activity for a result, and onActivityResult copies the returned values into the shared
 * fields and marks that row as chosen. The render methods read those fields to set labels and
 * icons: with animated true in onCreate they also switch icon visibility, and with false in
 * onResume they only refresh text. The Done button calls submitChallenge, which builds a
 * ChallengeRequest from the fields and hands it to ChallengeController.createOrUpdate.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ChallengeController;
import com.dalnomex.android.api.models.ChallengeBase;
import com.dalnomex.android.api.models.ChallengeParticipant;
import com.dalnomex.android.api.models.ChallengeRequest;
import com.dalnomex.android.api.models.responses.ChallengeResponse;

import java.util.ArrayList;

import org.holoeverywhere.widget.Button;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateChallengePlusActivity extends Activity
        implements LoadingIndicator {

    /**
     * Intent extra keys that onCreate reads. EXTRA_TEAM_NAME is read only when the participants
     * row opens the type picker.
     */
    public static final String EXTRA_SOURCE_TYPE = "SourceType";
    public static final String EXTRA_SOURCE_ID = "SourceId";
    public static final String EXTRA_TEAM_SLUG = "TeamSlug";
    public static final String EXTRA_TEAM_NAME = "TeamName";
    public static final String EXTRA_HAS_SUBTEAMS = "HasSubteams";
    public static final String EXTRA_HAS_ORG = "HasOrg";
    public static final String EXTRA_CHALLENGE_JSON = "ChallengeJson";

    private static final String TAG = "CreateChallengePlusActivity";

    /**
     * Builds the team-based start intent. It sets no EXTRA_SOURCE_TYPE, so onCreate reads a null
     * string for the source type.
     */
    public static Intent getStartIntent(Context context,
            int sourceId, String teamSlug, String teamName,
            boolean hasSubteams, boolean hasOrg) {
        return new Intent(context, CreateChallengePlusActivity.class)
                .putExtra(EXTRA_SOURCE_ID, sourceId)
                .putExtra(EXTRA_TEAM_SLUG, teamSlug)
                .putExtra(EXTRA_TEAM_NAME, teamName)
                .putExtra(EXTRA_HAS_SUBTEAMS, hasSubteams)
                .putExtra(EXTRA_HAS_ORG, hasOrg);
    }

    /**
     * When type is null or sourceId is negative, returns an Intent with no component and no extras
     * instead of one for this activity.
     */
    public static Intent getStartIntent(Context context, 
            ChallengesActivity.SourceType type, int sourceId) {
        if (type != null && sourceId >= 0) {
            return new Intent(context, CreateChallengePlusActivity.class)
                .putExtra(EXTRA_SOURCE_TYPE, type.toString())
                .putExtra(EXTRA_SOURCE_ID, sourceId);
        } else {
            return new Intent();
        }
    }

    /**
     * Puts the activity into edit mode, as long as onCreate can parse the JSON into a
     * ChallengeResponse whose challenge is non-empty.
     */
    public static Intent getStartIntent(Context context, String challengeJson) {
        return new Intent(context, CreateChallengePlusActivity.class)
                .putExtra(EXTRA_CHALLENGE_JSON, challengeJson);
    }

    public static void start(Context context,
            int sourceId, String teamSlug, String teamName, 
            boolean hasSubteams, boolean hasOrg) {
        context.startActivity(getStartIntent(context, sourceId, teamSlug,
                teamName, hasSubteams, hasOrg));
    }

    private EditText mTitleField;
    private EditText mDetailsField;
    private TextView mParticipantLabel;
    private TextView mStartDateLabel;
    private TextView mEndDateLabel;
    private TextView mStartTimeLabel;
    private TextView mEndTimeLabel;
    private TextView mSingleDateLabel;
    private TextView mSingleTimeLabel;
    private TextView mKeepScoreLabel;
    private ImageView mParticipantImage;
    private ImageView mParticipantSelectedImage;
    private ImageView mTimeImage;
    private ImageView mTimeSelectedImage;
    private ImageView mScoreImage;
    private ImageView mScoreSelectedImage;

    private View mSingleTimeLayout;
    private View mTimeLayout;

    private MenuRefreshItem mRefreshItem;

    /**
     * Null until a picker returns a type or edit mode parses one. Both null and MEMBER mean
     * submitChallenge sends the team slug as the only participant.
     */
    private ChallengeParticipant.Type mParticipantType;
    private ChallengesActivity.SourceType mSourceType;
    /**
     * -1 means no source id was passed. That matches the default getIntExtra uses in onCreate.
     */
    private int mSourceId = -1;
    private String mTeamSlug;
    private boolean mHasSubteams;
    private boolean mHasOrg;
    /**
     * Each of these three flags is set only when its picker returns RESULT_OK. Outside edit mode
     * they decide whether a row shows the chosen state or the placeholder.
     */
    private boolean mTeamChosen;
    private boolean mTimeChosen;
    private boolean mKeepScoreChosen;
    /**
     * True only when the challenge JSON parsed to a non-empty challenge. Whenever it is true,
     * mEditedChallenge is non-null.
     */
    private boolean mIsEdit;

    /**
     * Holds the ids returned by the participants picker. In edit mode it starts as a copy of the
     * edited challenge's participants.
     */
    private ArrayList<String> mSelectedParticipants;
    /**
     * A null end with a non-null start means a single point in time. The time row then uses its
     * single-date layout.
     */
    private DateTime mStartDateTime;
    private DateTime mEndDateTime;
    private boolean mKeepScore;

    /**
     * In edit mode submitChallenge changes this same object in place and sends it, so it keeps any
     * fields the form never touches.
     */
    private ChallengeRequest mEditedChallenge;

    /**
     * initDataState must run after the findViewById calls, because it writes to the title, details
     * and time views. The render calls come last so they see the state initDataState set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log(TAG, "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_challenge_plus);

        // The caller sees a cancel unless a submit succeeds and sets RESULT_OK.
        setResult(RESULT_CANCELED);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mRefreshItem = new MenuRefreshItem();

        if (getIntent() != null) {
            mSourceId = getIntent().getIntExtra(EXTRA_SOURCE_ID, -1);
            mSourceType = ChallengesActivity.SourceType.getSourceType(
                    getIntent().getStringExtra(EXTRA_SOURCE_TYPE));
            mTeamSlug = getIntent().getStringExtra(EXTRA_TEAM_SLUG);
            mHasSubteams = getIntent().getBooleanExtra(EXTRA_HAS_SUBTEAMS, false);
            mHasOrg = getIntent().getBooleanExtra(EXTRA_HAS_ORG, false);
            // Any failure here, such as missing JSON, a null parse result or an empty challenge,
            // leaves mIsEdit false, so the screen quietly opens as a new challenge.
            if (getIntent().hasExtra(EXTRA_CHALLENGE_JSON)) {
                String challengeJson = getIntent().getStringExtra(EXTRA_CHALLENGE_JSON);
                if (challengeJson != null) {
                    ChallengeResponse res = ApiHttpManager.parseToClass(
                            challengeJson, ChallengeResponse.class);
                    if (res != null && res.getChallenge() != null
                            && !res.getChallenge().isEmpty()) {
                        mIsEdit = true;
                        mEditedChallenge = new ChallengeRequest(res.getChallenge());
                    }
                }
            }
        }

        mTitleField = (EditText) findViewById(R.id.create_challenge_plus_title_field);
        mDetailsField = (EditText) findViewById(R.id.create_challenge_plus_desc_field);
        mSingleTimeLayout = findViewById(R.id.create_challenge_plus_single_time_layout);
        mTimeLayout = findViewById(R.id.create_challenge_plus_time_layout);
        mParticipantLabel = (TextView) findViewById(R.id.create_challenge_plus_participant_label);
        mStartDateLabel = (TextView) findViewById(R.id.create_challenge_plus_start_date_label);
        mEndDateLabel = (TextView) findViewById(R.id.create_challenge_plus_end_date_label);
        mStartTimeLabel = (TextView) findViewById(R.id.create_challenge_plus_start_time_label);
        mEndTimeLabel = (TextView) findViewById(R.id.create_challenge_plus_end_time_label);
        mSingleDateLabel = (TextView) findViewById(R.id.create_challenge_plus_single_date_label);
        mSingleTimeLabel = (TextView) findViewById(R.id.create_challenge_plus_single_time_label);
        mKeepScoreLabel = (TextView) findViewById(R.id.create_challenge_plus_score_label);
        mParticipantImage = (ImageView) findViewById(R.id.create_challenge_plus_participant_image);
        mParticipantSelectedImage = 
                (ImageView) findViewById(R.id.create_challenge_plus_participant_selected_image);
        mTimeImage = (ImageView) findViewById(R.id.create_challenge_plus_time_image);
        mTimeSelectedImage =
                (ImageView) findViewById(R.id.create_challenge_plus_time_selected_image);
        mScoreImage = (ImageView) findViewById(R.id.create_challenge_plus_score_image);
        mScoreSelectedImage =
                (ImageView) findViewById(R.id.create_challenge_plus_score_selected_image);

        initDataState();

        adjustLayouts();

        mDetailsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });

        // Picks which screen the participants row opens, depending on edit mode, source type and
        // whether an org exists.
        View.OnClickListener participantsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a new challenge from an org source, participants are chosen as teams within
                // that org.
                if (!mIsEdit) {
                    if (mSourceType == ChallengesActivity.SourceType.ORG) {
                        Intent i = ChallengeChooseParticipantsActivity
                                .getStartIntent(CONTEXT,
                                ChallengeChooseParticipantsActivity.SourceType.ORG, mSourceId,
                                mSelectedParticipants, ChallengeParticipant.Type.TEAM);
                        startActivityForResult(i, ChallengeChooseParticipantsActivity.REQUEST_PARTICIPANTS);
                    } else if (mHasOrg) {
                        Intent i = ChallengeChooseTypeActivity.getStartIntent(CONTEXT,
                                mSourceId, mTeamSlug, getIntent().getStringExtra(EXTRA_TEAM_NAME),
                                mHasSubteams, mSelectedParticipants, mParticipantType);
                        startActivityForResult(i, ChallengeChooseTypeActivity.REQUEST_PARTICIPANTS);
                    } else {
                        ChallengeChooseTypeActivity.start(CONTEXT);
                    }
                } else {
                    // When editing a challenge whose participant type is MEMBER, the type picker
                    // opens without a result instead of the participants list.
                    if (mEditedChallenge.getParticipants() != null
                            && mParticipantType == ChallengeParticipant.Type.MEMBER) {
                        ChallengeChooseTypeActivity.start(CONTEXT);
                        return;
                    }
                    // Other edits choose participants scoped to the existing challenge's id.
                    Intent i = ChallengeChooseParticipantsActivity.getStartIntent(CONTEXT,
                            ChallengeChooseParticipantsActivity.SourceType.CHALLENGE,
                            mEditedChallenge.getId(),
                            mSelectedParticipants, mParticipantType);
                    startActivityForResult(i, ChallengeChooseParticipantsActivity.REQUEST_PARTICIPANTS);
                }
            }
        };
        mParticipantImage.setOnClickListener(participantsClickListener);
        mParticipantLabel.setOnClickListener(participantsClickListener);
        mParticipantSelectedImage.setOnClickListener(participantsClickListener);

        // Passes the current start and end to the time picker, so it opens at the values already
        // chosen.
        View.OnClickListener timeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = ChallengeChooseTimeActivity.getStartIntent(CONTEXT, 
                        mStartDateTime, mEndDateTime, mIsEdit);
                startActivityForResult(i, ChallengeChooseTimeActivity.REQUEST_DATETIMES);
            }
        };

        mTimeImage.setOnClickListener(timeClickListener);
        mTimeSelectedImage.setOnClickListener(timeClickListener);
        mTimeLayout.setOnClickListener(timeClickListener);
        mSingleTimeLayout.setOnClickListener(timeClickListener);

        // Passes the current keep-score setting to the score picker, so it opens showing that
        // setting.
        View.OnClickListener scoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = ChallengeKeepScoreActivity.getStartIntent(CONTEXT, mKeepScore);
                startActivityForResult(i, ChallengeKeepScoreActivity.REQUEST_KEEP_SCORE);
            }
        };

        mScoreImage.setOnClickListener(scoreClickListener);
        mScoreSelectedImage.setOnClickListener(scoreClickListener);
        mKeepScoreLabel.setOnClickListener(scoreClickListener);

        renderParticipantLayout(true);
        renderScoreLayout(true);
        renderTimeLayout(true);
    }

    /**
     * Android delivers onActivityResult before onResume, so these calls show the values a picker
     * just returned. Passing false leaves icon visibility to the animation that onActivityResult
     * started.
     */
    @Override
    public void onResume() {
        LkEvents.log(TAG, "Resumed.", LkEvents.BREADCRUMB);
        super.onResume();
        renderParticipantLayout(false);
        renderScoreLayout(false);
        renderTimeLayout(false);
    }

    /**
     * A result other than RESULT_OK changes nothing, and the chosen flags stay as they were. Only
     * the three request codes checked below are handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == ChallengeChooseParticipantsActivity.REQUEST_PARTICIPANTS) {
                mTeamChosen = true;
                if (data != null) {
                    // The participant type comes back as a string and is converted with
                    // ChallengeParticipant.Type.getType. A missing type keeps the previous one,
                    // but the participant list is replaced even when its extra is absent.
                    String type = data.getStringExtra("ParticipantType");
                    if (type != null) {
                        mParticipantType = ChallengeParticipant.Type.getType(type);
                    }
                    mSelectedParticipants = data.getStringArrayListExtra("Participants");
                }
                animateParticipantSelectedState(mParticipantImage, mParticipantSelectedImage, false);
            } else if (requestCode == ChallengeChooseTimeActivity.REQUEST_DATETIMES) {
                mTimeChosen = true;
                if (data != null) {
                    // A missing extra reads as -1.
                    Long start = data.getLongExtra("StartDateTime", -1L);
                    Long end = data.getLongExtra("EndDateTime", -1L);
                    // A start of 0 or less keeps the earlier start and end. A valid start with end
                    // -1 sets the end to null, which switches the row to its single-date layout.
                    if (start > 0) {
                        mStartDateTime = new DateTime(start);
                        mEndDateTime = end > 0 ? new DateTime(end) : null;
                    }
                }
                animateParticipantSelectedState(mTimeImage, mTimeSelectedImage, false);
            } else if (requestCode == ChallengeKeepScoreActivity.REQUEST_KEEP_SCORE) {
                // A missing data intent marks the row as chosen but leaves mKeepScore as it was.
                mKeepScoreChosen = true;
                if (data != null) {
                    mKeepScore = data.getBooleanExtra("KeepScore", false);
                }
                animateParticipantSelectedState(mScoreImage, mScoreSelectedImage, false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustLayouts();
    }

    /**
     * The Done item is a custom action view, so the button's own click listener handles it rather
     * than onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mRefreshItem.initialize(menu, null); 
        MenuItem doneMenuItem = menu.add(getString(R.string.tag_friends_done));
        doneMenuItem.setActionView(R.layout.signup_next_button);
        doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        Button next = (Button) doneMenuItem.getActionView().findViewById(R.id.signupNextButton);
        // The button reads "update" in edit mode and "create" otherwise.
        next.setText(mIsEdit ? getString(R.string.create_challenge_update) : getString(R.string.teams_create));
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitChallenge();
            }
        });
        return true;
    }

    /**
     * Only the home item is handled. It cancels and closes. Every other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                success = true;
                
                break;
        }
        return success;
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
     * Copies the form fields and the picker state into a request, then sends it. A create sends a
     * new request, and an update sends the edited challenge itself.
     */
    private void submitChallenge() {
        Utils.hideKeyboard(mTitleField);
        // With no type or a MEMBER type, a non-null team slug replaces any earlier selection with
        // a one-item list holding that slug. If the slug is null, the current selection is sent
        // unchanged.
        if (mParticipantType == null || mParticipantType == ChallengeParticipant.Type.MEMBER) {
            if (mTeamSlug != null) {
                mSelectedParticipants = new ArrayList<String>();
                mSelectedParticipants.add(mTeamSlug);
            }
        }
        ChallengeRequest req = null;
        if (mIsEdit) {
            req = mEditedChallenge;
        } else {
            req = new ChallengeRequest();
        }
        req.setTitle(mTitleField.getText().toString());
        req.setDescription(mDetailsField.getText().toString());
        req.setParticipants(mSelectedParticipants);
        // A null start or end is not set on the request. In edit mode that leaves the challenge's
        // existing value in place.
        if (mStartDateTime != null) {
            req.setStartTime(new com.google.api.client.util.DateTime(mStartDateTime.getMillis()));
        }
        if (mEndDateTime != null) {
            req.setEndTime(new com.google.api.client.util.DateTime(mEndDateTime.getMillis()));
        }
        // Keep score maps to the OVERALL score type and no score maps to NONE, each sent as its
        // JSON value.
        req.setScoreType(mKeepScore 
                ? ChallengeBase.ScoreType.OVERALL.getJsonValue()
                : ChallengeBase.ScoreType.NONE.getJsonValue());
        // The indicator starts before the request is handed to the controller, since without a
        // connection onNoResponse runs at once. Both callbacks stop it.
        startLoadingIndicator();
        ChallengeController.createOrUpdate(new ApiHttpManager.ResponseListener<ChallengeResponse>(CONTEXT) {
            public void onDataUpdate(ApiResponse<ChallengeResponse> res) {
                // On success, a new challenge (not an edit) also opens its posts screen, using the
                // id from the response. The form then finishes either way.
                if (res != null && res.isSuccessful()) {
                    setResult(RESULT_OK);
                    if (res.getData().getChallenge() != null &&
                            !mIsEdit) {
                        Intent intent = ChallengePostsActivity.getStartIntent(CONTEXT,
                                res.getData().getChallenge().getId());
                        startActivity(intent);
                    }
                    CreateChallengePlusActivity.this.finish();
                } else if (res != null && res.getData() != null && res.getData().getError() != null) {
                    // A response that carries an error body shows either validation feedback or a
                    // toast. In both cases the form stays open so the user can correct it.
                    setResult(RESULT_CANCELED);
                    JSONObject queryableData = res.getData().getError().getQueryableData();
                    try {
                            // An error body with no "error" object falls through to the toast,
                            // which shows the error message or else the general one.
                            if (queryableData != null && queryableData.optJSONObject("error") != null
                                    && queryableData.getJSONObject("error").has("validation")) {
                                Utils.processValidation(res.getData().getError()
                                        .getQueryableData(), CONTEXT);
                            } else {
                                Utils.makeCenterToast(CONTEXT, res.getData().getError().getMessage() != null
                                        ? res.getData().getError().getMessage()
                                        : getString(R.string.create_challenge_plus_error_unable_to_create));
                            }
                        } catch (JSONException jex) {
                            Log.e(TAG, "JSON Exception: " + jex.getMessage());
                        }
                } else {
                    // Any other case, such as a null response or one with no error body, shows the
                    // general failure toast.
                    setResult(RESULT_CANCELED);
                    Utils.makeCenterToast(CONTEXT, 
                            getString(R.string.create_challenge_plus_error_unable_to_create));
                }
                // This line is reached on every onDataUpdate path, including the one that has just
                // called finish.
                stopLoadingIndicator();
            }

            public void onNoResponse() {
                setResult(RESULT_CANCELED);
                stopLoadingIndicator();
                Utils.makeCenterToast(CONTEXT, 
                        getString(R.string.create_challenge_plus_error_unable_to_create));
            }
        }, req, mIsEdit);
    }

    /**
     * For a new challenge it only makes sure the participant list is non-null and marks the time
     * icon selected. For an edit it fills the fields and views from mEditedChallenge, which must
     * have a non-null start time.
     */
    private void initDataState() {
        if (mIsEdit) {
            // Copies the participant list, so later picker results don't change the list held by
            // mEditedChallenge until submit sets it.
            mSelectedParticipants = new ArrayList<String>(mEditedChallenge.getParticipants());
            mParticipantType = ChallengeParticipant.Type.parse(mEditedChallenge
                    .getOriginatingChallenge());
            mStartDateTime = new DateTime(mEditedChallenge.getStartTime().getValue());
            // An end value of 1 or less counts as no end. For example, 0 gives a null mEndDateTime
            // and a single-date time row.
            mEndDateTime = mEditedChallenge.getEndTime() != null
                    && mEditedChallenge.getEndTime().getValue() > 1
                            ? new DateTime(mEditedChallenge.getEndTime().getValue())
                            : null;
            // The edited challenge's competition flag becomes the starting keep-score setting.
            mKeepScore = mEditedChallenge.isCompetition();
            mTitleField.setText(mEditedChallenge.getTitle());
            mDetailsField.setText(mEditedChallenge.getDescription());
        } else {
            if (mSelectedParticipants == null) {
                mSelectedParticipants = new ArrayList<String>();
            }
            mTimeImage.setSelected(true);
        }
    }

    /**
     * There are three states. A non-MEMBER selection with at least one id shows a count, a MEMBER
     * type shows "my team", and anything else shows the choose-team prompt. Only the first two
     * apply once a picker has returned or in edit mode.
     */
    private void renderParticipantLayout(boolean animated) {
        boolean hasData = mTeamChosen || mIsEdit;
        if (hasData && mSelectedParticipants != null 
                && mSelectedParticipants.size() > 0
                && mParticipantType != ChallengeParticipant.Type.MEMBER) {
            if (animated) {
                mParticipantImage.setVisibility(View.GONE);
                mParticipantSelectedImage.setVisibility(View.VISIBLE);
                mParticipantSelectedImage.setSelected(true);
            }
            // The count and a plural suffix fill the format string. For example, 3 selected teams
            // give 3 and "s", and 1 gives 1 and "". A SUBTEAM type or a null type uses the
            // subteams string.
            mParticipantLabel.setText(String.format(getString(
                    mParticipantType == ChallengeParticipant.Type.TEAM ? R.string.create_challenge_plus_n_teams
                            : R.string.create_challenge_plus_n_subteams),
                    mSelectedParticipants.size(), 
                    mSelectedParticipants.size() > 1 ? "s" : ""));
        } else if (hasData && mParticipantType == ChallengeParticipant.Type.MEMBER) {
            // This branch is reached for MEMBER even when the selection list is empty.
            if (animated) {
                mParticipantImage.setVisibility(View.GONE);
                mParticipantSelectedImage.setVisibility(View.VISIBLE);
                mParticipantSelectedImage.setSelected(true);
            }
            mParticipantLabel.setText(getString(R.string.create_challenge_my_team));
        } else {
            // The visibility change happens only in the animated pass. Otherwise the animation
            // from onActivityResult controls which icon is shown.
            if (animated) {
                mParticipantImage.setVisibility(View.VISIBLE);
                mParticipantImage.setSelected(false);
                mParticipantSelectedImage.setVisibility(View.GONE);
            }
            mParticipantLabel.setText(getString(R.string.create_challenge_plus_choose_team));
        }
    }

    /**
     * A start and end show the two-column range layout. A start alone shows the single-date
     * layout. With no data, or no start, the single-date layout shows the select-time prompt.
     */
    private void renderTimeLayout(boolean animated) {
        boolean hasData = mTimeChosen || mIsEdit;
        if (hasData && mStartDateTime != null && mEndDateTime != null) {
            // Joda patterns: "MMM d" gives the short month and day, and "h:mma" gives the 12-hour
            // time with an AM/PM marker.
            mStartDateLabel.setText(mStartDateTime.toString("MMM d"));
            mEndDateLabel.setText(mEndDateTime.toString("MMM d"));
            mStartTimeLabel.setText(mStartDateTime.toString("h:mma"));
            mEndTimeLabel.setText(mEndDateTime.toString("h:mma"));

            mTimeLayout.setVisibility(View.VISIBLE);
            mSingleTimeLayout.setVisibility(View.GONE);
            if (animated) {
                mTimeImage.setVisibility(View.GONE);
                mTimeSelectedImage.setVisibility(View.VISIBLE);
                mTimeSelectedImage.setSelected(true);
            }
        } else if (hasData && mStartDateTime != null) {
            mSingleDateLabel.setText(mStartDateTime.toString("MMM d"));
            mSingleTimeLabel.setText(mStartDateTime.toString("h:mma"));

            mSingleTimeLayout.setVisibility(View.VISIBLE);
            mTimeLayout.setVisibility(View.GONE);
            if (animated) {
                mTimeImage.setVisibility(View.GONE);
                mTimeSelectedImage.setVisibility(View.VISIBLE);
                mTimeSelectedImage.setSelected(true);
            }
        } else {
            mSingleTimeLayout.setVisibility(View.VISIBLE);
            mTimeLayout.setVisibility(View.GONE);
            mSingleDateLabel.setText(getString(R.string.create_challenge_select_time));
            if (animated) {
                mTimeImage.setVisibility(View.VISIBLE);
                mTimeImage.setSelected(false);
                mTimeSelectedImage.setVisibility(View.GONE);
            }
        }
    }

    private void renderScoreLayout(boolean animated) {
        // Before a choice is made for a new challenge, only the color and icon are set. The label
        // keeps whatever text it already has.
        if (!mIsEdit && !mKeepScoreChosen) {
            mKeepScoreLabel.setTextColor(getResources().getColor(
                    R.color.spire_orange_lighter));
            mScoreImage.setImageResource(R.drawable.create_challenge_keep_score_state);
            mScoreImage.setSelected(false);
            mScoreSelectedImage.setVisibility(View.GONE);
        } else if (mKeepScore) {
            // With scoring on, both icons use the keep-score drawable and the label says scoring
            // is on. The swap to the selected icon happens only in the animated pass.
            mScoreImage.setImageResource(R.drawable.create_challenge_keep_score_state);
            mScoreSelectedImage.setImageResource(R.drawable.create_challenge_keep_score_state);
            if (animated) {
                mScoreImage.setVisibility(View.GONE);
                mScoreSelectedImage.setVisibility(View.VISIBLE);
                mScoreSelectedImage.setSelected(true);
            }
            mKeepScoreLabel.setTextColor(getResources().getColor(
                    R.color.spire_orange_lighter));
            mKeepScoreLabel.setText(getString(R.string.create_challenge_score_is_on));
        } else {
            // With scoring off, both icons use the off drawable and the label is grey. In the
            // animated pass the plain icon is shown and the selected one is hidden.
            mScoreImage.setImageResource(R.drawable.create_challenge_keep_score_off_state);
            mScoreSelectedImage.setImageResource(R.drawable.create_challenge_keep_score_off_state);
            if (animated) {
                mScoreImage.setVisibility(View.VISIBLE);
                mScoreImage.setSelected(false);
                mScoreSelectedImage.setVisibility(View.GONE);
            }
            mKeepScoreLabel.setTextColor(getResources().getColor(R.color.challenge_grey));
            mKeepScoreLabel.setText(getString(R.string.create_challenge_score_is_off));
        }
    }

    private void adjustLayouts() {

    }

    /**
     * Waits 300 ms, then shows topView and scales it over 300 ms around its center. Forward goes
     * from 0 to 1, reverse from 1 to 0. When it ends, forward hides bottomView and reverse hides
     * topView.
     */
    private void animateParticipantSelectedState(final View bottomView,
            final View topView, final boolean isReverse) {
        float from = (isReverse) ? 1f : 0f;
        float to = (isReverse) ? 0f : 1f;
        final ScaleAnimation scaleAnimation =
                new ScaleAnimation(from, to, from, to, 
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        // If topView is already visible on a forward run, PulseInterpolator turns the 0-to-1 scale
        // into a swell from 1 up to about 1.15 and back, so an already-selected icon pulses
        // instead of regrowing from nothing.
        scaleAnimation.setInterpolator(!isReverse 
                && topView.getVisibility() == View.VISIBLE
                        ? new PulseInterpolator() : new OvershootInterpolator());
        // Without fill-after, the view returns to its normal size once the animation ends, and
        // clearAnimation then detaches it.
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) { }
            public void onAnimationRepeat(Animation a) { }
            public void onAnimationEnd(Animation a) {
                if (isReverse) {
                    topView.setVisibility(View.GONE);
                } else {
                    bottomView.setVisibility(View.GONE);
                }
                topView.clearAnimation();
            }
        });
        // Posting on topView delays the start by 300 ms after the picker result has been handled.
        topView.postDelayed(new Runnable() {
            @Override
            public void run() {
                topView.setVisibility(View.VISIBLE);
                topView.setSelected(true);
                topView.startAnimation(scaleAnimation);
            }
        }, 300);
    }

    /**
     * Maps animation progress to a scale factor from 1.0 to 1.2, peaking at the midpoint. The
     * shape mirrors the decelerate curve, rising and then falling.
     */
    public class PulseInterpolator extends DecelerateInterpolator {

        public PulseInterpolator() {
            super();
        }

        /**
         * The second half mirrors the first by feeding in 1 - input. With the default decelerate
         * curve 1 - (1 - x)², input 0.5 gives 0.75, so the result is 1 + 0.2 × 0.75 = 1.15. Inputs
         * 0 and 1 both give 1.0.
         */
        public float getInterpolation(float input) {
            float result;
            if (input <= 0.5f) {
                result = super.getInterpolation(input);
            } else {
                result = super.getInterpolation(1f - input);
            }
            return 1f + (0.2f * result);
        }
    }
}
