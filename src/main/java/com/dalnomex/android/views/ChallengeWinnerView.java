/*
 * Shows the award winners of a challenge as tabbed pages with fade edges and a leaderboard button.
 * init inflates the layout and links AwardPagerAdapter, the pager and the TabPageIndicator.
 * setChallenge loads the challenge's awards into the adapter, hides the whole view when there are
 * none, and binds the leaderboard button to that challenge. The page-change listener switches the
 * left and right fade overlays by position and records whether a swipe is in progress, which
 * isScrolling reports.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnomex.android.ChallengeLeaderboardActivity;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.R;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.models.Challenge;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ChallengeWinnerView extends FrameLayout {
    private TabPageIndicator mPagerIndicator;
    private OpenJazzyViewPager mPager;
    private View mLeaderboardButton;
    private Context mContext;
    private AwardPagerAdapter mAdapter;
    private View mLeftFade;
    private View mRightFade;
    /**
     * Updated on every scroll callback, so it is true only while the pager sits between two pages.
     */
    private boolean mIsScrolling;

    public ChallengeWinnerView(Context context) {
        super(context);
        init(context);
    }

    public ChallengeWinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChallengeWinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The adapter is created first and set on the pager before setViewPager, because the
        // indicator reads its tabs from the pager's adapter.
        mAdapter = new AwardPagerAdapter();
        LayoutInflater.from(context).inflate(R.layout.challenge_winner_layout, this, true);

        mPager = (OpenJazzyViewPager) findViewById(R.id.challenge_winner_pager);
        mPagerIndicator = (TabPageIndicator) findViewById(R.id.challenge_winner_pager_indicator);
        mLeaderboardButton = findViewById(R.id.challenge_winner_view_leaderboard_layout);
        mLeftFade = findViewById(R.id.challenge_winner_pager_left_fade);
        mRightFade = findViewById(R.id.challenge_winner_pager_right_fade);
        mPager.setAdapter(mAdapter);
        mPagerIndicator.setViewPager(mPager);
        // The listener is registered on the indicator rather than on the pager, because the
        // indicator receives the pager's page callbacks and passes them on.
        mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Example: an offset of 0.4 during a swipe gives true, and the offset of 0 when a
                // page has settled gives false.
                mIsScrolling = (positionOffset != 0);
                LkLog.d("Offsettest", String.format("Test %s", positionOffset));
            }

            @Override
            public void onPageSelected(int position) {
                // The first page hides the left fade, the last page hides the right fade, and any
                // page in between shows both.
                if (position == 0) {
                    mLeftFade.setVisibility(View.GONE);
                    mRightFade.setVisibility(View.VISIBLE);
                } else if (position == mAdapter.getCount() - 1) {
                    mLeftFade.setVisibility(View.VISIBLE);
                    mRightFade.setVisibility(View.GONE);
                } else {
                    mLeftFade.setVisibility(View.VISIBLE);
                    mRightFade.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * A null challenge is ignored entirely, so the view keeps whatever it showed before.
     */
    public void setChallenge(final Challenge challenge) {
        if (challenge != null) {
            // A null or empty award list hides the whole view, but the adapter is still reset
            // below so no stale pages remain.
            if (challenge.getAwardsGiven() == null
                    || challenge.getAwardsGiven().size() == 0) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }

            mAdapter.setAwards(challenge.getAwardsGiven());
            // Both the adapter and the indicator are refreshed, because the indicator builds its
            // tab labels separately from the pager pages.
            mAdapter.notifyDataSetChanged();
            mPagerIndicator.notifyDataSetChanged();

            mLeaderboardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click uses the challenge captured when this was bound, so it is rebound
                    // on every setChallenge call.
                    ChallengeLeaderboardActivity.start(mContext, challenge.getId(), true);
                }
            });
        }
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    public static class AwardPagerAdapter extends PagerAdapter {
        private List<Challenge.ChallengeAward> mChallengeAwards = new ArrayList<Challenge.ChallengeAward>();

        @Override
        public Object instantiateItem(ViewGroup collection, int i) {
            View v = null;

            // A position past the end of the list yields no page instead of throwing.
            if (mChallengeAwards.size() <= i) {
                return null;
            }

            Challenge.ChallengeAward award = mChallengeAwards.get(i);
            LayoutInflater inflater = LayoutInflater.from(collection.getContext());
            v = inflater.inflate(R.layout.challenge_winner_item_layout, collection, false);

            ImageView badgeImage = (ImageView) v.findViewById(R.id.challenge_winner_item_badge_image);
            ImageView profileImage = (ImageView) v.findViewById(R.id.challenge_winner_item_avatar_image);
            TextView titleLabel = (TextView) v.findViewById(R.id.challenge_winner_item_title_label);
            TextView scoreLabel = (TextView) v.findViewById(R.id.challenge_winner_item_score_label);

            Utils.downloadBitmap(award.getImageUrl(), badgeImage, true);
            Utils.downloadBitmap(award.getRecipient().getImageUrl(), profileImage, true);
            titleLabel.setText(award.getRecipient().getName());
            // The recipient's score is inserted into the localised challenge_winner_score format
            // string.
            scoreLabel.setText(String.format(collection.getContext().getString(R.string.challenge_winner_score), award.getRecipient().getScore()));
            collection.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int i, Object o) {
            View v = (View) o;
            collection.removeView(v);
        }

        @Override
        public int getCount() {
            return mChallengeAwards.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // A null view never matches a page, which avoids calling equals on null.
            return view == null ? false : view.equals(o);
        }


        @Override
        public String getPageTitle(int position) {
            // Tab titles are the award names in upper case, and a position past the end gives an
            // empty title.
            return (mChallengeAwards.size() <= position) ? "" : mChallengeAwards.get(position).getName().toUpperCase();
        }

        public void setAwards(List<Challenge.ChallengeAward> awards) {
            // Null becomes an empty list, so getCount and the index checks never hit null. A
            // non-null list is stored as is, not copied.
            this.mChallengeAwards = awards != null ? awards : new ArrayList<Challenge.ChallengeAward>();
        }
    }
}
