/*
 * Shows one organization's screen: a header with logo, name, bio, invite controls, subscription
 * toggle, social links and a teams bar, above a list of reward tiles. onCreate reads the org id
 * from the intent and adds the header and a footer to the list. After a short delay it requests
 * the org and its tiles; the org response renders the header and only then requests the teams.
 * Join, decline, subscribe and unsubscribe each send a request for mOrgId and disable their own
 * controls until the listener answers. Join, decline and results from the settings screen set
 * RESULT_OK, and the tile adapter and its list are built lazily and released in onDestroy.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.adapters.TileAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.OrgController;
import com.dalnomex.android.api.controllers.RewardController;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.models.Organization;
import com.dalnomex.android.api.models.Tile;
import com.dalnomex.android.api.models.responses.OrgResponse;
import com.dalnomex.android.api.models.responses.TeamsResponse;
import com.dalnomex.android.api.models.responses.TilesResponse;
import com.dalnomex.android.views.TeamsBarLayout;
import com.makeramen.rounded.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

public class OrgActivity extends Activity implements LoadingIndicator {

	/**
	 * Intent extra key for the org id; onCreate reads it with a default of -1, and every request
	 * method that checks the id skips values below 1.
	 */
	public static final String EXTRA_ORG_ID = "orgId";
	/**
	 * Line limit restored when the arrow collapses an expanded bio.
	 */
	private static final int MAX_BIO_LINES = 4;
	/**
	 * Page size for the reward tile request; only page 1 is ever requested here.
	 */
	private static final int TILES_PER_PAGE = 100;
	
	/**
	 * Stays -1 when the intent carries no id, which turns requestOrg, requestJoin, requestDeny,
	 * requestSubscribe, requestUnsubscribe and requestTiles into no-ops.
	 */
	private int mOrgId = -1;
	/**
	 * Null until an org response arrives; renderHeader returns early while it is null, and the
	 * join dialog and teams bar click read its name.
	 */
	private Organization mOrg;
	/**
	 * Backing list handed to the adapter; onDestroy nulls it and getTileList recreates it on
	 * demand.
	 */
	private List<TileAdapter.TileItem> mTileList; 
	private TileAdapter mTileAdapter;
	private ListView mTileListView;
	private View mHeader, mLoadingView, mInvitedLayout;
	private LayoutInflater mInflater;
	private ImageView mInviteCancelImage, mPinterestImage, mFacebookImage, mTwitterImage, mArrowImage;
	private TextView mInviteJoinLabel, mBioLabel, mNameLabel, mSubscribeLabel, mFindUsLabel;
	private RoundedImageView mPicImage;
	private TeamsBarLayout mTeamsBar;
	/**
	 * False means the bio is collapsed; the arrow click flips it after applying the opposite
	 * state.
	 */
	private boolean isBioExpanded;
	private MenuRefreshItem mRefreshItem;
	/**
	 * Null until onCreateOptionsMenu runs; renderHeader and a successful join call setVisible on
	 * it, so the menu must exist before they run.
	 */
	private MenuItem mSettingsItem;
	
	/**
	 * Builds the intent used by start and by callers that need a result; the id travels under
	 * EXTRA_ORG_ID.
	 */
	public static Intent getStartIntent(Context c, int orgId) {
		return new Intent(c, OrgActivity.class)
			.putExtra(EXTRA_ORG_ID, orgId);
	}
	
	public static void start(Context c, int orgId) {
		c.startActivity(OrgActivity.getStartIntent(c, orgId));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("OrgActivity", "Init.", LkEvents.BREADCRUMB);
		super.onCreate(savedInstanceState);
		// Reuses the discover layout, so the tiles list and loading view ids come from that
		// layout.
		super.setContentView(R.layout.activity_discover);
		mRefreshItem = new MenuRefreshItem();
		mOrgId = getIntent().getIntExtra(EXTRA_ORG_ID, -1);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); 
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("");
		mInflater = getLayoutInflater();
		mTileList = new ArrayList<TileAdapter.TileItem>();
		mTileListView = (ListView) this.findViewById(R.id.discover_tiles_list); 
		mLoadingView = this.findViewById(R.id.discover_loading_layout);
		final View footer = new View(this);
		// Inflated with no parent because it is added to the list as a header below, not to a view
		// group.
		mHeader = mInflater.inflate(R.layout.org_header, null);
		final AbsListView.LayoutParams footParams = 
			new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6);
		footer.setLayoutParams(footParams);
		// Header and footer are added before any adapter is set; the adapter is only attached once
		// tiles arrive, in requestTiles.
		mTileListView.addHeaderView(mHeader, null, false);
		mTileListView.addFooterView(footer, null, false);
		initHeaderViews();
		// Shows a count of 0 until requestTeams replaces the label.
		mTeamsBar.setLabelText(String.format(getString(R.string.org_teams_n), 0));
		// The loading view stays up and the list stays invisible until a tiles response with data
		// arrives.
		mLoadingView.setVisibility(View.VISIBLE);
		mTileListView.setVisibility(View.INVISIBLE);
		final Runnable loadTiles = new Runnable() {
			@Override
			public void run() {
				requestOrg();
				requestTiles();
			}
		};
		// Both requests go out together after 300 ms on the main thread and complete
		// independently; the header and the tiles can appear in either order.
		new Handler().postDelayed(loadTiles, 300);
		final Configuration config = getResources().getConfiguration();
		// Any locale whose country code is not US gets the availability dialog; its OK button only
		// dismisses it.
		if(!config.locale.getCountry().equals("US")) { // non-us area
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
				.setTitle(getResources().getString(R.string.discover_frag_dialog_availability_title))
				.setMessage(getResources().getString(R.string.discover_frag_dialog_availability_desc))
				.setPositiveButton(getResources().getString(R.string.generic_ok_got_it), null)
				.show();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Bitmaps are recycled through getTileAdapter, which builds a new adapter first if none
		// exists yet.
		getTileAdapter().recycleBitmaps();
		final ViewGroup parent = (ViewGroup) mTileListView.getParent();
		// The list is detached from its parent, and the adapter and list are nulled so the
		// activity stops holding them.
		parent.removeView(mTileListView);
		mTileAdapter = null;
		mTileList = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The teams bar is only rebuilt while it is visible, since its layout depends on the new
		// screen width.
		if(mTeamsBar != null && mTeamsBar.getVisibility() == View.VISIBLE)
			mTeamsBar.refreshTeams();
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// Width is converted from pixels to dp before computing columns; for example 1080 px at
		// density 3.0 gives 360 dp.
		getTileAdapter().setMaxColCount(calculateMaxColCount((int) (dm.widthPixels/dm.density)));
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// Up finishes this activity instead of navigating to a parent; other items return
				// false so the framework keeps handling them.
				this.finish();
				return true;
			default:
				return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The refresh item is created in onCreate but only attached to the menu here, so loading
		// calls before this point have no menu to show on.
		mRefreshItem.initialize(menu, null);
		mRefreshItem.setLRPadding(7);
		mSettingsItem = menu.add("Settings");
		mSettingsItem.setActionView(R.layout.settings_button);
 		mSettingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
 		// Hidden until renderHeader finds a membership ranked at least MEMBER, or a join succeeds.
 		mSettingsItem.setVisible(false);
	    mSettingsItem.getActionView().setOnClickListener(new View.OnClickListener() {
	        @Override public void onClick(View v) {
	            final Intent orgSettingsIntent = OrgSettingsActivity.getStartIntent(OrgActivity.this, mOrgId);
	            // Started for a result with LEAVE_ORG, which onActivityResult uses to refetch the
	            // org.
	            startActivityForResult(orgSettingsIntent, OrgSettingsActivity.LEAVE_ORG);
	        }
	    });
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The LEAVE_ORG code comes from the settings screen. After either code, the org is
	    // refetched and RESULT_OK tells the caller that org state may have changed.
	    if(requestCode == OrgSettingsActivity.CREATE_TEAM || requestCode == OrgSettingsActivity.LEAVE_ORG) {
			setResult(RESULT_OK);
			requestOrg();
	    }
	}
	
	@Override
	public void onResume() {
		// Logs the same breadcrumb as onCreate, so each return to the screen is recorded too.
		LkEvents.log("OrgActivity", "Init.", LkEvents.BREADCRUMB);
		super.onResume();
	}
	
	@Override
	public void startLoadingIndicator() {
		// The LoadingIndicator calls drive the refresh item's spinner, which setInviteLoading also
		// uses.
		mRefreshItem.setLoadingState(true);
	}
	
	@Override
	public void stopLoadingIndicator() {
		mRefreshItem.setLoadingState(false);
	}
	
	/**
	 * Must run after mHeader is inflated; it caches every header view that renderHeader and the
	 * request listeners touch.
	 */
	public void initHeaderViews() {
		mInvitedLayout = mHeader.findViewById(R.id.org_header_invited_layout);
		mInviteCancelImage = (ImageView) mHeader.findViewById(R.id.org_header_invite_cancel_image);
		mInviteJoinLabel = (TextView) mHeader.findViewById(R.id.org_header_invite_join_label);
		mPicImage = (RoundedImageView) mHeader.findViewById(R.id.org_header_pic_image);
		mNameLabel = (TextView) mHeader.findViewById(R.id.org_header_name_label);
		mBioLabel = (TextView) mHeader.findViewById(R.id.org_header_bio_label);
		mArrowImage = (ImageView) mHeader.findViewById(R.id.org_header_arrow_image);
		mSubscribeLabel = (TextView) mHeader.findViewById(R.id.org_header_subscribe_label);
		mFindUsLabel = (TextView) mHeader.findViewById(R.id.org_header_find_us_label);
		mTwitterImage = (ImageView) mHeader.findViewById(R.id.org_header_twitter_image);
		mFacebookImage = (ImageView) mHeader.findViewById(R.id.org_header_facebook_image);
		mPinterestImage = (ImageView) mHeader.findViewById(R.id.org_header_pinterest_image);
		mTeamsBar = (TeamsBarLayout) mHeader.findViewById(R.id.org_header_teams_bar_layout);
	}
	
	/**
	 * Called for every successful org response, so each call resets visibility and listeners from
	 * the latest mOrg.
	 */
	public void renderHeader() {
		if(mOrg == null) 
			return;
		
		// A missing membership, or a role ranked below MEMBER such as an invite, keeps settings
		// hidden.
		if(mOrg.getMyMembership() != null // member or greater
				&& mOrg.getMyMembership().getRole().getRanking() >= Organization.Membership.Role.MEMBER.getRanking()) {
			mSettingsItem.setVisible(true);
		} else
			mSettingsItem.setVisible(false);
		
		mPicImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
		mPicImage.setBorderColor(getResources().getColor(R.color.grey_cf));
		mPicImage.setCornerRadius(DimHelper.get().convertDPToPixels(3));
		if(mOrg.getLogoUrls() != null) 
			Utils.downloadBitmap(mOrg.getLogoUrls().getSmall(), mPicImage, true);
		// Only an INVITED role shows the invite row; its cancel icon offers hide, which only hides
		// the row locally, or decline, which calls requestDeny.
		if(mOrg.getMyMembership() != null
				&& mOrg.getMyMembership().getRole() == Organization.Membership.Role.INVITED) {
			mInvitedLayout.setVisibility(View.VISIBLE);
			mInviteCancelImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(OrgActivity.this);
					adb.setTitle(getString(R.string.org_dialog_decline_invite_title));
					adb.setMessage(getString(R.string.org_dialog_decline_invite_desc));
					adb.setNegativeButton(getString(R.string.generic_cancel), null);
					adb.setNeutralButton(getString(R.string.org_dialog_hide), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mInvitedLayout.setVisibility(View.GONE); // hide the invite layout
						}
					});
					adb.setPositiveButton(getString(R.string.generic_decline), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestDeny();
						}
					});
					adb.show();
				}
			});
			mInviteJoinLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					requestJoin();
				}
			});
		} else
			mInvitedLayout.setVisibility(View.GONE);
		mNameLabel.setText(mOrg.getName());
		if(mOrg.getProfile() != null) {
			// Html.fromHtml ignores plain newlines, so they become <br/> tags; the profile on mOrg
			// is rewritten in place.
			mOrg.setProfile(mOrg.getProfile().replace("\n", "<br/>")); // keep line breaks in the HTML rendering
			mBioLabel.setText(Html.fromHtml(mOrg.getProfile()));
			// LinkMovementMethod makes links inside the HTML bio tappable.
			mBioLabel.setMovementMethod(LinkMovementMethod.getInstance());
			mBioLabel.setLinkTextColor(getResources().getColor(R.color.lk_green_darker));
			mArrowImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isBioExpanded) {
						mBioLabel.setMaxLines(MAX_BIO_LINES);
						mBioLabel.setEllipsize(TextUtils.TruncateAt.END);
						mArrowImage.setImageResource(R.drawable.arrow_expand);
					} else {
						// 999 lines is used as an effectively unlimited cap for the expanded bio.
						mBioLabel.setMaxLines(999); // unlimited
						mBioLabel.setEllipsize(null);
						mArrowImage.setImageResource(R.drawable.arrow_collapse);
					}
					isBioExpanded = !isBioExpanded;
				}
			});
		}
		// Subscribed means a subscription exists and its notifyRewards value is not null.
		if(mOrg.getSubscription() != null && mOrg.getSubscription().getNotifyRewards() != null) {
			setSubscribed(true);
		} else
			setSubscribed(false);
		// The find-us label is hidden only when all three social usernames have no value.
		if(Utils.hasNoValue(mOrg.getTwitterUsername()) && Utils.hasNoValue(mOrg.getFacebookUsername())
				&& Utils.hasNoValue(mOrg.getPinterestUsername())) {
			mFindUsLabel.setVisibility(View.GONE); // hide the find-us label if the org has no social media accounts
		}
		if(!Utils.hasNoValue(mOrg.getTwitterUsername())) {
			mTwitterImage.setVisibility(View.VISIBLE);
			mTwitterImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each social link appends the username to the site's base URL and opens it
					// with ACTION_VIEW.
					final String url = "http://www.twitter.com/" + mOrg.getTwitterUsername();
					final Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		} else
			mTwitterImage.setVisibility(View.GONE);
		if(!Utils.hasNoValue(mOrg.getFacebookUsername())) {
			mFacebookImage.setVisibility(View.VISIBLE);
			mFacebookImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String url = "http://www.facebook.com/" + mOrg.getFacebookUsername();
					final Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		} else
			mFacebookImage.setVisibility(View.GONE);
		if(!Utils.hasNoValue(mOrg.getPinterestUsername())) {
			mPinterestImage.setVisibility(View.VISIBLE);
			mPinterestImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String url = "http://www.pinterest.com/" + mOrg.getPinterestUsername();
					final Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		} else
			mPinterestImage.setVisibility(View.GONE);
	}
	
	/**
	 * Success with a null organization does nothing; otherwise it renders the header and then
	 * fetches teams, so teams never load before the org does.
	 */
	public void requestOrg() { // does not touch the loading indicator
		if(mOrgId >= 1) {
			final ApiHttpManager.ResponseListener<OrgResponse> listener = new ApiHttpManager.ResponseListener<OrgResponse>(this) {
				@Override
				public void onDataUpdate(ApiResponse<OrgResponse> res) {
					if(res == null || !res.isSuccessful())
						Utils.makeCenterToast(OrgActivity.this, getString(R.string.org_error_unable_to_load));
					else {
						mOrg = res.getData().getOrganization();
						if(mOrg == null)
							return;
						renderHeader();
						requestTeams();
					}
				}
			};
			OrgController.request(listener, mOrgId);
		}
		
	}
	
	public void requestJoin() {
		if(mOrgId >= 1) {
			final ApiHttpManager.ResponseListener<OrgResponse> listener = new ApiHttpManager.ResponseListener<OrgResponse>(this) {
				@Override
				public void onDataUpdate(ApiResponse<OrgResponse> res) {
					if(res == null || !res.isSuccessful())
						Utils.makeCenterToast(OrgActivity.this, getString(R.string.org_error_unable_to_join));
					else {
						// On success the invite row goes away, the label switches to subscribed
						// and settings becomes visible, matching what renderHeader would show for
						// a member.
						mInvitedLayout.setVisibility(View.GONE);
						setSubscribed(true);
						mSettingsItem.setVisible(true);
						setResult(RESULT_OK);
						Utils.showLkDialog(OrgActivity.this, getString(R.string.generic_welcome), 
								String.format(getString(R.string.org_now_a_member), mOrg.getName()));
					}
					// Runs after both success and failure so the invite controls never stay
					// disabled; onNoResponse covers the case with no reply at all.
					setInviteLoading(false);
				}
				@Override
				public void onNoResponse() {
					setInviteLoading(false);
				}	
			};
			setInviteLoading(true);
			OrgController.join(listener, mOrgId);
		}
	}
	
	public void requestDeny() {
		if(mOrgId >= 1) {
			final ApiHttpManager.ResponseListener<OrgResponse> listener = new ApiHttpManager.ResponseListener<OrgResponse>(this) {
				@Override
				public void onDataUpdate(ApiResponse<OrgResponse> res) {
					if(res == null || !res.isSuccessful()) {
						Utils.makeCenterToast(OrgActivity.this, getString(R.string.org_error_unable_to_join));
					} else {
						// A declined invite only hides the row; subscription and settings are left
						// as they are.
						mInvitedLayout.setVisibility(View.GONE);
						setResult(RESULT_OK);
					}
					setInviteLoading(false);
				}
				@Override
				public void onNoResponse() {
					setInviteLoading(false);
				}
			};
			setInviteLoading(true);
			OrgController.deny(listener, mOrgId);
		}
	}
	
	/**
	 * Disables both invite controls while a join or decline is in flight, so a second tap can't
	 * send a duplicate request.
	 */
	private void setInviteLoading(final boolean isLoading) {
		mRefreshItem.setLoadingState(isLoading);
		mInviteCancelImage.setEnabled(!isLoading);
		mInviteJoinLabel.setEnabled(!isLoading);
	}
	
	public void requestSubscribe() {
		if(mOrgId >= 1) {
			final ApiHttpManager.ResponseListener<OrgResponse> listener = new ApiHttpManager.ResponseListener<OrgResponse>(this) {
				@Override
				public void onDataUpdate(ApiResponse<OrgResponse> res) {
					if(res == null || !res.isSuccessful()) {
						// The label was never switched optimistically, so this reset just makes
						// sure it offers subscribe again.
						setSubscribed(false); // reset upon error
						Utils.makeCenterToast(OrgActivity.this, getString(R.string.org_error_unable_to_subscribe));
					} else {
						setSubscribed(true);
					}
					stopLoadingIndicator();
					mSubscribeLabel.setEnabled(true);
				}
				@Override
				public void onNoResponse() {
					stopLoadingIndicator();
					setSubscribed(false); // reset upon error
					mSubscribeLabel.setEnabled(true);
				}
			};
			// Disabling the label until the listener answers prevents overlapping subscribe
			// requests.
			mSubscribeLabel.setEnabled(false);
			startLoadingIndicator();
			OrgController.subscribe(listener, mOrgId);
		}
	}
	
	public void requestUnsubscribe() {
		if(mOrgId >= 1) {
			final ApiHttpManager.ResponseListener<OrgResponse> listener = new ApiHttpManager.ResponseListener<OrgResponse>(this) {
				@Override
				public void onDataUpdate(ApiResponse<OrgResponse> res) {
					if(res == null || !res.isSuccessful()) {
						// On failure the label goes back to subscribed so it still offers
						// unsubscribe.
						setSubscribed(true);
						Utils.makeCenterToast(OrgActivity.this, getString(R.string.org_error_unable_to_unsubscribe));
					} else {
						setSubscribed(false);
					}
					stopLoadingIndicator();
					mSubscribeLabel.setEnabled(true);
				}
				@Override
				public void onNoResponse() {
					stopLoadingIndicator();
					setSubscribed(true);
					mSubscribeLabel.setEnabled(true);
				}
			};
			mSubscribeLabel.setEnabled(false);
			startLoadingIndicator();
			OrgController.unsubscribe(listener, mOrgId);
		}
	}
	
	/**
	 * A new listener is built on each call; setSubscribed swaps it with every state change.
	 */
	private View.OnClickListener getSubscribeClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestSubscribe();
			}
		};
	}
	
	private View.OnClickListener getUnsubscribeClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestUnsubscribe();
			}
		};
	}
	
	/**
	 * The label shows the action a tap performs: when subscribed it reads unsubscribe, carries a
	 * checkmark and unsubscribes on tap.
	 */
	private void setSubscribed(boolean isSubscribed) {
		if(isSubscribed) {
			mSubscribeLabel.setText(getString(R.string.org_unsubscribe));
			mSubscribeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.org_subscribe_checkmark, 0);
			mSubscribeLabel.setOnClickListener(getUnsubscribeClickListener());
		} else {
			mSubscribeLabel.setText(getString(R.string.org_subscribe));
			mSubscribeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mSubscribeLabel.setOnClickListener(getSubscribeClickListener());
		}
	}
	
	private void requestTeams() {
		final ApiHttpManager.ResponseListener<TeamsResponse> listener = new ApiHttpManager.ResponseListener<TeamsResponse>(this) {
			@Override
			public void onDataUpdate(ApiResponse<TeamsResponse> res) {
				// A null team list counts as failure and shows the teams error toast.
				if(res == null || !res.isSuccessful() || res.getData().getTeams() == null) {
					Utils.makeCenterToast(OrgActivity.this, getString(R.string.org_error_unable_to_load_teams));
				} else {
					mTeamsBar.setTeams(res.getData().getTeams());
					final int teamCount = res.getData().getTeams().size();
					mTeamsBar.setLabelText(String.format(getString(R.string.org_teams_n),
							(teamCount < 20) ? teamCount : teamCount + "+"));
					mTeamsBar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the full team list for this org with -1 and nulls for the
							// other arguments.
							FullTeamListActivity.start(OrgActivity.this, -1, mOrgId, null, mOrg.getName(), null);
						}
					});
				}
			}
			@Override
			public void onNoResponse() {
				
			}
		};
		TeamController.requestByOrg(listener, mOrgId, 20, 1); // limit of 20 teams to show
		
	}
	
	// start tile functionality
	
	private List<TileAdapter.TileItem> getTileList() {
		if(mTileList == null)
			mTileList = new ArrayList<TileAdapter.TileItem>();
		return mTileList;
	}
	
	// created lazily; the column count is computed from the current display metrics
	private TileAdapter getTileAdapter() {
		if(mTileAdapter == null) {
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			mTileAdapter = new TileAdapter(this, new TileRenderer(this), getTileList(),
					calculateMaxColCount((int) (dm.widthPixels/dm.density)));
		}
		return mTileAdapter;
	}
	
	private int calculateMaxColCount(final int widthDP) {
		// Floors the width in dp divided by the minimum tile width; for example 360 dp over a
		// minimum of 160 gives 2.25, so 2 columns, and a screen narrower than one tile gives 0.
		return (int) Math.floor((double) widthDP/TileRenderer.getMinTileWidth(this));
	}
	
	private void requestTiles() { // request all rewards by org
		if(mOrgId >= 1) {
			final ApiHttpManager.ResponseListener<TilesResponse> listener = new ApiHttpManager.ResponseListener<TilesResponse>(this) {
				@Override
				public void onDataUpdate(ApiResponse<TilesResponse> res) {
					// Only a response with data replaces the loading view; otherwise the spinner
					// stays and the list stays invisible.
					if(res.getData() != null) {
						mLoadingView.setVisibility(View.GONE);
						mTileListView.setVisibility(View.VISIBLE);
						final List<Tile> tiles = res.getData().getTiles();
						// The adapter is attached on each tiles response, then its list is cleared
						// and refilled so repeated responses don't duplicate tiles.
						mTileListView.setAdapter(getTileAdapter());
						getTileAdapter().clearContentList();
						getTileAdapter().getContentList().addAll(tiles);
					}
				}
			};
			RewardController.requestAllByOrg(listener, TILES_PER_PAGE, 1, mOrgId);
		}
	}
	// end tile functionality
	
}
