/*
 * Shows settings for one organization, whose id arrives as an intent extra: its member count,
 * links to its members, challenges and offenses, and buttons to create a team or leave. onResume
 * and the refresh item both fetch the organization through OrgController, store it in mOrg and
 * call renderOrgData. renderOrgData fills the labels and wires every click handler against that
 * stored object. Members whose role ranks at ADMIN or above also see the create-team button and
 * the admin section with the unread offense count. The result returned to the caller starts as
 * RESULT_CANCELED and becomes RESULT_OK after a team is created or the user leaves.
 */
package com.dalnomex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.OrgController;
import com.dalnomex.android.api.models.Organization;
import com.dalnomex.android.api.models.responses.OrgResponse;

public class OrgSettingsActivity
    extends Activity
    implements LoadingIndicator, ApiHttpManager.NoResponseListener {

    /**
     * Request code for CreateTeamActivity, checked in onActivityResult.
     */
    public static final int CREATE_TEAM = 1113;
    public static final int LEAVE_ORG = 1114;

    public static final String EXTRA_ORG_ID = "orgId";

    private Organization mOrg;

    private RelativeLayout mOffensesLayout;
    private Button mCreateTeamButton;
    private Button mLeaveOrgButton;
    private TextView mMemberCountLabel;
    private TextView mChallengesLabel;
    private TextView mOffenseCountLabel;

    private LinearLayout mAdminLayout;

    private MenuRefreshItem mRefreshItem;

    /**
     * Blocks a second leave request while one is pending. It is cleared when the response arrives,
     * when no response arrives, or when the call throws.
     */
    private boolean mLeavingInProgress = false;

    /**
     * Builds the launch intent separately, so callers can pass it to startActivityForResult and
     * read this screen's result.
     */
    public static Intent getStartIntent(Context context, int orgId) {
        return new Intent(context, OrgSettingsActivity.class)
            .putExtra(EXTRA_ORG_ID, orgId);
    }

    public static void start(Context context, int orgId) {
        context.startActivity(getStartIntent(context, orgId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("OrgSettingsActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_org_settings);
        // Defaults the result, so backing out reports no change. onActivityResult and the leave
        // handler raise it to RESULT_OK.
        this.setResult(RESULT_CANCELED);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(this.getString(R.string.org_settings_actionbar_title));

        mRefreshItem = new MenuRefreshItem();

        mMemberCountLabel = (TextView) this.findViewById(R.id.org_settings_member_count_label);
        mChallengesLabel = (TextView) this.findViewById(R.id.org_settings_challenges_label);
        mOffenseCountLabel = (TextView) this.findViewById(R.id.org_settings_offenses_count_label);

        mAdminLayout = (LinearLayout) this.findViewById(R.id.org_settings_admin_layout);
        mOffensesLayout = (RelativeLayout) this.findViewById(R.id.org_settings_offenses_layout);
        mCreateTeamButton = (Button) this.findViewById(R.id.org_settings_create_team_button);
        mLeaveOrgButton = (Button) this.findViewById(R.id.org_settings_leave_org_button);

        this.setResult(RESULT_CANCELED);
    }

    /**
     * Starts Flurry session
     */
    @Override
    public void onStart(){
        super.onStart();
        try {
           FlurryAgent.onStartSession(OrgSettingsActivity.this, LkEnv.get().FLURRY_API_KEY);
        } catch (Exception e){}
    }

    /**
     * Reloads the organization whenever the screen is resumed.
     */
    @Override
    public void onResume() {
        LkEvents.log("OrgSettingsActivity", "Resumed.", LkEvents.BREADCRUMB);
        super.onResume();

        // Only a successful response that carries an organization replaces mOrg. Otherwise mOrg
        // and the views already rendered stay as they were, and a toast is shown.
        ApiHttpManager.ResponseListener<OrgResponse> orgListener =
            new ApiHttpManager.ResponseListener<OrgResponse>(this) {
                @Override
                public void onDataUpdate(ApiResponse<OrgResponse> res) {
                    if (res.isSuccessful() && res.getData().getOrganization() != null) {
                        mOrg = res.getData().getOrganization();
                        renderOrgData();
                    }
                    else {
                        Utils.makeCenterToast(
                            OrgSettingsActivity.this,
                            OrgSettingsActivity.this.getString(R.string.org_settings_error_unable_to_load));
                    }

                    // Runs on both branches, so the spinner stops after any response. onNoResponse
                    // covers the case where no response arrives.
                    stopLoadingIndicator();
                }
            };

        startLoadingIndicator();
        // Sends -1 when the extra is missing.
        OrgController.request(orgListener, getIntent().getIntExtra(EXTRA_ORG_ID, -1));
    }

    /**
     * Stops the Flurry session
     */
    @Override
    public void onStop(){
        super.onStop();
        try {
            FlurryAgent.onEndSession(OrgSettingsActivity.this);
        } catch (Exception e){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A team created from the button raises this screen's result to RESULT_OK. Other results
        // leave it unchanged.
        if (requestCode == CREATE_TEAM && resultCode == Activity.RESULT_OK) {
            this.setResult(RESULT_OK);
        }
    }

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
        mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh runs the same fetch as onResume, through requestOrg.
                requestOrg();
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

    @Override
    public void onNoResponse() {
        mRefreshItem.setLoadingState(false);
        // Also releases the leave guard. Without this, a leave request that gets no response would
        // keep mLeavingInProgress true and ignore every later confirm.
        mLeavingInProgress = false;
    }

    /**
     * Requests the organization data and renders it
     */
    public void requestOrg() {
        ApiHttpManager.ResponseListener<OrgResponse> listener =
            new ApiHttpManager.ResponseListener<OrgResponse>(this) {
                @Override
                public void onDataUpdate(ApiResponse<OrgResponse> res) {
                    // Unlike onResume, success alone is enough here. A successful response with no
                    // organization sets mOrg to null, and renderOrgData then shows the error toast
                    // and closes the screen.
                    if (res.isSuccessful()) {
                        mOrg = res.getData().getOrganization();
                        renderOrgData();
                    }
                    else {
                        Utils.makeCenterToast(
                            OrgSettingsActivity.this,
                            OrgSettingsActivity.this.getString(R.string.org_settings_error_unable_to_load));
                    }

                    stopLoadingIndicator();
                }
            };

        startLoadingIndicator();
        OrgController.request(listener, getIntent().getIntExtra(EXTRA_ORG_ID, -1));
    }

    /**
     * Renders the data about the organization.
     */
    private void renderOrgData() {
        if (mOrg != null) {
            // Label prefill
            mMemberCountLabel.setText(String.format(this.getString(R.string.org_settings_org_member_count_x), mOrg.getMemberCount()));
            // The click listeners read the mOrg field when clicked, not when set, so after a later
            // refresh they act on the newest organization.
            mMemberCountLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrgMembersActivity.start(
                            OrgSettingsActivity.this,
                            mOrg.getId());
                }
            });

            mChallengesLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Counts as admin when the role's ranking is at least ADMIN's, so any role
                    // ranked above ADMIN qualifies too. No membership means not admin.
                    boolean isAdmin = (mOrg.getMyMembership() != null &&
                            mOrg.getMyMembership().getRole().getRanking() >= Organization.Membership.Role.ADMIN.getRanking());

                    ChallengesActivity.start(CONTEXT, mOrg.getId(), ChallengesActivity.SourceType.ORG, isAdmin);
                }
            });

            // This branch only sets the admin controls visible. For non-admins they keep whatever
            // visibility they already had.
            if (mOrg.getMyMembership() != null &&
                    mOrg.getMyMembership().getRole().getRanking() >= Organization.Membership.Role.ADMIN.getRanking()) {

                mCreateTeamButton.setVisibility(View.VISIBLE);
                mAdminLayout.setVisibility(View.VISIBLE);

                // A null unread count is shown as 0.
                mOffenseCountLabel.setText(
                        mOrg.getUnreadOffensesCount() != null ?
                                mOrg.getUnreadOffensesCount().toString() : "0");
            }

            mCreateTeamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes -1 and the organization id. The outcome comes back under CREATE_TEAM.
                    Intent teamIntent = CreateTeamActivity.getStartIntent(
                        OrgSettingsActivity.this,
                        -1,
                        mOrg.getId());
                    OrgSettingsActivity.this.startActivityForResult(teamIntent, CREATE_TEAM);
                }
            });

            mOffensesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OffensesActivity.start(
                        CONTEXT,
                        OffensesActivity.ListType.ORG,
                        mOrg.getId());
                }
            });

            mLeaveOrgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaving needs confirmation. Cancel has no listener and only dismisses the
                    // dialog.
                    AlertDialog.Builder adb = new AlertDialog.Builder(OrgSettingsActivity.this);
                    adb.setTitle(OrgSettingsActivity.this.getString(R.string.org_settings_dialog_leave_org_title));
                    adb.setMessage(OrgSettingsActivity.this.getString(R.string.org_settings_dialog_leave_org_desc));
                    adb.setNegativeButton(OrgSettingsActivity.this.getString(R.string.generic_cancel), null);
                    adb.setPositiveButton(OrgSettingsActivity.this.getString(R.string.org_settings_dialog_leave), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Ignores repeated confirms while a leave request is pending.
                            if (!mLeavingInProgress) {
                                mLeavingInProgress = true;

                                try {
                                    OrgController.leave(new ApiHttpManager.ResponseListener<OrgResponse>(OrgSettingsActivity.this) {
                                        @Override
                                        public void onDataUpdate(ApiResponse<OrgResponse> res) {
                                            // Cleared first, so a failed leave can be retried from
                                            // a new dialog.
                                            mLeavingInProgress = false;

                                            if (res.isSuccessful()) {
                                                Utils.makeCenterToast(OrgSettingsActivity.this, OrgSettingsActivity.this.getString(R.string.org_settings_you_left));
                                                // RESULT_OK tells the caller that the membership
                                                // changed, and is set before the screen closes.
                                                setResult(Activity.RESULT_OK);
                                                OrgSettingsActivity.this.finish();
                                            }
                                            else {
                                                // A server-supplied error message is shown in
                                                // preference to the generic text.
                                                if (res.getData().getError() != null) {
                                                    Utils.makeCenterToast(OrgSettingsActivity.this, res.getData().getError().getMessage());
                                                }
                                                else {
                                                    Utils.makeCenterToast(OrgSettingsActivity.this, OrgSettingsActivity.this.getString(R.string.org_settings_error_leaving_org));
                                                }
                                            }
                                        }
                                    }, mOrg.getId());
                                }
                                catch (Exception ex) {
                                    // If the call throws, the guard is freed so the user can try
                                    // again.
                                    mLeavingInProgress = false;
                                }
                            }
                        }
                    });

                    adb.show();
                }
            });
        }
        else {
            // Reached when no organization is held, for example after a successful refresh that
            // returned none. The screen has nothing to act on, so it closes.
            Utils.makeCenterToast(this, getString(R.string.org_settings_error_unable_to_load));
            this.finish();
        }
    }
}
