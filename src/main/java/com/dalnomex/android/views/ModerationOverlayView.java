/*
 * Holds one moderation target at a time in mTargetType and mTargetId. Each request copies them
 * into final locals, so its callbacks can check isCurrentTarget and drop an answer for an earlier
 * target. Both requestOffense and a successful takeAction that returns an offense end in render,
 * which rebuilds the action buttons. mActionPending and setActionsEnabled stop a second action
 * from starting until the first one answers. Each request calls startLoading before it is sent and
 * stopLoading in both of its callbacks, so the shared indicator stays balanced even when the
 * answer is dropped.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnomex.android.LkEvents;
import com.dalnomex.android.LoadingIndicator;
import com.dalnomex.android.ModerationActionHistoryActivity;
import com.dalnomex.android.R;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.OffenseController;
import com.dalnomex.android.api.models.Offense;
import com.dalnomex.android.api.models.responses.OffenseResponse;

import java.util.List;

/**
 * Panel that slides up from the bottom of the screen to moderate one target (a post, a comment or
 * a user). It loads the target's offense (GET {target}offense) and shows one button per possible
 * action; a tap takes that action (PUT {target}offense/{slug}) and reports the result to the
 * OnModeratedListener. The label under the actions opens the target's moderation history;
 * subclasses may replace its text and click listener after calling initialize.
 * <p>
 * The overlay starts collapsed (GONE). toggleModeration expands it when collapsed and collapses
 * it when expanded; isExpanded changes at once, while the slide runs for ANIMATION_DURATION ms.
 */
public class ModerationOverlayView extends FrameLayout {

    private static final String TAG = "ModerationOverlayView";
    /**
     * Length in ms of both the slide up and the slide down.
     */
    private static final int ANIMATION_DURATION = 300;

    protected TextView mUserModerationLabel;
    /**
     * A value of -1 means no target yet. The history label's click only opens the history for ids
     * of 0 and up, so it does nothing until initialize sets a target.
     */
    protected int mTargetId = -1;
    protected OffenseController.TargetType mTargetType;

    private TextView mTitleLabel;
    private ViewGroup mActionsLayout;
    private LoadingIndicator mLoadingIndicator;
    private OnModeratedListener mOnModeratedListener;
    /**
     * Flipped at the start of every toggle, so it holds the intended state even while a slide is
     * still running.
     */
    private boolean mExpanded = false;
    /**
     * True from an action tap until the answer for that same target arrives. While it is true,
     * further taps are ignored.
     */
    private boolean mActionPending = false;

    public ModerationOverlayView(Context context) {
        super(context);
        init(context);
    }

    public ModerationOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ModerationOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The third argument attaches the inflated layout inside this view, so the findViewById
        // calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.moderation_overlay, this, true);
        mTitleLabel = (TextView) findViewById(R.id.moderation_title_label);
        mActionsLayout = (ViewGroup) findViewById(R.id.moderation_actions_layout);
        mUserModerationLabel = (TextView) findViewById(R.id.moderation_user_label);
        // The author label is for subclasses that know the target's author; they show it.
        findViewById(R.id.moderation_author_label).setVisibility(GONE);
        // Touches on the panel must not reach the screen below it.
        setClickable(true);
        // Starts hidden, which matches mExpanded being false.
        setVisibility(GONE);
    }

    /**
     * Points the overlay at a target and loads its offense. May be called again for another
     * target; a response for an earlier target is then ignored.
     */
    public void initialize(LoadingIndicator loadingIndicator, OffenseController.TargetType targetType, int targetId) {
        mLoadingIndicator = loadingIndicator;
        mTargetType = targetType;
        mTargetId = targetId;
        // An answer for the earlier target returns before clearing this flag, so it is reset here
        // or the new target's buttons would stay locked.
        mActionPending = false;

        mUserModerationLabel.setText(getContext().getString(R.string.moderation_view_history));
        mUserModerationLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTargetId > -1) {
                    ModerationActionHistoryActivity.start(getContext(), mTargetType, mTargetId);
                }
            }
        });

        // Loads at once. requestOffense first clears the buttons and shows the loading title.
        requestOffense();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Expands the overlay when it is collapsed and collapses it when it is expanded.
     *
     * @param immediate true to skip the slide animation
     */
    public void toggleModeration(boolean immediate) {
        mExpanded = !mExpanded;
        // Drops any slide still running so the new one starts from the view's resting place.
        clearAnimation();

        if (mExpanded) {
            setVisibility(VISIBLE);
            if (!immediate) {
                // Starts one full own height below its place and ends in place. For example, a 300
                // px tall panel begins 300 px lower.
                TranslateAnimation slideUp = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
                slideUp.setInterpolator(new DecelerateInterpolator());
                slideUp.setDuration(ANIMATION_DURATION);
                startAnimation(slideUp);
            }
        } else if (immediate) {
            // With no animation, hides at once.
            setVisibility(GONE);
        } else {
            // Moves from its place down by its own height. The view stays visible until the slide
            // ends.
            TranslateAnimation slideDown = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
            slideDown.setInterpolator(new AccelerateInterpolator());
            slideDown.setDuration(ANIMATION_DURATION);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A toggle made during the slide has expanded the overlay again.
                    if (!mExpanded) {
                        // Hiding only at the end lets the slide be seen. The check keeps a
                        // re-expanded overlay visible.
                        setVisibility(GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(slideDown);
        }
    }

    public void setOnModeratedListener(OnModeratedListener listener) {
        mOnModeratedListener = listener;
    }

    private void requestOffense() {
        // Clears the old target's buttons so they can't be tapped while the new offense loads.
        mActionsLayout.removeAllViews();
        mTitleLabel.setText(getContext().getString(R.string.moderation_loading));
        // With no target type, the loading title stays and nothing is sent.
        if (mTargetType == null) {
            return;
        }

        final OffenseController.TargetType targetType = mTargetType;
        final int targetId = mTargetId;
        startLoading();
        OffenseController.request(new ApiHttpManager.ResponseListener<OffenseResponse>(getContext()) {
            @Override
            public void onDataUpdate(ApiResponse<OffenseResponse> response) {
                // Stops before the target check, so even a dropped answer balances the
                // startLoading above.
                stopLoading();
                if (!isCurrentTarget(targetType, targetId)) {
                    return;
                }
                // A failed response or a missing body or offense shows the error title and leaves
                // the actions area empty.
                if (response == null || !response.isSuccessful() || response.getData() == null
                        || response.getData().getOffense() == null) {
                    mTitleLabel.setText(getContext().getString(R.string.moderation_error_unable_to_load));
                    return;
                }
                render(response.getData().getOffense());
            }

            @Override
            public void onNoResponse() {
                stopLoading();
                if (isCurrentTarget(targetType, targetId)) {
                    mTitleLabel.setText(getContext().getString(R.string.moderation_error_unable_to_load));
                }
                super.onNoResponse();
            }
        }, targetType, targetId);
    }

    private void takeAction(final Offense.ModerationAction action) {
        // A tap while an action is pending, or before any target is set, does nothing.
        if (mActionPending || mTargetType == null) {
            return;
        }
        mActionPending = true;
        LkEvents.log(TAG, "Taking moderation action " + action.getSlug() + " on " + mTargetType + " " + mTargetId, LkEvents.BREADCRUMB);

        final OffenseController.TargetType targetType = mTargetType;
        final int targetId = mTargetId;
        // Disables the buttons during the request. A successful render replaces them, and the
        // failure paths re-enable them.
        setActionsEnabled(false);
        startLoading();
        OffenseController.takeAction(new ApiHttpManager.ResponseListener<OffenseResponse>(getContext()) {
            @Override
            public void onDataUpdate(ApiResponse<OffenseResponse> response) {
                stopLoading();
                if (!isCurrentTarget(targetType, targetId)) {
                    return;
                }
                // Cleared only for the current target. For a new target, initialize has already
                // cleared it.
                mActionPending = false;
                // On failure the buttons come back, a toast shows, and the OnModeratedListener is
                // not told.
                if (response == null || !response.isSuccessful()) {
                    setActionsEnabled(true);
                    Utils.makeCenterToast(getContext(), getContext().getString(R.string.moderation_error_unable_to_moderate));
                    return;
                }

                // The reported result is the label of the last entry in actions taken when it has
                // one. For example, with three taken actions, the third's label is used. Otherwise
                // it falls back to the tapped action's label.
                Offense offense = response.getData() != null ? response.getData().getOffense() : null;
                String result = action.getLabel();
                if (offense != null) {
                    List<Offense.ModerationTakenAction> taken = offense.getActionsTaken();
                    if (taken != null && !taken.isEmpty() && taken.get(taken.size() - 1).getLabel() != null) {
                        result = taken.get(taken.size() - 1).getLabel();
                    }
                    // Rebuilds the title and buttons from the updated offense, replacing the
                    // disabled buttons.
                    render(offense);
                } else {
                    // With no offense in the answer, the old buttons stay and are enabled again.
                    setActionsEnabled(true);
                }

                // Told after every successful action for the current target, whether or not an
                // offense came back.
                if (mOnModeratedListener != null) {
                    mOnModeratedListener.onModerated(targetType, targetId, result);
                }
            }

            @Override
            public void onNoResponse() {
                stopLoading();
                if (isCurrentTarget(targetType, targetId)) {
                    mActionPending = false;
                    setActionsEnabled(true);
                }
                super.onNoResponse();
            }
        }, targetType, targetId, action.getSlug());
    }

    /**
     * Shows the target's description, how often it was flagged, and a button per possible action.
     */
    private void render(Offense offense) {
        StringBuilder title = new StringBuilder();
        if (offense.getTargetDescription() != null) {
            title.append(offense.getTargetDescription());
        }
        // The flag count goes on its own line, after the description if there is one. A count of 1
        // gives an empty suffix and 3 gives "s".
        Integer flagCount = offense.getFlaggedItemCount();
        if (flagCount != null) {
            if (title.length() > 0) {
                title.append('\n');
            }
            // The second argument is the plural suffix, as in OffensesActivity.
            title.append(String.format(getContext().getString(R.string.offense_flagged_n_times),
                    flagCount, flagCount == 1 ? "" : "s"));
        }
        mTitleLabel.setText(title.toString());

        mActionsLayout.removeAllViews();
        List<Offense.ModerationAction> actions = offense.getActionsPossible();
        // A null or empty list shows one disabled label from the same item layout. It carries no
        // tag, so setActionsEnabled never enables it.
        if (actions == null || actions.isEmpty()) {
            TextView noneLabel = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.moderation_action_item, mActionsLayout, false);
            noneLabel.setText(getContext().getString(R.string.moderation_no_actions));
            noneLabel.setEnabled(false);
            mActionsLayout.addView(noneLabel);
            return;
        }
        for (final Offense.ModerationAction action : actions) {
            TextView actionButton = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.moderation_action_item, mActionsLayout, false);
            actionButton.setText(action.getLabel());
            // The slug tag marks the view as an action button for setActionsEnabled.
            actionButton.setTag(action.getSlug());
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeAction(action);
                }
            });
            mActionsLayout.addView(actionButton);
        }
    }

    private void setActionsEnabled(boolean enabled) {
        for (int i = 0; i < mActionsLayout.getChildCount(); i++) {
            View child = mActionsLayout.getChildAt(i);
            // Only action buttons carry a slug tag; the "no actions" label stays disabled.
            if (child.getTag() != null) {
                child.setEnabled(enabled);
            }
        }
    }

    private boolean isCurrentTarget(OffenseController.TargetType targetType, int targetId) {
        // Both the type and the id must match the values the request captured.
        return targetType == mTargetType && targetId == mTargetId;
    }

    private void startLoading() {
        // The indicator is optional. Before initialize, or when it is given null, loading shows
        // nothing.
        if (mLoadingIndicator != null) {
            mLoadingIndicator.startLoadingIndicator();
        }
    }

    private void stopLoading() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.stopLoadingIndicator();
        }
    }

    public interface OnModeratedListener {
        public void onModerated(OffenseController.TargetType targetType, int targetId, String result);
    }
}
