/*
 * Binds one Challenge to a reusable list cell: the title, a start or end time line, the response
 * count, the viewer's own participation state and the summary sentence with its icon.
 * getChallengeView fills the cell and hands the summary part to setChallengeSentence. It also tags
 * the cell with the challenge id, so the next bind can tell whether the cell is showing the same
 * challenge again. Clicking the whole cell or its respond label opens ChallengePostsActivity for a
 * result under REQUEST_DATA_UPDATED.
 */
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

public class ChallengeCellRenderer {
	/**
	 * Request code used by both click handlers when they start the challenge posts screen for a
	 * result.
	 */
	public static final int REQUEST_DATA_UPDATED = 2;

	/**
	 * Returns null for a null challenge. When convertView is null a new cell is inflated against
	 * scrollContainer without being attached; the cell ends up tagged with the challenge id.
	 */
	public static View getChallengeView(final Context context, View convertView, 
			ViewGroup scrollContainer, final Challenge challenge) {
		OpenLinearLayout cellView;
		//Handle these conditions outside of this function
		if(challenge == null) {
			cellView = null;
		} else {
			cellView = (OpenLinearLayout) (convertView == null ? 
					(LayoutInflater.from(context).inflate(
							com.dalnomex.android.R.layout.challenge_scroll_cell, scrollContainer, false))
							: convertView);
			
			//Get all of the views for the challenge cell
			TextView titleLabel;
			TwoToneTextView endTimeLabel;
			TextView responseCountLabel;
			TextView yourResponseLabel;
			View responseLine;
			View viewChallengeLabel;
			View statsLabel;
			ImageView winningIconImage;
			TwoToneTextView winningLabel;
			View participantOverlay;
			
			titleLabel = (TextView) cellView.findViewById(R.id.challenge_cell_title_label);
			endTimeLabel = (TwoToneTextView) cellView.findViewById(R.id.challenge_cell_end_time_label);
			responseCountLabel = (TextView) cellView.findViewById(R.id.challenge_cell_response_count_label);
			yourResponseLabel = (TextView) cellView.findViewById(R.id.challenge_cell_your_response_label);
			responseLine = cellView.findViewById(R.id.challenge_cell_response_line);
			viewChallengeLabel = cellView.findViewById(R.id.challenge_cell_respond_label);
			statsLabel = cellView.findViewById(R.id.challenge_cell_stats_label);
			winningIconImage = (ImageView) cellView.findViewById(R.id.challenge_cell_leading_icon_image);
			winningLabel = (TwoToneTextView) cellView.findViewById(R.id.challenge_cell_leading_label);
			participantOverlay = cellView.findViewById(R.id.challenge_cell_participant_overlay);

			//Set all of the data for this challenge
			titleLabel.setText(challenge.getTitle());
			// An end time only counts when it is present and above 1, so a stored 0 or 1 is
			// treated as having no end time; a scheduled challenge always falls through to the
			// start-time branch instead.
			if(challenge.getEndTime() != null && challenge.getEndTime().getValue() > 1 && !challenge.isScheduled()) {
				endTimeLabel.setVisibility(View.VISIBLE);
				// Compares the current time with the end time to pick the "ended" or "ends"
				// wording; each wording uses its own highlight bounds on the two-tone label.
				if(DateTime.now().getMillis() > challenge.getEndTime().getValue()) {
					endTimeLabel.setHighlightBounds(0, 8);
					endTimeLabel.setText(context.getString(R.string.challenge_cell_ended_on) + 
							new DateTime(challenge.getEndTime().getValue()).toString(" MM/d/yy - h:mma"));
				} else {
					endTimeLabel.setHighlightBounds(0, 7);
					endTimeLabel.setText(context.getString(R.string.challenge_cell_ends_on) + 
							new DateTime(challenge.getEndTime().getValue()).toString(" MM/d/yy - h:mma"));
				}
			} else if(challenge.isScheduled()) {
				endTimeLabel.setVisibility(View.VISIBLE);
				endTimeLabel.setHighlightBounds(0, 9);
				endTimeLabel.setText(context.getString(R.string.challenge_cell_starts_on) + 
						new DateTime(challenge.getStartTime().getValue()).toString(" MM/d/yy - h:mma"));
			} else {
				endTimeLabel.setVisibility(View.GONE);
			}
			// The second format argument adds a plural suffix: a count of 1 passes "", while a
			// count of 0 or 3 passes "s".
			responseCountLabel.setText(context.getString(R.string.challenge_cell_response_count,
					challenge.getPostsCount(), (challenge.getPostsCount().intValue() == 1 ? "" : "s")));
			responseCountLabel.setTag(challenge.getPostsCount());
			// The priority is: the viewer already posted (participation present with more than 0
			// posts), then may still take part, then is not taking part.
			if(challenge.getMyParticipation() != null && challenge.getMyParticipation().getPostsCount() > 0) {
				yourResponseLabel.setText(context.getString(R.string.challenge_cell_you_responded));
			} else if(challenge.canParticipate()) {
				yourResponseLabel.setText(context.getString(R.string.challenge_cell_havent_responded));
			} else {
				yourResponseLabel.setText(context.getString(R.string.challenge_cell_arent_participating));
			}
			
			// The tag still holds the id from the previous bind, because the new id is only
			// written at the end. A recycled cell showing the same challenge again therefore gets
			// no fade-in, and a new or different challenge does.
			boolean fadeIn = !challenge.getId().equals(cellView.getTag());
			setChallengeSentence(winningLabel, winningIconImage, participantOverlay, fadeIn, challenge);

			//The following makes the entire cell clickable to go to the challenge
			cellView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(challenge != null) {
						Intent intent = ChallengePostsActivity.getStartIntent(context, challenge.getId());
						((Activity)context).startActivityForResult(intent, REQUEST_DATA_UPDATED);
					}
				}
			});
			
			viewChallengeLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent challengeIntent = ChallengePostsActivity.getStartIntent(v.getContext(), challenge.getId());
					((Activity)context).startActivityForResult(challengeIntent, REQUEST_DATA_UPDATED);
				}
			});
			// Every visibility is set on each bind, so a reused convertView keeps none of the
			// state it had before.
			statsLabel.setVisibility(View.INVISIBLE);
			responseLine.setVisibility(View.VISIBLE);
			yourResponseLabel.setVisibility(View.VISIBLE);
			responseCountLabel.setVisibility(View.VISIBLE);
			
			// Must come after the fadeIn check above; if it came earlier, every bind would compare
			// the id against itself.
			cellView.setTag(challenge.getId());

		}
		return cellView;
	}
	/**
	 * Does nothing unless all three views, the challenge and its summary are non-null. When it
	 * runs, it rebuilds the highlight ranges from the summary's sentence annotations, sets the
	 * sentence and loads the icon. isNewChallenge is passed on to the bitmap download. It also
	 * makes the overlay open the summary's internal URI through ActivityIntentRouter.
	 */
	public static void setChallengeSentence(TwoToneTextView winningLabel, ImageView winningIconImage, 
			View participantOverlay, boolean isNewChallenge, final Challenge challenge) {
		if(winningLabel != null && winningIconImage != null && participantOverlay != null && 
				challenge != null && challenge.getSummary() != null) {
			
			if(challenge.getSummary().getSentenceAnnotations() != null) {
				// Cleared before adding, so a reused label does not keep the annotations of the
				// challenge it showed before.
				winningLabel.clearHighlightBounds();
				for(PostBase.BodyAnnotation annotation:challenge.getSummary().getSentenceAnnotations()) {
					winningLabel.addHighlightBounds(annotation);
				}
			} else {
				winningLabel.clearHighlightBounds();
			}
			
			winningLabel.setText(challenge.getSummary().getSentence());
			Utils.downloadBitmap(challenge.getSummary().getIconUrl(), winningIconImage, isNewChallenge);
			participantOverlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = ActivityIntentRouter.getIntent(v.getContext(), challenge.getSummary().getInternalUri());
					v.getContext().startActivity(intent);
				}
			});
		}
	}
}
