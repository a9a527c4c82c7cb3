package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dalnomex.android.LoadingIndicator;
import com.dalnomex.android.OffensesActivity;
import com.dalnomex.android.R;
import com.dalnomex.android.api.controllers.OffenseController;

/**
 * Overlay for a post or a comment. Besides the target's own history it offers the offense
 * history of the target's author.
 */
public class PostModerationOverlayView extends ModerationOverlayView {
    private int mAuthorId = -1;
    private TextView mAuthorModerationLabel;

    public PostModerationOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mAuthorModerationLabel = (TextView) findViewById(R.id.moderation_author_label);
        mAuthorModerationLabel.setText(getContext().getString(R.string.moderation_view_author_history));
        mAuthorModerationLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so it follows the latest initialize call.
                if (mAuthorId > -1) {
                    OffensesActivity.start(getContext(), OffensesActivity.ListType.USER, mAuthorId);
                }
            }
        });
    }

    public void initialize(LoadingIndicator loadingIndicator, OffenseController.TargetType targetType, int targetId, int authorId) {
        mAuthorId = authorId;
        mAuthorModerationLabel.setVisibility(authorId > -1 ? VISIBLE : GONE);
        super.initialize(loadingIndicator, targetType, targetId);
    }
}
