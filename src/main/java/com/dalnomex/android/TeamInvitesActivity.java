/*
 * Shows a searchable, paged list of users for one team and lets the user send a team invite by
 * tapping a row. The team id comes from the launching intent. The list fetches pages through the
 * query listener set in onCreate, either all results or results for a search string. Each User is
 * drawn into a team_member_item row through TeamMemberViewHolder. A row whose user has no state
 * gets a plus icon and a click handler that calls TeamMemberController.invite. Analytics sessions
 * open in onStart and close in onStop.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.TeamMemberController;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.MembersResponse;
import com.dalnomex.android.api.models.responses.TeamMemberResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;
import com.makeramen.rounded.RoundedImageView;

public class TeamInvitesActivity extends SearchActivity<User, MembersResponse> {
    public static final String EXTRA_TEAM_ID = "teamId";

    /**
     * Fixed page size sent with every request; the perPage value handed to the query listener is
     * ignored in favour of this.
     */
    private final int RESULTS_PER_PAGE = 20;
    /**
     * Stays -1 when the launching intent carries no team id, and that -1 is then passed to every
     * request.
     */
    private int mTeamId = -1;

    /**
     * Builds the intent that carries the team id, so callers should launch this screen this way
     * rather than with a bare intent.
     */
    public static void start(Context c, int teamId) {
        c.startActivity(new Intent(c, TeamInvitesActivity.class)
                .putExtra(EXTRA_TEAM_ID, teamId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("TeamInvitesActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);

        // Read after super.onCreate but before any listener is set, so every request made through
        // the listeners below uses this id.
        mTeamId = getIntent().getIntExtra(EXTRA_TEAM_ID, -1);

        // Both callbacks ignore their perPage argument and pass RESULTS_PER_PAGE plus the
        // requested page and mTeamId to the controller. The final false in requestAll is passed
        // as-is.
        setApiQueryListener(new ApiQueryListener<MembersResponse>() {
            @Override
            public void requestAll(ApiHttpManager.ResponseListener<MembersResponse> listener, int perPage,
                int page) {
                TeamMemberController.requestAll(listener, RESULTS_PER_PAGE, page, mTeamId, false);
            }

            @Override
            public void search(ApiHttpManager.ResponseListener<MembersResponse> listener,
                String query, int perPage, int page) {
                TeamMemberController.search(listener, query, RESULTS_PER_PAGE, page, mTeamId);
            }
        });

        setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<User>() {
            @Override
            public View onRenderView(int position, final User user, View convertView, ViewGroup parent) {
                boolean animate = true;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.team_member_item);
                } else {
                    if (convertView.getTag() != null
                            && convertView.getTag().equals(position)) {
                        animate = false;
                    }
                }
                convertView.setTag(position);

                // Looks the child views up again on every bind instead of caching a holder in the
                // view. The category header, its divider and the corner radius are reset on each
                // bind because recycled views may carry other settings.
                TeamMemberViewHolder viewHolder = new TeamMemberViewHolder(convertView);
                viewHolder.categoryLabel.setVisibility(View.GONE);
                viewHolder.categoryDivider.setVisibility(View.GONE);
                viewHolder.moderateImage.setVisibility(View.VISIBLE);
                viewHolder.nameLabel.setText(user.getFullName());
                viewHolder.profilePicImage.setCornerRadius(0);
                viewHolder.profilePicImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
                viewHolder.profilePicImage.setBorderColor(
                        getResources().getColor(R.color.grey_cf));
                viewHolder.profilePicImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProfileActivity.start(TeamInvitesActivity.this, user.getId(),
                                user.getFullName(), null, false);
                    }
                });

                LkImageLoader.get().displayImageLoadable(
                        new ImageLoadable(user.getProfileImage().getSmallUrl(),
                                viewHolder.profilePicImage, 0, false, animate));

                // A null state means the user has not been invited. Any non-null state shows the
                // checkmark and sets no click listener on the row.
                if (user.getState() == null) {
                    viewHolder.moderateImage.setImageResource(R.drawable.teaminvites_plus_icon);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The user is fetched again through the adapter, at the tagged
                            // position plus one, instead of using the user captured when the row
                            // was drawn. The invite only goes out if that user still has a null
                            // state.
                            if (view.getTag() instanceof Integer) {
                                final User vUser = (User) getInfiniteListView().getAdapter()
                                        .getItem((Integer)view.getTag() + 1);

                                if (vUser != null && vUser.getState() == null) {
                                    final ImageView inviteIcon = (ImageView)
                                            view.findViewById(R.id.team_member_moderate_image);

                                    ApiHttpManager.ResponseListener<TeamMemberResponse> listener =
                                        new ApiHttpManager.ResponseListener<TeamMemberResponse>(TeamInvitesActivity.this) {
                                            @Override
                                            public void onDataUpdate(ApiResponse<TeamMemberResponse> res) {
                                                if (res.isSuccessful()) {
                                                    inviteIcon.setImageResource(R.drawable.sharing_checkmark);
                                                    vUser.setState("invited");

                                                } else {
                                                    inviteIcon.setImageResource(R.drawable.teaminvites_plus_icon);
                                                    if (vUser.getState() == null) {
                                                        Utils.makeCenterToast(TeamInvitesActivity.this, TeamInvitesActivity.this.getString(R.string.team_invites_error_unable_to_invite));
                                                    }
                                                }
                                            }
                                        };

                                    // The disabled checkmark shows while the request is in flight.
                                    // On success the icon becomes the checkmark and the user's
                                    // state is set to "invited", so later taps fail the null-state
                                    // check and send nothing more. On failure the plus icon comes
                                    // back, and the error toast appears only if the state is still
                                    // null.
                                    inviteIcon.setImageResource(R.drawable.sharing_checkmark_disabled);
                                    TeamMemberController.invite(listener, mTeamId, vUser.getId());
                                }
                            }
                        }
                    });

                } else {
                    viewHolder.moderateImage.setImageResource(R.drawable.sharing_checkmark);
                }

                return convertView;
            }
        });
    }

    /**
     * Gathers the row's child views by id. bottomDivider is looked up but never used in this
     * activity.
     */
    public class TeamMemberViewHolder {
        protected TextView categoryLabel;
        protected View categoryDivider;
        protected RoundedImageView profilePicImage;
        protected TextView nameLabel;
        protected ImageView moderateImage;
        protected View bottomDivider;

        public TeamMemberViewHolder(View v) {
            categoryLabel = (TextView)v.findViewById(R.id.team_member_category_label);
            categoryDivider = v.findViewById(R.id.team_member_category_divider);
            profilePicImage = (RoundedImageView)v.findViewById(R.id.team_member_profile_pic_image);
            nameLabel = (TextView)v.findViewById(R.id.team_member_name_label);
            moderateImage = (ImageView)v.findViewById(R.id.team_member_moderate_image);
            bottomDivider = v.findViewById(R.id.suggested_team_bottom_divider);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception from starting the analytics session is caught and dropped, so tracking
        // problems never stop the screen from starting.
        try {
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);

        } catch (Exception e) { }
    }

    @Override
    public void onStop() {
        super.onStop();
        // As in onStart, a failure to end the session is swallowed and the activity stops
        // normally.
        try {
            FlurryAgent.onEndSession(this);

        } catch (Exception e) { }
    }

    @Override
    public void onResume() {
        LkEvents.log("TeamInvitesActivity", "Resumed.", LkEvents.BREADCRUMB);
        super.onResume();
    }
}
