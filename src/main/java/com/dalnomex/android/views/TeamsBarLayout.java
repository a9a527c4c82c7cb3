package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnomex.android.DimHelper;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.R;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.fragments.TeamsFragment;
import com.dalnomex.android.lazylist.ImageLoadable;

import fr.castorflex.android.flipimageview.library.FlipImageView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;

/**
 * Teams bar with a label and small icons for the teams,
 *   filled from the end of the team list as far as the width allows
 */
public class TeamsBarLayout extends RelativeLayout {

    /**
     * Icons are packed in "39 dp per icon" units by getMaxIconCount; this size is not read there.
     */
    private final int SMALL_ICON_SIZE_DP = 30;

    private final int INITIAL_FLIP_DELAY = 1000;
    private final int FLIP_DELAY = 8000;
    private final int FLIP_REVERSE_DELAY = 2000;
    private final int FLIP_DURATION = 500;
    private final int FLIP_STAGGER = 100;

    private Context mContext;
    private RelativeLayout mTeamBarLayout;
    private LinearLayout mTeamsSmallIconsLayout;
    private TextView mTeamsBarLabel;
    private int mIconSizePixels = 0;
    private List<Team> mTeams;

    private boolean mListLoaded = false;

    private ArrayList<FlipImageView> mUnreadIconViews = new ArrayList<FlipImageView>();
    volatile int mLoadCount = 0;
    private boolean mAnimationsStarted = false;

    public TeamsBarLayout(Context context) {
        super(context);
        initViews(context);
    }

    public TeamsBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TeamsBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void setLabelText(String labelText) {
        mTeamsBarLabel.setText(labelText);
    }

    /**
     * Rebuilds the bar from scratch. A null list only clears it and leaves mListLoaded unchanged.
     */
    public void setTeams(List<Team> teams) {
        clearTeams();
        mTeams = teams;

        if(teams != null) {

            int maxIcons = getMaxIconCount();
            Team team;
            // Walks backwards, so the last teams in the list get icons and the first ones are
            // dropped when space runs out.
            for (int i = teams.size() - 1; i >= 0; i -= 1) {
                team = teams.get(i);
                // Checked before adding, so the bar never holds more than maxIcons. A zero or
                // negative count adds nothing.
                if (mTeamsSmallIconsLayout.getChildCount() >= maxIcons) {
                    break;
                }
                addTeam(team);
            }

            // Only the first fill passes true as the last ImageLoadable argument for every icon.
            // Later fills pass it only for unread teams.
            mListLoaded = true;
        }
    }
    public void refreshTeams() {
        setTeams(mTeams);
    }

    public void refreshTeam(int teamId) {
    }

    /**
     * Resetting the count and the started flag lets the next setTeams start a fresh set of flip
     * animations.
     */
    public void clearTeams() {
        mUnreadIconViews.clear();
        mTeamsSmallIconsLayout.removeAllViews();
        mLoadCount = 0;
        mAnimationsStarted = false;
    }

    private void initViews(Context context) {
        mContext = context;
        mTeamBarLayout = (RelativeLayout) View.inflate(context, R.layout.teams_team_bar, this);
        mTeamsSmallIconsLayout = (LinearLayout) mTeamBarLayout.findViewById(R.id.teams_small_icons_layout);
        mTeamsBarLabel = (TextView) mTeamBarLayout.findViewById(R.id.teams_my_teams_label);
    }

    private void addTeam(final Team team) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        RelativeLayout smallIconLayout = (RelativeLayout) inflater.inflate(R.layout.teams_small_icon, mTeamsSmallIconsLayout, false);
        final FlipImageView smallIconIV = (FlipImageView) smallIconLayout.findViewById(R.id.teams_small_icon_image);
        smallIconIV.setCornerRadius(DimHelper.get().convertDPToPixels(16));
        smallIconIV.setBorderWidth(DimHelper.get().convertDPToPixels(1));
        smallIconIV.setBorderColor(mContext.getResources().getColor(R.color.grey_d8));
        mTeamsSmallIconsLayout.addView(smallIconLayout);

        final boolean unread = team.getMyMembership() != null &&
                team.getMyMembership().getUnreadCount() != null &&
                team.getMyMembership().getUnreadCount() > 0;

        // team.getIcon() is dereferenced without a check, so every team needs an icon.
        ImageLoadable imageLoadable = new ImageLoadable(team.getIcon().getSmallUrl(), smallIconIV, 0, false, !mListLoaded || unread);
        imageLoadable.setCacheSetId(TeamsFragment.class.getName());
        imageLoadable.setOnLoadListener(new ImageLoadable.OnLoadListener() {
            @Override
            public boolean onLoad(final Bitmap bitmap) {
                // Counts every load, read or unread. startFlipAnimations compares this count
                // against the number of icons shown.
                mLoadCount++;
                if (unread) {
                    mUnreadIconViews.add(smallIconIV);
                    View notifyView = inflater.inflate(R.layout.team_flipped_notification);
                    int countNum = team.getMyMembership().getUnreadCount();
                    // Counts of 100 or more are capped, so 150 shows "99+" and 99 shows "99".
                    String countString = countNum < 100 ? String.valueOf(countNum) : "99+";
                    TextView countLabel = (TextView) notifyView.findViewById(R.id.team_flipped_notification_count_label);
                    countLabel.setText(countString);

                    // Measured at the icon's exact layout size, so the badge bitmap has the same
                    // dimensions as the icon it replaces.
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(smallIconIV.getLayoutParams().width, View.MeasureSpec.EXACTLY);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(smallIconIV.getLayoutParams().height, View.MeasureSpec.EXACTLY);

                    notifyView.measure(widthSpec, heightSpec);
                    notifyView.layout(0, 0, notifyView.getMeasuredWidth(), notifyView.getMeasuredHeight());

                    // RGB_565 has no alpha channel, so the flipped face is fully opaque.
                    Bitmap inverseBitmap = Bitmap.createBitmap(notifyView.getWidth(), notifyView.getHeight(), Bitmap.Config.RGB_565);
                    final Canvas canvas = new Canvas(inverseBitmap);
                    notifyView.draw(canvas);
                    smallIconIV.setFlippedDrawable(new BitmapDrawable(getResources(), inverseBitmap));
                    smallIconIV.setDuration(FLIP_DURATION);
                    smallIconIV.setOnFlipListener(new FlipImageView.OnFlipListener() {
                        @Override
                        public void onClick(boolean flip) {
                        }
                        @Override
                        public void onFlipStart() {
                        }
                        @Override
                        public void onFlipEnd() {
                            // Endless cycle. After flipping to the badge, wait FLIP_REVERSE_DELAY
                            // (2 s), restore the loaded bitmap and flip back. After flipping back,
                            // wait FLIP_DELAY (8 s) and flip again.
                            if(smallIconIV.isFlipped()) {
                                smallIconIV.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        smallIconIV.setDrawable(new BitmapDrawable(getResources(), bitmap));
                                        smallIconIV.toggleFlip();
                                    }
                                }, FLIP_REVERSE_DELAY);
                            } else {
                                smallIconIV.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        smallIconIV.toggleFlip();
                                    }
                                }, FLIP_DELAY);
                            }
                        }
                    });
                    smallIconIV.setClickable(false);
                }
                startFlipAnimations();
                return false;
            }
        });

        LkImageLoader.get().displayImageLoadable(imageLoadable);
    }

    /**
     * Returns the max number of teams icons that can fit on the bar
     *
     * @return number of icons that fit right of the label
     */
    private int getMaxIconCount() {
        // Example: label right edge at 100 dp gives 140 dp. On a 360 dp screen, (360 - 140) / 39 =
        // 5 icons. Before layout, getRight() is 0, so the count assumes a 40 dp label.
        int maxWidthDP = DimHelper.get().convertPixelsToDP(mTeamsBarLabel.getRight()) + 40; //space taken by the label plus a 40dp margin
        int iconSpace = 39; //width in dp taken by one icon
        return (DimHelper.get().getScreenWidthDP() - maxWidthDP) / iconSpace;
    }


    /**
     * Called after every icon has loaded and will start the flip if all images have been loaded
     *
     */
    private void startFlipAnimations() {
        Log.v("FLIPPER", "Attempting to start Flip Animations");
        // Only start once every shown icon has loaded, and only once
        if (mLoadCount >= Math.min(mTeams.size(), getMaxIconCount()) && !mAnimationsStarted) {
            Log.v("FLIPPER", "Starting Flip Animations. Collection size: " + mUnreadIconViews.size());
            mAnimationsStarted = true;
            for (int index = 0; index < mUnreadIconViews.size(); index++) {
                final FlipImageView flipView = mUnreadIconViews.get(index);
                // Example: the first unread icon flips at 1000 ms and the third at 1200 ms.
                int staggerTime = INITIAL_FLIP_DELAY + index * FLIP_STAGGER;
                flipView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flipView.toggleFlip();
                    }
                }, staggerTime);
            }
        }

    }

}
