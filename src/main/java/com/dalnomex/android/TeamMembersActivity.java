/*
 * Shows one team's members in an endlessly paging list grouped under role headings, and lets a
 * higher-ranked viewer change another member's role. onCreate builds the action bar, the
 * active/removed filter dropdown and the list's query listener, then fetches the team through
 * TeamManager. Only once the team arrives does it pick the navigation mode, install the row
 * renderer and start the list loading, because the renderer and the rank actions read the shared
 * team field. A row's moderate icon opens an action menu, then a confirmation, and
 * getRankChangeListener sends the role update. On success the list reloads; on failure the
 * member's local role is put back. mShowRemoved is written by the dropdown and read on every page
 * request.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.TeamMemberController;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.MembersResponse;
import com.dalnomex.android.api.models.responses.TeamMemberResponse;
import com.dalnomex.android.api.models.responses.TeamResponse;
import com.dalnomex.android.datamanagers.TeamManager;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;
import com.makeramen.rounded.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

public class TeamMembersActivity
        extends Activity
        implements LoadingIndicator, ApiHttpManager.NoResponseListener {

    /**
     * Page size sent on every request; the limit the list passes in is ignored, so each page asks
     * for 9 members while the offset still comes from the list.
     */
    private static int MEMBERS_PER_PAGE = 9;
    public static final String EXTRA_TEAM_ID = "teamId";
    /**
     * Dropdown labels in fixed order: index 0 is the active filter and index 1 the removed filter,
     * which is what the itemPosition == 1 checks rely on.
     */
    private String[] mFilterOptions;
    private ArrayAdapter mFilterSelectorAdapter;
    private ActionBar.OnNavigationListener mFilterSelectedListener;
    /**
     * True when the removed-members filter is selected; read by requestAll at request time, so a
     * reload after a toggle uses the new filter.
     */
    private boolean mShowRemoved;
    /**
     * Set only after a successful team fetch; the row renderer and rank updates dereference it, so
     * they are wired up after it is assigned.
     */
    private Team team;
    private TeamMembersListView mTeamMembersListView;
    private ActionBar mActionBar;
    private MenuRefreshItem mRefreshItem;

    /**
     * Fixes InfiniteListView's generic types so the layout can declare this view and onCreate can
     * cast findViewById to it; each constructor only forwards to the parent.
     */
    public static class TeamMembersListView extends InfiniteListView<User, MembersResponse> {
        public TeamMembersListView(Context context) {
            super(context);
        }

        public TeamMembersListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TeamMembersListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /**
     * Looks up a row's sub-views from an inflated team_member_item; it is rebuilt on each render,
     * since the row's tag holds its position rather than a holder.
     */
    public static class TeamMemberViewHolder {

        protected TextView categoryLabel;
        protected View categoryDivider;
        protected RoundedImageView profilePicImage;
        protected TextView nameLabel;
        protected ImageView moderateImage;
        protected View bottomDivider;

        public TeamMemberViewHolder(View view) {
            categoryLabel = (TextView) view.findViewById(R.id.team_member_category_label);
            categoryDivider = view.findViewById(R.id.team_member_category_divider);
            profilePicImage = (RoundedImageView) view.findViewById(R.id.team_member_profile_pic_image);
            nameLabel = (TextView) view.findViewById(R.id.team_member_name_label);
            moderateImage = (ImageView) view.findViewById(R.id.team_member_moderate_image);
            bottomDivider = view.findViewById(R.id.suggested_team_bottom_divider);
        }
    }

    /**
     * Starts this screen for the given team, which onCreate reads back from the EXTRA_TEAM_ID
     * extra.
     */
    public static void start(Context context, int teamId) {
        context.startActivity(new Intent(context, TeamMembersActivity.class).putExtra(EXTRA_TEAM_ID, teamId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Breadcrumb is logged before super.onCreate, so it is recorded even if setup fails later.
        LkEvents.log("TeamMembersActivity", "Init.", LkEvents.BREADCRUMB);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_members);

        // Set up the action bar.
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setTitle(getString(R.string.team_members_actionbar_title));

        // Setup refresh button on ActionBar
        mRefreshItem = new MenuRefreshItem();

        // Setup filter options for the list navigation
        mFilterOptions = new String[]{
                getString(R.string.team_members_active_filter),
                getString(R.string.team_members_removed_filter)
        };

        // Uses the action bar's themed context so the spinner and its dropdown rows take the
        // action bar's styling rather than the activity's.
        mFilterSelectorAdapter = new ArrayAdapter<String>(
                mActionBar.getThemedContext(),
                R.layout.simple_dropdown_spinner_item,
                mFilterOptions);
        mFilterSelectorAdapter.setDropDownViewResource(
                R.layout.simple_dropdown_list_item);

        // Installed only for admins, once the team has loaded.
        mFilterSelectedListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Ignores positions past the two options. changed is computed before mShowRemoved
                // is overwritten: going from active (false) to position 1 gives changed = true and
                // reloads, while picking the already selected option reloads nothing.
                if (mFilterOptions.length > itemPosition) {
                    boolean changed = (mShowRemoved != (itemPosition == 1));
                    mShowRemoved = (itemPosition == 1);
                    // The list field can still be null if the action bar reports a selection
                    // before the list is found.
                    if (mTeamMembersListView != null && changed) {
                        mTeamMembersListView.startLoading();
                    }
                }

                return true;
            }
        };

        // Get parameters from Intent
        final int teamId = getIntent().getIntExtra(EXTRA_TEAM_ID, -1);

        mTeamMembersListView = (TeamMembersListView) findViewById(R.id.team_members_list);
        mTeamMembersListView.setLoadingIndicator(this);
        // The list calls these with its own limit and offset; both methods substitute
        // MEMBERS_PER_PAGE for the limit.
        mTeamMembersListView.setApiListener(new ApiQueryListener<MembersResponse>() {
            @Override
            public void requestAll(ApiHttpManager.ResponseListener<MembersResponse> listener, int limit, int offset) {
                // Passes the current mShowRemoved, so active or removed members come back
                // depending on the dropdown.
                TeamMemberController.requestAll(listener, MEMBERS_PER_PAGE, offset, teamId, mShowRemoved);
            }

            @Override
            public void search(ApiHttpManager.ResponseListener<MembersResponse> listener, String query, int limit, int offset) {
                // Search takes no removed flag, so results do not depend on the dropdown.
                TeamMemberController.search(listener, query, MEMBERS_PER_PAGE, offset, teamId);
            }
        });


        // Kept because inside the anonymous listener below, this refers to the listener and not
        // the activity.
        final TeamMembersActivity activity = this;
        ApiHttpManager.ResponseListener<TeamResponse> listener = new ApiHttpManager.ResponseListener<TeamResponse>(this) {

            @Override
            public void onDataUpdate(ApiResponse<TeamResponse> res) {

                // A failed call or a success with no team both fall through to the error toast,
                // and the list is then never started.
                if (res.isSuccessful() && res.getData().getTeam() != null) {

                    team = res.getData().getTeam();

                    // Admins get the dropdown in place of the title; anyone else, including a
                    // viewer with no membership, gets a plain title.
                    if (team.getMyMembership() != null && team.getMyMembership().getRole().isAdmin()) {
                        // Hide title, and show dropdown nav.
                        mActionBar.setTitle("");
                        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                        mActionBar.setListNavigationCallbacks(mFilterSelectorAdapter, mFilterSelectedListener);
                        // Reselects the option matching mShowRemoved; if this fires the navigation
                        // listener, changed is false, so it does not trigger a second load.
                        mActionBar.setSelectedNavigationItem(mShowRemoved ? 1 : 0);
                    } else {
                        // Regular user. Set regular list.
                        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                        mActionBar.setTitle(getString(R.string.team_members_actionbar_title));
                    }

                    // Setup onRenderView for InfiniteListView
                    mTeamMembersListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<User>() {
                        @Override
                        public View onRenderView(int position, final User user, View itemView, ViewGroup parent) {

                            // Profile pictures animate in unless the row is a redraw of the same
                            // position.
                            boolean animateOnProfilePic = true;

                            // If the itemView does not exist, inflate the item layout
                            if (itemView == null) {
                                // A fresh inflate always animates; a recycled view tagged with
                                // another position also animates.
                                itemView = getLayoutInflater().inflate(R.layout.team_member_item);
                            } else if (itemView.getTag() != null && itemView.getTag().equals(position)) {
                                // Item exists but has the same position.
                                // This means it was just updated and we don't
                                // want the picture to be animated.
                                animateOnProfilePic = false;
                            }

                            // Set tag to position of view for future recycling
                            itemView.setTag(position);

                            // View lookups run on every render.
                            final TeamMemberViewHolder viewHolder = new TeamMemberViewHolder(itemView);

                            // Stays null for position 0 or a missing adapter item, which makes the
                            // heading below show.
                            Team.Role prevCategory = null;

                            // Get previous category
                            if (position > 0) {
                                User userPrev = (User) mTeamMembersListView.getAdapter().getItem(position);

                                if (userPrev != null) {
                                    prevCategory = userPrev.getTeamMembershipRole();
                                }
                            }

                            // Set category
                            // The first item with a certain category, will have its category
                            // label and divider visible
                            if (!user.getTeamMembershipRole().equals(prevCategory)) {
                                viewHolder.categoryLabel.setText(getCategoryName(user.getTeamMembershipRole()));
                                viewHolder.categoryLabel.setVisibility(View.VISIBLE);
                                viewHolder.categoryDivider.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.categoryLabel.setVisibility(View.GONE);
                                viewHolder.categoryDivider.setVisibility(View.GONE);
                            }

                            // Set name label.
                            viewHolder.nameLabel.setText(user.getFullName());

                            // Set profile picture
                            viewHolder.profilePicImage.setCornerRadius(0);
                            viewHolder.profilePicImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
                            viewHolder.profilePicImage.setBorderColor(getResources().getColor(R.color.grey_cf));

                            // animateOnProfilePic decides whether this load fades in.
                            LkImageLoader.get().displayImageLoadable(
                                    new ImageLoadable(user.getProfileImage().getSmallUrl(),
                                            viewHolder.profilePicImage,
                                            0,
                                            false,
                                            animateOnProfilePic)
                            );

                            // Each render replaces the row's click listener, so a recycled view
                            // always opens the profile of the user it now shows.
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Go to the user's profile (or my profile)
                                    ProfileActivity.start(TeamMembersActivity.this, user.getId(), null, null, false);
                                }
                            });

                            // If authenticated user is admin or owner and clicked user is a member,
                            // show rank change icon.
                            if (team.getMyMembership() != null &&
                                    team.getMyMembership().getRole().getRank() > user.getTeamMembershipRole().getRank()) {

                                viewHolder.moderateImage.setVisibility(View.VISIBLE);
                                viewHolder.moderateImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        CharSequence[] arrayItems;
                                        // The order items are added here sets the indices the
                                        // switch statements below act on: admin gives transfer 0,
                                        // demote 1, remove 2, cancel 3; removed gives restore 0,
                                        // cancel 1; any other role gives promote 0, remove 1,
                                        // cancel 2.
                                        List<CharSequence> items = new ArrayList<CharSequence>();

                                        if (user.getTeamMembershipRole() != Team.Role.REMOVED) {
                                            if (user.getTeamMembershipRole() == Team.Role.ADMIN) {
                                                items.add(getString(R.string.team_members_transfer));
                                                items.add(getString(R.string.team_members_demote));
                                            } else {
                                                items.add(getString(R.string.team_members_promote));
                                            }

                                            items.add(getString(R.string.team_members_remove));
                                        } else {
                                            items.add(getString(R.string.team_members_restore));
                                        }

                                        // Cancel is always last, so its index reaches each
                                        // switch's default branch.
                                        items.add(getString(R.string.generic_cancel));
                                        arrayItems = new CharSequence[items.size()];
                                        items.toArray(arrayItems);

                                        AlertDialog.Builder adb = new AlertDialog.Builder(TeamMembersActivity.this)
                                                .setTitle(getString(R.string.team_members_dialog_manage))
                                                .setItems(arrayItems, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int item) {
                                                // A second builder for the confirmation dialog,
                                                // separate from the menu builder of the same name
                                                // outside.
                                                AlertDialog.Builder adb = new AlertDialog.Builder(TeamMembersActivity.this);

                                                // Closes the action menu before any confirmation is
                                                // shown.
                                                dialogInterface.cancel();

                                                // The role is read again at click time, and these
                                                // branches must follow the same role checks as the
                                                // menu building above or the indices map to the
                                                // wrong actions.
                                                if (user.getTeamMembershipRole() == Team.Role.ADMIN) {
                                                    switch (item) {
                                                        case 0:
                                                            adb.setTitle(getString(R.string.team_members_dialog_transfer));
                                                            adb.setMessage(String.format(getString(R.string.team_members_dialog_transfer_desc), user.getFullName()));
                                                            adb.setNegativeButton(getString(R.string.generic_cancel), null);
                                                            // Transfer makes the target the OWNER; the update
                                                            // only runs if the positive button is pressed.
                                                            adb.setPositiveButton(getString(R.string.team_members_dialog_transfer_short), getRankChangeListener(Team.Role.OWNER, user));
                                                            adb.show();
                                                            break;
                                                        case 1:
                                                            adb.setTitle(getString(R.string.team_members_dialog_demote));
                                                            adb.setMessage(String.format(getString(R.string.team_members_dialog_demote_desc), user.getFullName()));
                                                            adb.setNegativeButton(getString(R.string.generic_cancel), null);
                                                            // Demoting an admin sets them to MEMBER.
                                                            adb.setPositiveButton(getString(R.string.team_members_demote), getRankChangeListener(Team.Role.MEMBER, user));
                                                            adb.show();
                                                            break;
                                                        case 2:
                                                            adb.setTitle(getString(R.string.team_members_dialog_remove));
                                                            adb.setMessage(String.format(getString(R.string.team_members_dialog_remove_desc), user.getFullName()));
                                                            adb.setNegativeButton(getString(R.string.generic_cancel), null);
                                                            // Removal sets the role to REMOVED, which also picks
                                                            // the removed-member toast on success.
                                                            adb.setPositiveButton(getString(R.string.team_members_remove), getRankChangeListener(Team.Role.REMOVED, user));
                                                            adb.show();
                                                            break;
                                                        default:
                                                            dialogInterface.cancel();
                                                    }
                                                } else if (user.getTeamMembershipRole() == Team.Role.REMOVED) {

                                                    switch (item) {
                                                        case 0:
                                                            adb.setTitle(getString(R.string.team_members_dialog_restore));
                                                            adb.setMessage(String.format(getString(R.string.team_members_dialog_restore_desc), user.getFullName()));
                                                            adb.setNegativeButton(getString(R.string.generic_cancel), null);
                                                            // Restoring a removed member brings them back as a
                                                            // plain MEMBER.
                                                            adb.setPositiveButton(getString(R.string.team_members_dialog_restore_short), getRankChangeListener(Team.Role.MEMBER, user));
                                                            adb.show();
                                                            break;
                                                        default:
                                                            // Do nothing
                                                    }

                                                    dialogInterface.cancel();
                                                } else {
                                                    switch (item) {
                                                        case 0:
                                                            adb.setTitle(getString(R.string.team_members_dialog_promote));
                                                            adb.setMessage(String.format(getString(R.string.team_members_dialog_promote_desc), user.getFullName()));
                                                            adb.setNegativeButton(getString(R.string.generic_cancel), null);
                                                            // Promotion sets a non-admin, non-removed member to
                                                            // ADMIN.
                                                            adb.setPositiveButton(getString(R.string.team_members_promote), getRankChangeListener(Team.Role.ADMIN, user));
                                                            adb.show();
                                                            break;
                                                        case 1:
                                                            adb.setTitle(getString(R.string.team_members_dialog_remove));
                                                            adb.setMessage(String.format(getString(R.string.team_members_dialog_remove_desc), user.getFullName()));
                                                            adb.setNegativeButton(getString(R.string.generic_cancel), null);
                                                            adb.setPositiveButton(getString(R.string.team_members_remove), getRankChangeListener(Team.Role.REMOVED, user));
                                                            adb.show();
                                                            break;
                                                        default:
                                                            dialogInterface.cancel();
                                                    }
                                                }
                                            }
                                        });

                                        // Shows the action menu; the confirmation dialogs are
                                        // built only from its item handler.
                                        adb.show();

                                    }
                                });
                            } else {
                                viewHolder.moderateImage.setVisibility(View.GONE);
                            }

                            return itemView;
                        }
                    });

                    // Loading starts only after the renderer is set, so no row is drawn without a
                    // renderer or before team is known.
                    mTeamMembersListView.startLoading();
                } else {
                    Utils.makeCenterToast(activity, getString(R.string.team_members_error_team_load));
                }

                // Runs on both branches, ending the indicator started before the team fetch.
                stopLoadingIndicator();
            }
        };

        startLoadingIndicator();
        // Reads the extra again instead of reusing teamId; both use the same -1 default.
        TeamManager.getTeam(getIntent().getIntExtra(EXTRA_TEAM_ID, -1), listener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics session start and end are paired across onStart and onStop; any exception is
        // swallowed so analytics cannot stop the screen.
        try {
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        } catch (Exception e) {
            // Do nothing
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onResume() {
        LkEvents.log("TeamMembersActivity","Resumed.", LkEvents.BREADCRUMB);
        super.onResume();
    }

    @Override
    public void startLoadingIndicator() {
        // Both indicator methods only toggle the refresh item's spinner state; rank updates use
        // them as well as the team fetch.
        mRefreshItem.setLoadingState(true);
    }

    @Override
    public void stopLoadingIndicator() {
        mRefreshItem.setLoadingState(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh action reloads only the member list; the team and its navigation mode are
        // not fetched again.
        mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mTeamMembersListView.startLoading();
            }
        });

        mRefreshItem.setLRPadding(7);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Only Up is handled; other items return false so the framework can still process them.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Action bar back button should finish activity back to list.
                finish();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onNoResponse() {
        // Stops the spinner when a request gets no response, since onDataUpdate would not run to
        // stop it.
        mRefreshItem.setLoadingState(false);
    }


    /**
     * Get an instance of an onClickListener that handles a user rank-changing action.
     *
     * @param newRole The new user role.
     * @return the DialogInterface.OnClickListener instance.
     */
    private DialogInterface.OnClickListener getRankChangeListener(final Team.Role newRole, final User user) {
        // Captured when the confirmation is built, before the role is changed below, so a failed
        // update can restore it. Example: promoting a MEMBER sets ADMIN locally, and a failed
        // request puts MEMBER back.
        final Team.Role oldRole = user.getTeamMembershipRole();

        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ApiHttpManager.ResponseListener<TeamMemberResponse> listener = new ApiHttpManager.ResponseListener<TeamMemberResponse>(TeamMembersActivity.this) {
                    @Override
                    public void onDataUpdate(ApiResponse<TeamMemberResponse> res) {
                        // On success the list is reloaded from the server rather than patched
                        // locally, so headings and ordering follow the new role.
                        if (res.isSuccessful()) {
                            // Refresh list
                            mTeamMembersListView.showLoadingFooters(false);
                            mTeamMembersListView.startLoading();

                            // Show message to user
                            Utils.makeCenterToast(TeamMembersActivity.this, getString((newRole == Team.Role.REMOVED)
                                    ? R.string.team_members_member_removed
                                    : R.string.team_members_rank_updated));

                        } else if (res.getData() != null && res.getData().getError() != null) {
                            Utils.makeCenterToast(TeamMembersActivity.this, res.getData().getError().getMessage());
                            user.setTeamMembershipRole(oldRole);
                        } else {
                            Utils.makeCenterToast(TeamMembersActivity.this, getString(R.string.team_members_error_change_rank));
                            user.setTeamMembershipRole(oldRole);
                        }

                        stopLoadingIndicator();
                    }
                };

                startLoadingIndicator();

                // The role is changed on the shared user object before the request, because update
                // sends that object as the new state.
                user.setTeamMembershipRole(newRole);
                TeamMemberController.update(listener, user, team.getId());
            }
        };
    }


    /**
     * Returns a string with the user role name
     */
    private String getCategoryName(Team.Role role) {
        // OWNER and ADMIN get their own headings; every other role, REMOVED included, falls under
        // the members heading.
        return role == Team.Role.OWNER ? getString(R.string.team_members_category_owner) :
                role == Team.Role.ADMIN ? getString(R.string.team_members_category_admins) :
                        getString(R.string.team_members_category_members);
    }
}
