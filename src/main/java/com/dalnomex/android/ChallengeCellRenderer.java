package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnomex.android.api.models.Challenge;
import com.dalnomex.android.api.models.PostBase;
import com.dalnomex.android.views.OpenLinearLayout;
import com.dalnomex.android.views.TwoToneTextView;

import org.joda.time.DateTime;

/**
 * Binds a challenge to a scroll cell, reusing a recycled cell when one is passed in.
 */
public class ChallengeCellRenderer {
	public static final int REQUEST_DATA_UPDATED = 2;

	/**
	 * Returns null for a null challenge. When mConvertView is null a new cell is inflated against
	 * mScrollContainer without being attached; the cell ends up tagged with the challenge id.
	 */
	public static View getChallengeView(final Context mContext, View mConvertView, 
			ViewGroup mScrollContainer, final Challenge challenge) {
		OpenLinearLayout mChallengeCellView;
		//Handle these conditions outside of this function
		if(challenge == null) {
			mChallengeCellView = null;
		} else {
			mChallengeCellView = (OpenLinearLayout) (mConvertView == null ? 
					(LayoutInflater.from(mContext).inflate(
							com.dalnomex.android.R.layout.challenge_scroll_cell, mScrollContainer, false))
							: mConvertView);
			
			//Get all of the views for the challenge cell
			TextView mTitleLabel;
			TwoToneTextView mEndTimeLabel;
			TextView mResponseCountLabel;
			TextView mYourResponseLabel;
			View mResponseLine;
			View mViewChallengeLabel;
			View mStatsLabel;
			ImageView mWinningIconImage;
			TwoToneTextView mWinningLabel;
			View mParticipantOverlay;
			
			mTitleLabel = (TextView) mChallengeCellView.findViewById(R.id.challenge_cell_title_label);
			mEndTimeLabel = (TwoToneTextView) mChallengeCellView.findViewById(R.id.challenge_cell_end_time_label);
			mResponseCountLabel = (TextView) mChallengeCellView.findViewById(R.id.challenge_cell_response_count_label);
			mYourResponseLabel = (TextView) mChallengeCellView.findViewById(R.id.challenge_cell_your_response_label);
			mResponseLine = mChallengeCellView.findViewById(R.id.challenge_cell_response_line);
			mViewChallengeLabel = (View) mChallengeCellView.findViewById(R.id.challenge_cell_respond_label);
			mStatsLabel = (View) mChallengeCellView.findViewById(R.id.challenge_cell_stats_label);
			mWinningIconImage = (ImageView) mChallengeCellView.findViewById(R.id.challenge_cell_leading_icon_image);
			mWinningLabel = (TwoToneTextView) mChallengeCellView.findViewById(R.id.challenge_cell_leading_label);
			mParticipantOverlay = (View) mChallengeCellView.findViewById(R.id.challenge_cell_participant_overlay);

			//Set all of the data for this challenge
			mTitleLabel.setText(challenge.getTitle());
			// An end time of 0 or 1 counts as no end time. Scheduled challenges show their start
			// time instead, even if an end time is set.
			if(challenge.getEndTime() != null && challenge.getEndTime().getValue() > 1 && !challenge.isScheduled()) {
				mEndTimeLabel.setVisibility(View.VISIBLE);
				// Both values are epoch milliseconds, so any end time before now reads as ended.
				if(DateTime.now().getMillis() > challenge.getEndTime().getValue()) {
					mEndTimeLabel.setHighlightBounds(0, 8);
					mEndTimeLabel.setText(mContext.getString(R.string.challenge_cell_ended_on) + 
							new DateTime(challenge.getEndTime().getValue()).toString(" MM/d/yy - h:mma"));
				} else {
					mEndTimeLabel.setHighlightBounds(0, 7);
					mEndTimeLabel.setText(mContext.getString(R.string.challenge_cell_ends_on) + 
							new DateTime(challenge.getEndTime().getValue()).toString(" MM/d/yy - h:mma"));
				}
			} else if(challenge.isScheduled()) {
				mEndTimeLabel.setVisibility(View.VISIBLE);
				mEndTimeLabel.setHighlightBounds(0, 9);
				mEndTimeLabel.setText(mContext.getString(R.string.challenge_cell_starts_on) + 
						new DateTime(challenge.getStartTime().getValue()).toString(" MM/d/yy - h:mma"));
			} else {
				mEndTimeLabel.setVisibility(View.GONE);
			}
			mResponseCountLabel.setText(mContext.getString(R.string.challenge_cell_response_count,
					challenge.getPostsCount(), (challenge.getPostsCount().intValue() == 1 ? "" : "s")));
			mResponseCountLabel.setTag(challenge.getPostsCount());
			if(challenge.getMyParticipation() != null && challenge.getMyParticipation().getPostsCount() > 0) {
				mYourResponseLabel.setText(mContext.getString(R.string.challenge_cell_you_responded));
			} else if(challenge.canParticipate()) {
				mYourResponseLabel.setText(mContext.getString(R.string.challenge_cell_havent_responded));
			} else {
				mYourResponseLabel.setText(mContext.getString(R.string.challenge_cell_arent_participating));
			}
			
			// This is true for a freshly inflated cell (no tag) or one last bound to another
			// challenge. Rebinding the same challenge skips the fade. It must be read before the
			// tag is overwritten below.
			boolean fadeIn = !challenge.getId().equals(mChallengeCellView.getTag());
			setChallengeSentence(mWinningLabel, mWinningIconImage, mParticipantOverlay, fadeIn, challenge);

			//The following makes the entire cell clickable to go to the challenge
			mChallengeCellView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(challenge != null) {
						Intent intent = ChallengePostsActivity.getStartIntent(mContext, challenge.getId());
						((Activity)mContext).startActivityForResult(intent, 2);
					}
				}
			});
			
			mViewChallengeLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent challengeIntent = ChallengePostsActivity.getStartIntent(v.getContext(), challenge.getId());
					((Activity)mContext).startActivityForResult(challengeIntent, 2);
				}
			});
			// These visibilities are set on every bind, so a recycled cell never keeps what an
			// earlier bind left.
			mStatsLabel.setVisibility(View.INVISIBLE);
			mResponseLine.setVisibility(View.VISIBLE);
			mYourResponseLabel.setVisibility(View.VISIBLE);
			mResponseCountLabel.setVisibility(View.VISIBLE);
			
			// This tag drives the fadeIn check on the next bind of this cell.
			mChallengeCellView.setTag(challenge.getId());

		}
		return mChallengeCellView;
	}
	/**
	 * Fills the summary sentence, its highlights, icon and overlay click. It does nothing if any
	 * view, the challenge or its summary is null.
	 */
	public static void setChallengeSentence(TwoToneTextView mWinningLabel, ImageView mWinningIconImage, 
			View mParticipantOverlay, boolean isNewChallenge, final Challenge challenge) {
		if(mWinningLabel != null && mWinningIconImage != null && mParticipantOverlay != null && 
				challenge != null && challenge.getSummary() != null) {
			
			if(challenge.getSummary().getSentenceAnnotations() != null) {
				// Old highlights are cleared in both branches, so a recycled label never keeps
				// another challenge's bounds.
				mWinningLabel.clearHighlightBounds();
				for(PostBase.BodyAnnotation sent:challenge.getSummary().getSentenceAnnotations()) {
					mWinningLabel.addHighlightBounds(sent);
				}
			} else {
				mWinningLabel.clearHighlightBounds();
			}
			
			mWinningLabel.setText(challenge.getSummary().getSentence());
			// The fade flag from the caller is passed through unchanged.
			Utils.downloadBitmap(challenge.getSummary().getIconUrl(), mWinningIconImage, isNewChallenge);
			mParticipantOverlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = ActivityIntentRouter.getIntent(v.getContext(), challenge.getSummary().getInternalUri());
					v.getContext().startActivity(intent);
				}
			});
		}
	}
}
