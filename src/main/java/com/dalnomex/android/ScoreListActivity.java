/*
 * Shows a scrollable ranking of challenge participants under a colored header, loading rows
 * through InfiniteListView either from an API URL or from one statistic of a challenge. One of the
 * two static start methods packs that choice into Intent extras. onCreate reads the extras back
 * into the fields, builds the list and its header, sets the query and row-render listeners, and
 * starts the first load. The refresh menu item and the LoadingIndicator callbacks share
 * mRefreshItem, so onCreate creates it before loading starts or the menu is built, and a refresh
 * simply reruns startLoading.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.ChallengeController;
import com.dalnomex.android.api.controllers.ChallengeParticipantController;
import com.dalnomex.android.api.models.ChallengeParticipant;
import com.dalnomex.android.api.models.responses.ChallengeParticipantsResponse;
import com.dalnomex.android.views.InfiniteListView;

/**
 * Acts as its own LoadingIndicator, so list loads toggle the loading state of the action-bar
 * refresh item.
 */
public class ScoreListActivity extends Activity implements LoadingIndicator {

   /**
    * Intent extra keys shared by the two start methods and onCreate; any key a caller leaves out
    * falls back to the default given in onCreate.
    */
   public static final String EXTRA_API_URL = "ApiUrl";
   public static final String EXTRA_STATS_TITLE = "StatsTitle";
   public static final String EXTRA_STAT_COLOR_ID = "ColorId";
   public static final String EXTRA_ICON_ID = "IconId";
   public static final String EXTRA_IS_COMPETITION = "IsCompetition";
   public static final String EXTRA_USE_PERCENTAGES = "UsePercentages";
   public static final String EXTRA_CHALLENGE_ID = "ChallengeId";
   public static final String EXTRA_STAT_INDEX = "StatIndex";

   /**
    * Copied from the Intent in onCreate; mApiUrl stays null for the statistic launch, while
    * mChallengeId and mStatIndex stay -1 for the URL launch.
    */
   private String mApiUrl;
   private int mChallengeId;
   private int mStatIndex;
   /**
    * Holds a color value that is passed straight to setTextColor; -1 means none was given and is
    * replaced by the spire_orange color.
    */
   private int mStatColorId;
   private int mIconId;
   /**
    * Controls whether rows show a score; the statistic launch never sets this extra, so it reads
    * as true there.
    */
   private boolean mIsCompetition = true;
   private boolean mUsePercentages;

   /**
    * Header views are inflated once in onCreate and added above the rows; mRightLabel is rewritten
    * by the row renderer.
    */
   private ViewGroup mScoreHeader;
   private ViewGroup mScoreHeaderLayout;
   private ImageView mIconImage;
   private TextView mTitleLabel;
   private TextView mRightLabel;
   private MenuRefreshItem mRefreshItem;
   private ScoreListView mListView;

   /**
    * Launches the URL-driven list, whose rows come from pages of apiUrl; a null context does
    * nothing.
    */
   public static void start(Context context,
                            String apiUrl,
                            String statsTitle,
                            int statColorId,
                            int iconId,
                            boolean isCompetition,
                            boolean usePercentages) {
      if (context != null) {
         context.startActivity(new Intent(context, ScoreListActivity.class)
               .putExtra(EXTRA_API_URL, apiUrl)
               .putExtra(EXTRA_STATS_TITLE, statsTitle)
               .putExtra(EXTRA_STAT_COLOR_ID, statColorId)
               .putExtra(EXTRA_ICON_ID, iconId)
               .putExtra(EXTRA_IS_COMPETITION, isCompetition)
               .putExtra(EXTRA_USE_PERCENTAGES, usePercentages)
         );
      }
   }

   /**
    * Launches the list for one statistic of a challenge; no URL or competition flag is sent, so
    * onCreate takes the challenge request path and shows scores. A null context does nothing.
    */
   public static void start(Context context,
                            int challengeId,
                            int statIndex,
                            String statsTitle,
                            int statColorId,
                            int iconId,
                            boolean usePercentages) {
      if (context != null) {
         context.startActivity(new Intent(context, ScoreListActivity.class)
               .putExtra(EXTRA_CHALLENGE_ID, challengeId)
               .putExtra(EXTRA_STAT_INDEX, statIndex)
               .putExtra(EXTRA_STATS_TITLE, statsTitle)
               .putExtra(EXTRA_STAT_COLOR_ID, statColorId)
               .putExtra(EXTRA_ICON_ID, iconId)
               .putExtra(EXTRA_USE_PERCENTAGES, usePercentages)
         );
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Created first because both the list's loading callbacks and the menu call into it.
      mRefreshItem = new MenuRefreshItem();

      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle("");

      mApiUrl = getIntent().getStringExtra(EXTRA_API_URL);
      // -1 marks an absent id; mStatIndex later decides whether the list pages.
      mChallengeId = getIntent().getIntExtra(EXTRA_CHALLENGE_ID, -1);
      mStatIndex = getIntent().getIntExtra(EXTRA_STAT_INDEX, -1);
      mStatColorId = getIntent().getIntExtra(EXTRA_STAT_COLOR_ID, -1);
      mIconId = getIntent().getIntExtra(EXTRA_ICON_ID, -1);
      mIsCompetition = getIntent().getBooleanExtra(EXTRA_IS_COMPETITION, true);
      mUsePercentages = getIntent().getBooleanExtra(EXTRA_USE_PERCENTAGES, false);

      // The list is the whole content view; with clipToPadding off, rows draw into the bottom
      // padding while the last row can still scroll clear of the edge.
      mListView = new ScoreListView(CONTEXT);
      mListView.setBackgroundColor(getResources().getColor(R.color.app_bg));
      int sidePadding = DimHelper.get().convertDPToPixels(4);
      mListView.setPadding(sidePadding, 0, sidePadding, DimHelper.get().convertDPToPixels(7));
      mListView.setClipToPadding(false);
      mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      setContentView(mListView);

      // The list is passed only for layout params with attach set to false, because addHeaderView
      // attaches the header below.
      mScoreHeader = (ViewGroup) LayoutInflater.from(CONTEXT).inflate(R.layout.score_list_header, mListView, false);
      mScoreHeaderLayout = (ViewGroup) mScoreHeader.findViewById(R.id.score_header_layout);
      mIconImage = (ImageView) mScoreHeader.findViewById(R.id.score_header_left_icon_image);
      mTitleLabel = (TextView) mScoreHeader.findViewById(R.id.score_header_left_label);
      mRightLabel = (TextView) mScoreHeader.findViewById(R.id.score_header_right_label);

      // Replaces the -1 sentinel so the title and the scores always get a real color.
      if (mStatColorId == -1) {
         mStatColorId = getResources().getColor(R.color.spire_orange);
      }
      if (mIconId != -1) {
         mIconImage.setImageResource(mIconId);
      } else {
         mIconImage.setVisibility(View.GONE);
      }
      mTitleLabel.setTextColor(mStatColorId);
      mTitleLabel.setText(getIntent().getStringExtra(EXTRA_STATS_TITLE));
      mListView.addHeaderView(mScoreHeader);

      // Only the URL launch pages; the statistic launch supplies a stat index and is fetched in
      // one request.
      mListView.setPagingEnabled(mStatIndex == -1);
      // Chooses the request on each load: with a URL it builds a paginated URL from perPage and
      // pageNumber, otherwise it requests by challenge id and stat index and ignores the paging
      // arguments.
      mListView.setApiListener(new ApiQueryListener<ChallengeParticipantsResponse>() {
         @Override
         public void requestAll(ApiHttpManager.ResponseListener<ChallengeParticipantsResponse> responseListener, int perPage, int pageNumber) {
            if (mApiUrl != null) {
               ChallengeParticipantController.requestAllParticipants(
                     responseListener,
                     ChallengeParticipantController.getPaginatedUrl(mApiUrl, perPage, pageNumber)
               );
            } else {
               ChallengeController.requestStatisticParticipants(responseListener, mChallengeId, mStatIndex);
            }
         }
      });
      mListView.setLoadingIndicator(this);
      // Binds one participant into either a recycled row or a newly inflated one.
      mListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<ChallengeParticipant>() {
         @Override
         public View onRenderView(int position, final ChallengeParticipant participant, View convertView, ViewGroup parent) {
            if (convertView == null) {
               convertView = LayoutInflater.from(CONTEXT).inflate(R.layout.score_list_item_view, mListView, false);
            }
            // Each rendered row that has an overall average rewrites the header's right label:
            // with percentages, 72.46 shows as 72.5 with a percent sign; without them it is
            // rounded to 72 with no sign.
            if (participant.getOverallAverage() != null) {
               mRightLabel.setText(
                     getString(
                           R.string.challenge_stats_average,
                           mUsePercentages
                                 ? String.format("%.1f", participant.getOverallAverage())
                                 : Math.round(participant.getOverallAverage().doubleValue()),
                           mUsePercentages ? "%" : ""
                     )
               );
            }
            ImageView avatarImage = (ImageView) convertView.findViewById(R.id.score_item_avatar_image);
            TextView nameLabel = (TextView) convertView.findViewById(R.id.score_item_name_label);
            TextView scoreLabel = (TextView) convertView.findViewById(R.id.score_item_score_label);
            // The last argument is false only when the row's tag already equals this position,
            // meaning the view was last bound to the same position; the tag is set at the end of
            // this method.
            Utils.downloadBitmap(
                  participant.getAvatarUrl(),
                  avatarImage,
                  convertView.getTag() == null || !convertView.getTag().equals(position)
            );
            nameLabel.setText(participant.getName());
            // Non-competition lists hide the score with INVISIBLE, which keeps its space in the
            // row layout.
            if (mIsCompetition) {
               scoreLabel.setTextColor(mStatColorId);
               scoreLabel.setText(
                     String.format(
                           "%s%s",
                           Utils.getWholeOrDecimal(participant.getScore()),
                           mUsePercentages ? "%" : ""
                     )
               );
            } else {
               scoreLabel.setVisibility(View.INVISIBLE);
            }
            // Rows with an internal URI open whatever screen ActivityIntentRouter resolves for it.
            if (participant.getInternalUri() != null) {
               convertView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     startActivity(ActivityIntentRouter.getIntent(CONTEXT, participant.getInternalUri()));
                  }
               });
            } else {
               // recycled rows must not keep the previous participant's click target
               convertView.setOnClickListener(null);
            }
            // Recorded so the next bind of this view can tell whether its position changed.
            convertView.setTag(position);
            return convertView;
         }
      });
      // Starts the first load only after both listeners and the loading indicator are set.
      mListView.startLoading();
   }

   /**
    * Only the home button is handled, and it closes the screen; other items return false.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            handled = true;
            break;
      }
      return handled;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // A refresh reruns startLoading on the same list.
      mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
         @Override
         public void onRefresh() {
            mListView.startLoading();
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
    * Binds InfiniteListView to participant rows and participant responses; the constructors only
    * pass through, and onCreate uses the context-only one.
    */
   public static class ScoreListView extends InfiniteListView<ChallengeParticipant, ChallengeParticipantsResponse> {
      public ScoreListView(Context context) {
         super(context);
      }

      public ScoreListView(Context context, AttributeSet attrs) {
         super(context, attrs);
      }

      public ScoreListView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
      }
   }
}
