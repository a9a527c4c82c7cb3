/*
 * Shows the user's own teams and a short list of suggested teams, with entries for team search and
 * team creation. Before any data arrives, preRenderTeams reserves list heights from the cached
 * team count and the screen size. Reloads start from resumeFragment, which runs only while tab 1
 * is selected and is otherwise deferred to onAttach, and from pull-to-refresh. Each reload posts
 * the two API requests with short delays. The my-teams response rebuilds the rows, counts the
 * user's self-created teams for the create dialog, caches unread counts and animates the list
 * height. The flags mInitialized, mMyTeamsLoaded and mSuggestedTeamsLoaded decide whether a resume
 * reloads.
 */
package com.dalnomex.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnomex.android.CreateTeamActivity;
import com.dalnomex.android.CurrentUser;
import com.dalnomex.android.DimHelper;
import com.dalnomex.android.DropDownAnimation;
import com.dalnomex.android.FullTeamListActivity;
import com.dalnomex.android.LkActivity;
import com.dalnomex.android.LkEvents;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.LoadingIndicator;
import com.dalnomex.android.R;
import com.dalnomex.android.TeamSearchActivity;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.Cache;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.responses.TeamsResponse;
import com.dalnomex.android.views.PullToRefreshScrollView;
import com.dalnomex.android.views.TeamListItemLayout;
import com.dalnomex.android.views.TeamsBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Dialog;

/**
 * onRefresh reloads both lists, and the LoadingIndicator methods keep mLoading in step with the
 * activity-level and fragment-level spinners.
 */
public class TeamsFragment extends LkFragment implements LkActivity.OnRefreshListener, LoadingIndicator {
    private View mEntireView, mLoadingIndicator;
    private PullToRefreshScrollView mTeamsSV;

    private View mSearchLayout, mCreateLayout;

    private TeamsBarLayout mMyTeamsBarLayout;
    private LinearLayout mMyTeamsListLayout;

    private TextView mNoTeamsTV;

    private TeamsBarLayout mSuggestedTeamsBarLayout;
    private LinearLayout mSuggestedTeamsListLayout;

    private LayoutInflater mInflater;
    /**
     * Request code for the create-team screen, checked again in onActivityResult.
     */
    private final int CREATE_TEAM_CODE = 5553;
    /**
     * Checked in onActivityResult as a request code, not as a result code.
     */
    public static int RESULT_MEMBERSHIP_CHANGED = 100101;

    /**
     * Mirrors whether a load is in progress, so resumeFragment can restore the spinner state after
     * the fragment returns.
     */
    private boolean mLoading = false;
    /**
     * Set when onResume runs while another tab is selected; onAttach then finishes the resume.
     */
    private boolean mPendingResume = false;
    private boolean mMyTeamsLoaded = false;
    private boolean mSuggestedTeamsLoaded = false;
    private int mMyTeamsCount = 0;
    /**
     * Current pixel height of the my-teams list; the expand animation starts from it and its end
     * callback updates it.
     */
    private int mMyTeamsHeight = 0;
    private int mMyTeamsMaxDisplayed = 0;
    /**
     * Owned teams with no positive organization id, counted from the last my-teams response; the
     * create dialog limits this count to 3.
     */
    private int mMyCreatedTeams = 0;

    private boolean mInitialized = false;

    /**
     * Thresholds compared against DimHelper's largest screen dimension in dp to pick how many rows
     * each list shows.
     */
    private final int LARGE_SCREEN_DP = 720;
    private final int SMALL_SCREEN_DP = 600;

    private final int TEAM_ITEM_HEIGHT_DP = 110;

    /**
     * Ids of teams that already have a row, so setTeam receives true only the first time a team is
     * shown.
     */
    private List<Integer> mTeamsLoaded = new ArrayList<Integer>();

    public TeamsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LkEvents.log("TeamsFragment", "Init.", LkEvents.BREADCRUMB);

        // Rows created in addTeamListItem use the same cache set id, the class name.
        LkImageLoader.get().getMemoryCache().addProtectedCacheSet(TeamsFragment.class.getName());

        mInflater = inflater;

        mEntireView = inflater.inflate(R.layout.teams, null);

        mTeamsSV = (PullToRefreshScrollView) mEntireView.findViewById(R.id.teams_scrollview);

        mSearchLayout = mEntireView.findViewById(R.id.teams_search_layout);
        mSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TeamSearchActivity.start(getActivity());
            }
        });

        mCreateLayout = mEntireView.findViewById(R.id.teams_create_layout);
        mCreateLayout.setOnClickListener(getCreateClickListener());

        mLoadingIndicator = mEntireView.findViewById(R.id.teamsLoader);

        mMyTeamsListLayout = (LinearLayout) mEntireView.findViewById(R.id.teams_my_teams_list_layout);
        mMyTeamsBarLayout = (TeamsBarLayout) mEntireView.findViewById(R.id.teams_my_teams_bar_layout);
        mMyTeamsBarLayout.setLabelText(getResources().getString(R.string.teams_my_teams_0));
        mMyTeamsBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullTeamListActivity.start(getActivity(), -1, -1, null, null, Team.TeamFeed.MY_TEAMS.toString());
            }
        });
        mNoTeamsTV = (TextView) mEntireView.findViewById(R.id.teams_no_teams_label);

        mSuggestedTeamsListLayout = (LinearLayout) mEntireView.findViewById(R.id.teams_suggested_teams_list_layout);
        mSuggestedTeamsBarLayout = (TeamsBarLayout) mEntireView.findViewById(R.id.teams_suggested_teams_bar_layout);
        mSuggestedTeamsBarLayout.setLabelText(getResources().getString(R.string.teams_suggested));
        mSuggestedTeamsBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullTeamListActivity.start(getActivity(), -1, -1, null, null, Team.TeamFeed.SUGGESTED.toString());
            }
        });

        // These reset on every view creation, so a new view starts with no loaded lists and
        // resumeFragment will request both.
        mMyTeamsCount = 0;
        mMyTeamsHeight = 0;
        mMyTeamsLoaded = false;
        mSuggestedTeamsLoaded = false;

        //-- Pre-render the team lists before having the data, so we can make spaces for things.
        if (!mInitialized) {
            // Skipped once a response with teams has set mInitialized, so a recreated view keeps
            // its layout heights.
            preRenderTeams();
        }


        return mEntireView;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result for these request codes marks the lists stale, so the next resume reloads
        // both of them.
        if (resultCode == Activity.RESULT_OK && (requestCode == RESULT_MEMBERSHIP_CHANGED || requestCode == CREATE_TEAM_CODE)) {
            // Clearing the flag makes the next resumeFragment request both lists again.
            setInitialized(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);


        // Both bars are refreshed after a configuration change.
        if (mMyTeamsBarLayout != null) {
            mMyTeamsBarLayout.refreshTeams();
        }

        if (mSuggestedTeamsBarLayout != null) {
            mSuggestedTeamsBarLayout.refreshTeams();
        }
    }

    public void onResume() {
        super.onResume();

        LkEvents.log("TeamsFragment", "Resumed.", LkEvents.BREADCRUMB);

        // Tab index 1 is taken as this fragment's tab; on any other tab the work is deferred
        // through mPendingResume.
        if (getActivity() != null && getLKActivity().getSelectedTab() == 1) {
            resumeFragment();
        } else {
            mPendingResume = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (mPendingResume) {
            resumeFragment();
        }
    }

    @Override
    public void onSelected() {
        // Selecting the tab runs the same resume path, which now passes the tab check, and then
        // registers this fragment and its pull-to-refresh layout with the activity.
        onResume();

        if (getLKActivity() != null) {
            getLKActivity().setCurrentFragment(LkActivity.FragmentName.TEAMS, this, mTeamsSV.getPullToRefreshLayout());
        }
    }

    @Override
    public void onActiveSelected() {
        if (mTeamsSV != null) {
            mTeamsSV.smoothScrollTo(0, 0);
        }
    }

    private void resumeFragment() {
        mPendingResume = false;

        // Any missing list, or a stale state from onActivityResult, reloads both lists together.
        if (!mMyTeamsLoaded || !mSuggestedTeamsLoaded || !mInitialized) {
            requestMyTeams();
            requestSuggestedTeams();
        }

        // Syncs both spinners with mLoading, which may have changed while the fragment was paused.
        if (mLoading) {
            startLoadingIndicator();
        } else {
            stopLoadingIndicator();
        }
    }

    @Override
    public void onRefresh() {
        requestMyTeams();
        requestSuggestedTeams();
    }

    @Override
    public void startLoadingIndicator() {
        mLoading = true;

        if (getLKActivity() != null)         getLKActivity().startLoadingIndicator();

        // The fragment's own spinner appears only when no my-teams rows are expected, so a
        // populated list is not covered.
        if (mLoadingIndicator != null && mMyTeamsCount == 0) mLoadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopLoadingIndicator() {
        mLoading = false;

        if (getLKActivity() != null)  getLKActivity().stopLoadingIndicator();

        if (mLoadingIndicator != null) mLoadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Marks whether the my teams and suggested teams lists are up to date;
     * when false, the next resume reloads both lists.
     */
    public void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    private View.OnClickListener getCreateClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // Creation is allowed only with at least 2500 all-time points and fewer than 3
                // self-created teams. For example, 3000 points and 1 created team leaves canCreate
                // true, and the text says 2 remaining with the plural "s". If reading the points
                // throws, canCreate stays true.
                boolean canCreate = true;

                String title = getResources().getString(R.string.teams_dialog_create_title);
                String body = getResources().getString(R.string.teams_dialog_how_it_works_pt1);

                try {
                    if (CurrentUser.get(true).getKrazePoints().getAllTime() < 2500) {
                        canCreate = false;

                        body += getResources().getString(R.string.teams_dialog_how_it_works_pt2_v1);
                    } else if (mMyCreatedTeams >= 3) {
                        canCreate = false;

                        body += getResources().getString(R.string.teams_dialog_how_it_works_pt2_v2);
                    }
                } catch (Exception e) {
                    LkLog.e("GET ALL POINTS", "Error while getting all-time points: " + e.getMessage(), e);
                }

                if (canCreate) {
                    // The first format argument is the number of teams still allowed; the second
                    // is "s" only when more than one remains.
                    body += String.format(getResources().getString(R.string.teams_dialog_how_it_works_pt2_v3), 3 - mMyCreatedTeams, (3 - mMyCreatedTeams > 1 ? "s" : ""));
                }

                final boolean canCreateTeam = canCreate;
                View.OnClickListener okClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Dialog) view.getTag()).dismiss();

                        if (canCreateTeam) {
                            Intent intent = CreateTeamActivity.getStartIntent(getActivity(), -1, -1);
                            // The request is started from the activity with CREATE_TEAM_CODE.
                            getActivity().startActivityForResult(intent, CREATE_TEAM_CODE);
                        }
                    }
                };
                // The same dialog is used in both cases; only its OK action depends on
                // canCreateTeam.
                Utils.showLkDialog(getActivity(), title, body, 26, false, okClickListener);
            }
        };
    }

    private LkActivity getLKActivity() {
        return ((LkActivity) getActivity());
    }

    private void preRenderTeams() {
        int teamHeight = DimHelper.get().convertDPToPixels(TEAM_ITEM_HEIGHT_DP);

        //-- Set up my teams list
        mMyTeamsCount = CurrentUser.get(true).getTeamsCount();

        // Row caps by the largest dimension in dp: 800 gives 5, 650 gives 3, and 500 gives 2,
        // because the small-screen check runs second and overrides the first.
        mMyTeamsMaxDisplayed = DimHelper.get().getMaxDimensionDP() >= LARGE_SCREEN_DP ? 5 : 3;
        mMyTeamsMaxDisplayed = DimHelper.get().getMaxDimensionDP() <= SMALL_SCREEN_DP ? 2 : mMyTeamsMaxDisplayed;

        // Between one row and the cap. For example, 7 teams with a cap of 3 reserves 3 rows, and 0
        // teams still reserves 1 row, for the empty label or the spinner.
        mMyTeamsHeight = Math.max(Math.min(mMyTeamsCount, mMyTeamsMaxDisplayed) * teamHeight, teamHeight);

        mMyTeamsListLayout.getLayoutParams().height = mMyTeamsHeight;
        mMyTeamsBarLayout.setLabelText(String.format(getResources().getString(R.string.teams_my_teams_n), mMyTeamsCount));
        mMyTeamsListLayout.requestLayout();

        //-- Set up suggested teams list
        int suggestedMax = DimHelper.get().getMaxDimensionDP() >= LARGE_SCREEN_DP ? 5 : 4;
        suggestedMax = DimHelper.get().getMaxDimensionDP() <= SMALL_SCREEN_DP ? 3 : suggestedMax;

        mSuggestedTeamsListLayout.getLayoutParams().height = suggestedMax * teamHeight;
        mSuggestedTeamsListLayout.requestLayout();
    }

    private void requestMyTeams() {
        ApiHttpManager.ResponseListener<TeamsResponse> listener = new ApiHttpManager.ResponseListener<TeamsResponse>(getActivity()) {

            @Override
            public void onDataUpdate(ApiResponse<TeamsResponse> res) {
                if (res.isSuccessful() && res.getData().getTeams() != null) {
                    // Compared later with mMyTeamsCount to decide whether to animate and in which
                    // direction.
                    final int latestTeamCount = res.getData().getTeams().size();

                    if (latestTeamCount > 0) {
                        mInitialized = true;
                    }

                    // The label uses the cached user team count, not the size of this response.
                    mMyTeamsBarLayout.setLabelText(String.format(getResources().getString(R.string.teams_my_teams_n), CurrentUser.get(true).getTeamsCount()));

                    // Old rows and bar entries are removed first, so repeated responses do not add
                    // duplicate rows.
                    clearTeamListItems(mMyTeamsListLayout);

                    mMyTeamsBarLayout.clearTeams();

                    mMyCreatedTeams = 0;
                    // Counts teams the user owns that have no organization or a non-positive
                    // organization id; the create dialog reads the result.
                    for (Team team : res.getData().getTeams()) {
                        if (team.getMyMembership() != null && team.getMyMembership().getRole() == Team.Role.OWNER) {
                            if (team.getOrganization() == null || team.getOrganization().getId() == null || team.getOrganization().getId() <= 0) {
                                mMyCreatedTeams++;
                            }
                        }
                    }

                    for (Team team : res.getData().getTeams()) {
                        // Rows stop once the child count minus 2 reaches mMyTeamsMaxDisplayed;
                        // clearTeamListItems removes only row views, so other children remain in
                        // that count.
                        if (mMyTeamsListLayout.getChildCount() - 2 < mMyTeamsMaxDisplayed) {
                            addTeamListItem(team, mMyTeamsListLayout);
                        }

                        if (getActivity() != null) {
                            // Each team's unread count is cached as a string under "team" plus its
                            // id, and only while attached to an activity.
                            String url = "team" + team.getId();
                            if (team.getMyMembership() != null && team.getMyMembership().getUnreadCount() != null) {

                                Cache.put(getActivity(), url, team.getMyMembership().getUnreadCount().toString());
                            } else {
                                LkLog.d("TeamMembership", "Looks like this isn't quite set up right.");
                            }
                        }
                    }

                    if (res.getData().getTeams() == null || res.getData().getTeams().size() == 0) {
                        mNoTeamsTV.setVisibility(View.VISIBLE);
                    } else {
                        mNoTeamsTV.setVisibility(View.GONE);
                    }

                    mMyTeamsBarLayout.setTeams(res.getData().getTeams());

                    // Animates when the count changed from a value within the cap, or on the first
                    // load that has teams. For example, from 0 to 4 teams with a cap of 3, the
                    // list expands from mMyTeamsHeight to its measured height over min(4, 3) * 120
                    // = 360 ms.
                    if ((mMyTeamsCount != latestTeamCount && mMyTeamsCount <= mMyTeamsMaxDisplayed) || (latestTeamCount > 0 && !mMyTeamsLoaded)) {
                        mLoadingIndicator.setVisibility(View.GONE);

                        // Exact width with unspecified height measures the natural height of the
                        // new rows, which becomes the animation's target.
                        mMyTeamsListLayout.measure(View.MeasureSpec.makeMeasureSpec(mEntireView.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mMyTeamsHeight, View.MeasureSpec.UNSPECIFIED));

                        DropDownAnimation expandAnim = new DropDownAnimation(mMyTeamsListLayout, mMyTeamsHeight, mMyTeamsListLayout.getMeasuredHeight(), mMyTeamsCount < latestTeamCount);
                        // Zero duration when the fragment is not visible, so the end callback
                        // still commits the new state.
                        expandAnim.setDuration((isVisible() ? Math.min(Math.max(latestTeamCount, mMyTeamsCount), mMyTeamsMaxDisplayed) * 120 : 0));
                        expandAnim.setInterpolator(new DecelerateInterpolator());
                        expandAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The new height, count and loaded flag are stored only here, so
                                // when no animation runs mMyTeamsLoaded keeps its old value and a
                                // later resume may reload.
                                mMyTeamsHeight = mMyTeamsListLayout.getMeasuredHeight();
                                mMyTeamsCount = latestTeamCount;
                                mMyTeamsLoaded = true;

                                mMyTeamsListLayout.requestLayout();
                                mMyTeamsBarLayout.requestLayout();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }
                        });
                        mMyTeamsListLayout.startAnimation(expandAnim);
                    }
                }

                // Runs for every response, successful or not.
                stopLoadingIndicator();
            }

            @Override
            public void onNoResponse() {
                stopLoadingIndicator();
            }
        };

        // The empty-state label stays hidden while the request is pending.
        mNoTeamsTV.setVisibility(View.GONE);

        startLoadingIndicator();
        // Posted through the list view with a 300 ms delay; the suggested request uses 400 ms.
        mMyTeamsListLayout.postDelayed(new Runnable() {
            public void run() {
                TeamController.requestMyTeams(listener, 10, 1);
            }
        }, 300);
    }

    private void requestSuggestedTeams() {
        ApiHttpManager.ResponseListener<TeamsResponse> listener = new ApiHttpManager.ResponseListener<TeamsResponse>(getActivity()) {
            @Override
            public void onDataUpdate(ApiResponse<TeamsResponse> res) {
                // Unlike the my-teams listener, this one also checks getData() for null.
                if (res.isSuccessful() && res.getData() != null && res.getData().getTeams() != null) {
                    if (res.getData().getTeams().size() > 0) {
                        mInitialized = true;
                    }

                    clearTeamListItems(mSuggestedTeamsListLayout);
                    mSuggestedTeamsBarLayout.clearTeams();

                    int suggestedMax = 4;
                    if (DimHelper.get().getMaxDimensionDP() >= LARGE_SCREEN_DP) {
                        suggestedMax = 5;
                    }
                    if (DimHelper.get().getMaxDimensionDP() <= SMALL_SCREEN_DP) {
                        suggestedMax = 3;
                    }

                    // getTail supplies at most suggestedMax teams, with the same screen caps as
                    // preRenderTeams.
                    for (Team team : getTail(res.getData().getTeams(), suggestedMax)) {
                        addTeamListItem(team, mSuggestedTeamsListLayout);
                    }
                    mSuggestedTeamsLoaded = true;

                    mSuggestedTeamsListLayout.requestLayout();
                    mSuggestedTeamsBarLayout.requestLayout();
                }
            }

            @Override
            public void onNoResponse() {
                stopLoadingIndicator();
            }
        };

        mMyTeamsListLayout.postDelayed(new Runnable() {
            public void run() {
                TeamController.requestSuggested(listener, 10, 1);
            }
        }, 400);
    }

    private TeamListItemLayout addTeamListItem(final Team team, ViewGroup parent) {
        TeamListItemLayout tlil = new TeamListItemLayout(getActivity());
        tlil.setCacheSetId(TeamsFragment.class.getName());
        tlil.setAdditionalClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a row with a membership clears its unread count and redraws the my-teams
                // bar.
                if (team.getMyMembership() != null && !team.getMyMembership().isEmpty()) {
                    team.getMyMembership().setUnreadCount(0);
                    mMyTeamsBarLayout.refreshTeams();
                }
            }
        });

        // Only the first row for a team id passes true to setTeam; later rebuilds pass false.
        boolean alreadyLoaded = mTeamsLoaded.contains(team.getId());
        if (!alreadyLoaded) {
            mTeamsLoaded.add(team.getId());
        }
        tlil.setTeam(team, !alreadyLoaded);

        parent.addView(tlil);
        ((LinearLayout.LayoutParams) tlil.getLayoutParams()).weight = 0;

        return tlil;
    }

    private void clearTeamListItems(ViewGroup parent) {
        View v;
        // Walks backwards so that removing a child does not shift the indexes still to be visited;
        // children that are not rows are kept.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            v = parent.getChildAt(i);
            if (v instanceof TeamListItemLayout) {
                ((TeamListItemLayout) v).clearImages();
                parent.removeViewAt(i);
            }
        }
    }

    private List<Team> getTail(List<Team> teams, int maxCount) {
        List<Team> tail = new ArrayList<Team>();

        // Takes the first maxCount teams in reverse order. For example, 6 teams with maxCount 4
        // gives indices 3, 2, 1, 0. An empty list or a maxCount of 0 returns an empty list.
        for (int i = Math.min(teams.size() - 1, maxCount - 1); i >= 0; i--) {
            tail.add(teams.get(i));
        }

        return tail;
    }
}
