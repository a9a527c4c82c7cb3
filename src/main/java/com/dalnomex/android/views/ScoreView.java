/*
 * A titled list of participant scores: init inflates one body layout holding a header, fixed
 * trailing children and the footer views, and score rows are inserted between the header and those
 * trailing children. Each row shows an avatar, a name and a formatted score, and is preceded by an
 * inflated divider. The setters for percentage mode, mixed types, score visibility and stat color
 * affect only headers and rows built afterwards. addScore and clearScores both count the trailing
 * children from the footer's current visibility, so setFooter should be settled before rows are
 * added.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnomex.android.ActivityIntentRouter;
import com.dalnomex.android.DimHelper;
import com.dalnomex.android.R;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.models.ChallengeParticipant;

import java.util.List;

public class ScoreView extends LinearLayout {

    private int mStatColorId;
    private View mHeaderLayout;
    private TextView mHeaderLeftLabel;
    private TextView mHeaderRightLabel;
    private ImageView mHeaderIconImage;
    private ImageView mHeaderAvatarImage;
    private View mFooterView;
    private View mFooterDivider;
    private ViewGroup mBodyLayout;
    private Context mContext;
    private boolean mAreScoresPct;
    private boolean mShowScores = true;
    private boolean mHasMixedTypes = false;

    public ScoreView(Context context) {
        super(context);
        init(context);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setAreScoresPercentages(boolean arePercentages) {
        mAreScoresPct = arePercentages;
    }

    /**
     * Treated as a color value and passed straight to setTextColor, not as a resource id; -1
     * leaves the header label's color unchanged.
     */
    public void setStatColor(int colorId) {
        mStatColorId = colorId;
    }

    public void setShowScores(boolean showScores) {
        mShowScores = showScores;
    }

    public void setHasMixedTypes(boolean hasMixedTypes) {
        mHasMixedTypes = hasMixedTypes;
    }

    /**
     * With a URL, this shows and pads the avatar and loads it, then delegates with icon -1, which
     * hides the icon image, so a header with a URL never shows the icon.
     */
    public void setHeader(String iconUrl, String labelText, String detailText, OnClickListener l) {
        if (iconUrl != null) {
            mHeaderAvatarImage.setVisibility(View.VISIBLE);
            
            //Pad the header around the avatar.
            int padding = DimHelper.get().convertDPToPixels(8);
            mHeaderLayout.setPadding(padding, padding, padding, padding);
            
            //download the bitmap and set it to the imageholder once successful
            Utils.downloadBitmap(iconUrl, mHeaderAvatarImage, true);
        }
        setHeader(-1, labelText, detailText, l);
    }

    public void setHeader(int iconRes, String labelText, String detailText, OnClickListener l) {
        if (iconRes != -1) {
            mHeaderIconImage.setImageResource(iconRes);
        } else {
            mHeaderIconImage.setVisibility(View.GONE);
        }
        if (mStatColorId != -1) {
            mHeaderLeftLabel.setTextColor(mStatColorId);
        }
        mHeaderLeftLabel.setText(labelText);
        mHeaderRightLabel.setText(detailText);

        // A null listener leaves any earlier listener in place.
        if (l != null) {
            mHeaderLayout.setOnClickListener(l);
        }
    }

    public void setFooter(OnClickListener l) {
        if (l != null) {
            mFooterDivider.setVisibility(View.VISIBLE);
            mFooterView.setVisibility(View.VISIBLE);
            mFooterView.setOnClickListener(l);
        } else {
            mFooterDivider.setVisibility(View.GONE);
            mFooterView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces all rows and stops once maxToAdd rows exist; because the test is inequality, 0 adds
     * none and a negative value adds every participant. Each row opens the participant's internal
     * URI through ActivityIntentRouter.
     */
    public void addAllScores(final List<ChallengeParticipant> participants, int maxToAdd) {
        clearScores();
        int count = 0;
        if (participants != null) {

            for (final ChallengeParticipant participant : participants) {
                if (count != maxToAdd) {
                    addScore(participant.getAvatarUrl(), participant.getName(),
                            participant.getScore(), new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    getContext().startActivity(ActivityIntentRouter.getIntent(getContext(),
                                            participant.getInternalUri()));
                                }

                            });
                    count++;
                } else {
                    return;
                }
            }
        }
    }

    public View addScore(String imageUrl, String name, double score, OnClickListener l) {
        View scoreView = LayoutInflater.from(mContext).inflate(R.layout.score_item_view, this,
                false);

        OptimizedRoundedImageView avatarImage = (OptimizedRoundedImageView) scoreView
                .findViewById(R.id.score_item_avatar_image);

        TextView nameLabel = (TextView) scoreView.findViewById(R.id.score_item_name_label);
        TwoToneTextView scoreLabel = (TwoToneTextView) scoreView.findViewById(R.id.score_item_score_label);

        if (imageUrl != null) {
            Utils.downloadBitmap(imageUrl, avatarImage, true);

        } else {
            avatarImage.setVisibility(View.GONE);
        }

        nameLabel.setText(name);
        scoreLabel.setTextColor(mStatColorId);

        // A score of -1 or below, or hidden scores, leave the label empty; the percent sign is
        // appended in percentage mode and whenever types are mixed.
        if (score > -1 && mShowScores) {
            scoreLabel.setText(String.format("%s%s", Utils.getWholeOrDecimal(score), (mAreScoresPct || mHasMixedTypes ? "%"
                    : "")));
            // For mixed types without percentage mode, only the last character, the appended
            // percent sign, is highlighted in white.
            if (!mAreScoresPct && mHasMixedTypes) {
                scoreLabel.setHighlightBounds(scoreLabel.getText().length() - 1,
                        scoreLabel.getText().length());
                scoreLabel.applyHighlightColor(Color.WHITE);
            }
        } else {
            scoreLabel.setText("");
        }

        if (l != null) {
            scoreView.setOnClickListener(l);
        }
        boolean hasFooter = mFooterView.getVisibility() == View.VISIBLE;
        int childCount = mBodyLayout.getChildCount();
        // Divider and row go before the last trailing child, or the last two while the footer is
        // visible. Example with the footer visible and 3 children: the divider goes to index 1 and
        // the row to 2, leaving header, divider, row, then the two trailing views.
        mBodyLayout.addView(getDivider(), (hasFooter ? childCount - 2 : childCount - 1));
        mBodyLayout.addView(scoreView, (hasFooter ? childCount - 1 : childCount));

        return scoreView;
    }

    public void clearScores() {
        // Keeps the header at index 0 plus the trailing children and removes everything between; 7
        // children with the footer visible lose 4 views from index 1, leaving 3.
        int fixedChildCount = 2;
        if (mFooterView.getVisibility() == View.VISIBLE) {
            fixedChildCount = 3;
        }
        if (mBodyLayout.getChildCount() > fixedChildCount) {
            mBodyLayout.removeViews(1, mBodyLayout.getChildCount() - fixedChildCount);
        }
    }

    /**
     * Shows or hides the whole body, header and footer included.
     */
    public void show() {
        mBodyLayout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mBodyLayout.setVisibility(View.GONE);
    }

    private void init(Context context) {
        mContext = context;
        // Inflated with attachToRoot false, which returns the body itself rather than this view,
        // so the lookups below search the body directly.
        mBodyLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.score_view, this,
                false);
        mHeaderLayout = mBodyLayout.findViewById(R.id.score_header_layout);
        mHeaderAvatarImage = (ImageView) mBodyLayout.findViewById(R.id.score_header_left_avatar_image);
        mHeaderIconImage = (ImageView) mBodyLayout.findViewById(R.id.score_header_left_icon_image);
        mHeaderLeftLabel = (TextView) mBodyLayout.findViewById(R.id.score_header_left_label);
        mHeaderRightLabel = (TextView) mBodyLayout.findViewById(R.id.score_header_right_label);
        mFooterView = mBodyLayout.findViewById(R.id.score_footer_label);
        mFooterDivider = mBodyLayout.findViewById(R.id.score_footer_divider);
        addView(mBodyLayout);
    }

    private View getDivider() {
        return LayoutInflater
                .from(mContext)
                .inflate(R.layout.score_divider, ScoreView.this, false);
    }

}
