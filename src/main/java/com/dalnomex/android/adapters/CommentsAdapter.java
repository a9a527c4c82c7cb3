/*
 * Binds a post's comments to recycled rows, one CommentViewHolder per row, and wires each row's
 * controls (author profile, flag, delete, moderate, high five, history) to shared click listeners
 * that read the row position back from the view's tag and look up the comment with getItem.
 * renderComment decides how a row looks: a hidden placeholder or the full comment, moderation
 * controls only in list mode, and a one-off background pulse for highlighted comments. Network
 * actions go through CommentController with response listeners that clear adapter-wide in-progress
 * flags, then update the comment or list and redraw. Deleting also keeps the parent Post's comment
 * list, counts and commentedByMe flag in step and notifies its observers.
 */
package com.dalnomex.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnomex.android.CurrentUser;
import com.dalnomex.android.HistoryActivity;
import com.dalnomex.android.LinkTouchMovementMethod;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.MentionUtils;
import com.dalnomex.android.ProfileActivity;
import com.dalnomex.android.R;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.CommentController;
import com.dalnomex.android.api.models.Comment;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.PostBase;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.CommentResponse;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows are inflated from R.layout.comment, and items are Comment objects from the list given to
 * the constructor.
 */
public class CommentsAdapter extends ArrayAdapter<Comment> {
    public static final int REMOVE_COMMENT = 1111;

    /**
     * Adapter-wide guards, one per action, set before a request and cleared in its callback, so a
     * second tap on any row is ignored while that kind of request is pending.
     */
    private boolean mFlagInProgress = false;
    private boolean mHighFiveInProgress = false;
    private boolean mDeleteInProgress = false;

    private Activity mActivity;
    private Post mPost;
    /**
     * True for the scrolling comment list; false when a single comment is shown outside a list,
     * which hides moderation, disables tap-to-reveal and redraws one row directly instead of
     * notifying.
     */
    private boolean mIsListView = true;
    private Handler mAnimHandler;
    /**
     * True while a highlight fade is running, so re-rendering during it does not start another
     * animation.
     */
    private boolean mFadeInProgress;
    private List<Runnable> mPostScrollRunnables;

    private boolean mIsScrolling = false;
    /**
     * When true, every notifyDataSetChanged also marks the host activity's result as RESULT_OK.
     */
    private boolean mUseResult;
    /**
     * Supplied by the host and attached to the moderate label on rows of posts the user can
     * moderate; that label's tag holds the row position.
     */
    private View.OnClickListener mModerateClickListener;

    public CommentsAdapter(Activity activity, List<Comment> objects, Post post, boolean isListView) {
        super(activity, R.layout.comment, objects);
        mActivity = activity;
        mPost = post;
        mIsListView = isListView;
        // Bound to the main looper, so anything posted through it runs on the UI thread.
        mAnimHandler = new Handler(Looper.getMainLooper());
        mPostScrollRunnables = new ArrayList<>();
    }

    /**
     * Holds the looked-up child views of one row so a recycled row skips findViewById; getView
     * stores it as the row view's tag.
     */
    public static class CommentViewHolder {
        protected View view;
        public int commentId;
        protected ImageView profileImageIV;
        protected TextView authorTV;
        protected TextView bodyTV;
        protected LinearLayout optionsLayout;
        protected TextView timestampTV;
        protected ImageView moderateIconIV;
        protected TextView moderateTV;
        protected View moderateDivider;
        protected TextView highfiveTextTV;
        protected ImageView highfiveIconIV;
        protected TextView highfiveCountTV;
        protected View connector;

        public CommentViewHolder(View view){
            this.view = view;
            this.commentId = commentId;
            this.profileImageIV = (ImageView) view.findViewById(R.id.comment_profile_image);
            this.authorTV = (TextView) view.findViewById(R.id.comment_author_label);
            this.bodyTV = (TextView) view.findViewById(R.id.comment_body_label);
            this.optionsLayout = (LinearLayout) view.findViewById(R.id.comment_options_layout);
            this.timestampTV = (TextView) view.findViewById(R.id.comment_timestamp_label);
            this.moderateIconIV = (ImageView) view.findViewById(R.id.comment_needs_moderation_image);
            this.moderateTV = (TextView) view.findViewById(R.id.comment_moderate_label);
            this.moderateDivider = view.findViewById(R.id.comment_moderate_divider);
            this.highfiveTextTV = (TextView) view.findViewById(R.id.comment_high_five_label);
            this.highfiveIconIV = (ImageView) view.findViewById(R.id.comment_high_five_image);
            this.highfiveCountTV = (TextView) view.findViewById(R.id.comment_high_five_count_label);
            this.connector = view.findViewById(R.id.comment_connector);
        }
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        CommentViewHolder commentViewHolder;

        // A recycled view whose tag is a String has no holder to reuse, so it is handled like a
        // missing view and a fresh row is inflated.
        if (v == null || v.getTag() instanceof String){
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.comment, null);
            commentViewHolder = new CommentViewHolder(v);
            v.setTag(commentViewHolder);
        } else {
            commentViewHolder = (CommentViewHolder) v.getTag();
        }
        // Recycled holders carry the previous row's id, so the id is refreshed before rendering.
        commentViewHolder.commentId = getItem(position).getId();

        renderComment(commentViewHolder, position);

        v.setTag(commentViewHolder);

        return v;
    }

    @Override
    public boolean isEmpty(){
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        // ArrayAdapter.remove and other list changes call this override, so with
        // setUseResult(true) any change, including a deletion or a high five in list mode, marks
        // the result.
        if(mUseResult)
            mActivity.setResult(Activity.RESULT_OK);
        super.notifyDataSetChanged();
    }

    /**
     * Runs every queued non-null runnable in order; the queue is not cleared here, so a later call
     * runs the same tasks again.
     */
    public void executePostScrollTasks(){
        if(mPostScrollRunnables.size()>0){
            LkLog.d("CommentsAdapter","Processing post-scroll tasks.");
            for(Runnable runnable: mPostScrollRunnables) {
                if(runnable!=null)
                    runnable.run();
            }
        }
    }

    public void setUseResult (boolean result){
        mUseResult = result;
    }

    public void setIsScrolling(boolean param) {
        mIsScrolling = param;
    }

    public void setModerateClickListener(View.OnClickListener onClickListener){
        mModerateClickListener = onClickListener;
    }

    /**
     * Tag holds the row position set in renderComment; opens the author's profile.
     */
    View.OnClickListener authorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            Comment comment = getItem(pos);
            ProfileActivity.start(mActivity, comment.getAuthor().getId(),
                    comment.getAuthor().getFullName(), null, false);
        }
    };

    private View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent until the user confirms in the dialog.
            AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
            adb.setTitle(mActivity.getString(R.string.comments_adapter_dialog_flag_comment));
            adb.setMessage(mActivity.getString(R.string.comments_adapter_dialog_flag_desc));
            adb.setNegativeButton(mActivity.getString(R.string.generic_cancel), null);
            adb.setPositiveButton(mActivity.getString(R.string.comments_adapter_flag_comment), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Checked at confirmation time, so two dialogs confirmed back to back still
                    // send only one request.
                    if (!mFlagInProgress) {
                        mFlagInProgress = true;

                        try {
                            // The position is read from the tapped view when the user confirms,
                            // not when the dialog opened.
                            int pos = (Integer) v.getTag();
                            Comment comment = getItem(pos);
                            ApiHttpManager.ResponseListener<CommentResponse> flagResponseListener = new ApiHttpManager.ResponseListener<CommentResponse>(mActivity) {
                                @Override
                                public void onDataUpdate(ApiResponse<CommentResponse> res) {
                                    mFlagInProgress = false;
                                    if (res.isSuccessful()) {
                                        Utils.makeCenterToast(mActivity, mActivity.getString(R.string.comments_adapter_flagged));
                                    } else {
                                        Utils.makeCenterToast(mActivity, mActivity.getString(R.string.comments_adapter_error_flagging));
                                    }
                                }
                            };
                            CommentController.flag(flagResponseListener, comment.getId());

                        } catch (Exception e) {
                            // Clears the guard if building or sending the request throws, so
                            // flagging is not blocked for good.
                            mFlagInProgress = false;
                        }
                    }
                }
            });
            adb.show();
        }
    };

    private View.OnClickListener highFiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mHighFiveInProgress) {
                mHighFiveInProgress = true;
                final int pos = (Integer) v.getTag();
                final Comment comment = getItem(pos);
                ApiHttpManager.ResponseListener<CommentResponse> highFiveResponseListener = new ApiHttpManager.ResponseListener<CommentResponse>(mActivity) {
                    @Override
                    public void onDataUpdate(ApiResponse<CommentResponse> res) {
                        mHighFiveInProgress = false;
                        // Local state is changed only when the server's high-five state differs
                        // from the local one, which avoids a redraw when nothing changed.
                        if (res.isSuccessful() && res.getData() != null) {
                            Comment upComment = res.getData().getComment();
                            if (upComment.getHighFivedByMe() != comment.getHighFivedByMe()) {
                                comment.setHighFivedByMe(upComment.getHighFivedByMe());
                                comment.setHighFivesCount(upComment.getHighFivesCount());
                                if (mIsListView) {
                                    notifyDataSetChanged();
                                } else {
                                    // Outside list mode there is no list to notify, so the code
                                    // climbs three parents from the tapped label to the row root
                                    // and re-renders it in place; getView reuses the holder stored
                                    // in that root's tag.
                                    View parent = (View) v.getParent().getParent().getParent();
                                    getView(pos, parent, null);
                                    parent.requestLayout();
                                }
                            }
                        } else if (!res.isSuccessful() && res.getHttpEx() != null
                                && res.getHttpEx().getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                            LkLog.e("Comments Adapter", "> " + res.getData().getError().getMessage());
                        }
                    }
                };

                // Toggles the current state: an already high-fived comment is un-high-fived.
                if (comment.getHighFivedByMe()) {
                    CommentController.unHighFive(highFiveResponseListener, comment.getId());
                } else {
                    CommentController.highFive(highFiveResponseListener, comment.getId());
                }
            }
        }
    };

    View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int pos = (Integer) v.getTag();
            final Comment comment = getItem(pos);
            // Opens the history for this comment and its post; the -1 and null arguments leave the
            // other filters unset.
            HistoryActivity.start(mActivity, -1, null, null, comment.getId(), comment.getPostId(), null);
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Position and comment are captured when tapped, and the callback removes by object,
            // so it still removes the right comment if the list shifted meanwhile.
            final int pos = (Integer) v.getTag();
            final Comment comment = getItem(pos);
            AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
            adb.setTitle(mActivity.getString(R.string.comments_adapter_dialog_delete_comment));
            adb.setMessage(mActivity.getString(R.string.comments_adapter_dialog_delete_desc));
            adb.setNegativeButton(mActivity.getString(R.string.generic_cancel), null);
            adb.setPositiveButton(mActivity.getString(R.string.comments_adapter_delete_comment), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!mDeleteInProgress) {
                        mDeleteInProgress = true;
                        ApiHttpManager.ResponseListener<CommentResponse> deleteResponseListener =
                                new ApiHttpManager.ResponseListener<CommentResponse>(mActivity) {
                                    @Override
                                    public void onDataUpdate(ApiResponse<CommentResponse> res) {
                                        mDeleteInProgress = false;
                                        if (res.isSuccessful()) {
                                            // ArrayAdapter.remove triggers notifyDataSetChanged,
                                            // and with it the activity result.
                                            remove(comment);
                                            mPost.getComments().remove(comment);
                                            // Rescans the comments that remain for one by the
                                            // current user, so the post's commentedByMe flag stays
                                            // correct after the user's own comment is deleted.
                                            boolean commentedByMe = false;
                                            for (int ind = 0; ind < getCount(); ind++) {
                                                if (getItem(ind).getAuthor().getId().equals(CurrentUser.get(true).getId())) {
                                                    commentedByMe = true;
                                                    break;
                                                }
                                            }
                                            mPost.setCommentedByMe(commentedByMe);
                                            // If the post's own comment list drops to one or none
                                            // while the adapter still holds more than one, the
                                            // second-to-last adapter item is added to it; with 3
                                            // adapter items, index 1 is added. Exceptions here are
                                            // ignored.
                                            if (mPost.getComments().size() <= 1 && getCount() > 1) {
                                                try {
                                                    mPost.getComments().add(getItem(getCount() - 2));
                                                } catch (Exception e) {
                                                }
                                            }
                                            // Clamped so the count never goes below zero.
                                            mPost.setCommentsCount(Math.max(mPost.getCommentsCount() - 1, 0));
                                            // Lets other views showing this post pick up the new
                                            // comment list and counts.
                                            mPost.notifyObservers();
                                        } else if (!res.isSuccessful()) {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.comments_adapter_error_deleting), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                };
                        CommentController.delete(deleteResponseListener, comment.getId(), comment.getPostId());
                    }
                }
            });
            adb.show();
        }
    };

    /*****************************RENDERS*************************************************/

    private void renderComment(final CommentViewHolder commentViewHolder, final int position) {
        // With no current user nothing is bound, and the row keeps whatever it last showed.
        final User user = CurrentUser.get(false);
        if(user!=null) {
            final Comment comment = getItem(position);
            // Hidden comments show a placeholder unless they are being moderated, in which case
            // they are rendered fully with a moderation background.
            if (comment.isHidden() && !comment.isBeingModerated()) {
                View.OnClickListener showClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping any part of the placeholder reveals the comment only in list
                        // mode; elsewhere the tap does nothing.
                        if (mIsListView) {
                            comment.setHidden(false);
                            notifyDataSetChanged();
                        }
                    }
                };

                commentViewHolder.profileImageIV.setOnClickListener(showClickListener);
                commentViewHolder.authorTV.setOnClickListener(showClickListener);
                commentViewHolder.bodyTV.setOnClickListener(showClickListener);
                commentViewHolder.view.setOnClickListener(showClickListener);

                commentViewHolder.profileImageIV.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.small_missing_avatar));
                commentViewHolder.authorTV.setVisibility(View.GONE);
                commentViewHolder.bodyTV.setText(mActivity.getString(mIsListView ?
                        R.string.comment_tap_to_view : R.string.comment_hidden));
                commentViewHolder.bodyTV.setTypeface(commentViewHolder.bodyTV.getTypeface(), Typeface.ITALIC);
                commentViewHolder.bodyTV.setTextColor(mActivity.getResources().getColor(R.color.grey_80));
                Utils.setSinglePadding(commentViewHolder.bodyTV, 1,
                        mActivity.getResources().getDimensionPixelSize(R.dimen.comment_body_top_padding_hidden));
                commentViewHolder.optionsLayout.setVisibility(View.GONE);
            } else {
                // Every property the hidden branch changes is reset here, because this holder may
                // have been recycled from a hidden row.
                commentViewHolder.authorTV.setVisibility(View.VISIBLE);
                commentViewHolder.bodyTV.setTypeface(Typeface.create(commentViewHolder.bodyTV.getTypeface(), Typeface.NORMAL));
                commentViewHolder.bodyTV.setTextColor(mActivity.getResources().getColor(R.color.black));
                commentViewHolder.bodyTV.setOnClickListener(null);
                Utils.setSinglePadding(commentViewHolder.bodyTV, 1,
                        mActivity.getResources().getDimensionPixelSize(R.dimen.comment_body_top_padding));
                commentViewHolder.optionsLayout.setVisibility(View.VISIBLE);
                commentViewHolder.view.setOnClickListener(null);
                // Clears the old bitmap before the asynchronous download, so a recycled row does
                // not briefly show the previous author's avatar.
                commentViewHolder.profileImageIV.setImageBitmap(null);


                Utils.downloadBitmap(comment.getAuthor().getProfileImage().getMediumUrl(), commentViewHolder.profileImageIV, false);
                // The author listener reads this tag to find the comment.
                commentViewHolder.profileImageIV.setTag(position);

                commentViewHolder.profileImageIV.setOnClickListener(authorClickListener);

                commentViewHolder.authorTV.setText(comment.getAuthor().getFullName());
                commentViewHolder.authorTV.setTag(position);
                commentViewHolder.authorTV.setOnClickListener(authorClickListener);

                Spannable bodyText = new SpannableString(comment.getBody());
                try {
                    // Mention spans are added only for annotations with non-zero length. An
                    // exception is logged, not thrown, so the body still shows, keeping any spans
                    // added before the failure.
                    if (comment.getBodyAnnotations() != null) {
                        for (int i = 0; i < comment.getBodyAnnotations().size(); i++) {
                            final PostBase.BodyAnnotation anno = comment.getBodyAnnotations().get(i);
                            if (anno.getLength() != null && anno.getLength() != 0) {
                                MentionUtils.setMentionSpan(commentViewHolder.bodyTV, bodyText, anno, R.color.black);
                            }
                        }
                    }
                } catch (Exception e) {
                    LkLog.e("CommentsAdapter", e.getMessage(), e);
                }

                commentViewHolder.timestampTV.setText(Utils.getShortRelativeTimeSpanString(comment.getCreatedAt().getValue()));
                commentViewHolder.bodyTV.setText(bodyText);
                // Needed for the clickable mention spans to respond to touches.
                commentViewHolder.bodyTV.setMovementMethod(new LinkTouchMovementMethod());

                commentViewHolder.moderateTV.setTag(position);

                // In list mode exactly one action is offered, chosen in order: delete for the
                // user's own comment, moderate if the post can be moderated, otherwise flag. So
                // the user's own comment on a moderatable post shows delete.
                if (mIsListView) {
                    commentViewHolder.moderateTV.setVisibility(View.VISIBLE);
                    commentViewHolder.moderateDivider.setVisibility(View.VISIBLE);
                    commentViewHolder.moderateIconIV.setVisibility(View.GONE);
                    if (comment.getAuthor().getId().equals(user.getId())) {
                        commentViewHolder.moderateTV.setText(mActivity.getString(R.string.comments_adapter_delete));
                        commentViewHolder.moderateTV.setOnClickListener(deleteClickListener);
                    } else if (mPost.canModerate()) {
                        // The moderation icon marks comments that need moderation and have not yet
                        // been moderated.
                        if (comment.needsModeration() && !comment.isModerated()) {
                            commentViewHolder.moderateIconIV.setVisibility(View.VISIBLE);
                        }
                        commentViewHolder.moderateTV.setText(mActivity.getString(R.string.comments_adapter_moderate));
                        commentViewHolder.moderateTV.setOnClickListener(mModerateClickListener);
                    } else {
                        commentViewHolder.moderateTV.setText(mActivity.getString(R.string.comments_adapter_flag));
                        commentViewHolder.moderateTV.setOnClickListener(flagClickListener);
                    }
                } else {
                    commentViewHolder.moderateTV.setVisibility(View.GONE);
                    commentViewHolder.moderateDivider.setVisibility(View.GONE);
                    commentViewHolder.moderateIconIV.setVisibility(View.GONE);
                }

                if (comment.getHighFivedByMe()) {
                    commentViewHolder.highfiveIconIV.setImageResource(R.drawable.icon_comment_high_five_selected);
                } else {
                    commentViewHolder.highfiveIconIV.setImageResource(R.drawable.icon_comment_high_five);
                }

                // The high-five label toggles the high five, while the icon and the count open the
                // history; all three carry the row position as their tag.
                commentViewHolder.highfiveTextTV.setOnClickListener(highFiveClickListener);
                commentViewHolder.highfiveTextTV.setTag(position);
                commentViewHolder.highfiveCountTV.setText("(" + comment.getHighFivesCount() + ")");
                commentViewHolder.highfiveIconIV.setTag(position);
                commentViewHolder.highfiveIconIV.setOnClickListener(historyClickListener);
                commentViewHolder.highfiveCountTV.setTag(position);
                commentViewHolder.highfiveCountTV.setOnClickListener(historyClickListener);
            }

            // The connector links a row to the next one, so it is hidden on the last row.
            if (position < getCount() - 1) {
                commentViewHolder.connector.setVisibility(View.VISIBLE);
            } else {
                commentViewHolder.connector.setVisibility(View.GONE);
            }

            final View selectedComment = commentViewHolder.view;
            if (comment.isHighlighted()) {
                if (selectedComment != null) {
                    // The fraction runs from 0 to 1 over 1000 ms after a 300 ms delay.
                    // CycleInterpolator(0.5f) maps it along half a sine wave, so the value rises
                    // to 1 at the midpoint and falls back to 0.
                    ValueAnimator valAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
                    valAnim.setDuration(1000);
                    valAnim.setInterpolator(new CycleInterpolator(0.5f));
                    valAnim.setStartDelay(300);
                    valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float fract = valueAnimator.getAnimatedFraction();
                            // Alpha is the interpolated fraction times 26, so the tint peaks at 26
                            // of 255 halfway through and fades back to fully transparent.
                            selectedComment.setBackgroundColor(Color.argb(Math.round(fract * 26), 51, 204, 255));
                            // Set on every frame; it is cleared when the animation ends.
                            mFadeInProgress = true;
                        }
                    });
                    valAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mFadeInProgress = false;
                        }
                    });
                    // The flag is first set on the first frame, after the start delay, so a render
                    // during those 300 ms can still start a second fade.
                    if (!mFadeInProgress) {
                        valAnim.start();
                    }
                }
            } else if (comment.isBeingModerated()) {
                // Comments being moderated get a steady tint instead of the animation, and all
                // other rows are reset to transparent, since a recycled row may still carry a
                // background.
                Utils.setBackgroundResource(selectedComment, R.color.light_blue_opaque_1a);
            } else {
                Utils.setBackgroundResource(selectedComment, R.color.transparent);
            }
        }
    }
}
