/*
 * Binds Post items to reusable ListView rows, rendering header, body, media, attachment, badge,
 * comment previews, points ribbon and action icons, and wiring taps to other screens and to
 * PostController requests. getView picks a row view (recycled, pre-inflated or newly inflated),
 * wraps it in a PostViewHolder and calls renderPost, which fans out to the render helpers. Each
 * post passed to add or insert is synced through PostManager and observed by one shared Observer
 * that re-renders the visible rows when a post changes. Shared row listeners find their post
 * through view tags, and in-progress flags block repeated high-five, reward, delete and flag taps
 * until a response or failure clears them. The hosting screen switches modes (detail, select,
 * moderation, scrolling) through setters, and they take effect on the next render.
 */
package com.dalnomex.android.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnomex.android.BadgeActivity;
import com.dalnomex.android.ChallengePostsActivity;
import com.dalnomex.android.CurrentUser;
import com.dalnomex.android.DimHelper;
import com.dalnomex.android.FullScreenImageActivity;
import com.dalnomex.android.HistoryActivity;
import com.dalnomex.android.LinkTouchMovementMethod;
import com.dalnomex.android.ListUtils;
import com.dalnomex.android.LkApplication;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.MentionUtils;
import com.dalnomex.android.PostActivity;
import com.dalnomex.android.ProfileActivity;
import com.dalnomex.android.R;
import com.dalnomex.android.TeamActivity;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.models.PointReward;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.PostResponse;
import com.dalnomex.android.datamanagers.PostManager;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.lazylist.ImageLoader;
import com.dalnomex.android.views.ListenableFrameLayout;
import com.dalnomex.android.views.OptimizedImageView;
import com.makeramen.rounded.RoundedImageView;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ProgressBar;

/**
 * Extends ArrayAdapter, so the backing list, add/insert/remove and change notification come from
 * the framework, while each row is bound by hand against the R.layout.post layout.
 */
public class PostsAdapter extends ArrayAdapter<Post> {
	// Request code used when opening a post
	public static final int UPDATE_POST = 9001;
	/**
	 * Extra key under which the deleted post's id is returned in the RESULT_OK intent when a post
	 * is deleted from within PostActivity.
	 */
	public static final String RESULT_POST_ID = "postId";

	// Prevent double high fives
	private boolean mHighFiveInProgress = false;
    /**
     * Points amount of the reward request awaiting a response, or 0 when none is pending. Bubble
     * taps are ignored while it is positive. The response listener passes it to unfadePost so the
     * overlay count drops by that amount, then resets it.
     */
    private int mRewardInProgress = 0;

	// Prevent double delete
	private boolean mDeleteInProgress = false;

    // Whether this is a challenge list
	private boolean mIsChallengeList = false;

    // Whether the adapter is showing a single post's detail view
    private boolean mIsDetailView = false;

    // Whether the view is in selectable mode or not
    private boolean mIsSelectMode = false;

    // Whether the list is scrolling
    private boolean mIsScrolling = false;

    // Whether to clear the moderation results when posts are added
    private boolean mClearModerationResults = true;

    // Whether the moderation panel is visible
    private boolean mModerationInProgress = false;

    // Used to update a post in the list
    private Observer mPostObserver;

	// Activity
	protected final Activity mActivity;
    /**
     * Application object, cast once in the constructor; renderPost returns without rendering when
     * it is null.
     */
    protected final LkApplication mLkApplication;

	// Image loader
	protected final ImageLoader mImageLoader;
    /**
     * Inflater taken from the activity, used once the pre-inflated stack has run out.
     */
    private final LayoutInflater mInflater;

    // Controls
    protected final ListView mListView;

    // Stack of pre-inflated post views
    private Stack<View> preInflatedViews;
    
    /**
     * Pixel height given to every media image, computed by adjustMediaHeight and re-applied to
     * each row when it is rendered.
     */
    private int mMediaHeightPixels;
    /**
     * When true, renderPost treats every row as a first render even if the row already shows the
     * same post id, so header, media and body are all rebuilt.
     */
    private boolean mForceReRender = false;
    /**
     * When true, detail mode keeps the comment connectors hidden even if the post still reports
     * comments.
     */
    private boolean mAllCommentsRemoved = false;
    /**
     * One-shot flag set by fadeInPost and cleared at the end of the next renderPost call,
     * whichever row that call renders.
     */
    private boolean mFadeInNextPost = false;

	// Event handlers
	private View.OnClickListener mHighFiveClickListener;
	/**
	 * These listeners are created lazily and shared by every row. Each reads a position or post id
	 * from the tapped view's tag, so the render methods must set that tag whenever they attach
	 * one.
	 */
	private View.OnClickListener mHistoryHighFiveClickListener;
	private View.OnClickListener mHistoryClickListener;
	private View.OnClickListener mAuthorClickListener;
	private View.OnClickListener mRecipientClickListener;
	private View.OnClickListener mAttachmentClickListener;
	private View.OnClickListener mDeleteClickListener;
	private View.OnClickListener mFlagClickListener;
	private View.OnClickListener mPostClickListener;
	private View.OnClickListener mMediaClickListener;
    private View.OnClickListener mIncidentDetailsClickListener;
    /**
     * Supplied by the hosting screen rather than created here. The moderate listener is attached
     * only when one has been set, and the overlay listener receives the Post itself as the tapped
     * view's tag.
     */
    private View.OnClickListener mModerateClickListener, mOverlayClickListener;

	/**
	 * Keeps the ListView so adjustMediaHeight and the post observer can walk the rows on screen,
	 * pre-inflates enough rows to fill about one screen, and computes the media height once up
	 * front.
	 */
	public PostsAdapter(Activity a, List<Post> items, ListView listView, boolean isChallengeList) {
		super(a, R.layout.post, items);

        mListView = listView;
		mActivity = a;
        mIsChallengeList = isChallengeList;
		mLkApplication = (LkApplication)a.getApplication();
		mImageLoader = LkImageLoader.get();
        mInflater = a.getLayoutInflater();

        // Divides the screen height in dp by 250 and scales it by 1.5; for example a 640dp-tall
        // screen gives round(640 / 250 × 1.5) = round(3.84) = 4 views.
        int preInflateCount = Math.round((float)DimHelper.get().getScreenHeightDP() / 250f * 1.5f);
        preInflatedViews = ListUtils.getPreInflatedViews(mInflater, R.layout.post, preInflateCount);

        adjustMediaHeight();
	}

    /**
     * Always returns false.
     * @return false
     */
    @Override
    public boolean isEmpty() {
        // Reporting non-empty keeps the ListView from switching to its empty view, even when the
        // adapter holds no posts.
        return false;
    }

	/**
	 * convertView is reused only when it carries a PostViewHolder. A null view, or one whose tag
	 * is a String, is replaced by a pre-inflated view if any remain, or else by a new inflation.
	 * The new holder is stored as the row's tag, which the post observer and the point overlay's
	 * click handler later read back.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        PostViewHolder postViewHolder;
        View view;

        // A view whose tag is a String is treated as not holding a PostViewHolder, so it is never
        // cast or reused here.
        if (convertView == null || convertView.getTag() instanceof String) {
            if (preInflatedViews.empty()) {
                view = mInflater.inflate(R.layout.post, null);
            } else {
                view = preInflatedViews.pop();
            }

            // This only logs; whatever tag the view already carries is replaced by the holder just
            // below.
            if (view.getTag() != null) {
                LkLog.d("PREINFLATE CONFIRMED", "USING PREINFLATED VIEW");
            }

            postViewHolder = new PostViewHolder(view);
            view.setTag(postViewHolder);
        } else {
            view = convertView;
            postViewHolder = (PostViewHolder) view.getTag();
        }

		// Rendering runs for new and recycled views alike, because a recycled holder may still
		// show a different post.
		renderPost(postViewHolder, position);

		return view;
	}

    /**
     * Syncs the post with the post manager, observes it and adds it to the adapter
     * @param postToAdd
     */
	@Override
	public void add(Post postToAdd) {
		// The object returned by PostManager.syncPost, not postToAdd, is what gets observed and
		// stored. The single observer from getPostObserver is registered on it.
		Post post = PostManager.syncPost(postToAdd);

        post.addObserver(getPostObserver());

		// If we need to clear the results, do so before adding to adapter
        if (mClearModerationResults) {
            // Cleared on the synced object before the framework adds it, so modResult stays hidden
            // for this post unless results are set again.
            post.setModerationResults(null);
        }

		super.add(post);
	}

	/**
	 * Syncs and observes the post in the same way as add, but keeps its moderation results
	 * whatever setClearModerationResults says.
	 */
	@Override
	public void insert(Post postToAdd, int position) {
		Post post = PostManager.syncPost(postToAdd);
        post.addObserver(getPostObserver());

		super.insert(post, position);
	}

	/**
	 * Marks the next render as a fade-in, then inserts the post at the top. Whichever row
	 * renderPost handles first after this plays the delayed fade.
	 */
	public void fadeInPost(Post postToAdd) {
        mFadeInNextPost = true;

        insert(postToAdd, 0);
	}

    public void forceReRender(boolean f) {
        mForceReRender = f;
    }

	public void setClearModerationResults(boolean b) {
		mClearModerationResults = b;
	}

    public void setDetailViewMode(boolean b) {
        mIsDetailView = b;
    }

    public void setSelectMode(boolean b) {
        mIsSelectMode = b;
    }

    /**
     * Read when starting image loads: the profile image gets !mIsScrolling as its last loader
     * flag, and media previews use the delay queue while this is true.
     */
    public void setIsScrolling(boolean b) {
        mIsScrolling = b;
    }

    public void setAllCommentsRemoved(boolean b) {
        mAllCommentsRemoved = b;
    }

	/**
	 * Together with detail mode, this makes renderOverlay keep the overlay hidden but give the
	 * card the blue shadow.
	 */
	public void setModerationInProgress(boolean b) {
		mModerationInProgress = b;
	}

    /**
     * This listener goes on the moderate icon only in detail view, for posts the user did not
     * write and cannot delete, when the post reports canModerate.
     */
    public void setModerateClickListener(View.OnClickListener l) {
        mModerateClickListener = l;
    }

    public void setOverlayClickListener(View.OnClickListener l) {
        mOverlayClickListener = l;
    }

	/**
	 * Recycler listener that takes no action
	 */
	public AbsListView.RecyclerListener getRecyclerListener() {
		return new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View v) {
			}
		};
	}

	/**
	 * Shows the amount bubbles and dims the card with the point overlay, then pops each bubble
	 * with a bounce. The bubbles are staggered by 50ms, starting at 50ms for the 10 bubble and
	 * reaching 250ms for the 50 bubble.
	 */
	public void showPointBubbles(PostViewHolder postViewHolder, Post post) {
		Animation fade = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
		postViewHolder.pointBubblesLayout.startAnimation(fade);
		postViewHolder.pointBubblesLayout.setVisibility(View.VISIBLE);

        fadePost(postViewHolder);

		// Delay before the first bubble pops; each later bubble adds another 50ms.
		int borderPadding = 50;
		
		Animation popIn = AnimationUtils.loadAnimation(mActivity, R.anim.bounce);
		popIn.setStartOffset(borderPadding);
		postViewHolder.pointBubble10Label.startAnimation(popIn);

		popIn = AnimationUtils.loadAnimation(mActivity, R.anim.bounce);
		popIn.setStartOffset(borderPadding + 50);
		postViewHolder.pointBubble20Label.startAnimation(popIn);

		popIn = AnimationUtils.loadAnimation(mActivity, R.anim.bounce);
		popIn.setStartOffset(borderPadding + 100);
		postViewHolder.pointBubble30Label.startAnimation(popIn);

		popIn = AnimationUtils.loadAnimation(mActivity, R.anim.bounce);
		popIn.setStartOffset(borderPadding + 150);
		postViewHolder.pointBubble40Label.startAnimation(popIn);

		popIn = AnimationUtils.loadAnimation(mActivity, R.anim.bounce);
		popIn.setStartOffset(borderPadding + 200);
		postViewHolder.pointBubble50Label.startAnimation(popIn);
	}

	/**
	 * Fades the bubble layout out and leaves it INVISIBLE, the same state renderPost resets it to
	 * on every bind.
	 */
	public void hidePointBubbles(PostViewHolder postViewHolder, int pointsGiven) {
		Animation fade = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out);
		postViewHolder.pointBubblesLayout.startAnimation(fade);
		postViewHolder.pointBubblesLayout.setVisibility(View.INVISIBLE);
	}

    /**
     * Sizes the point overlay to span from the header's top to the footer's bottom, writes the
     * giveable-points count on it, and fades it in over 300ms. The tap-to-dismiss listener is
     * attached only once the fade has ended.
     */
    public void fadePost(final PostViewHolder postViewHolder) {
        final View pointOverlay = postViewHolder.pointOverlay;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)pointOverlay.getLayoutParams();
        // Reads the current layout positions, so it relies on the row having been laid out; for
        // example a header top of 0 and a footer bottom of 420 give a 420px overlay.
        lp.height = postViewHolder.footer.getBottom() - postViewHolder.header.getTop();

        Integer giveablePoints;
        // Falls back to 0 when there is no signed-in user or the user has no reward-points record.
        if (CurrentUser.get(false) != null && CurrentUser.get(true).getRewardPoints() != null) {
            giveablePoints = CurrentUser.get(true).getRewardPoints().getGiveableToday();
        } else {
            giveablePoints = 0;
        }

        TextView pointCountTV = (TextView) pointOverlay.findViewById(R.id.post_overlay_point_count_label);
        pointCountTV.setText(giveablePoints.toString());
        // The Integer tag is the starting value that unfadePost counts down from, so it must be
        // set before any unfade that gives points.
        pointCountTV.setTag(giveablePoints);

        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setDuration(300);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                pointOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pointOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Recovers the holder from the tapped overlay's grandparent tag
                            // instead of the captured postViewHolder, so a recycled row dismisses
                            // whatever post it shows now. Any cast or null failure is logged.
                            PostViewHolder localPvh = (PostViewHolder) ((View)view.getParent().getParent()).getTag();
                            unfadePost(localPvh, 0);
                            hidePointBubbles(localPvh, 0);
                        } catch (Exception e) {
                            LkLog.e("Points Overlay", "Error: " + e.getMessage(), e);
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        pointOverlay.startAnimation(alphaAnim);
    }

    /**
     * Fades the point overlay out over 300ms and sets it GONE at the end. With a positive
     * pointsGiven, the fade waits 800ms while the count label animates over 400ms from its tagged
     * start value down by the amount given; for example a tag of 100 and 20 points runs 100 to 80,
     * then the overlay fades.
     */
    public void unfadePost(final PostViewHolder postViewHolder, Integer pointsGiven) {
        final View pointOverlay = postViewHolder.pointOverlay;

        AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setDuration(300);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pointOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (pointsGiven > 0) {
            alphaAnim.setStartOffset(800);
            try {
                final TextView pointsCountTV = (TextView) pointOverlay.findViewById(R.id.post_overlay_point_count_label);

                // Throws when fadePost never set the tag; the catch logs it and the overlay still
                // fades.
                int origValue = (Integer) pointsCountTV.getTag();
                int targetValue = origValue - pointsGiven;

                ValueAnimator valueAnimator = ValueAnimator.ofInt(origValue, targetValue);
                valueAnimator.setDuration(400);
                valueAnimator.setEvaluator(new IntEvaluator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        pointsCountTV.setText(Integer.toString((Integer) valueAnimator.getAnimatedValue()));
                    }
                });

                valueAnimator.start();
            } catch (Exception e) {
                LkLog.e("Points Count Update", "Error: " + e.getMessage());
            }
        }

        postViewHolder.pointOverlay.startAnimation(alphaAnim);
    }
	
	private void showUserProfile(User profileUser) {
        ProfileActivity.start(mActivity, profileUser.getId(), profileUser.getFullName(), null, false);
	}

	private void showOutOfPointsDialog() {
		Utils.showLkDialog(mActivity, mActivity.getString(R.string.posts_adapter_dialog_nice_work), mActivity.getString(R.string.posts_adapter_dialog_all_the_points));
	}

	/**
	 * Toast shown for failed taps and requests; it does nothing without an activity.
	 */
	private void showGenericError() {
		if (mActivity != null) {
			Utils.makeCenterToast(mActivity, mActivity.getString(R.string.posts_adapter_error));
		}
	}

	// Compares two ids by value, treating two missing ids as equal
	private static boolean isSameId(Object firstId, Object secondId) {
		// Compares by value, so two Integer ids of 5 match even when they are different boxed
		// objects, where == could be false.
		return firstId == null ? secondId == null : firstId.equals(secondId);
	}

	/**
	 * Picks a media height in dp from the screen size and orientation, converts it to pixels, and
	 * applies it to every media view currently attached to the list. Rows off screen pick up
	 * mMediaHeightPixels on their next render.
	 */
	public void adjustMediaHeight() {
        if (mActivity != null) {
            boolean isPortrait = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            int minPostWidth;
            // In portrait the shorter screen side is taken as the post width, in landscape the
            // longer one; for example a 360×640dp phone gives 360 in portrait and 640 in
            // landscape.
            if (isPortrait) {
                minPostWidth = Math.min(DimHelper.get().getScreenWidthDP(), DimHelper.get().getScreenHeightDP());
            } else {
                minPostWidth = Math.max(DimHelper.get().getScreenWidthDP(), DimHelper.get().getScreenHeightDP());
            }

            int mediaHeightPixels;
            // A width of 520dp or more gets half that width, a narrower one a fixed 260dp, and a
            // width of 0 gives 0; for example 640 gives 320dp and 360 gives 260dp.
            if (minPostWidth >= 520) {
                mediaHeightPixels = minPostWidth / 2;
            } else if (minPostWidth > 0) {
                mediaHeightPixels = 260;
            } else {
                mediaHeightPixels = 0;
            }

            mediaHeightPixels = DimHelper.get().convertDPToPixels(mediaHeightPixels);

            if (mediaHeightPixels != mMediaHeightPixels) {
                mMediaHeightPixels = mediaHeightPixels;
            }

            // Apply the media height to every post currently shown in the list
            if (mListView != null) {
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View postView = mListView.getChildAt(i);

                    if (postView != null) {
                        View mediaView = postView.findViewById(R.id.post_media_image);

                        if (mediaView != null) {
                            mediaView.getLayoutParams().height = mMediaHeightPixels;

                            LkLog.d("MEDIA SCALE", "Adjusting media height");
                        }
                    }
                }

                // Changing layout params alone does not relayout, so the list is asked to lay out
                // again.
                mListView.requestLayout();
            }
        }
	}

    /**
     * Creates one Observer on first use and returns that same instance afterwards, so every post
     * registers, and later deregisters, the identical object.
     */
    public Observer getPostObserver() {
        if (mPostObserver == null) {
            mPostObserver = new Observer() {
                /**
                 * Loop through all of the views in the list and if it is a PostViewHolder, reset the comment tag (to force the
                 * comments to be reset) and re-render the post with the new data.
                 * @param observable
                 * @param data
                 */
                @Override
                public void update(Observable observable, Object data) {
                    try {
                        // Once the screen is finishing, stop observing every post in this adapter
                        if (mActivity.isFinishing()) {
                            // Deregisters from every item and then from the notifying post, which
                            // may not be in the adapter, and returns without rendering.
                            for (int i = 0; i < getCount(); i++) {
                                getItem(i).deleteObserver(this);
                            }
                            if (observable != null) observable.deleteObserver(this);
                            return;
                        }

                        // Only update when there is a list with posts
                        if (mListView != null && getCount() > 0) {
                            for (int i = 0; i < mListView.getChildCount(); i++) {
                                if (mListView.getChildAt(i).getTag() instanceof PostViewHolder) {
                                    final PostViewHolder pvh = (PostViewHolder) mListView.getChildAt(i).getTag();
                                    pvh.viewCommentsLayout.setTag(null);
                                    renderPost(pvh, pvh.position);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LkLog.e("POST UPDATE", "Unable to update post! Error: " + e.getMessage(), e);
                    }
                }
            };
        }

        return mPostObserver;
    }

    /**
     * Return true if this is the individual post activity, false if it is not
     * @return boolean
     */
    private boolean isIndividualPost() {
        // This is the adapter's only check for the single-post screen. There, the timestamp and
        // comment icons get no post-click listener, and a successful delete finishes the activity.
        return mActivity instanceof PostActivity;
    }

	/**
	 * Binds one post to a holder. Author, labels, profile image, padding, media, attachment and
	 * body run only on a first render for the row. Privacy, moderation, badge, overlay, history,
	 * comment info and high five are refreshed on every call.
	 */
	protected void renderPost(final PostViewHolder postViewHolder, int position) {
        // Returns without rendering when there is no application or signed-in user, or when the
        // position is outside 0..getCount()-1; for example a holder still at position 5 after the
        // list shrank to 5 items is skipped.
        if (mLkApplication == null || CurrentUser.get(false) == null || position > (getCount() - 1) || position < 0) {return;}

		final Post post = getItem(position);

        // If the post or body are null, skip rendering
        if (post == null || post.getBody() == null) {return;}

        // teamIconImage's tag holds the id of the post the row last showed. No tag, a different id
        // or forceReRender means a full bind is needed. The tag is overwritten just below, so this
        // comparison must come first.
        boolean firstRender = postViewHolder.teamIconImage.getTag() == null || mForceReRender || !postViewHolder.teamIconImage.getTag().equals(post.getId());
        boolean renderFeedComments = postViewHolder.postCommentsLayout.getTag() == null || !postViewHolder.postCommentsLayout.getTag().equals("rendered");

        // Saved so the post observer can re-render this row by its position later.
        postViewHolder.position = position;

        postViewHolder.teamIconImage.setTag(post.getId());
        // Each bind starts with the bubbles hidden and, a few lines down, the point overlay gone,
        // so a recycled row never shows another post's reward controls.
        postViewHolder.pointBubblesLayout.setVisibility(View.INVISIBLE);

        // Only accomplishments get the points ribbon text and the bubble or dialog listeners.
        if (post.isAccomplishment()) {
            renderPoints(postViewHolder, post, position);
        }

        // Overlay for fading the post out after the rewards have been cast
        postViewHolder.pointOverlay.setVisibility(View.GONE);

        // Set the media height for consistency
        if (postViewHolder.postMediaImage != null) {
            postViewHolder.postMediaImage.getLayoutParams().height = mMediaHeightPixels;
        }

        if (firstRender) {
            postViewHolder.authorLabel.setText(post.getAuthor().getFullName());

            if (post.isAccomplishment()) {
                postViewHolder.ribbonLabel.setVisibility(View.VISIBLE);
                postViewHolder.recipientLabel.setVisibility(View.INVISIBLE);
            } else if (post.isMessage()) {
                if (firstRender) {
                    postViewHolder.recipientLabel.setText(post.getRecipient().getFullName());
                    postViewHolder.recipientLabel.setVisibility(View.VISIBLE);
                    postViewHolder.ribbonLabel.setVisibility(View.INVISIBLE);

                    // The recipient label carries the position so the shared recipient listener
                    // can look the post up when tapped.
                    postViewHolder.recipientLabel.setTag(position);
                    postViewHolder.recipientLabel.setOnClickListener(getRecipientClickListener());
                }
            } else {
                postViewHolder.recipientLabel.setVisibility(View.INVISIBLE);
                postViewHolder.ribbonLabel.setVisibility(View.INVISIBLE);
            }

            postViewHolder.profileImageImage.setImageBitmap(null);
            postViewHolder.profileImageImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
            postViewHolder.profileImageImage.setBorderColor(getContext().getResources().getColor(R.color.grey_d8));
            postViewHolder.profileImageImage.setCornerRadius(DimHelper.get().convertDPToPixels(21));

            ImageLoadable il = new ImageLoadable(post.getAuthor().getProfileImage().getMediumUrl(), postViewHolder.profileImageImage, 0, false, !mIsScrolling);
            mImageLoader.displayImageLoadable(il);

            postViewHolder.profileImageImage.setTag(position);
            postViewHolder.profileImageImage.setOnClickListener(getAuthorClickListener());

            postViewHolder.authorLabel.setTag(position);
            postViewHolder.authorLabel.setOnClickListener(getAuthorClickListener());

            // Whether there is media decides the body's bottom padding: 8dp when an image follows
            // the text, 18dp when the text ends the card.
            boolean hasMedia = post.getMedia().getPreview() != null;

            int defaultPadding = DimHelper.get().convertDPToPixels(18);
            int compactPadding = DimHelper.get().convertDPToPixels(8);
            int leanPadding = DimHelper.get().convertDPToPixels(6);

            int paddingBottom = hasMedia ? compactPadding : defaultPadding;

            postViewHolder.challengeTitleLabel.setPadding(compactPadding, compactPadding, compactPadding, 0);
            postViewHolder.bodyLabel.setPadding(compactPadding, compactPadding, compactPadding, paddingBottom);

            // A challenge title shows only for posts with a positive challenge id and no badge
            // slug. Badge posts show the challenge title in the badge area instead.
            if (post.getChallengeId() != null && post.getChallengeId() > 0 && Utils.hasNoValue(post.getBadgeSlug())) {
                postViewHolder.challengeTitleLabel.setVisibility(View.VISIBLE);
                postViewHolder.challengeTitleLabel.setText(post.getChallengeTitle());

                // Without media the body sits 4dp under the title; with media the title gets 8dp
                // bottom padding as well.
                if (post.getMedia().getPreview() == null) {
                    int paddingTop = DimHelper.get().convertDPToPixels(4);
                    postViewHolder.bodyLabel.setPadding(compactPadding, paddingTop, compactPadding, paddingBottom);
                } else {
                    postViewHolder.challengeTitleLabel.setPadding(compactPadding, compactPadding, compactPadding, compactPadding);
                }

                // In a challenge list no listener is attached here, so the title does not open the
                // challenge list from within itself.
                if (!mIsChallengeList) {
                    postViewHolder.challengeTitleLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Intent challengePostsIntent = ChallengePostsActivity.getStartIntent(mActivity, post.getChallengeId());
                            mActivity.startActivityForResult(challengePostsIntent, 1);
                        }
                    });
                }
            } else {
                postViewHolder.challengeTitleLabel.setVisibility(View.GONE);
                // Posts without a challenge title get 6dp above the body.
                postViewHolder.bodyLabel.setPadding(compactPadding, leanPadding, compactPadding, paddingBottom);
            }
        }

        if (renderFeedComments) {
            renderComments(postViewHolder, post, position);
        }

        int normalMargin = DimHelper.get().convertDPToPixels(8);
        int leanMargin = DimHelper.get().convertDPToPixels(4);
        int slimMargin = DimHelper.get().convertDPToPixels(2);

        // In the feed, cards with no comments get bottom padding. Otherwise the bottom is flush so
        // the comment previews or detail comments join directly below.
        if (!mIsDetailView && post.getCommentsCount() == 0) {
            postViewHolder.postLayout.setPadding(leanMargin, slimMargin, leanMargin, slimMargin);
        } else {
            postViewHolder.postLayout.setPadding(leanMargin, slimMargin, leanMargin, 0);
        }

		// The relative time is refreshed on every bind. The label's tag is set to the post id,
		// which the post-click listener reads.
		postViewHolder.timestampLabel.setText(Utils.getRelativeTimeSpanString(post.getCreatedAt().getValue()));

        postViewHolder.timestampLabel.setTag(post.getId());
        if (!isIndividualPost()) {
            postViewHolder.timestampLabel.setOnClickListener(getPostClickListener());
        }

		// A visibility of "only_me" hides team info and shows the privacy label, worded "only us"
		// for messages. Otherwise a team with a name shows team info, and in any other case
		// neither shows.
		if (post.getVisibility() != null && post.getVisibility().equals("only_me")) {
			postViewHolder.teamIconImage.setVisibility(View.GONE);
			postViewHolder.teamNameLabel.setVisibility(View.GONE);

			postViewHolder.privacyIconImage.setVisibility(View.VISIBLE);
			postViewHolder.privacyLevelLabel.setVisibility(View.VISIBLE);

			if (post.isMessage()) {
				postViewHolder.privacyLevelLabel.setText(mActivity.getString(R.string.posts_adapter_only_us));
			} else {
				postViewHolder.privacyLevelLabel.setText(mActivity.getString(R.string.posts_adapter_only_me));
			}
		} else if (post.getTeam() != null && !Utils.hasNoValue(post.getTeam().getName())) {
			postViewHolder.privacyIconImage.setVisibility(View.GONE);
			postViewHolder.privacyLevelLabel.setVisibility(View.GONE);

			postViewHolder.teamIconImage.setVisibility(View.VISIBLE);
			postViewHolder.teamNameLabel.setVisibility(View.VISIBLE);
			postViewHolder.teamNameLabel.setText(post.getTeam().getName());

			postViewHolder.teamNameLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TeamActivity.start(mActivity, post.getTeam().getId(), false);
				}
			});
		} else {
			postViewHolder.privacyIconImage.setVisibility(View.GONE);
			postViewHolder.privacyLevelLabel.setVisibility(View.GONE);

			postViewHolder.teamIconImage.setVisibility(View.GONE);
			postViewHolder.teamNameLabel.setVisibility(View.GONE);
		}

        // Rebuilt only on a first render; on a plain refresh the row keeps the media, attachment
        // and body it already shows.
        if (firstRender) {
            renderMedia(postViewHolder, post);
            renderAttachment(postViewHolder, post);

            postViewHolder.bodyOverlay.setVisibility(View.GONE);

            // Add annotations
            Spannable bodySpannable = MentionUtils.getAnnotatedSpannable(postViewHolder.bodyLabel, post.getBody(), post.getBodyAnnotations());
            Utils.removeLinkUnderlines(bodySpannable);

            postViewHolder.bodyLabel.setMovementMethod(new LinkTouchMovementMethod());
            postViewHolder.bodyLabel.setText(bodySpannable);
            postViewHolder.bodyOverlay.setTag(post.getId());
        }

		// Moderation results show only outside detail view; tapping them opens PostActivity for
		// this post with its last flag set to true.
		if (post.getModerationResults() != null && !mIsDetailView) {
			postViewHolder.modResult.setVisibility(View.VISIBLE);
			postViewHolder.modResult.setText(post.getModerationResults());

			postViewHolder.modResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PostActivity.start(mActivity, post.getId(), -1, -1, false, null, true);
				}
			});
		} else {
			postViewHolder.modResult.setVisibility(View.GONE);
		}

		// The trash icon wins whenever canBeDeletedBy allows it. In detail view, for someone
		// else's post, moderators see a state icon and others a flag icon. In every other case the
		// icon and divider are INVISIBLE but keep their space.
		User currentUser = CurrentUser.get(true);
		if (post.canBeDeletedBy(currentUser.getId())) {
			postViewHolder.moderateImage.setImageResource(R.drawable.icon_trash_selector);
            postViewHolder.moderateImage.setTag(position);
			postViewHolder.moderateImage.setOnClickListener(getDeleteClickListener());
			postViewHolder.moderateImage.setVisibility(View.VISIBLE);
            postViewHolder.moderateDivider.setVisibility(View.VISIBLE);
		} else if (mIsDetailView && !isSameId(post.getAuthor().getId(), currentUser.getId())) {
            postViewHolder.moderateImage.setVisibility(View.VISIBLE);
            postViewHolder.moderateDivider.setVisibility(View.VISIBLE);

            if (post.canModerate() && mModerateClickListener != null) {
                postViewHolder.moderateImage.setImageResource(post.needsModeration() ? R.drawable.icon_post_needs_moderation_state : R.drawable.post_moderation_state);
                postViewHolder.moderateImage.setTag(position);
                postViewHolder.moderateImage.setOnClickListener(mModerateClickListener);
            } else {
                postViewHolder.moderateImage.setImageResource(R.drawable.icon_flag_selector);
                postViewHolder.moderateImage.setTag(position);
                postViewHolder.moderateImage.setOnClickListener(getFlagClickListener());
            }
		} else {
			postViewHolder.moderateImage.setVisibility(View.INVISIBLE);
            postViewHolder.moderateDivider.setVisibility(View.INVISIBLE);
		}

        // These run on every bind. renderBadgeLayout gets firstRender so it clears its image only
        // when the row switched posts.
        renderBadgeLayout(postViewHolder, post, firstRender);
        renderOverlay(postViewHolder, post);
		renderHistory(postViewHolder, position);
		renderCommentInfo(postViewHolder, position);
		renderHighFive(postViewHolder, post, position);

        // Hides the row, then starts the fade-in animation after 600ms; the row becomes visible
        // only when the animation ends. The flag is cleared below whichever branch ran.
        if (mFadeInNextPost) {
            postViewHolder.view.setVisibility(View.GONE);
            final Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.media_fade_in);
            fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    postViewHolder.view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            postViewHolder.view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    postViewHolder.view.startAnimation(fadeInAnim);
                }
            }, 600);
        }
        mFadeInNextPost = false;
	}

    /**
     * In detail view only the connector lines are managed, and the two previews and the see-all
     * row are hidden. In the feed, the last two comments are previewed through a throwaway
     * CommentsAdapter whose getView fills the existing comment1 and comment2 views, and a see-all
     * row appears when there are more than two comments.
     */
    public void renderComments(PostViewHolder postViewHolder, Post post, int position) {
        if (mIsDetailView) {
            // mAllCommentsRemoved hides the connectors even while the post still reports comments.
            if (post.getCommentsCount() > 0 && !mAllCommentsRemoved) {
                postViewHolder.connector.setVisibility(View.VISIBLE);
                postViewHolder.extendedConnector.setVisibility(View.VISIBLE);
            } else {
                postViewHolder.connector.setVisibility(View.GONE);
                postViewHolder.extendedConnector.setVisibility(View.GONE);
            }

            postViewHolder.viewCommentsLayout.setVisibility(View.GONE);
            postViewHolder.comment1.setVisibility(View.GONE);
            postViewHolder.comment2.setVisibility(View.GONE);

            postViewHolder.postCommentsLayout.setPadding(0, 0, 0, 0);
        } else if (post.getCommentsCount() > 0) {
            View comment1 = postViewHolder.comment1;
            View comment2 = postViewHolder.comment2;
            View viewCommentsLayout = postViewHolder.viewCommentsLayout.findViewById(R.id.post_view_comments_layout);
            TextView viewCommentsLabel = (TextView) viewCommentsLayout.findViewById(R.id.post_view_comments_label);
            // The total count is formatted into the see-all string. The row's tag is the post id,
            // so the shared post-click listener opens this post.
            viewCommentsLabel.setText(String.format(mActivity.getString(R.string.post_see_all_comments), post.getCommentsCount()));

            viewCommentsLayout.setTag(post.getId());
            viewCommentsLayout.setOnClickListener(getPostClickListener());

            // For example, 5 comments show the see-all row and hide the extended connector, while
            // 2 comments hide the see-all row and show the extended connector.
            if (post.getCommentsCount() > 2) {
                postViewHolder.extendedConnector.setVisibility(View.GONE);
                postViewHolder.viewCommentsLayout.setVisibility(View.VISIBLE);
            } else {
                postViewHolder.extendedConnector.setVisibility(View.VISIBLE);
                postViewHolder.viewCommentsLayout.setVisibility(View.GONE);
            }

            postViewHolder.connector.setVisibility(View.VISIBLE);

            CommentsAdapter adapter = new CommentsAdapter(mActivity, post.getComments(), post, false);

            // Render the last comment
            CommentsAdapter.CommentViewHolder cvh2 = (CommentsAdapter.CommentViewHolder) comment2.getTag();
            if (cvh2 == null) {
                cvh2 = new CommentsAdapter.CommentViewHolder(comment2);
            }

            comment2.setTag(cvh2);
            comment2.setVisibility(View.VISIBLE);
            adapter.getView(adapter.getCount() - 1, comment2, null);

            // Render the second to last comment if it exists
            if (adapter.getCount() - 2 > -1) {
                CommentsAdapter.CommentViewHolder cvh1 = (CommentsAdapter.CommentViewHolder) comment1.getTag();
                if (cvh1 == null) {
                    cvh1 = new CommentsAdapter.CommentViewHolder(comment1);
                }

                comment1.setTag(cvh1);
                comment1.setVisibility(View.VISIBLE);
                adapter.getView(adapter.getCount() - 2, comment1, null);
            } else {
                comment1.setVisibility(View.GONE);
            }

            // Marks the view-comments container as rendered; the post observer clears this tag
            // before it re-renders.
            postViewHolder.viewCommentsLayout.setTag("rendered");
            postViewHolder.postCommentsLayout.setPadding(0, 0, 0, DimHelper.get().convertDPToPixels(5));
        } else {
            postViewHolder.extendedConnector.setVisibility(View.GONE);
            postViewHolder.postCommentsLayout.setPadding(0, 0, 0, 0);
            postViewHolder.connector.setVisibility(View.GONE);
            postViewHolder.viewCommentsLayout.setVisibility(View.GONE);
            postViewHolder.comment1.setVisibility(View.GONE);
            postViewHolder.comment2.setVisibility(View.GONE);
        }
    }

	/**
	 * Shows the points received on the ribbon and decides what a ribbon tap does. The author gets
	 * reward history, a user who can give this post 10 points gets the amount bubbles, and anyone
	 * else gets a dialog explaining why not. Nothing is attached when there is no current user.
	 */
	public void renderPoints(final PostViewHolder postViewHolder, final Post post, int position) {
		postViewHolder.ribbonLabel.setText(post.getPointsReceived().toString());
        postViewHolder.ribbonLabel.setTag(position);

		final User currentUser = CurrentUser.get(true);
		if (currentUser != null) {
			if (currentUser.getId().equals(post.getAuthor().getId())) {
				postViewHolder.ribbonLabel.setOnClickListener(getHistoryClickListener());
			} else {
				// The bubbles are wired only when the 10 amount passes both the post's and the
				// user's check. Each bubble is then enabled by its own pair of checks.
				if (post.canReward(10) && currentUser.canReward(10)) {
					View.OnClickListener bubbleClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            // Ignored while an earlier reward is pending. The amount is parsed
                            // from the tapped bubble's text, so each bubble label must be a plain
                            // integer such as "30".
                            if (mRewardInProgress <= 0) {
                                try {
                                    // Transparent ribbon text with the spinner shown keeps the
                                    // ribbon's size while the request runs. The response listener
                                    // restores white text and hides the spinner.
                                    postViewHolder.ribbonLabel.setTextColor(mActivity.getResources().getColor(android.R.color.transparent));
                                    postViewHolder.ribbonLoadingIndicator.setVisibility(View.VISIBLE);

                                    PointReward reward = new PointReward();
                                    int points = Integer.parseInt(((TextView) v).getText().toString());

                                    // Set before the request so the response listener can pass it
                                    // to unfadePost; a parse or request failure resets it to 0.
                                    mRewardInProgress = points;
                                    reward.setAmount(points);

                                    PostController.reward(getPostResponseListener(postViewHolder, post), post.getId(), reward);

                                    // The bubbles hide at once, while the dimming overlay stays
                                    // until the response lifts it with unfadePost.
                                    hidePointBubbles(postViewHolder, points);
                                } catch(Exception e) {
                                    mRewardInProgress = 0;
                                    showGenericError();
                                }
                            }
						}
					};

					// Each amount is enabled and coloured on its own; for example, if
					// canReward(40) is false for the post or the user, the 40 bubble is disabled
					// and drawn grey.
					int enabledColor = getContext().getResources().getColor(R.color.spire_blue);
                    int disabledColor = getContext().getResources().getColor(R.color.grey_bb);
					boolean enabled;

					enabled = post.canReward(10) && currentUser.canReward(10);
					postViewHolder.pointBubble10Label.setOnClickListener(bubbleClickListener);
					postViewHolder.pointBubble10Label.setEnabled(enabled);
					postViewHolder.pointBubble10Label.setTextColor(enabled ? enabledColor : disabledColor);

					enabled = post.canReward(20) && currentUser.canReward(20);
					postViewHolder.pointBubble20Label.setOnClickListener(bubbleClickListener);
					postViewHolder.pointBubble20Label.setEnabled(enabled);
					postViewHolder.pointBubble20Label.setTextColor(enabled ? enabledColor : disabledColor);

					enabled = post.canReward(30) && currentUser.canReward(30);
					postViewHolder.pointBubble30Label.setOnClickListener(bubbleClickListener);
					postViewHolder.pointBubble30Label.setEnabled(enabled);
					postViewHolder.pointBubble30Label.setTextColor(enabled ? enabledColor : disabledColor);

					enabled = post.canReward(40) && currentUser.canReward(40);
					postViewHolder.pointBubble40Label.setOnClickListener(bubbleClickListener);
					postViewHolder.pointBubble40Label.setEnabled(enabled);
					postViewHolder.pointBubble40Label.setTextColor(enabled ? enabledColor : disabledColor);

					enabled = post.canReward(50) && currentUser.canReward(50);
					postViewHolder.pointBubble50Label.setOnClickListener(bubbleClickListener);
					postViewHolder.pointBubble50Label.setEnabled(enabled);
					postViewHolder.pointBubble50Label.setTextColor(enabled ? enabledColor : disabledColor);
					
					// The ribbon toggles. While the bubbles are visible a tap hides them and lifts
					// the overlay without changing the count; otherwise it shows them.
					postViewHolder.ribbonLabel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (postViewHolder.pointBubblesLayout.getVisibility() == View.VISIBLE) {
								hidePointBubbles(postViewHolder, 0);
                                unfadePost(postViewHolder, 0);
							} else {
								showPointBubbles(postViewHolder, post);
							}
						}							
					});
				} else {
					// Explains why no bubbles are offered. The checks run in order, so having
					// under 10 giveable points takes precedence. The author-level message names
					// the author's first name with a fixed 50 points. A failed lookup, such as a
					// missing reward-points record, shows the generic error.
					postViewHolder.ribbonLabel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
                                if (currentUser.getRewardPoints().getGiveableToday() < 10) {
                                    showOutOfPointsDialog();
                                } else if (post.getPointsFromMe() > 40) {
                                    // Dialog if this post already got the most points from me
                                    Utils.showLkDialog(mActivity, mActivity.getString(R.string.posts_adapter_dialog_share_love), mActivity.getString(R.string.posts_adapter_dialog_given_points));
                                } else if (post.getAuthor().getKrazePoints().getFromMeToday() > 40) {
                                    // Dialog if the author already got the most points from me today
                                    Utils.showLkDialog(mActivity, mActivity.getString(R.string.posts_adapter_dialog_share_love), String.format("You've already given %s 50 points today.", post.getAuthor().getFirstName()));
                                }
							} catch (Exception e) {
								showGenericError();
							}
						}
					});
				}
			}
		}
	}

    /**
     * The old media bitmap is recycled only when the view's tag is set. renderMedia sets that tag
     * only on views given a media preview, so views without one are never recycled here. The image
     * is then cleared, and the preview is either loaded or the view hidden.
     */
    public void renderMedia(final PostViewHolder postViewHolder, final Post post) {
        try {
            BitmapDrawable bitmap = (BitmapDrawable)postViewHolder.postMediaImage.getDrawable();

            if (bitmap != null && postViewHolder.postMediaImage.getTag() != null) {
                bitmap.getBitmap().recycle();
            }
        } catch (Exception e) {
            LkLog.d("RenderMedia", "Error recycling bitmap");
        }

        postViewHolder.postMediaImage.setImageBitmap(null);

        // The tag holds the large image URL that the media click listener opens full screen, while
        // the preview URL is what gets loaded here.
        if (post.getMedia().getPreview() != null) {
            postViewHolder.postMediaImage.getLayoutParams().height = mMediaHeightPixels;
            postViewHolder.postMediaImage.setVisibility(View.VISIBLE);
            postViewHolder.postMediaImage.setTag(post.getMedia().getLarge());

            try {
                ImageLoadable loadable = new ImageLoadable(post.getMedia().getPreview(), postViewHolder.postMediaImage, 0, false, true);
                loadable.setCacheUsage(false);
                loadable.setUseDelayQueue(mIsScrolling);
                loadable.requireTag();
                mImageLoader.displayImageLoadable(loadable);
            } catch (Exception e) {
                postViewHolder.postMediaImage.setImageBitmap(null);
            }

            postViewHolder.postMediaImage.setOnClickListener(getMediaClickListener());
        } else {
            postViewHolder.postMediaImage.setOnClickListener(null);
            postViewHolder.postMediaImage.setVisibility(View.GONE);
            postViewHolder.postMediaImage.setTag(null);
        }
    }

	/**
	 * The attachment shows only when it has a title. Its tag holds the link URL that the
	 * attachment listener opens with ACTION_VIEW, and the thumbnail's tag holds the image URL
	 * before loading starts.
	 */
	public void renderAttachment(final PostViewHolder postViewHolder, final Post post) {
		if (post.getAttachment() == null || post.getAttachment().getTitle() == null) {
			postViewHolder.attachment.setVisibility(View.GONE);
			postViewHolder.attachment.setOnClickListener(null);
		} else {
			postViewHolder.attachmentThumbImage.setTag(post.getAttachment().getImageUrl());
			mImageLoader.displayImageLoadable(new ImageLoadable(post.getAttachment().getImageUrl(), postViewHolder.attachmentThumbImage, 0, false, true));

			postViewHolder.attachment.setVisibility(View.VISIBLE);
			postViewHolder.attachment.setTag(post.getAttachment().getUrl());
			postViewHolder.attachment.setOnClickListener(getAttachmentClickListener());

			postViewHolder.attachmentTitleLabel.setText(post.getAttachment().getTitle());
			postViewHolder.attachmentDescriptionLabel.setText(post.getAttachment().getDescription());
		}
	}

    /**
     * Shows a badge card when the post has a badge slug. The title and description both open the
     * challenge list, and the badge image opens BadgeActivity. The image is cleared before the
     * download only when fadeIn is true, which renderPost passes as firstRender, so refreshing the
     * same post keeps the current image while the download runs again.
     */
    public void renderBadgeLayout(final PostViewHolder postViewHolder, final Post post, boolean fadeIn) {
        if (Utils.hasNoValue(post.getBadgeSlug())) {
            postViewHolder.badgeLayout.setVisibility(View.GONE);
            postViewHolder.badgeDivider.setVisibility(View.GONE);
            postViewHolder.badgeImage.setImageBitmap(null);
        } else {
            postViewHolder.badgeLayout.setVisibility(View.VISIBLE);
            postViewHolder.badgeDivider.setVisibility(View.VISIBLE);
            postViewHolder.badgeLayout.setTag(post.getBadgeSlug());

            if (fadeIn) {
                postViewHolder.badgeImage.setImageBitmap(null);
            }

            postViewHolder.badgeTitleLabel.setText(post.getChallengeTitle());
            postViewHolder.badgeTitleLabel.setOnClickListener(getChallengeClickListener(post));

            User currentUser = CurrentUser.get(true);
            // The description is worded as the current user's own badge, or as the author's badge
            // with the author's first name formatted in.
            if (isSameId(post.getAuthor().getId(), currentUser.getId())) {
                postViewHolder.badgeDescLabel.setText(mActivity.getString(R.string.post_badge_desc_me));
            } else {
                postViewHolder.badgeDescLabel.setText(String.format(mActivity.getString(R.string.post_badge_desc_user), post.getAuthor().getFirstName()));
            }

            postViewHolder.badgeDescLabel.setOnClickListener(getChallengeClickListener(post));

            if (post.getBadgeImage() != null && !Utils.hasNoValue(post.getBadgeImage().getMediumUrl())) {
                Utils.downloadBitmap(post.getBadgeImage().getMediumUrl(), postViewHolder.badgeImage, fadeIn);
                postViewHolder.badgeImage.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                BadgeActivity.start(mActivity, post.getBadgeSlug(), post.getAuthor().getId(), post.getAuthor().getFirstName());
                            }
                        }
                );
            }
        }
    }

    /**
     * commentImage is tagged with the post id, not the position, because the post-click listener
     * reads an id.
     */
    public void renderCommentInfo(final PostViewHolder postViewHolder, int position) {
		final Post post = getItem(position);

		postViewHolder.commentImage.setSelected(post.getCommentedByMe());
		postViewHolder.commentImage.setTag(post.getId());

        if (!isIndividualPost()) {
            postViewHolder.commentImage.setOnClickListener(getPostClickListener());
        }
	}

	public void renderHistory(final PostViewHolder postViewHolder, int position) {
		final Post post = getItem(position);

		// History
		postViewHolder.rewardHistoryLabel.setText("(" + post.getRewardsCount() + ")");
		// Selected when this user has given the post any points. The position tag serves the
		// shared history listener.
		postViewHolder.rewardHistoryLabel.setSelected(post.getPointsFromMe() > 0);
		postViewHolder.rewardHistoryLabel.setTag(position);
		postViewHolder.rewardHistoryLabel.setOnClickListener(getHistoryClickListener());
	}

	/**
	 * The high-five count label and the icon both carry the position. The icon's selected state
	 * mirrors whether this user has high-fived the post.
	 */
	public void renderHighFive(final PostViewHolder postViewHolder, final Post post, int position) {
		// High Five History
		postViewHolder.highFiveHistoryLabel.setText("(" + post.getHighFivesCount() + ")");
		postViewHolder.highFiveHistoryLabel.setTag(position);
		postViewHolder.highFiveHistoryLabel.setOnClickListener(getHistoryHighFiveClickListener());

		// High Five
		postViewHolder.highfiveImage.setSelected(post.getHighFivedByMe());
		postViewHolder.highfiveImage.setTag(position);
		postViewHolder.highfiveImage.setOnClickListener(getHighFiveClickListener());
	}

    /**
     * In select mode the card gets a clickable overlay carrying the Post and a blue shadow.
     * Otherwise the overlay is INVISIBLE, and the shadow is blue only during moderation in detail
     * view.
     */
    private void renderOverlay(final PostViewHolder pvh, final Post post) {
        if (mIsSelectMode) {
            pvh.overlay.setVisibility(View.VISIBLE);
            pvh.overlay.setClickable(true);
            pvh.overlay.setTag(post);
            pvh.overlay.setOnClickListener(mOverlayClickListener);

            // Before API 11, the overlay is measured and laid out by hand whenever the card is
            // measured: it is sized to the shadow layout minus 4dp on each side and offset by that
            // margin.
            if (Build.VERSION.SDK_INT < 11) {
                pvh.postLayout.setOnMeasureListener(
                        new ListenableFrameLayout.OnMeasureListener() {
                            @Override
                            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                                int margin = DimHelper.get().convertDPToPixels(4);

                                pvh.overlay.measure(
                                        View.MeasureSpec.makeMeasureSpec(pvh.shadowLayout.getMeasuredWidth() - margin * 2, View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(pvh.shadowLayout.getMeasuredHeight() - margin * 2, View.MeasureSpec.EXACTLY)
                                );

                                pvh.overlay.layout(
                                        pvh.overlay.getLeft() + margin,
                                        pvh.overlay.getTop() + margin,
                                        pvh.overlay.getLeft() + pvh.overlay.getMeasuredWidth(),
                                        pvh.overlay.getTop() + pvh.overlay.getMeasuredHeight()
                                );
                            }
                        }
                );
            }

            Utils.setBackgroundResource(pvh.shadowLayout, R.drawable.rect_shadow_lkblue);
        } else if (mModerationInProgress && mIsDetailView) {
            pvh.overlay.setVisibility(View.INVISIBLE);
            Utils.setBackgroundResource(pvh.shadowLayout, R.drawable.rect_shadow_lkblue);
        } else {
            pvh.overlay.setVisibility(View.INVISIBLE);
            Utils.setBackgroundResource(pvh.shadowLayout, R.drawable.rect_shadow);
        }
    }
	
	/**
	 * Opens PostActivity for the id in the tag with startActivityForResult and UPDATE_POST, so the
	 * host activity gets a result when the post screen returns. A tag that is not an Integer leads
	 * to the generic error.
	 */
	private View.OnClickListener getPostClickListener() {
		if (mPostClickListener == null) {
			mPostClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						int postId = (Integer)v.getTag();
						Intent postActivityIntent = PostActivity.getStartIntent(mActivity, postId, -1, -1, false, null, false);
						mActivity.startActivityForResult(postActivityIntent, UPDATE_POST);
					} catch (Exception e) {
						showGenericError();
					}
				}
			};	
		}
		
		return mPostClickListener;
	}
	
	/**
	 * The author label and profile image are tagged with the position, and the post is looked up
	 * when tapped.
	 */
	private View.OnClickListener getAuthorClickListener() {
		if (mAuthorClickListener == null) {
			mAuthorClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						Post curPost = getItem((Integer)v.getTag());
						showUserProfile(curPost.getAuthor());
					} catch (Exception e) {
						showGenericError();
					}
				}				
			};			
		}
		
		return mAuthorClickListener;
	}

	private View.OnClickListener getRecipientClickListener() {
		if (mRecipientClickListener == null) {
			mRecipientClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						Post curPost = getItem((Integer)v.getTag());
						showUserProfile(curPost.getRecipient());
					} catch (Exception e) {
						showGenericError();
					}
				}
			};
		}

		return mRecipientClickListener;
	}

	private View.OnClickListener getAttachmentClickListener() {
		if (mAttachmentClickListener == null) {
			mAttachmentClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString())));
					} catch (Exception e) {
						showGenericError();
					}					
				}				
			};			
		}
		
		return mAttachmentClickListener;		
	}

	/**
	 * Built fresh on each call because it captures the post, unlike the shared listeners, which
	 * read tags.
	 */
	private View.OnClickListener getChallengeClickListener(final Post post) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Intent challengeIntent = ChallengePostsActivity.getStartIntent(mActivity, post.getChallengeId());
				mActivity.startActivityForResult(challengeIntent, 1);
			}
		};
	}
	
	/**
	 * Flips the high-fived state and count on the post at once, sends the matching request, and
	 * notifies observers so the rows re-render. mHighFiveInProgress ignores further high-five taps
	 * anywhere in the list until the response clears it. For example, with 5 high fives and not
	 * yet high-fived, a tap shows 6 and selects the icon.
	 */
	private View.OnClickListener getHighFiveClickListener() {
		if (mHighFiveClickListener == null) {
			mHighFiveClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (!mHighFiveInProgress) {
						mHighFiveInProgress = true;
						
						try {
							Post curPost = getItem((Integer)v.getTag());
	
							if (curPost.getHighFivedByMe()) {
								curPost.setHighFivedByMe(false);
								curPost.setHighFivesCount(curPost.getHighFivesCount() - 1);
	
								PostController.unHighFive(getPostResponseListener(curPost), curPost.getId());
							} else {
								curPost.setHighFivedByMe(true);
								curPost.setHighFivesCount(curPost.getHighFivesCount() + 1);
	
								PostController.highFive(getPostResponseListener(curPost), curPost.getId());
							}

                            curPost.notifyObservers();
						} catch (Exception e) {
							mHighFiveInProgress = false;
							showGenericError();
						}
					}						
				}				
			};
		}

		return mHighFiveClickListener;
	}

	private View.OnClickListener getHistoryHighFiveClickListener() {
		if (mHistoryHighFiveClickListener == null) {
			mHistoryHighFiveClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						Post curPost = getItem((Integer)v.getTag());

						HistoryActivity.start(mActivity, -1, null, "high_fives", -1, curPost.getId(), curPost.getType());							
					} catch (Exception e) {
						showGenericError();
					}					
				}				
			};
		}
		
		return mHistoryHighFiveClickListener;
	}

	/**
	 * Shared by the reward history label and, on the user's own accomplishment, the ribbon; both
	 * are tagged with a position.
	 */
	private View.OnClickListener getHistoryClickListener() {
		if (mHistoryClickListener == null) {
			mHistoryClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						Post curPost = getItem((Integer)v.getTag());

                        HistoryActivity.start(mActivity, -1, null, "point_rewards", -1, curPost.getId(), curPost.getType());
					} catch (Exception e) {
						showGenericError();
					}					
				}				
			};
		}
		
		return mHistoryClickListener;
	}

	private View.OnClickListener getMediaClickListener() {
		if (mMediaClickListener == null) {
			mMediaClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						FullScreenImageActivity.start(v.getContext(), v.getTag().toString());
					} catch (Exception e) {
						showGenericError();
					}
				}				
			};
		}
		
		return mMediaClickListener;
	}

	/**
	 * Asks for confirmation first. The request runs only from the positive button and only when no
	 * delete or flag is pending. On success the single-post screen returns RESULT_OK with the id
	 * under RESULT_POST_ID and finishes, while a list removes the item; in both cases the post is
	 * removed from PostManager.
	 */
	private View.OnClickListener getDeleteClickListener() {
		if (mDeleteClickListener == null) {
			mDeleteClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
					adb.setTitle(mActivity.getString(R.string.posts_adapter_dialog_delete_post_title));
					adb.setMessage(mActivity.getString(R.string.posts_adapter_dialog_delete_post_desc));

					adb.setNegativeButton(mActivity.getString(R.string.generic_cancel), null);

					adb.setPositiveButton(mActivity.getString(R.string.posts_adapter_dialog_delete_post), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!mDeleteInProgress) {
								mDeleteInProgress = true;
								
								try {
									// The position is read from the icon's tag when the dialog
									// button is pressed, not when the icon was tapped.
									final Post post = getItem((Integer)v.getTag());

									PostController.delete(new ApiHttpManager.ResponseListener<PostResponse>(mActivity) {
										@Override
										public void onDataUpdate(ApiResponse<PostResponse> res) {
											mDeleteInProgress = false;

											if (res.isSuccessful()) {
                                                if (isIndividualPost()) {
                                                    Utils.makeCenterToast(mActivity, mActivity.getString(R.string.posts_adapter_post_deleted));

                                                    Intent removalIntent = new Intent();
                                                    removalIntent.putExtra(RESULT_POST_ID, post.getId());
                                                    mActivity.setResult(Activity.RESULT_OK, removalIntent);
                                                    mActivity.finish();
                                                } else {
                                                    remove(post);
                                                }

												PostManager.removePost(post);
											} else {
                                                Utils.makeCenterToast(mActivity, mActivity.getString(R.string.posts_adapter_error_deleting));
                                            }
										}								
									}, post.getId());								
								} catch (Exception e) {
									mDeleteInProgress = false;

                                    showGenericError();
								}
							}
						}
					});
					
					adb.show();		
				}				
			};
		}
		
		return mDeleteClickListener;	
	}

	/**
	 * Uses the same confirmation and guard as delete and shares mDeleteInProgress, so a flag and a
	 * delete cannot be in flight together. The result is only reported in a toast.
	 */
	private View.OnClickListener getFlagClickListener() {
		if (mFlagClickListener == null) {
			mFlagClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
					adb.setTitle(mActivity.getString(R.string.posts_adapter_dialog_flag_post_title));
					adb.setMessage(mActivity.getString(R.string.posts_adapter_dialog_flag_post_desc));

					adb.setNegativeButton(mActivity.getString(R.string.generic_cancel), null);

					adb.setPositiveButton(mActivity.getString(R.string.posts_adapter_dialog_flag_post), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!mDeleteInProgress) {
								mDeleteInProgress = true;

								try {
									final Post post = getItem((Integer)v.getTag());

									PostController.flag(new ApiHttpManager.ResponseListener<PostResponse>(mActivity) {
										@Override
										public void onDataUpdate(ApiResponse<PostResponse> res) {
											mDeleteInProgress = false;

											if (res.isSuccessful()) {
                                                Utils.makeCenterToast(mActivity, mActivity.getString(R.string.posts_adapter_post_flagged));
											} else {
                                                Utils.makeCenterToast(mActivity, mActivity.getString(R.string.posts_adapter_error_flagging));
                                            }
										}
									}, post.getId());
								} catch (Exception e) {
									mDeleteInProgress = false;

									showGenericError();
								}
							}
						}
					});

					adb.show();		
				}				
			};
		}
		
		return mFlagClickListener;	
	}
		
	/**
	 * High-five requests pass no holder, so the ribbon restore in the response listener is skipped
	 * for them.
	 */
	private ApiHttpManager.ResponseListener<PostResponse> getPostResponseListener(final Post post) {
        return getPostResponseListener(null, post);
    }

    /**
     * Handles both high-five and reward responses for one post. On success it detects a reward by
     * comparing pointsFromMe before and after, records the difference on the current user, may
     * show the out-of-points dialog, lifts the overlay, then merges the server copy into the local
     * post. Errors roll back a pending high five and refresh the current user. In every case both
     * in-progress flags are cleared.
     */
    private ApiHttpManager.ResponseListener<PostResponse> getPostResponseListener(final PostViewHolder postViewHolder, final Post post) {
        return new ApiHttpManager.ResponseListener<PostResponse>(mActivity) {
            @Override
            public void onDataUpdate(ApiResponse<PostResponse> res) {

                if (res.isSuccessful() && res.getData() != null) {
                    Post updatedPost = res.getData().getPost();
					
					// Compared before merge is called, while the local post still holds its
					// pre-request value; for example 10 locally and 30 from the server records 20
					// points given.
					if (updatedPost.getPointsFromMe() > post.getPointsFromMe()) {
						// Just gave points
						CurrentUser.get(true).recordPointsGiven(updatedPost.getPointsFromMe() - post.getPointsFromMe());
						
						if (CurrentUser.get(true).getRewardPoints().getGiveableToday() < 10) {
							showOutOfPointsDialog();
						}

                        // mRewardInProgress still holds the requested amount here, since it is
                        // reset only at the end of this method, so the overlay count drops by that
                        // amount.
                        unfadePost(postViewHolder, mRewardInProgress);
					}

                    post.merge(updatedPost);
                } else {
					if (res.getData() != null && res.getData().getError() != null) {
                        // Undoes the earlier toggle: after flipping the flag back, the count moves
                        // toward the restored state. For example, toggled on at a count of 6, the
                        // failure flips it off and adds −1, returning to 5. This runs only when
                        // the error payload is present.
                        if (mHighFiveInProgress) {
                            post.setHighFivedByMe(!post.getHighFivedByMe());
                            post.setHighFivesCount(post.getHighFivesCount() + (post.getHighFivedByMe() ? 1 : -1));

                            post.notifyObservers();
                        }


						Utils.makeCenterToast(mActivity, res.getData().getError().getMessage());
						
						// Refresh the current user after an error
						CurrentUser.refresh();
					}
				}

                if (postViewHolder != null) {
                    postViewHolder.ribbonLabel.setTextColor(mActivity.getResources().getColor(R.color.white));
                    postViewHolder.ribbonLoadingIndicator.setVisibility(View.GONE);
                }

                mRewardInProgress = 0;
				mHighFiveInProgress = false;
            }

			@Override
			public void onNoResponse() {
				super.onNoResponse();

                if (mHighFiveInProgress) {
                    post.setHighFivedByMe(!post.getHighFivedByMe());
                    post.setHighFivesCount(post.getHighFivesCount() + (post.getHighFivedByMe() ? 1 : -1));

                    post.notifyObservers();
                }

                mRewardInProgress = 0;
                mHighFiveInProgress = false;

                if (postViewHolder != null) {
                    postViewHolder.ribbonLabel.setTextColor(mActivity.getResources().getColor(R.color.white));
                    postViewHolder.ribbonLoadingIndicator.setVisibility(View.GONE);
                }
			}
		};
	}

	/**
	 * Holds every subview of one post row, looked up once when the row is created. The holder is
	 * stored as the row's tag and lasts as long as the view is recycled. position is -1 until the
	 * first render and is updated on each bind.
	 */
	public static class PostViewHolder {
        protected int position = -1;

		/**
		 * Also the view that renderPost hides and fades in for fadeInPost.
		 */
		protected final View view; //Include outer layout reference for updating later

        protected final ViewGroup header;
        protected final ViewGroup footer;
        protected final LinearLayout postCommentsLayout;
        protected final ListenableFrameLayout postLayout;
        /**
         * postShadowLayout and shadowLayout are both looked up by the id post_shadow_layout;
         * renderOverlay reads shadowLayout.
         */
        protected final LinearLayout postShadowLayout;

        protected final View connector;
        protected final View extendedConnector;

		protected final RoundedImageView profileImageImage;
		protected final TextView authorLabel;
        protected final TextView recipientLabel;
		protected final TextView timestampLabel;

        /**
         * Besides the team icon, its tag holds the id of the bound post, which renderPost compares
         * to detect a first render.
         */
        protected final ImageView teamIconImage;
        protected final TextView teamNameLabel;

		protected final ImageView privacyIconImage;
		protected final TextView privacyLevelLabel;

		protected final TextView ribbonLabel;
        protected final ProgressBar ribbonLoadingIndicator;

        protected final RelativeLayout pointBubblesLayout;
		protected final TextView pointBubble10Label;
		protected final TextView pointBubble20Label;
		protected final TextView pointBubble30Label;
		protected final TextView pointBubble40Label;
		protected final TextView pointBubble50Label;

		protected final ImageView postMediaImage;
        protected final TextView bodyLabel;
        protected final View bodyOverlay;

		protected final TextView highFiveHistoryLabel;
		protected final TextView rewardHistoryLabel;
		protected final ImageView moderateImage;
		protected final ImageView commentImage;
		protected final ImageView highfiveImage;
        protected final View moderateDivider;

		protected final TextView challengeTitleLabel;

		protected final View attachment;
		protected final ImageView attachmentThumbImage;
		protected final TextView attachmentTitleLabel;
		protected final TextView attachmentDescriptionLabel;

        protected final View badgeLayout;
        protected final View badgeDivider;
        protected final OptimizedImageView badgeImage;
        protected final TextView badgeTitleLabel;
        protected final TextView badgeDescLabel;

        protected final View overlay;
        /**
         * Dims the card while the bubbles are shown. It is sized in fadePost and set GONE on every
         * bind.
         */
        protected final View pointOverlay;

        protected final View shadowLayout;

        /**
         * Tagged "rendered" by renderComments and reset to null by the post observer.
         */
        protected final View viewCommentsLayout;
        protected final View comment1;
        protected final View comment2;

		protected final TextView modResult;

		/**
		 * Looks up each subview by id within the row. An id the layout lacks leaves that field
		 * null, which renderPost checks for postMediaImage.
		 */
		public PostViewHolder(View v) {
            this.view = v;

            header = (ViewGroup)v.findViewById(R.id.post_header_layout);
            footer = (ViewGroup)v.findViewById(R.id.post_footer_label);
            postCommentsLayout = (LinearLayout)v.findViewById(R.id.post_comments_layout);
            postLayout = (ListenableFrameLayout)v.findViewById(R.id.post_layout);
            postShadowLayout = (LinearLayout)v.findViewById(R.id.post_shadow_layout);

            connector = v.findViewById(R.id.post_connector);
            extendedConnector = v.findViewById(R.id.post_extended_connector);

			profileImageImage = (RoundedImageView) v.findViewById(R.id.post_profile_image);
			authorLabel = (TextView) v.findViewById(R.id.post_author_label);
            recipientLabel = (TextView) v.findViewById(R.id.post_recipient_label);
			timestampLabel = (TextView) v.findViewById(R.id.post_timestamp_label);

            teamIconImage = (ImageView) v.findViewById(R.id.post_team_icon_image);
            teamNameLabel = (TextView) v.findViewById(R.id.post_team_name_image);

			privacyIconImage = (ImageView) v.findViewById(R.id.post_privacy_icon_image);
			privacyLevelLabel = (TextView) v.findViewById(R.id.post_privacy_level_label);

			ribbonLabel = (TextView) v.findViewById(R.id.post_ribbon_label);
            ribbonLoadingIndicator = (ProgressBar) v.findViewById(R.id.post_ribbon_loading_spinner);

            pointBubblesLayout = (RelativeLayout)v.findViewById(R.id.post_point_bubbles_layout);
			pointBubble10Label = (TextView) v.findViewById(R.id.post_point_bubble_10);
			pointBubble20Label = (TextView) v.findViewById(R.id.post_point_bubble_20);
			pointBubble30Label = (TextView) v.findViewById(R.id.post_point_bubble_30);
			pointBubble40Label = (TextView) v.findViewById(R.id.post_point_bubble_40);
			pointBubble50Label = (TextView) v.findViewById(R.id.post_point_bubble_50);

			postMediaImage = (ImageView) v.findViewById(R.id.post_media_image);
            bodyLabel = (TextView) v.findViewById(R.id.post_body_text_label);
            bodyOverlay = v.findViewById(R.id.post_body_overlay);

			highFiveHistoryLabel = (TextView) v.findViewById(R.id.post_high_five_history_label);
			rewardHistoryLabel = (TextView) v.findViewById(R.id.post_reward_history_label);
			moderateImage = (ImageView) v.findViewById(R.id.post_moderate_image);
			commentImage = (ImageView) v.findViewById(R.id.post_comment_image);
			highfiveImage = (ImageView) v.findViewById(R.id.post_high_five_image);
            moderateDivider = v.findViewById(R.id.postModerateDivider);

			challengeTitleLabel = (TextView) v.findViewById(R.id.post_challenge_title_label);

			attachment = v.findViewById(R.id.post_attachment_layout);
			attachmentThumbImage = (ImageView)v.findViewById(R.id.post_attachment_thumb);
			attachmentTitleLabel = (TextView)v.findViewById(R.id.post_attachment_title_label);
			attachmentDescriptionLabel = (TextView)v.findViewById(R.id.post_attachment_desc_label);

            badgeLayout = v.findViewById(R.id.post_badge_layout);
            badgeDivider = v.findViewById(R.id.post_badge_divider);
            badgeImage = (OptimizedImageView)v.findViewById(R.id.post_badge_image);
            badgeTitleLabel = (TextView)v.findViewById(R.id.post_badge_title_label);
            badgeDescLabel = (TextView)v.findViewById(R.id.post_badge_desc_label);

            overlay = v.findViewById(R.id.post_overlay);
            pointOverlay = v.findViewById(R.id.post_point_overlay_layout);

            shadowLayout = v.findViewById(R.id.post_shadow_layout);

            viewCommentsLayout = v.findViewById(R.id.postViewComments);
            comment1 = v.findViewById(R.id.post_comment_1);
            comment2 = v.findViewById(R.id.post_comment_2);

            modResult = (TextView) v.findViewById(R.id.post_mod_result);
		}
	}
}
