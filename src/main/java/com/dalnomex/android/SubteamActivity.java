/*
 * Shows one subteam: a header with its icon, its name and its parent team's name, then a second
 * header and an endlessly paging list of member users. The subteam id and name come from intent
 * extras written by start; the name is shown at once and replaced by the fetched data when
 * requestSubteam returns. ScoreListView pages members through SubteamController.requestAllMembers
 * with the limit and offset it supplies, draws each user row with avatar and name, and opens the
 * user's profile on tap. The score header stays hidden until a member load completes, the menu
 * refresh item restarts list loading, and the list reports its loading state back to this activity
 * as its LoadingIndicator.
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
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.SubteamController;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.MembersResponse;
import com.dalnomex.android.api.models.responses.TeamResponse;
import com.dalnomex.android.views.InfiniteListView;

/**
 * This class displays the subteam screen.
 *
 */
public class SubteamActivity extends Activity implements LoadingIndicator {

    /**
     * Keys shared between start, which writes the extras, and onCreate, which reads them.
     */
    public static final String EXTRA_SUBTEAM_ID = "SubteamId";
    public static final String EXTRA_SUBTEAM_NAME = "SubteamName";

    private MenuRefreshItem     mRefreshItem;

    private ScoreListView     mListView;
    private int                 mSubteamId;
    private String              mSubteamName;
    private ViewGroup           mSubteamHeader;
    private ImageView           mSubteamIconImage;
    private TextView            mSubteamNameLabel;
    private TextView            mTeamNameLabel;
    private ViewGroup           mScoreHeader;
    private ImageView           mIconImage;
    private TextView            mTitleLabel;

    private Team              mSubteam;

    /**
     * Fixes InfiniteListView's type parameters to User rows loaded from MembersResponse; each
     * constructor only forwards to the superclass.
     */
    public static class ScoreListView extends InfiniteListView<User, MembersResponse> {
        public ScoreListView(Context context) {
            super(context);
        }


        public ScoreListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }


        public ScoreListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /**
     * Static launcher.
     *
     * @param context the context
     * @param subteamId the id of the subteam to view
     * @param subteamName the name of the subteam to view
     */
    public static void start(Context context, int subteamId, String subteamName) {
        // A null context makes this a no-op instead of a crash.
        if (context != null) {
            context.startActivity(new Intent(context, SubteamActivity.class)
                    .putExtra(EXTRA_SUBTEAM_ID, subteamId)
                    .putExtra(EXTRA_SUBTEAM_NAME, subteamName));
        }
    }


    /**
     * Initiate the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mRefreshItem = new MenuRefreshItem();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("");

        // When the id extra is absent this is -1, and that value is still passed to both
        // controller requests.
        this.mSubteamId = getIntent().getIntExtra(EXTRA_SUBTEAM_ID, -1);
        this.mSubteamName = getIntent().getStringExtra(EXTRA_SUBTEAM_NAME);

        mListView = new ScoreListView(CONTEXT);
        mListView.setBackgroundColor(getResources().getColor(R.color.app_bg));
        // 4 dp on the sides and 7 dp at the bottom; with clip-to-padding off, rows scroll through
        // the padding instead of being cut at its edge.
        int horizontalPadding = DimHelper.get().convertDPToPixels(4);
        mListView.setPadding(horizontalPadding, 0, horizontalPadding, DimHelper.get().convertDPToPixels(7));
        mListView.setClipToPadding(false);
        mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setContentView(mListView);

        // Inflating against mListView without attaching gives the header the list's layout params;
        // it is added to the list later through addHeaderView.
        mSubteamHeader = (ViewGroup)LayoutInflater.from(CONTEXT).inflate(R.layout.subteam_header, mListView, false);
        mSubteamIconImage = (ImageView)mSubteamHeader.findViewById(R.id.subteam_icon_image);
        mSubteamNameLabel = (TextView)mSubteamHeader.findViewById(R.id.subteam_name_label);
        mTeamNameLabel = (TextView)mSubteamHeader.findViewById(R.id.subteam_team_name_label);

        mScoreHeader = (ViewGroup)LayoutInflater.from(CONTEXT).inflate(R.layout.score_list_header, mListView, false);
        mIconImage = (ImageView)mScoreHeader.findViewById(R.id.score_header_left_icon_image);
        mTitleLabel = (TextView)mScoreHeader.findViewById(R.id.score_header_left_label);

        // Set the header as empty to begin with. This is so we can use the
        // visibility property as a helper to tell the state without holding
        // onto some other state boolean.
        mScoreHeader.setVisibility(View.GONE);
        mIconImage.setImageResource(R.drawable.top_indiv_score_icon);
        mTitleLabel.setTextColor(getResources().getColor(R.color.challenge_blue));
        mTitleLabel.setText(getString(R.string.subteam_members));

        // With no name extra, the label and title stay empty until the subteam request returns.
        if (mSubteamName != null) {
            mSubteamNameLabel.setText(mSubteamName);
            actionBar.setTitle(mSubteamName);
        }

        // Headers appear in the order added: subteam details first, then the members title row.
        mListView.addHeaderView(mSubteamHeader);
        mListView.addHeaderView(mScoreHeader);
        // The list calls this with its own page size and offset for each page it needs.
        mListView.setApiListener(new ApiQueryListener<MembersResponse>() {
            @Override
            public void requestAll(ApiHttpManager.ResponseListener<MembersResponse> listener, int limit, int offset) {
                SubteamController.requestAllMembers(listener, mSubteamId, limit, offset);
            }
        });
        mListView.setLoadingIndicator(this);
        mListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<User>() {

            @Override
            public View onRenderView(int position, final User user, View view, ViewGroup parent) {
                // A null view means there is nothing to recycle, so a new row is inflated;
                // otherwise the passed row is reused.
                if (view == null) {
                    view = LayoutInflater.from(CONTEXT).inflate(R.layout.score_list_item_view, mListView, false);
                }

                ImageView imageView = (ImageView)view.findViewById(R.id.score_item_avatar_image);
                TextView nameLabel = (TextView)view.findViewById(R.id.score_item_name_label);

                // The flag is true for a new row or a recycled row last bound to another position,
                // e.g. a row tagged 3 now drawing position 10; it is false when the same row is
                // rebound to the same position.
                Utils.downloadBitmap(user.getProfileImage().getSmallUrl(), imageView,
                        (view.getTag() == null || view.getTag().equals(position) == false));
                nameLabel.setText(user.getFullName());

                // A fresh listener is set on every bind so the click uses this row's current user,
                // not the user of an earlier binding.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileActivity.start(CONTEXT, user.getId(), user.getFullName(), null, false);
                    }
                });

                // Records the bound position for the tag comparison above on the next bind.
                view.setTag(position);
                return view;
            }

        });
        mListView.setOnLoadCompleteListener(new InfiniteListView.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete() {
                // Only the first completed load changes anything; later loads find the header
                // already visible.
                if (mScoreHeader.getVisibility() == View.GONE) {
                    mScoreHeader.setVisibility(View.VISIBLE);
                }
            }

        });

        // The member list and the subteam details load as two independent requests.
        mListView.startLoading();
        requestSubteam();
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh restarts only the member list; the subteam header is not fetched again.
        this.mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mListView.startLoading();
            }
        });
        mRefreshItem.setLRPadding(7);

        return true;
    }


    @Override
    public void startLoadingIndicator() {
        mRefreshItem.setLoadingState(true);
    }


    @Override
    public void stopLoadingIndicator() {
        mRefreshItem.setLoadingState(false);
    }


    private void requestSubteam() {
        ApiHttpManager.ResponseListener<TeamResponse> listener;

        listener = new ApiHttpManager.ResponseListener<TeamResponse>(CONTEXT) {
            @Override
            public void onDataUpdate(ApiResponse<TeamResponse> response) {
                // On a null or failed response only a toast is shown, and the header keeps the
                // name from the intent.
                if (response == null || response.isSuccessful() == false) {
                    Utils.makeCenterToast(SubteamActivity.this.CONTEXT, SubteamActivity.this.getString(R.string.subteam_error_unable_to_load_data));
                }
                else {
                    mSubteam = response.getData().getTeam();
                    if (mSubteam != null) {
                        mSubteamNameLabel.setText(mSubteam.getName());
                        SubteamActivity.this.getSupportActionBar().setTitle(mSubteam.getName());
                        // The team label and its click handler are set only when the subteam has a
                        // parent team.
                        if (mSubteam.getTeam() != null) {
                            mTeamNameLabel.setText(mSubteam.getTeam().getName());
                            mTeamNameLabel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reads mSubteam when tapped, so it uses the most recently
                                    // received subteam.
                                    TeamActivity.start(SubteamActivity.this.CONTEXT, mSubteam.getTeam().getId(), false);
                                }
                            });
                        }
                        
                        // The flag is true only while the icon has no tag; the tag is set right
                        // after, so later responses pass false.
                        Utils.downloadBitmap(mSubteam.getIcon().getLargeUrl(), mSubteamIconImage, (mSubteamIconImage.getTag() == null));
                        mSubteamIconImage.setTag("loaded");
                    }
                }
            }
        };

        // Requests the subteam by the id from the intent, which may be -1.
        SubteamController.request(listener, mSubteamId);
    }

}
