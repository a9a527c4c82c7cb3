/*
 * Shows a paged, infinitely scrolling list of teams, and picks which team query to run from the
 * intent extras: a user id, else an org id, else a team feed name. onCreate fixes mListType and
 * the action bar title, then wires the TeamListView with a query listener, a row renderer and a
 * scroll listener before starting the first load. The menu refresh item doubles as the loading
 * indicator through start/stopLoadingIndicator, and onNoResponse switches it off. Rows register
 * images under a cache set named after the list type, and onDestroy clears that set.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.responses.TeamsResponse;
import com.dalnomex.android.views.InfiniteListView;
import com.dalnomex.android.views.TeamListItemLayout;

public class FullTeamListActivity extends Activity implements LkActivity.OnRefreshListener, LoadingIndicator, ApiHttpManager.NoResponseListener {
    public final static String EXTRA_USER_ID = "userId";
    public final static String EXTRA_ORG_ID = "orgId";
    public final static String EXTRA_FIRST_NAME = "firstName";
    public final static String EXTRA_ORG_NAME = "orgName";
    public final static String EXTRA_TEAM_FEED = "teamFeed";

    private MenuRefreshItem mMenuRefreshItem;

    private TeamListView mFullTeamListView;

    /**
     * Page size sent with MY_TEAMS and SUGGESTED requests; ORG and USER requests use the perPage
     * value passed in by the list instead.
     */
    private final int TEAMS_PAGE_SIZE = 20;

    /**
     * Only a starting value; every branch in onCreate assigns the list type.
     */
    private ListType mListType = ListType.MY_TEAMS;
    /**
     * -1 means "not supplied" and matches the getIntExtra defaults used in onCreate.
     */
    private int mUserId = -1;
    private int mOrgId = -1;

    /**
     * All six extras are always written; onCreate ignores orgId when userId is not -1, and only
     * reads teamFeed when both ids are -1.
     */
    public static void start(Context context,int userId,int orgId ,String firstName,String orgName,String teamFeed){
        context.startActivity(new Intent(context,FullTeamListActivity.class).putExtra(EXTRA_USER_ID,userId).putExtra(EXTRA_ORG_ID,orgId)
                .putExtra(EXTRA_FIRST_NAME,firstName).putExtra(EXTRA_ORG_NAME,orgName).putExtra(EXTRA_TEAM_FEED,teamFeed));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LkEvents.log("FullTeamListActivity","Init.", LkEvents.BREADCRUMB);

        super.onCreate(savedInstanceState);

        mFullTeamListView = new TeamListView(this);
        mFullTeamListView.setBackgroundResource(R.color.grey_f4);
        setContentView(mFullTeamListView);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Created here but only bound to a menu in onCreateOptionsMenu.
        mMenuRefreshItem = new MenuRefreshItem();

        mUserId = getIntent().getIntExtra(EXTRA_USER_ID,-1);
        mOrgId = getIntent().getIntExtra(EXTRA_ORG_ID,-1);

        // A user id takes precedence over an org id, so passing both lists the user's teams.
        if(mUserId != -1){
            mListType = ListType.USER;

            String firstName= getIntent().getStringExtra(EXTRA_FIRST_NAME);
            if(firstName != null){
                // The first name is prefixed to the resource text, e.g. a user named Ann gets
                // "Ann" followed by that string.
                actionBar.setTitle(firstName + getString(R.string.full_teams_actionbar_title_concat));
            }else{
                actionBar.setTitle(getString(R.string.full_teams_actionbar_title));
            }
        }else if(mOrgId != -1){
            mListType = ListType.ORG;

            String orgName = getIntent().getStringExtra(EXTRA_ORG_NAME);
            if(orgName != null){
                actionBar.setTitle(String.format(getString(R.string.full_teams_actionbar_title_x_teams), orgName));
            }else{
                actionBar.setTitle(getString(R.string.full_teams_actionbar_title));
            }
        }else{
            // Enum.valueOf throws NullPointerException if the extra is missing and
            // IllegalArgumentException if it names no TeamFeed constant.
            Team.TeamFeed feed = Team.TeamFeed.valueOf(getIntent().getStringExtra(EXTRA_TEAM_FEED));
            if(feed.equals(Team.TeamFeed.MY_TEAMS)){
                actionBar.setTitle(getString(R.string.full_team_list_actionbar_title_my_teams));
            }else{
                actionBar.setTitle(getString(R.string.full_team_list_actionbar_title_suggested));
            }
            // Only SUGGESTED selects the suggested query; every other feed value falls back to
            // MY_TEAMS.
            mListType = feed.equals(Team.TeamFeed.SUGGESTED) ? ListType.SUGGESTED : ListType.MY_TEAMS;
        }

        // True on Honeycomb (API 11) and later; it is read only by the scroll listener below.
        final boolean useMemoryCache = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? false : true;

        mFullTeamListView.setLoadingIndicator(this);
        mFullTeamListView.setApiListener(new ApiQueryListener<TeamsResponse>() {
            @Override
            public void requestAll(ApiHttpManager.ResponseListener<TeamsResponse> listener, int perPage, int page) {
                // The list type is read at request time, so every page of one list uses the same
                // query.
                switch(mListType){
                    case MY_TEAMS:
                        TeamController.requestMyTeams(listener,TEAMS_PAGE_SIZE, page);
                        break;
                    case SUGGESTED:
                        TeamController.requestSuggested(listener,TEAMS_PAGE_SIZE,page);
                        break;
                    case ORG:
                        TeamController.requestByOrg(listener, mOrgId, perPage, page);
                        break;
                    case USER:
                        TeamController.requestByUser(listener, mUserId, perPage, page);
                        break;
                }
            }
            @Override
            public void search(ApiHttpManager.ResponseListener<TeamsResponse> listener,String query,int perPage, int page) { }
        });

        mFullTeamListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<Team>() {
            @Override
            public View onRenderView(int index, Team team, View convertView, ViewGroup parent) {
                TeamListItemLayout teamLayout;
                boolean shouldUpdateCell = true;

                // A new row gets the shared image loader and a cache set named after the list
                // type, so onDestroy can release exactly these images.
                if(convertView == null){
                    teamLayout = new TeamListItemLayout(parent.getContext(),true);
                    teamLayout.setImageLoader(LkImageLoader.get());
                    teamLayout.setCacheSetId(mListType.name());
                    teamLayout.setTeam(team, true);
                }else{
                    teamLayout = (TeamListItemLayout)convertView;
                    // The tag holds the index the row last showed; a recycled row asked for that
                    // same index keeps its content, e.g. tag 5 for index 5 skips rebinding, while
                    // tag 5 for index 12 is cleared and rebound.
                    if(teamLayout.getTag() != null && teamLayout.getTag().equals(index)){
                        shouldUpdateCell = false;
                    }
                }

                if(shouldUpdateCell){
                    teamLayout.clearImages();
                    // On API 11 and above the second argument is always true; on API 10 and below
                    // it is true only for a newly loaded index or while the list is scrolling.
                    teamLayout.setTeam(team,Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ||
                            mFullTeamListView.isNewlyLoaded(index) || mFullTeamListView.isScrolling());
                }

                // Tagged on every call so the next recycle check compares against the index shown
                // now.
                teamLayout.setTag(index);
                return teamLayout;
            }
        });

        mFullTeamListView.setInfiniteOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Before Honeycomb, a garbage collection is requested each time scrolling comes to
                // rest.
                if(scrollState == SCROLL_STATE_IDLE && !useMemoryCache) System.gc();
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });

        // Loading starts only after the indicator, query and render listeners above are attached.
        mFullTeamListView.startLoading();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Uses the same list type name the rows passed to setCacheSetId.
        LkImageLoader.get().clearMemoryCacheSet(mListType.name());
    }

    @Override
    public void onResume() {
        LkEvents.log("FullTeamListActivity","Resumed.",LkEvents.BREADCRUMB);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenuRefreshItem.initialize(menu,this);
        mMenuRefreshItem.setLRPadding(7);
        // Returning true lets Android show the menu.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        // Only the home button is handled (it closes the activity); any other item returns false
        // and goes on to default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                itemHandled = true;
                break;
        }
        return itemHandled;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Any exception from the analytics call is caught and ignored so onStart still completes.
        try{
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        }catch(Exception e){
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        try{
            FlurryAgent.onEndSession(this);
        }catch(Exception e){
        }
    }

    @Override
    public void onRefresh() {
        // Refresh restarts loading through the list view, as onCreate does.
        mFullTeamListView.startLoading();
    }

    /**
     * Binds the generic infinite list to Team rows and TeamsResponse pages; the AttributeSet
     * constructors also allow inflation from XML.
     */
    public static class TeamListView extends InfiniteListView<Team,TeamsResponse>{
        public TeamListView(Context context) {
            super(context);
        }
        public TeamListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public TeamListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /**
     * Chooses which TeamController request runs; fixed once in onCreate.
     */
    private enum ListType{
        USER,ORG,SUGGESTED,MY_TEAMS
    }

    @Override
    public void onNoResponse() {
        stopLoadingIndicator();
    }

    @Override
    public void startLoadingIndicator() {
        // The null check covers calls made before onCreate creates the refresh item.
        if(mMenuRefreshItem != null){
            mMenuRefreshItem.setLoadingState(true);
        }
    }

    @Override
    public void stopLoadingIndicator() {
        if(mMenuRefreshItem != null){
            mMenuRefreshItem.setLoadingState(false);
        }
    }
}
