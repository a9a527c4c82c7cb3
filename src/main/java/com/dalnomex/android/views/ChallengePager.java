/*
 * A swipeable pager of challenge cards, capped at five cards plus a final page that opens the full
 * challenge list. ChallengePager creates one ChallengeAdapter in init and only forwards calls to
 * it. setChallenges swaps in the data, and the caller then calls notifyDataSetChanged to rebuild
 * the pages. Because getItemPosition always returns POSITION_NONE, every refresh discards and
 * recreates all pages rather than reusing old ones.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnomex.android.ChallengeCellRenderer;
import com.dalnomex.android.ChallengesActivity;
import com.dalnomex.android.R;
import com.dalnomex.android.api.models.Challenge;

import java.util.ArrayList;
import java.util.List;

public class ChallengePager extends OpenJazzyViewPager {
    private ChallengeAdapter mChallengeAdapter;

    public ChallengePager(Context context) {
        super(context);
        init(context);
    }

    public ChallengePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Only stores the new data; the pages do not change until notifyDataSetChanged is called.
     */
    public void setChallenges(List<Challenge> challenges, int sourceId, ChallengesActivity.SourceType sourceType) {
        mChallengeAdapter.setChallenges(challenges, sourceId, sourceType);
    }

    public void notifyDataSetChanged() {
        mChallengeAdapter.notifyDataSetChanged();
    }

    /**
     * Both constructors run this, so the adapter exists before any public method can use it.
     */
    private void init(Context context) {
        mChallengeAdapter = new ChallengeAdapter();
        this.setAdapter(mChallengeAdapter);

    }

    public static class ChallengeAdapter extends PagerAdapter {
        private List<Challenge> mChallenges = new ArrayList<Challenge>();
        /**
         * These defaults are what the view-all page uses if setChallenges has not been called yet.
         */
        private ChallengesActivity.SourceType mSourceType = ChallengesActivity.SourceType.ME;
        private int mSourceId = -1;
        /**
         * Caps the number of challenge cards shown. When there are more, the extra page after the
         * cards links to the full list.
         */
        private static final int MAX_COUNT = 5;

        public ChallengeAdapter() {
            super();
        }


        @Override
        public int getCount() {
            // Example: 3 challenges give 3 pages and no view-all page. 5 challenges give 6 pages.
            // 8 challenges also give 6 pages, so challenges at index 5 and later are never shown.
            if (mChallenges.size() >= MAX_COUNT)
                return MAX_COUNT + 1;
            else
                return mChallenges.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup collection, int i) {
            View v = null;
            if (collection != null && collection.getContext() != null) { // Defensive coding
                // When there are fewer than five challenges, getCount equals the list size, so
                // every index taken here is a valid list index.
                if (i < MAX_COUNT) {
                    v = ChallengeCellRenderer.getChallengeView(collection.getContext(), null, collection, mChallenges.get(i));
                    collection.addView(v);
                } else {
                    // The extra last page links to the full challenge list
                    v = LayoutInflater.from(collection.getContext())
                            .inflate(R.layout.challenge_view_all, collection, false);
                    if (v != null) {
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The source id and type are read when the page is tapped, not
                                // when it is built, so they reflect the latest setChallenges call.
                                ChallengesActivity.start(collection.getContext(), mSourceId, mSourceType, false);
                            }
                        });
                    }
                    collection.addView(v);
                }
            }
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int i, Object o) {
            collection.removeView((View) o);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        public void setChallenges(List<Challenge> challenges, int sourceId, ChallengesActivity.SourceType sourceType) {
            // Keeps the caller's list itself rather than a copy, and the list must not be null
            // because getCount calls size() on it.
            mChallenges = challenges;
            mSourceType = sourceType;
            mSourceId = sourceId;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager destroy and rebuild all pages on each
            // notifyDataSetChanged, so old cards never survive a data change.
            return POSITION_NONE;
        }
    }
}
