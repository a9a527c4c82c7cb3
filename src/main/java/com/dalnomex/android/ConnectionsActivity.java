/*
 * Shows a paged list of a user's connections, filtered by an action-bar drop-down. The user comes
 * from the intent's id and name extras or, without an id, is the current user. setType turns the
 * selected filter into the query fields that the API listener reads for every page, then clears
 * and reloads the list. Each row shows a user's photo, name and either a reward amount or a
 * relationship icon, and tapping the row opens that user's profile. The refresh menu item also
 * serves as the loading indicator and triggers reloads.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.ConnectionsController;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.UsersResponse;
import com.dalnomex.android.views.InfiniteListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConnectionsActivity extends Activity implements LoadingIndicator, LkActivity.OnRefreshListener {

    /**
     * Intent extra keys read in onCreate; start fills all three.
     */
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_FULL_NAME = "userFullName";
    public static final String EXTRA_LIST_TYPE = "listType";
    private static final int USERS_PER_PAGE = 20;
    /**
     * API list types, in the same order as the label lists. The self list has only the first
     * three, so shared is not offered when viewing one's own connections.
     */
    private String[] mTypes = {
            "all",
            "following",
            "followers",
            "shared"
    };
    private List<String> mTypeLabels;
    private List<String> mSelfTypeLabels;
    private MenuRefreshItem mRefreshItem;
    private ConnectionsListView mUsersListView;
    private String mType;
    private User mUser;
    private String mQueryType;
    private String mQueryCircle;
    /**
     * Stays -1 until setType first runs; mQueryType and mQueryCircle are sent with every page
     * request as they stand.
     */
    private int mQueryUserId = -1;

    public static void start(Context context, int userId, String userFullName, String listType) {
        context.startActivity(
                new Intent(context, ConnectionsActivity.class)
                        .putExtra(EXTRA_USER_ID, userId)
                        .putExtra(EXTRA_FULL_NAME, userFullName)
                        .putExtra(EXTRA_LIST_TYPE, listType));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("ConnectionsActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("");
        mRefreshItem = new MenuRefreshItem();

        mUsersListView = new ConnectionsListView(this);

        mUsersListView.setBackgroundResource(R.color.grey_ee);
        mUsersListView.setDivider(new ColorDrawable(getResources().getColor(R.color.grey_dd)));
        mUsersListView.setDividerHeight(DimHelper.get().convertDPToPixels(1));
        mUsersListView.setHeaderDividersEnabled(false);
        mUsersListView.setFooterDividersEnabled(false);
        // The list reports its loading state through this activity, which forwards it to the
        // refresh menu item.
        mUsersListView.setLoadingIndicator(this);

        mUsersListView.setApiListener(new ApiQueryListener<UsersResponse>() {
            @Override
            public void requestAll(ApiHttpManager.ResponseListener<UsersResponse> listener, int perPage, int page) {
                ConnectionsController.requestAll(listener, perPage, page, mQueryUserId, mQueryType, mQueryCircle);
            }

            @Override
            public void search(ApiHttpManager.ResponseListener<UsersResponse> listener, String query, int perPage, int page) {
            }
        });
        mUsersListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<User>() {
            @Override
            public View onRenderView(int position, final User user, View view, ViewGroup parent) {

                UserViewHolder userViewHolder;
                // A recycled row keeps its holder in the tag, so its child views are looked up
                // only once per inflated row.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.user, null);
                    userViewHolder = new UserViewHolder(view);
                    view.setTag(userViewHolder);
                } else {
                    userViewHolder = (UserViewHolder) view.getTag();
                }
                renderUser(userViewHolder, user);
                // A new listener is attached on each render, so a recycled row opens the profile
                // of the user it now shows rather than the one it showed before.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProfileActivity.start(ConnectionsActivity.this, user.getId(), user.getFullName(), null, false);
                    }
                });
                return view;
            }
        });
        setContentView(mUsersListView);

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_USER_ID)) {
            // The id extra alone decides this branch; the full name is taken as passed, and a
            // missing id defaults to 0.
            mUser = new User(intent.getIntExtra(EXTRA_USER_ID, 0));
            mUser.setFullName(intent.getStringExtra(EXTRA_FULL_NAME));
        } else {
            mUser = CurrentUser.get(true);
        }
        // mUser must be set before setType, which reads its id and full name.
        setUser(mUser);
        // A null list type is ignored, and no load starts here.
        setType(intent.getStringExtra(EXTRA_LIST_TYPE));
        mTypeLabels = new ArrayList<String>(Arrays.asList(
                getResources().getString(R.string.connections_frag_filter_all),
                getResources().getString(R.string.connections_frag_filter_following),
                getResources().getString(R.string.connections_frag_filter_followers),
                getResources().getString(R.string.connections_frag_filter_shared)));
        mSelfTypeLabels = new ArrayList<String>(Arrays.asList(
                getResources().getString(R.string.connections_frag_filter_all),
                getResources().getString(R.string.connections_frag_filter_following),
                getResources().getString(R.string.connections_frag_filter_followers)));
        // The id comparison decides whether the viewer is looking at their own connections and so
        // gets the three-entry label list.
        ArrayAdapter<String> feedSelectorAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_dropdown_spinner_item,
                CurrentUser.get(true).getId().equals(mUser.getId()) ? mSelfTypeLabels : mTypeLabels);
        feedSelectorAdapter.setDropDownViewResource(R.layout.simple_dropdown_list_item);
        actionBar.setListNavigationCallbacks(feedSelectorAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                if (mTypes.length > itemPosition) {
                    setType(mTypes[itemPosition].toLowerCase(Locale.ENGLISH));
                }
                return true;
            }
        });
        // getTypePosition maps the current type back to its drop-down index. When the callback
        // reports that position, setType receives the same type and does not load again. With no
        // list-type extra, mType is null, so position 0 is chosen and all is loaded through the
        // callback.
        actionBar.setSelectedNavigationItem(getTypePosition());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens an analytics session for each visible period; onStop ends it, so the two calls
        // must stay paired.
        FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LkEvents.log("ConnectionsActivity", "Resumed.", LkEvents.BREADCRUMB);
    }

    @Override
    public void onRefresh() {
        mUsersListView.startLoading();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                itemHandled = true;
                break;
        }
        return itemHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mRefreshItem.initialize(menu, this);
        mRefreshItem.setLRPadding(7);
        return true;
    }

    @Override
    public void startLoadingIndicator() {
        // Reached through the list view, which was given this activity as its loading indicator in
        // onCreate.
        mRefreshItem.setLoadingState(true);
    }

    @Override
    public void stopLoadingIndicator() {
        mRefreshItem.setLoadingState(false);
    }

    public void setType(String newType) {
        // Null or the current type is ignored. Otherwise this updates the no-results text and the query fields, then
        // clears the list and reloads it.
        if (newType != null && !newType.equals(mType)) {
            mType = newType;
            // A type that matches none of these keeps the previous no-results message but is still
            // stored and queried.
            if (mType.equalsIgnoreCase("all")) {
                mUsersListView.setNoResultsMessage(String.format(
                        getResources().getString(R.string.connections_frag_no_connections), mUser.getFullName()));
            } else if (mType.equalsIgnoreCase("followers")) {
                mUsersListView.setNoResultsMessage(String.format(
                        getResources().getString(R.string.connections_frag_no_followers), mUser.getFullName()));
            } else if (mType.equalsIgnoreCase("following")) {
                mUsersListView.setNoResultsMessage(String.format(
                        getResources().getString(R.string.connections_frag_not_following), mUser.getFullName()));
            } else if (mType.equalsIgnoreCase("shared")) {
                mUsersListView.setNoResultsMessage(String.format(
                        getResources().getString(R.string.connections_frag_not_shared), mUser.getFullName()));

            }
            // The query fields are copied from mUser and mType only here, so a later setUser does
            // not affect requests until the type changes.
            mQueryUserId = mUser.getId();
            mQueryType = mType;
            mUsersListView.clearAll();
            mUsersListView.startLoading();
        }
    }

    /**
     * Exact, case-sensitive match on mType; for example followers gives 2, while null or an
     * unknown type gives 0.
     */
    public int getTypePosition() {
        for (int i = 0; i < mTypes.length; i++) {
            if (mTypes[i].equals(mType)) {
                return i;
            }
        }
        return 0;
    }

    public void setUser(User user) {
        mUser = user;
    }

    private void renderUser(UserViewHolder userViewHolder, User user) {
        // True when the row is new or was last used for a different user id; the tag is then
        // updated to this user's id.
        Boolean firstRender = (userViewHolder.profileImageIV.getTag() == null)
                || !userViewHolder.profileImageIV.getTag().equals(user.getId());
        userViewHolder.profileImageIV.setTag(user.getId());
        // Clears the previous bitmap so a recycled row does not show another user's photo while
        // the new one downloads.
        userViewHolder.profileImageIV.setImageBitmap(null);
        Utils.downloadBitmap(user.getProfileImageUrl(), userViewHolder.profileImageIV, firstRender);
        userViewHolder.fullNameTV.setText(user.getFullName());

        // A reward amount takes the icon's place. Without one, the current user's own row shows no
        // icon and other users show their relationship icon.
        if (user.getRewardAmount() != null) {
            userViewHolder.connectionIconIV.setVisibility(View.GONE);
            userViewHolder.rewardAmountTV.setText(user.getRewardAmount().toString());
            userViewHolder.rewardAmountTV.setVisibility(View.VISIBLE);
        } else {
            userViewHolder.rewardAmountTV.setVisibility(View.GONE);
            if (user.getId() != null && user.getId().equals(CurrentUser.get(true).getId())) {
                userViewHolder.connectionIconIV.setImageDrawable(null);
            } else {
                userViewHolder.connectionIconIV.setImageResource(user.getRelationshipIconResource());
            }
            userViewHolder.connectionIconIV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the generic infinite list to User items and UsersResponse pages; the constructors only
     * pass through.
     */
    public static class ConnectionsListView extends InfiniteListView<User, UsersResponse> {

        public ConnectionsListView(Context context) {
            super(context);
        }

        public ConnectionsListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ConnectionsListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /**
     * Caches a row's four child views; it is created once per inflated view and stored as that
     * view's tag.
     */
    private static class UserViewHolder {
        protected final ImageView profileImageIV;
        protected final TextView fullNameTV;
        protected final ImageView connectionIconIV;
        protected final TextView rewardAmountTV;

        public UserViewHolder(View view) {
            profileImageIV = (ImageView) view.findViewById(R.id.user_profile_image);
            fullNameTV = (TextView) view.findViewById(R.id.user_full_name_label);
            connectionIconIV = (ImageView) view.findViewById(R.id.user_connection_icon_image);
            rewardAmountTV = (TextView) view.findViewById(R.id.user_reward_amount_label);

        }
    }
}
