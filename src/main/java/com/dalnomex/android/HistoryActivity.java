/*
 * Lists the users linked to one subject: a post, a comment, or a user's point history. onCreate
 * picks the subject from the extras (user id above 0 first, then comment id above 0, else a post)
 * and sets the list type; for users and accomplishment posts it also sets up an action bar
 * dropdown of types. requestResources sends one API call, chosen by the subject and mType, and one
 * of the two listeners built in initListeners fills the UsersAdapter or shows an empty message.
 * mRequestInProgress is set before each call and cleared by whichever listener answers, so no
 * second request starts before that.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.adapters.UsersAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.CommentController;
import com.dalnomex.android.api.controllers.HistoryController;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.models.Comment;
import com.dalnomex.android.api.models.HighFive;
import com.dalnomex.android.api.models.PointReward;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.HighFivesResponse;
import com.dalnomex.android.api.models.responses.PointRewardsResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class HistoryActivity extends Activity {
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_FULL_NAME = "fullName";
    public static final String EXTRA_LIST_TYPE = "listType";
    public static final String EXTRA_COMMENT_ID = "commentId";
    public static final String EXTRA_POST_ID = "postId";
    public static final String EXTRA_POST_TYPE = "postType";

    private ListView mUsersListView;
    private TextView mEmptyLabel;
    private UsersAdapter mUsersAdapter;

    /**
     * API type keys, paired by index with mTypeLabels; both stay null when no dropdown is shown
     * (comments and non-accomplishment posts).
     */
    private String[] mTypes;
    private String[] mTypeLabels;

    /**
     * Current list type key; requestResources matches it case-insensitively against
     * "point_rewards" and "rewarded".
     */
    private String mType;

    /**
     * onCreate sets exactly one of these three and each setResource overload clears the other two;
     * requestResources checks them in the order post, comment, user.
     */
    private Post mPost;
    private Comment mComment;
    private User mUser;

    /**
     * Set when a request is sent and cleared at the start of either listener's onDataUpdate,
     * success or failure.
     */
    private boolean mRequestInProgress = false;

    private ApiHttpManager.ResponseListener<HighFivesResponse> mHighFivesListener;
    private ApiHttpManager.ResponseListener<PointRewardsResponse> mPointRewardsListener;

    /**
     * onCreate treats ids of 0 or below as not supplied, so callers pass 0 for the subjects they
     * do not mean.
     */
    public static void start(Context from, int userId, String userName,String listType,int commentId,int postId,String postType){
        from.startActivity(new Intent(from,HistoryActivity.class)
                .putExtra(EXTRA_USER_ID,userId)
                .putExtra(EXTRA_FULL_NAME,userName)
                .putExtra(EXTRA_LIST_TYPE,listType)
                .putExtra(EXTRA_COMMENT_ID,commentId)
                .putExtra(EXTRA_POST_ID,postId)
                .putExtra(EXTRA_POST_TYPE,postType));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("HistoryActivity","Init.", LkEvents.BREADCRUMB);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.users_list);

        // Keys sent to requestResources; only "point_rewards" and "rewarded" select a distinct
        // call, and any other key falls through to high fives or rewarders.
        String[] accomplishmentHistoryTypes = new String[]{"point_rewards", "high_fives"};
        String[] accomplishmentHistoryTypeLabels = new String[]{getString(R.string.history_rewarded_by), getString(R.string.history_high_fived_by)};
        String[] userHistoryTypes = new String[]{"rewarders", "rewarded"};
        String[] userHistoryTypeLabels = new String[]{getString(R.string.history_points_earned), getString(R.string.history_points_given)};

        mUsersListView = (ListView) this.findViewById(android.R.id.list);
        mUsersAdapter = new UsersAdapter(this, new ArrayList<User>(), true);
        mUsersListView.setAdapter(mUsersAdapter);

        mEmptyLabel = (TextView) findViewById(android.R.id.empty);

        // Must run before any requestResources call, since the requests pass these listener fields
        // and would otherwise pass null.
        initListeners();

        Intent intent = getIntent();
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("");

        // A positive user id wins over comment and post ids.
        if (intent.getIntExtra(EXTRA_USER_ID, 0) > 0) {
            mUser = new User(intent.getIntExtra(EXTRA_USER_ID, 0));
            mUser.setFullName(intent.getStringExtra(EXTRA_FULL_NAME));
            actionBar.setTitle(mUser.getFullName());
            mType = intent.getStringExtra(EXTRA_LIST_TYPE);
            mTypes = userHistoryTypes;
            mTypeLabels = userHistoryTypeLabels;
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setTitle(mUser.getFullName());
        } else if (intent.getIntExtra(EXTRA_COMMENT_ID, 0) > 0) {
            mComment = new Comment(intent.getIntExtra(EXTRA_COMMENT_ID, 0));
            mComment.setPostId(intent.getIntExtra(EXTRA_POST_ID, 0));
            // Comments only have high fives, so the type is fixed and no dropdown is offered.
            mType = "high_fives";
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(getString(R.string.history_high_fived_by));
        } else {
            // Fallback subject; the post id is 0 if the extra is absent.
            mPost = new Post(intent.getIntExtra(EXTRA_POST_ID, 0));
            mPost.setType(intent.getStringExtra(EXTRA_POST_TYPE));
            // Accomplishment posts offer both point rewards and high fives; other posts are fixed
            // to high fives.
            if (mPost.isAccomplishment()) {
                mType = intent.getStringExtra(EXTRA_LIST_TYPE);
                mTypes = accomplishmentHistoryTypes;
                mTypeLabels = accomplishmentHistoryTypeLabels;
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            } else {
                mType = "high_fives";
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setTitle(getString(R.string.history_high_fived_by));
            }
        }

        // True only in the user branch and the accomplishment-post branch.
        if (mTypes != null && mTypeLabels != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ArrayAdapter typeSelectorAdapter = new ArrayAdapter<String>(this, R.layout.simple_dropdown_spinner_item, mTypeLabels);
            typeSelectorAdapter.setDropDownViewResource(R.layout.simple_dropdown_list_item);
            actionBar.setListNavigationCallbacks(typeSelectorAdapter, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    // Guards against a position beyond the key array; requestResources still runs
                    // either way.
                    if (mTypes.length > itemPosition) {
                        // Lowercased with the English locale so device locale rules cannot change
                        // the key.
                        setType(mTypes[itemPosition].toLowerCase(Locale.ENGLISH));
                    }
                    requestResources();

                    return true;
                }
            });
            // Preselects the entry matching the type from the intent, e.g. "rewarded" selects
            // position 1; a missing or unknown type selects 0.
            actionBar.setSelectedNavigationItem(getTypePosition());
        }

        // If the navigation callback has already sent a request, the in-progress flag makes this
        // call do nothing until a response arrives.
        requestResources();

    }

    @Override
    public void onStart(){
        super.onStart();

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
    public void onResume() {
        LkEvents.log("HistoryActivity","Resumed.",LkEvents.BREADCRUMB);
        super.onResume();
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

    /**
     * Only stores the key used by the next requestResources call; it sends nothing itself.
     */
    public void setType(String newType) {
        if (mType != newType) {
            mType = newType;
        }
    }

    /**
     * Linear search returning 0 when nothing matches; it needs mTypes to be non-null, which holds
     * only in the dropdown branch where it is called.
     */
    public int getTypePosition() {
        for (int i = 0; i < mTypes.length; i++) {
            if (mTypes[i].equals(mType)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Each setResource overload switches the subject without requesting; call requestResources
     * afterwards to load it.
     */
    public void setResource(Post resource) {
        mPost = resource;
        mComment = null;
        mUser = null;
    }

    public void setResource(Comment resource) {
        mComment = resource;
        mPost = null;
        mUser = null;
    }

    public void setResource(User resource) {
        mUser = resource;
        mPost = null;
        mComment = null;
    }

    /**
     * Skips silently while a request is pending or when no subject is set; otherwise it empties
     * the list before sending exactly one call.
     */
    public void requestResources() {
        if (!mRequestInProgress && (mPost != null || mComment != null || mUser != null)) {
            mUsersAdapter.setKeepOnAppending(true);
            mUsersAdapter.clear();
            mRequestInProgress = true;
            if (mPost != null) {
                // Any key other than "point_rewards", in any case, requests the post's high fives.
                if (mType.equalsIgnoreCase("point_rewards")) {
                    PostController.requestPointRewards(mPointRewardsListener, mPost.getId());
                } else {
                    PostController.requestHighFives(mHighFivesListener, mPost.getId());
                }
            } else if (mComment != null) {
                // A comment's high fives need both its post id and its own id.
                CommentController.requestHighFives(mHighFivesListener, mComment.getPostId(), mComment.getId());
            } else if (mUser != null) {
                // Both user calls answer through the point rewards listener; any key other than
                // "rewarded" requests the rewarders.
                if (mType.equalsIgnoreCase("rewarded")) {
                    HistoryController.requestRewarded(mPointRewardsListener, mUser.getId());
                } else {
                    HistoryController.requestRewarders(mPointRewardsListener, mUser.getId());
                }
            }
        }
    }

    /**
     * Builds the two response listeners that requestResources passes to the controllers; both end
     * up filling the same adapter and empty label.
     */
    private void initListeners() {
        mHighFivesListener = new ApiHttpManager.ResponseListener<HighFivesResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<HighFivesResponse> response) {
                // Cleared before the success check, so a failed response does not block later
                // requests.
                mRequestInProgress = false;
                if (response.isSuccessful()) {
                    mUsersAdapter.setKeepOnAppending(false);
                    // Cleared again, because requestResources had emptied the list with appending
                    // still on.
                    mUsersAdapter.clear();
                    List<HighFive> high_fives = response.getData().getHighFives();
                    if (high_fives.size() < 1) {
                        mEmptyLabel.setVisibility(View.VISIBLE);
                        // The message names a comment when there is no post, since this listener
                        // only serves posts and comments.
                        mEmptyLabel.setText(String.format(HistoryActivity.this.getString(R.string.history_no_one_high_fived), (mPost == null ? getString(R.string.history_comment) : getString(R.string.history_post))));
                    } else {
                        mEmptyLabel.setVisibility(View.GONE);
                        for (HighFive hf : high_fives) {
                            mUsersAdapter.add(hf.getUser());
                        }
                    }
                } else {
                    // On failure the list stays empty from requestResources and the empty label is
                    // left as it was.
                    Toast.makeText(HistoryActivity.this, getString(R.string.history_error_fetching_high_fivers), Toast.LENGTH_LONG).show();
                }
            }
        };
        mPointRewardsListener = new ApiHttpManager.ResponseListener<PointRewardsResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<PointRewardsResponse> response) {
                mRequestInProgress = false;
                if (response.isSuccessful()) {
                    mUsersAdapter.setKeepOnAppending(false);
                    mUsersAdapter.clear();
                    List<PointReward> point_rewards = response.getData().getPointRewards();
                    if (point_rewards.size() < 1) {
                        mEmptyLabel.setVisibility(View.VISIBLE);
                        // Post lists get a generic text; user lists get the name followed by a
                        // suffix for "rewarded", or the name formatted into a message for
                        // rewarders.
                        if (mPost != null) {
                            mEmptyLabel.setText(getString(R.string.history_no_one_rewarded));
                        } else if (mUser != null) {
                            if (mType.equalsIgnoreCase("rewarded")) {
                                mEmptyLabel.setText(mUser.getFullName() + getString(R.string.history_has_not_rewarded));
                            } else {
                                mEmptyLabel.setText(String.format(HistoryActivity.this.getString(R.string.history_no_one_rewarded_x), mUser.getFullName()));
                            }
                        }
                    } else {
                        mEmptyLabel.setVisibility(View.GONE);
                        for (PointReward pr : point_rewards) {
                            mUsersAdapter.add(pr.getUser());
                        }
                    }
                } else {
                    Toast.makeText(HistoryActivity.this, getString(R.string.history_error_fetching_rewarders), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

}
