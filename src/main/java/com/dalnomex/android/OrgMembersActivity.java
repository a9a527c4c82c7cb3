/*
 * Shows the members of one organization, whose id arrives as an intent extra, in an endless list
 * with a role heading wherever the role changes. onCreate builds the list view and gives it two
 * listeners: a query listener that pages member requests through OrgMemberController, and a render
 * listener that fills each row. It then starts loading. The list reports loading through this
 * activity's LoadingIndicator methods, which drive the action bar refresh item, and tapping that
 * item reloads the list. Tapping a row opens that member's profile.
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.OrgMemberController;
import com.dalnomex.android.api.models.Organization;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.MembersResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;
import com.makeramen.rounded.RoundedImageView;

public class OrgMembersActivity
    extends Activity
    implements LoadingIndicator, ApiHttpManager.NoResponseListener {

    /**
     * Intent extra key for the organization id. It is read again on every page request, and -1 is
     * used when it is absent.
     */
    public static final String EXTRA_ORG_ID = "orgId";

    private MenuRefreshItem mRefreshItem;
    private OrgMembersListView mOrgMembersListView;

    /**
     * Typed InfiniteListView for User rows. The three constructors mirror the standard View
     * constructors, so it can be built in code, as onCreate does, or from a layout.
     */
    public static class OrgMembersListView
        extends InfiniteListView<User, MembersResponse> {

        public OrgMembersListView(Context context) {
            super(context);
        }

        public OrgMembersListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public OrgMembersListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /**
     * Holds the subviews of one team_member_item row. It is rebuilt on every render because the
     * row's tag slot stores its position, not this holder.
     */
    public static class OrgMemberViewHolder {
        protected TextView categoryLabel;
        protected View categoryDivider;
        protected RoundedImageView profilePicImage;
        protected TextView nameLabel;
        protected ImageView moderateImage;
        protected View bottomDivider;

        public OrgMemberViewHolder(View view) {
            categoryLabel = (TextView) view.findViewById(R.id.team_member_category_label);
            categoryDivider = view.findViewById(R.id.team_member_category_divider);
            profilePicImage = (RoundedImageView) view.findViewById(R.id.team_member_profile_pic_image);
            nameLabel = (TextView) view.findViewById(R.id.team_member_name_label);
            moderateImage = (ImageView) view.findViewById(R.id.team_member_moderate_image);
            bottomDivider = view.findViewById(R.id.suggested_team_bottom_divider);
        }
    }

    /**
     * Launches this screen for the given organization id.
     */
    public static void start(Context context, int orgId) {
        Intent i = new Intent(context, OrgMembersActivity.class)
            .putExtra(EXTRA_ORG_ID, orgId);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("OrgMembersActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(this.getString(R.string.org_members_actionbar_title));

        mRefreshItem = new MenuRefreshItem();

        mOrgMembersListView = new OrgMembersListView(this);
        mOrgMembersListView.setBackgroundResource(R.color.app_light_bg);
        this.setContentView(mOrgMembersListView);
        // Set before startLoading so that the start and stop of the first load already reach the
        // refresh item.
        mOrgMembersListView.setLoadingIndicator(this);
        mOrgMembersListView.setApiListener(new ApiQueryListener<MembersResponse>() {
            @Override
            public void requestAll(ApiHttpManager.ResponseListener<MembersResponse> listener, int pageIdx, int pageSize) {
                // Read on each call, so every page uses the id from the launching intent.
                int orgId = getIntent().getIntExtra(EXTRA_ORG_ID, -1);
                OrgMemberController.requestAll(listener, orgId, pageIdx, pageSize);
            }

            @Override
            public void search(ApiHttpManager.ResponseListener<MembersResponse> listener, String query, int pageIdx, int pageSize) { }
        });

        mOrgMembersListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<User>() {
            @Override
            public View onRenderView(final int position, final User user, View convertView, ViewGroup parent) {
                // A freshly inflated row always loads its image. A recycled row loads it only when
                // its tag holds a different position: a view last tagged 3 that now renders
                // position 10 gets true, and one that renders position 3 again gets false. The
                // flag is passed as the last ImageLoadable argument.
                boolean loadImage = false;
                if (null == convertView) {
                    convertView = OrgMembersActivity.this.getLayoutInflater().inflate(R.layout.team_member_item, null);
                    loadImage = true;
                }
                else {
                    loadImage = convertView.getTag() == null || !convertView.getTag().equals(position);
                }

                // Records the position this row now shows, for the check above the next time the
                // view is reused.
                convertView.setTag(position);

                OrgMemberViewHolder vh = new OrgMemberViewHolder(convertView);

                // The previous item's role decides whether this row starts a new heading. At
                // position 0 prevCategory stays null, and equals(null) is false, so the first row
                // always gets a heading.
                User prevUser = null;
                Organization.Membership.Role prevCategory = null;
                if (position > 0) {
                    prevUser = mOrgMembersListView.getItemList().get(position - 1);
                    if (null != prevUser) {
                        prevCategory = prevUser.getOrgMembershipRole();
                    }
                }

                // Category label
                if (!user.getOrgMembershipRole().equals(prevCategory)) {
                    vh.categoryLabel.setText(
                            OrgMembersActivity.this.getCategoryName(user.getOrgMembershipRole()));
                    vh.categoryLabel.setVisibility(View.VISIBLE);
                    vh.categoryDivider.setVisibility(View.VISIBLE);
                }
                else {
                    // GONE rather than INVISIBLE, so a recycled row that had a heading gives its
                    // space back.
                    vh.categoryLabel.setVisibility(View.GONE);
                    vh.categoryDivider.setVisibility(View.GONE);
                }

                // Name label
                vh.nameLabel.setText(user.getFullName());

                // Profile pic
                vh.profilePicImage.setCornerRadius(0);
                // Square corners with a 1dp grey border for member photos.
                vh.profilePicImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
                vh.profilePicImage.setBorderColor(OrgMembersActivity.this.getResources().getColor(R.color.grey_cf));
                LkImageLoader.get().displayImageLoadable(
                    new ImageLoadable(
                            user.getProfileImage().getSmallUrl(),
                            vh.profilePicImage,
                            0, false, loadImage));

                // Moderate image
                vh.moderateImage.setVisibility(View.GONE);

                // Open profile
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProfileActivity.start(
                                OrgMembersActivity.this,
                                user.getId(), null, null, false);
                    }
                });

                return convertView;
            }
        });

        // Loads the first page. Later pages and the refresh item go through the same API listener.
        mOrgMembersListView.startLoading();
    }

    /**
     * Starts Flurry session
     */
    @Override
    public void onStart(){
        super.onStart();
        // Any exception from the analytics call is caught and dropped, so the screen still starts.
        try {
           FlurryAgent.onStartSession(OrgMembersActivity.this, LkEnv.get().FLURRY_API_KEY);
        } catch (Exception e){}
    }

    @Override
    public void onResume() {
        LkEvents.log("OrgMembersActivity", "Resumed.", LkEvents.BREADCRUMB);
        super.onResume();
    }

    /**
     * Stops the Flurry session
     */
    @Override
    public void onStop(){
        super.onStop();
        // As in onStart, an analytics failure is dropped so the screen can still stop.
        try {
            FlurryAgent.onEndSession(OrgMembersActivity.this);
        } catch (Exception e){}
    }

    /**
     * Only the home/up item is handled, and it closes the screen. Any other item returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                finish();
                break;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh restarts loading through the list's own startLoading.
        mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mOrgMembersListView.startLoading();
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

    /**
     * Called when a request gets no response. It clears the loading state so the spinner does not
     * stay on.
     */
    @Override
    public void onNoResponse() {
        mRefreshItem.setLoadingState(false);
    }

    /**
     * Maps a role to its heading text. Any role other than the three named ones, null included,
     * falls back to the members heading.
     */
    private String getCategoryName(Organization.Membership.Role role) {
        if (role == Organization.Membership.Role.AMBASSADOR) {
            return this.getString(R.string.org_members_category_ambassador);
        }
        else if (role == Organization.Membership.Role.OWNER) {
            return this.getString(R.string.org_members_category_owner);
        }
        else if (role == Organization.Membership.Role.ADMIN) {
            return this.getString(R.string.org_members_category_admins);
        }
        else {
            return this.getString(R.string.org_members_category_members);
        }
    }
}
