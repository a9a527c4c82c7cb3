/*
 * Sends team-member requests: it pages through the member list (optionally only removed members),
 * updates or deletes one member, searches suggested members and invites a user. Each method fills
 * a TeamMemberUri template through ApiUrl.get and passes the caller's listener straight to
 * ApiHttpManager, with no wrapping and no local sync. search URL-encodes its query first and sends
 * nothing if encoding fails.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.LkEvents;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.requests.MemberRequest;
import com.dalnomex.android.api.models.requests.TeamInviteRequest;
import com.dalnomex.android.api.models.responses.MembersResponse;
import com.dalnomex.android.api.models.responses.TeamMemberResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TeamMemberController {

    private static enum TeamMemberUri implements ApiUrl.ApiUri {
        TEAM_MEMBER("teams/%1$s/members/%2$s"),
        TEAM_MEMBER_INVITE("teams/%1$s/invitations"),
        /**
         * The fourth placeholder takes a whole extra query fragment, either empty or
         * "&membership_role=removed", so any value put there must begin with &.
         */
        TEAM_MEMBERS("teams/%1$s/members?per_page=%2$s&page=%3$s%4$s"),
        /**
         * Search is fixed to the suggested membership role, and its arguments go in the order
         * teamId, query, per_page, page.
         */
        TEAM_MEMBER_SEARCH("teams/%1$s/members?membership_role=suggested&q=%2$s&per_page=%3$s&page=%4$s");


        private String uri;
        TeamMemberUri(String uri) { this.uri = uri; }
        public String getUriString() { return uri; }
    }

    /**
     * Get All Members
     */
    public static void requestAll(final ApiHttpManager.ResponseListener<MembersResponse> listener,
                                  int perPage, int page,int teamId, boolean removed) {
        String removeQuery = "";
        // Example: teamId 4, perPage 20, page 1 and removed true give
        // "teams/4/members?per_page=20&page=1&membership_role=removed"; with removed false the
        // suffix is left off.
        if(removed) removeQuery = "&membership_role=removed";
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamMemberUri.TEAM_MEMBERS,
                teamId , perPage, page, removeQuery), "GET", ApiRequest.JSON, null, MembersResponse.class, listener));

    }
    /**
     * Update Team Members
     */
    public static void update(final ApiHttpManager.ResponseListener<TeamMemberResponse> listener, User us, int teamId) {

        // The member is addressed by the user's id, and a MemberRequest built from the same user
        // is sent as the JSON body.
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamMemberUri.TEAM_MEMBER,
                teamId , us.getId()), "PUT", ApiRequest.JSON, new MemberRequest(us), TeamMemberResponse.class, listener));

    }
    /**
     * Delete Team Members
     */
    public static void delete(final ApiHttpManager.ResponseListener<TeamMemberResponse> listener, User us, int teamId) {
        // DELETE uses the same path as update and also carries a MemberRequest body built from the
        // user.
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamMemberUri.TEAM_MEMBER,
                teamId , us.getId()), "DELETE", ApiRequest.JSON, new MemberRequest(us), TeamMemberResponse.class, listener));
    }
    /**
     * Search Team Members
     */
    public static void search(final ApiHttpManager.ResponseListener<MembersResponse> listener, String query, int perPage,
                              int page, int teamId) {
        try {
            // Unlike TeamController.search, an encoding failure here logs the error and returns
            // without sending, so the listener is never called.
            query = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LkLog.e("TeamMemberController", "URL encoding error: " + e.getMessage(), e);
            return;
        }
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamMemberUri.TEAM_MEMBER_SEARCH,
                teamId ,query ,perPage, page), "GET", ApiRequest.JSON, null, MembersResponse.class, listener));
    }
    /**
     * Invite Team Member
     */
    public static void invite(final ApiHttpManager.ResponseListener<TeamMemberResponse> listener, int teamId, int userId) {
        // The invite event is logged before sending. The invited user travels in the body as a
        // TeamInviteRequest, not in the path.
        LkEvents.log("Send Team Invite", LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamMemberUri.TEAM_MEMBER_INVITE,
                teamId), "POST", ApiRequest.JSON, new TeamInviteRequest(userId), TeamMemberResponse.class, listener));

    }
}
