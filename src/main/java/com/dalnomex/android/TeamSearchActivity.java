/*
 * Runs a paged team search on top of SearchActivity. onCreate installs two listeners: a query
 * listener that forwards the search text to TeamController, and a render listener that fills
 * recycled result rows. Each row's Team first goes through TeamManager.syncTeam. The synced team
 * is what gets drawn, and its id is captured for the click that opens TeamActivity. renderTeam
 * keeps the team id in a tag on the avatar view, so a recycled row that already shows the same
 * team skips reloading its icon, name and checkmark.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.responses.TeamsResponse;
import com.dalnomex.android.datamanagers.TeamManager;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;
import com.makeramen.rounded.RoundedImageView;

public class TeamSearchActivity extends SearchActivity<Team, TeamsResponse> {
	/**
	 * search sends this fixed page size instead of the perPage argument it receives.
	 */
	private final int RESULTS_PER_PAGE = 20;

	public static void start(Context c) {
		c.startActivity(new Intent(c, TeamSearchActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("TeamSearchActivity", "Init.", LkEvents.BREADCRUMB);

		super.onCreate(savedInstanceState);		
		
		setApiQueryListener(new ApiQueryListener<TeamsResponse>() {
			// Does nothing, so no request is made and responseListener is never called for an
			// unfiltered listing.
			@Override
			public void requestAll(ApiHttpManager.ResponseListener<TeamsResponse> responseListener, int perPage, int currentPage) {				
			}
	
			@Override
			public void search(ApiHttpManager.ResponseListener<TeamsResponse> rl, String query, int perPage, int currentPage) {				
				TeamController.search(rl, query, RESULTS_PER_PAGE, currentPage);
			}
		});
		
		setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<Team>() {
			@Override
			public View onRenderView(int position, final Team teamFromResponse,
					View convertView, ViewGroup c) {
				final TeamViewHolder teamViewHolder;
				// A recycled row whose tag is a String is not reused, and a fresh team_result row
				// is inflated instead. Any other non-null row is cast as one that carries a
				// TeamViewHolder.
				if(convertView != null && !(convertView.getTag() instanceof String)) {
					teamViewHolder = (TeamViewHolder) convertView.getTag();
				}
				else {
					convertView = getLayoutInflater().inflate(R.layout.team_result, null);
					teamViewHolder = new TeamViewHolder(convertView);
					convertView.setTag(teamViewHolder);
				}
				
				// Syncing before rendering means the row text and the captured click id both come
				// from the merged team, not the raw response object.
				Team newTeam = TeamManager.syncTeam(teamFromResponse);

				renderTeam(teamViewHolder, newTeam, position);
				
				final int teamId = newTeam.getId();
				convertView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The click acts only on rows tagged with a holder, which every row built
						// above is.
						if(v.getTag() instanceof TeamViewHolder) {
							TeamActivity.start(TeamSearchActivity.this, teamId, false);
						}
					}
				});
				
				return convertView;
			}			
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try { FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY); } catch(Exception e) { }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try { FlurryAgent.onEndSession(this); } catch(Exception e) { }
	}
	
	@Override
	public void onResume() {		
		LkEvents.log("TeamSearchActivity", "Resumed.", LkEvents.BREADCRUMB);
		
		super.onResume();
	}
	
	private void renderTeam(final TeamViewHolder teamViewHolder, Team team, final int position) {
		// This is true when the avatar has no tag yet or holds another team's id. For example, a
		// row last showing team 7 and now bound to team 7 gives false and skips the image load,
		// while binding it to team 9 gives true.
		Boolean firstRender = teamViewHolder.avatarImage.getTag() == null || 
				!teamViewHolder.avatarImage.getTag().equals(team.getId());
		
		// Tags remember which team and row this holder last showed
		teamViewHolder.avatarImage.setTag(team.getId());
		teamViewHolder.nameLabel.setTag(position);

		// The name and checkmark are also set only on a first render. A row bound again to the
		// same team therefore keeps the text and membership state it showed before.
		if(firstRender) {
			ImageLoadable il = new ImageLoadable(team.getIcon().getMediumUrl(), teamViewHolder.avatarImage);
			il.setOnLoadListener(new ImageLoadable.OnLoadListener() {
				@Override
				public boolean onLoad(Bitmap image) {
					// The rounded corners and the border are applied only after the bitmap
					// arrives.
					teamViewHolder.avatarImage.setCornerRadius(DimHelper.get().convertDPToPixels(20));
					teamViewHolder.avatarImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
					teamViewHolder.avatarImage.setBorderColor(getResources().getColor(R.color.grey_d8));
					return false;
				}
			});
			LkImageLoader.get().displayImageLoadable(il);
			teamViewHolder.nameLabel.setText(team.getName());
			// The checkmark appears only when a membership exists and its role reports active.
			// INVISIBLE keeps the space so names stay aligned.
			if(team.getMyMembership() != null && team.getMyMembership().getRole().isMembershipActive()) {
				teamViewHolder.checkmarkImage.setVisibility(View.VISIBLE);
			}
			else {
				teamViewHolder.checkmarkImage.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Caches a row's three child views, looked up once when the row is inflated.
	 */
	private static class TeamViewHolder {
		protected final RoundedImageView avatarImage;
		protected final TextView nameLabel;
		protected final ImageView checkmarkImage;
		public TeamViewHolder(View v) {
			avatarImage = (RoundedImageView)v.findViewById(R.id.team_result_avatar_image);
			nameLabel = (TextView)v.findViewById(R.id.team_result_name_label);
			checkmarkImage = (ImageView)v.findViewById(R.id.team_result_check_mark_image);
		}
	}
}
