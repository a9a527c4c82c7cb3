/*
 * Sends team, team-membership and stock-photo requests through ApiHttpManager, with paths mostly
 * filled from TeamUri templates via ApiUrl.get and a few built by concatenation. The methods that
 * return team data (requestAll and its paging wrappers, search, request, create, update,
 * updateMultipart and updateMyMembership) wrap the caller's listener in a managerListener. On a
 * successful response, that wrapper first passes the returned teams to TeamManager.syncTeam. It
 * then sets the payload on the caller's listener and forwards onDataUpdate, and it passes
 * onNoResponse straight through. The member-list, join, leave and stock-photo calls hand the
 * caller's listener over directly, so nothing is synced for them.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.LkEvents;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.StockPhoto;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.requests.CreateTeamRequest;
import com.dalnomex.android.api.models.requests.MyMembershipRequest;
import com.dalnomex.android.api.models.responses.MemberResponse;
import com.dalnomex.android.api.models.responses.StockPhotosResponse;
import com.dalnomex.android.api.models.responses.TeamResponse;
import com.dalnomex.android.api.models.responses.TeamsResponse;
import com.dalnomex.android.api.models.responses.UsersResponse;
import com.dalnomex.android.datamanagers.TeamManager;

import java.net.URLEncoder;

public class TeamController
{
    /**
     * Templates use java.util.Formatter positional placeholders, so callers must pass ApiUrl.get
     * arguments in placeholder-index order. TEAM_SEARCH differs from the paging entries by putting
     * page before page size.
     */
    private static enum TeamUri implements ApiUrl.ApiUri {
        TEAMS("teams"),
        TEAM("teams/%1$s"),
        SUGGESTED_TEAMS("teams/suggested?per_page=%1$s&page=%2$s"),
        MY_TEAMS("me/teams?per_page=%1$s&page=%2$s"),
        ORG_TEAMS("organizations/%1$s/teams?per_page=%2$s&page=%3$s"), // orgId, pageSize, pageNum
        USER_TEAMS("users/%1$s/teams?per_page=%2$s&page=%3$s"), // userId, pageSize, pageNum
        TEAM_SEARCH("teams?q=%1$s&page=%2$s&per_page=%3$s"), // query, pageNum, pageSize
        TEAM_MEMBERSHIP("teams/%1$s/membership"),
        STOCK_MEDIA("stock_media_uploads?category=%1$s&per_page=%2$s&page=%3$s"); // category, pageSize, pageNum


        /**
         * Holds the raw template with its placeholders unfilled. Because TEAMS has no
         * placeholders, create can pass getUriString straight to new ApiUrl.
         */
        private String uri;
        TeamUri(String uri) { this.uri = uri; }
        public String getUriString() { return uri; }
    }

    public static void requestByUser(ApiHttpManager.ResponseListener<TeamsResponse> listener, int userId, int perPage, int pageNum) {
        // Example: userId 12, perPage 20, pageNum 3 yields "users/12/teams?per_page=20&page=3".
        // The result goes through requestAll, so the returned teams are synced.
        requestAll(listener, ApiUrl.get(TeamUri.USER_TEAMS, userId, perPage, pageNum));
    }

    public static void requestByOrg(ApiHttpManager.ResponseListener<TeamsResponse> listener, int orgId, int perPage, int pageNum) {
        requestAll(listener, ApiUrl.get(TeamUri.ORG_TEAMS, orgId, perPage, pageNum));
    }

    public static void requestMyTeams(ApiHttpManager.ResponseListener<TeamsResponse> listener, int perPage, int pageNum) {
        // MY_TEAMS has only two placeholders, so only paging values are passed and the user is
        // implied by the me path.
        requestAll(listener, ApiUrl.get(TeamUri.MY_TEAMS, perPage, pageNum));
    }

    public static void requestSuggested(ApiHttpManager.ResponseListener<TeamsResponse> listener, int perPage, int pageNum) {
        requestAll(listener, ApiUrl.get(TeamUri.SUGGESTED_TEAMS, perPage, pageNum));
    }

    /**
     * Request all Teams matching specified page and page size requirements.
     * @param listener ResponseListener for TeamsResponse.
     * @param url ApiUrl url with optional page/per_page args
     */
    public static void requestAll(final ApiHttpManager.ResponseListener<TeamsResponse> listener, ApiUrl url) {

        // The wrapper is built with the caller's data context, so it carries the same context as
        // the listener it forwards to.
        ApiHttpManager.ResponseListener<TeamsResponse> managerListener = new ApiHttpManager.ResponseListener<TeamsResponse>(listener.getDataContext()) {
            @Override
            public void onDataUpdate(ApiResponse<TeamsResponse> res) {
                // Teams are pushed into TeamManager before the caller is notified, so the caller's
                // callback sees the synced state. A failed response syncs nothing but is still
                // forwarded.
                if (res.isSuccessful() && res.getData().getItems() != null) {
                    for (Team t : res.getData().getTeams()) TeamManager.syncTeam(t);
                }
                // setPayload runs before onDataUpdate, so the caller's listener already holds the
                // response when its callback runs.
                listener.setPayload(res);
                listener.onDataUpdate(res);
            }
            // A missing response is passed straight to the caller with nothing synced.
            @Override
            public void onNoResponse() { listener.onNoResponse(); }
        };

        ApiHttpManager.sendAPIRequest(new ApiRequest(url, "GET", ApiRequest.JSON, null, TeamsResponse.class, managerListener));
    }

    /**
     * Search for all teams matching search query parameter.
     * @param listener the ResponseListener for this request
     * @param q the value which will be searched on
     * @param perPage the maximum number of response items to return
     * @param pageNumber the page number of the results to retrieve
     */
    public static void search(final ApiHttpManager.ResponseListener<TeamsResponse> listener, String q, int perPage, int pageNumber) {

        // This is the same wrapper as in requestAll: it syncs successful team lists, then sets the
        // payload and forwards the response.
        ApiHttpManager.ResponseListener<TeamsResponse> managerListener = new ApiHttpManager.ResponseListener<TeamsResponse>(listener.getDataContext()) {
            @Override
            public void onDataUpdate(ApiResponse<TeamsResponse> res) {
                if (res.isSuccessful() && res.getData().getItems() != null) {
                    for (Team t : res.getData().getTeams()) TeamManager.syncTeam(t);
                }
                listener.setPayload(res);
                listener.onDataUpdate(res);
            }
            @Override
            public void onNoResponse() { listener.onNoResponse(); }
        };

        try {
            // The query is percent-encoded as UTF-8, so "red team" becomes "red+team". If encoding
            // throws, the raw query is sent unchanged.
            q = URLEncoder.encode(q, "utf-8");
        } catch (Exception e) {
            //keep going
        }

        // TEAM_SEARCH takes page before page size, so pageNumber and perPage are passed in the
        // reverse of this method's parameter order.
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamUri.TEAM_SEARCH, q, pageNumber, perPage), "GET", ApiRequest.JSON, null, TeamsResponse.class, managerListener));
    }

    public static void request(final ApiHttpManager.ResponseListener<TeamResponse> listener, int id) {

        ApiHttpManager.ResponseListener<TeamResponse> managerListener = new ApiHttpManager.ResponseListener<TeamResponse>(listener.getDataContext()) {
            @Override
            public void onDataUpdate(ApiResponse<TeamResponse> res) {
                // Only a non-null single team is synced. On failure, or when no team is returned,
                // the caller still receives the response.
                if (res.isSuccessful() && res.getData().getTeam() != null) TeamManager.syncTeam(res.getData().getTeam());
                listener.setPayload(res);
                listener.onDataUpdate(res);
            }
            @Override
            public void onNoResponse() { listener.onNoResponse(); }
        };

        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamUri.TEAM, id), "GET", ApiRequest.JSON, null, TeamResponse.class, managerListener));
    }

    public static void create(final ApiHttpManager.ResponseListener<TeamResponse> listener, final Team team) {
        // The analytics event is logged before the request is sent, so it is recorded whatever the
        // outcome.
        LkEvents.log("Create Team", LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);

        ApiHttpManager.ResponseListener<TeamResponse> managerListener = new ApiHttpManager.ResponseListener<TeamResponse>(listener.getDataContext()) {
            @Override
            public void onDataUpdate(ApiResponse<TeamResponse> res) {
                if (res.isSuccessful() && res.getData().getTeam() != null) TeamManager.syncTeam(res.getData().getTeam());
                listener.setPayload(res);
                listener.onDataUpdate(res);
            }
            @Override
            public void onNoResponse() { listener.onNoResponse(); }
        };

        // Creation POSTs a CreateTeamRequest built from the team to the bare teams path as
        // multipart, whereas update sends the same kind of body as JSON.
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl(TeamUri.TEAMS.getUriString()), "POST", ApiRequest.MULTIPART, new CreateTeamRequest(team), TeamResponse.class, managerListener));

    }

    public static void update(final ApiHttpManager.ResponseListener<TeamResponse> listener, final Team team) {
        ApiHttpManager.ResponseListener<TeamResponse> managerListener = new ApiHttpManager.ResponseListener<TeamResponse>(listener.getDataContext()) {
            @Override
            public void onDataUpdate(ApiResponse<TeamResponse> res) {
                if (res.isSuccessful() && res.getData().getTeam() != null) TeamManager.syncTeam(res.getData().getTeam());
                listener.setPayload(res);
                listener.onDataUpdate(res);
            }
            @Override
            public void onNoResponse() { listener.onNoResponse(); }
        };

        // The team's id selects the path, so the team must already exist on the server; the body
        // is a CreateTeamRequest sent as JSON.
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamUri.TEAM, team.getId()), "PUT", ApiRequest.JSON, new CreateTeamRequest(team), TeamResponse.class, managerListener));
    }
    public static void updateMultipart(final ApiHttpManager.ResponseListener<TeamResponse> listener, final Team team) {

        ApiHttpManager.ResponseListener<TeamResponse> managerListener = new ApiHttpManager.ResponseListener<TeamResponse>(listener.getDataContext()) {
            @Override
            public void onDataUpdate(ApiResponse<TeamResponse> res) {
                if (res.isSuccessful() && res.getData().getTeam() != null) TeamManager.syncTeam(res.getData().getTeam());
                listener.setPayload(res);
                listener.onDataUpdate(res);
            }
            @Override
            public void onNoResponse() { listener.onNoResponse(); }
        };

        // Same URL and body as update, with ApiRequest.MULTIPART instead of ApiRequest.JSON as the third ApiRequest argument.
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamUri.TEAM, team.getId()), "PUT", ApiRequest.MULTIPART, new CreateTeamRequest(team), TeamResponse.class, managerListener));

    }

    public static void requestMembers(ApiHttpManager.ResponseListener<UsersResponse> listener, int teamId, int per_page, int page) {
        // Members come back as UsersResponse through the caller's own listener, so unlike the team
        // lookups nothing is synced into TeamManager.
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("teams/" + teamId + "/members" + "?per_page=" + per_page + "&page=" + page), "GET", ApiRequest.JSON, null, UsersResponse.class, listener));
    }

    /* Team membership actions */
    public static void updateMyMembership(final ApiHttpManager.ResponseListener<TeamResponse> listener, final Team team) {
        // This overload defaults syncTeam to true, so the returned team is synced.
        updateMyMembership(listener, team, true);
    }
    public static void updateMyMembership(final ApiHttpManager.ResponseListener<TeamResponse> listener, final Team team, final boolean syncTeam) {

        ApiHttpManager.ResponseListener<TeamResponse> managerListener = new ApiHttpManager.ResponseListener<TeamResponse>(listener.getDataContext()) {
            @Override
            public void onDataUpdate(ApiResponse<TeamResponse> res) {
                // With syncTeam false, TeamManager is skipped but the response is still forwarded
                // to the caller.
                if (res.isSuccessful() && res.getData().getTeam() != null && syncTeam) TeamManager.syncTeam(res.getData().getTeam());
                listener.setPayload(res);
                listener.onDataUpdate(res);
            }
            @Override
            public void onNoResponse() { listener.onNoResponse(); }
        };

        // The body is built from the team's current getMyMembership value, so the membership must
        // be set on the team before this call.
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("teams/" + team.getId() + "/membership"), "PUT", ApiRequest.JSON, new MyMembershipRequest(team.getMyMembership()), TeamResponse.class, managerListener));
    }

    public static void join(ApiHttpManager.ResponseListener<MemberResponse> listener, Team t) {
        // The try covers only the choice and logging of the analytics event, so a logging failure
        // does not stop the request below.
        try {
            // A user whose role is INVITED is logged as accepting an invite. Any other case,
            // including a null team or membership, is logged as a plain join.
            if (t!=null && t.getMyMembership()!=null && t.getMyMembership().getRole().equals(Team.Role.INVITED)) {
                LkEvents.log("Accept Team Invite", LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);
            } else {
                LkEvents.log("Join Team", LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);
            }
        }
        catch (Exception e) {
            // A failure while picking or logging the event, such as a null role, is only written
            // to the debug log.
            LkLog.d("JOIN LOGGING", "Unable to log a team join event.");
        }

        // Joining is a PUT with no body to the membership path; leave sends a DELETE to the same
        // path.
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamUri.TEAM_MEMBERSHIP, t.getId()), "PUT", ApiRequest.JSON, null, MemberResponse.class, listener));
    }

    public static void leave(ApiHttpManager.ResponseListener<MemberResponse> listener, Team t) {
        LkEvents.log("Leave Team", LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamUri.TEAM_MEMBERSHIP, t.getId()), "DELETE", ApiRequest.JSON, null, MemberResponse.class, listener));
    }

    public static void requestStockPhotos(ApiHttpManager.ResponseListener<StockPhotosResponse> listener, StockPhoto.Categories category, int perPage, int pageNum) {
        // The category enum's getJsonName value fills the category parameter, followed by page
        // size and then page number, matching the order of the STOCK_MEDIA placeholders.
        ApiHttpManager.sendAPIRequest(new ApiRequest(ApiUrl.get(TeamUri.STOCK_MEDIA, category.getJsonName(), perPage, pageNum), "GET", ApiRequest.JSON, null, StockPhotosResponse.class, listener));
    }
}
