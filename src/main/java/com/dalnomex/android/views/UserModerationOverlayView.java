/*
 * Moderation overlay for a user target whose label, after the base initialization, acts as a link
 * to that user's offense history.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dalnomex.android.LoadingIndicator;
import com.dalnomex.android.OffensesActivity;
import com.dalnomex.android.R;
import com.dalnomex.android.api.controllers.OffenseController;

public class UserModerationOverlayView extends ModerationOverlayView {
    private int mAuthorId = -1;

    public UserModerationOverlayView(Context context) {
        super(context);
    }

    public UserModerationOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserModerationOverlayView(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
    }

    @Override
    public void initialize(LoadingIndicator loadingIndicator, OffenseController.TargetType targetType, int targetId) {
        super.initialize(loadingIndicator, targetType, targetId);
        // Set after super.initialize, so any label text or click listener the base assigns there
        // is replaced.
        mUserModerationLabel.setText(getContext().getString(R.string.user_moderation_view_history));
        mUserModerationLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative target id makes the tap do nothing; otherwise it opens the user
                // offense list for the id read at click time, not at initialize.
                if (mTargetId > -1) {
                    OffensesActivity.start(getContext(), OffensesActivity.ListType.USER, mTargetId);
                }
            }
        });
    }
}
