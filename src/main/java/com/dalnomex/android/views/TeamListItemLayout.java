/*
 * A team tile for lists and grids: initViews inflates the team item layout into this view, keeps
 * its child views, styles the round icon and sets the default height, and setTeam then fills them
 * from a Team. The icon loads through the shared LkImageLoader, while the blurred cover goes
 * through mImageLoader, which callers may replace, tagged with mCacheSetId. Tapping the touch
 * overlay runs an optional extra listener, hides the unread badge and opens TeamActivity for the
 * team.
 */
package com.dalnomex.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnomex.android.DimHelper;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.R;
import com.dalnomex.android.TeamActivity;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.fragments.TeamsFragment;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.lazylist.ImageLoader;
import com.makeramen.rounded.RoundedImageView;

import org.holoeverywhere.LayoutInflater;

public class TeamListItemLayout extends RelativeLayout {
  /**
   * Default tile height in dp, converted to pixels in initViews.
   */
  public static int DEF_HEIGHT_DP = 110;

  private Context mContext;
  private ImageLoader mImageLoader;
  private RelativeLayout mTeamLayout;
  private OptimizedImageView mTeamCoverImage;
  private RoundedImageView mTeamIconImage;
  private TextView mTeamTitleLabel;
  private TextView mTeamUnreadLabel;
  private OnClickListener mAdditionalClickListener;
  private boolean mUseMemoryCache = true;
  private String mCacheSetId = null;
  private boolean mIsListItem; // true if this is used in an AbsListView (a ListView, a GridView, etc.)

  public TeamListItemLayout(Context context) {
    super(context);
    initViews(context);
  }

  public TeamListItemLayout(Context context, AttributeSet attr) {
    super(context, attr);
    initViews(context);
  }

  public TeamListItemLayout(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
    initViews(context);
  }

  // For use as a list item
  public TeamListItemLayout(Context context, boolean isListItem) {
    super(context);
    // Must be set before initViews, which reads it to choose the layout params type.
    mIsListItem = isListItem;
    initViews(context);
  }

  public void setImageLoader(ImageLoader il) {
    mImageLoader = il;
  }

  public void useMemoryCache(boolean useCache) {
    mUseMemoryCache = useCache;
  }

  public void setCacheSetId(String setId) {
    mCacheSetId = setId;
  }

  public void clearImages() {
    mTeamIconImage.setImageBitmap(null);
    mTeamCoverImage.setImageBitmap(null);
  }

  public void setTeam(final Team team, boolean fadeIn) {
    if (team != null) {
      // The icon always uses the shared loader rather than mImageLoader, and it needs
      // team.getIcon() to be non-null.
      LkImageLoader.get().displayImageLoadable(new ImageLoadable(team.getIcon().getLargeUrl(), mTeamIconImage,
              0, false, fadeIn));

      // The cover view's tag holds the URL of the cover being shown, and it is cleared when the
      // default drawable is used.
      if (team.getCover() == null || Utils.hasNoValue(team.getCover().getSmallBlurredUrl())) {
        // No cover image
        mTeamCoverImage.setImageResource(R.drawable.default_team_cover);
        mTeamCoverImage.setTag(null);
      } else {
        ImageLoadable il = new ImageLoadable(team.getCover().getSmallBlurredUrl(), mTeamCoverImage,
                0, false, fadeIn);
        il.setCacheSetId(mCacheSetId);
        il.setDefaultCacheItemKey("defaultCoverImage");
        mImageLoader.displayImageLoadable(il);
        mTeamCoverImage.setTag(team.getCover().getSmallBlurredUrl());
      }

      // TEAM TITLE
      mTeamTitleLabel.setText(team.getName());

      // TEAM UNREAD
      if (team.getMyMembership() != null
              && team.getMyMembership().getUnreadCount() != null
              && team.getMyMembership().getUnreadCount() > 0) {
        // The badge shows only for a positive count; a missing membership, a null count or zero
        // hides it.
        mTeamUnreadLabel.setText(team.getMyMembership().getUnreadCount() + "");
        mTeamUnreadLabel.setVisibility(View.VISIBLE);
      } else {
        mTeamUnreadLabel.setVisibility(View.GONE);
      }

      // Set team item image click
      final View touchOverlay = mTeamLayout.findViewById(R.id.team_item_touch_overlay);
      // Replaced on each setTeam call, so a reused tile opens the team it currently shows.
      touchOverlay.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mAdditionalClickListener != null)
            mAdditionalClickListener.onClick(touchOverlay);

          // Only hides the badge in this view.
          markAsRead();

          // From an Activity, the request code TeamsFragment.RESULT_MEMBERSHIP_CHANGED routes the
          // result back to that Activity; any other context uses a plain start.
          if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(TeamActivity
                    .getStartIntent(mContext, team.getId(), false), TeamsFragment.RESULT_MEMBERSHIP_CHANGED);
          } else {
            TeamActivity.start(mContext, team.getId(), false);
          }
        }
      });
    }
  }

  public void markAsRead() {
    mTeamUnreadLabel.setVisibility(View.GONE);
  }

  public void setAdditionalClickListener(OnClickListener clickListener) {
    mAdditionalClickListener = clickListener;
  }

  private void initViews(Context context) {
    mContext = context;
    mImageLoader = LkImageLoader.get();
    // With attachToRoot true, inflate returns the root, so mTeamLayout is this view and its
    // children are the inflated ones.
    mTeamLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.teams_team_item, this, true);
    mTeamCoverImage = (OptimizedImageView) mTeamLayout.findViewById(R.id.team_item_cover_image);
    mTeamIconImage = (RoundedImageView) mTeamLayout.findViewById(R.id.team_item_image);
    mTeamTitleLabel = (TextView) mTeamLayout.findViewById(R.id.team_item_title_label);
    mTeamUnreadLabel = (TextView) mTeamLayout.findViewById(R.id.team_item_unread_count_label);

    // Corner radius of 36 dp with a 1 dp grey border.
    mTeamIconImage.setCornerRadius(DimHelper.get().convertDPToPixels(36));
    mTeamIconImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
    mTeamIconImage.setBorderColor(mTeamIconImage.getResources().getColor(R.color.grey_5c));

    setTeamLayoutHeight(DimHelper.get().convertDPToPixels(DEF_HEIGHT_DP));
  }

  /**
   * During construction the view has no layout params yet, so they are created: list items get
   * AbsListView.LayoutParams, the type AbsListView uses for its children, and others get plain
   * ones, both matching the parent's width.
   */
  private void setTeamLayoutHeight(int height) {
    ViewGroup.LayoutParams mainLp = mTeamLayout.getLayoutParams();
    if (mainLp == null) {
      if (mIsListItem)
        mTeamLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
      else
        mTeamLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, height));
    } else {
      // Existing params keep their width; only the height changes.
      mainLp.height = height;
    }
  }
}
