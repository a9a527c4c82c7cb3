/*
 * Process-wide cache of teams keyed by id, shared with PostManager through syncTeam. syncTeam
 * folds parsed teams into the cache. The listener form of getTeam fetches a team via
 * TeamController and caches it before the caller's listener sees the response.
 */
package com.dalnomex.android.datamanagers;

import com.dalnomex.android.api.ApiHttpManager.ResponseListener;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.responses.TeamResponse;

import java.util.Hashtable;

public class TeamManager {
	private static Hashtable<Integer,Team> sTeams=new Hashtable<Integer,Team>();
	
	public static void clearTeams(){
		sTeams=new Hashtable<Integer,Team>();
	}
	
	public static Team getTeam(int teamId){
		return sTeams.get(teamId);
	}
	
	/**
	 * Answers through requestTeam, so the listener receives the server response only after the
	 * team has been synced into the cache.
	 */
	public static void getTeam(int teamId, ResponseListener<TeamResponse> listener){
		Team team=null;
		if(team!=null){
			listener.onDataUpdate(new ApiResponse<TeamResponse>(new TeamResponse(team),null));
		}
		else{
			requestTeam(teamId,listener);
		}
	}
	
	//Call this method to merge with newly parsed team data
	public static Team syncTeam(Team newTeam){
		// Rejects null, and also a team that has no name yet reports its data as complete. Both
		// cases give the caller null.
		if(newTeam==null||(newTeam.getName()==null&&newTeam.isDataComplete()))
			return null;
		if(sTeams.get(newTeam.getId())!=null){
			sTeams.get(newTeam.getId()).merge(newTeam!=null?newTeam:null);
		}
		else{
			// Only positive ids are cached. For example, a new team with id 0 is not stored, so
			// the lookup below returns null.
			if(newTeam.getId()>0){
				sTeams.put(newTeam.getId(),newTeam);
			}}
		
		return sTeams.get(newTeam.getId());
	}
	
	public static void removeTeam(Team team){
		Team internalTeam=sTeams.get(team.getId());
		sTeams.remove(team.getId());
	}
	
	private static void requestTeam(int teamId,final ResponseListener<TeamResponse> listener){
		// Wraps the caller's listener so the team is cached before the caller sees the response;
		// unsuccessful responses are passed on without caching.
		ResponseListener<TeamResponse> middleListener=new ResponseListener<TeamResponse>(listener.getDataContext()) {
			@Override
			public void onDataUpdate(ApiResponse<TeamResponse> res) {
				if(res.isSuccessful()){
					TeamManager.syncTeam(res.getData().getTeam());
					listener.setPayload(res);
					listener.onDataUpdate(res);
				}
				else{
					listener.setPayload(res);
					listener.onDataUpdate(res);
				}
			}
			
			@Override
			public void onNoResponse(){
				listener.onNoResponse();
			}
		};
		TeamController.request(middleListener,teamId);
	}
}
