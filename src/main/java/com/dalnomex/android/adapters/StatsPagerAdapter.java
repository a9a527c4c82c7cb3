/*
 * Builds one ViewPager page per Statistic.Week and shows that week as ribbons, as a daily table or
 * as a highlights list, depending on the string set through setSelectedView. instantiateItem
 * stores the page's week in mWeek before calling the render methods, which read it from there, so
 * that assignment must come first. Changing the mode calls notifyDataSetChanged, and because
 * getItemPosition answers POSITION_NONE, every existing page is rebuilt in the new mode. Ribbons
 * and daily cells map a level value to colours with the same thresholds: at least 1, at least 0.6,
 * above 0, and everything else.
 */
package com.dalnomex.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnomex.android.R;
import com.dalnomex.android.api.models.Statistic;

import java.util.List;

public class StatsPagerAdapter extends PagerAdapter {

    /**
     * The list is held by reference; getCount, getPageTitle and instantiateItem read it directly.
     */
    private final List<Statistic.Week> mWeeks;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Compared case-insensitively: "Weekly" and "Daily" pick those layouts, and any other value
     * shows highlights.
     */
    private String mSelectedView = "Weekly";
    private Statistic.Week mWeek;

    public StatsPagerAdapter(Context context, List<Statistic.Week> weeks) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mWeeks = weeks;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View layout = null;
        // The render methods read the week from this field instead of taking it as a parameter.
        mWeek = mWeeks.get(position);

        if (mSelectedView.equalsIgnoreCase("Weekly")) {
            layout = mInflater.inflate(R.layout.stats_weekly, null);
            renderWeeklyStats(layout);
        } else if (mSelectedView.equalsIgnoreCase("Daily")) {
            layout = mInflater.inflate(R.layout.stats_daily, null);
            renderDailyStats((TableLayout) layout.findViewById(R.id.stats_table_layout));
        } else {
            layout = mInflater.inflate(R.layout.stats_highlights, null);
            ListView highlightsView = (ListView) layout.findViewById(R.id.stats_highlights_list);
            HighlightsAdapter highlightsAdapter = new HighlightsAdapter(mContext, mWeek.getHighlights());
            // A null divider removes the separator line between highlight rows.
            highlightsView.setDivider(null);
            highlightsView.setAdapter(highlightsAdapter);
        }

        // The page view is added to the pager and returned as its own key, which isViewFromObject
        // compares by identity.
        collection.addView(layout);
        return layout;
    }

    /**
     * Removes the view added in instantiateItem; the collection is expected to be the ViewPager
     * itself, given the cast.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return mWeeks.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mWeeks.get(position).getRange();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as gone, so after notifyDataSetChanged the pager destroys and
        // re-instantiates all pages, and a mode change also reaches pages already on screen.
        return POSITION_NONE;
    }

    public void setSelectedView(String view) {
        // Setting the current mode again, in any letter case, does nothing and avoids a rebuild.
        if (!mSelectedView.equalsIgnoreCase(view)) {
            mSelectedView = view;
            notifyDataSetChanged();
        }
    }

    /**
     * Three ribbons go in each row: received counts in the first row and given counts in the
     * second, in the order they are added.
     */
    private void renderWeeklyStats(View layout) {
        TableRow row1 = ((TableRow) layout.findViewById(R.id.stats_weekly_row_1));
        TableRow row2 = ((TableRow) layout.findViewById(R.id.stats_weekly_row_2));

        renderRibbon(row1, mContext.getString(R.string.stats_pager_adapter_accomplishments), mWeek.getAccomplishments(), mWeek.getAccomplishmentsLevel());
        renderRibbon(row1, mContext.getString(R.string.stats_pager_adapter_points_earned), mWeek.getPointsReceived(), mWeek.getPointsReceivedLevel());
        renderRibbon(row1, mContext.getString(R.string.stats_pager_adapter_high_fives_earned), mWeek.getHighFivesReceived(), mWeek.getHighFivesReceivedLevel());

        renderRibbon(row2, mContext.getString(R.string.stats_pager_adapter_comments), mWeek.getCommentsGiven(), mWeek.getCommentsGivenLevel());
        renderRibbon(row2, mContext.getString(R.string.stats_pager_adapter_points_given), mWeek.getPointsGiven(), mWeek.getPointsGivenLevel());
        renderRibbon(row2, mContext.getString(R.string.stats_pager_adapter_high_fives_given), mWeek.getHighFivesGiven(), mWeek.getHighFivesGivenLevel());
    }

    /**
     * The ribbon is inflated with the row as parent but not attached, so it gets the row's layout
     * params, and is then added explicitly.
     */
    private void renderRibbon(TableRow row, String name, int value, float level) {
        final View ribbonLayout = mInflater.inflate(R.layout.stats_ribbon, row, false);
        row.addView(ribbonLayout);
        final ImageView ribbonImage = (ImageView) ribbonLayout.findViewById(R.id.stats_ribbon_image);
        final TextView numberLabel = (TextView) ribbonLayout.findViewById(R.id.stats_ribbon_number_label);
        final TextView nameLabel = (TextView) ribbonLayout.findViewById(R.id.stats_ribbon_label);

        // For example, level 1.2 gives a blue ribbon, 0.75 purple and 0.3 grey, each with number
        // and name shown; a level of 0 or below gives the faded ribbon with both labels hidden.
        if (level > 0) {
            if (level >= 1) {
                ribbonImage.setImageResource(R.drawable.stats_ribbon_blue);
            } else if (level >= 0.6) {
                ribbonImage.setImageResource(R.drawable.stats_ribbon_purple);
            } else {
                ribbonImage.setImageResource(R.drawable.stats_ribbon_grey);
            }
            numberLabel.setText("" + value);
            numberLabel.setVisibility(View.VISIBLE);
            nameLabel.setText(name);
            nameLabel.setVisibility(View.VISIBLE);
        } else {
            ribbonImage.setImageResource(R.drawable.stats_ribbon_faded);
            numberLabel.setVisibility(View.GONE);
            nameLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a subhead row and a seven-cell data row for each metric, in the same order as the
     * weekly ribbons.
     */
    private void renderDailyStats(TableLayout layout) {
        final String[] titles = new String[]{
                mContext.getString(R.string.stats_pager_adapter_accomplishments),
                mContext.getString(R.string.stats_pager_adapter_points_earned),
                mContext.getString(R.string.stats_pager_adapter_high_fives_earned),
                mContext.getString(R.string.stats_pager_adapter_comments),
                mContext.getString(R.string.stats_pager_adapter_points_given),
                mContext.getString(R.string.stats_pager_adapter_high_fives_given)
        };
        // Cell ids are in Sunday-first order, and day i of the week fills cell i.
        int[] weekdayFields = new int[] {
                R.id.statsValueSun,
                R.id.statsValueMon,
                R.id.statsValueTue,
                R.id.statsValueWed,
                R.id.statsValueThu,
                R.id.statsValueFri,
                R.id.statsValueSat
        };

        for (int j = 0; j < titles.length; j++) {
            final String title = titles[j];
            // Sub-head row
            final View headerRow = mInflater.inflate(R.layout.stats_daily_subhead_row, layout, false);
            layout.addView(headerRow);
            final TextView headerTitle = (TextView) headerRow.findViewById(R.id.stats_table_row_header_label);
            headerTitle.setText(title);

            // Value row
            final View dataRow = mInflater.inflate(R.layout.stats_daily_data_row, layout, false);
            layout.addView(dataRow);

            // Expects getDays to hold at least seven days, Sunday first; with fewer, get throws
            // IndexOutOfBoundsException.
            for (int i = 0; i < 7; i++) {
                final Statistic.Day day = mWeek.getDays().get(i);
                int value = 0;
                float level = 0;
                final TextView numberTV = (TextView) dataRow.findViewById(weekdayFields[i]);
                // j indexes titles, so each case must match the title at the same position; a
                // title with no matching case would show 0 in the lowest colour.
                switch(j) {
                    case 0:
                        value = day.getAccomplishments();
                        level = day.getAccomplishmentsLevel();
                        break;
                    case 1:
                        value = day.getPointsReceived();
                        level = day.getPointsReceivedLevel();
                        break;
                    case 2:
                        value = day.getHighFivesReceived();
                        level = day.getHighFivesReceivedLevel();
                        break;
                    case 3:
                        value = day.getCommentsGiven();
                        level = day.getCommentsGivenLevel();
                        break;
                    case 4:
                        value = day.getPointsGiven();
                        level = day.getPointsGivenLevel();
                        break;
                    case 5:
                        value = day.getHighFivesGiven();
                        level = day.getHighFivesGivenLevel();
                        break;
                }

                renderDailyValue(numberTV, value, level);
            }
        }
    }

    private void renderDailyValue(TextView numberTV, int value, float level) {
        // Negative values are shown as 0.
        numberTV.setText("" + Math.max(value, 0));

        // Uses the same thresholds as renderRibbon: level 0.6 gives purple, 0.59 gives grey_aa,
        // and 0 or less gives grey_cf.
        if (level >= 1) {
            numberTV.setTextColor(mContext.getResources().getColor(R.color.spire_blue));
        } else if (level >= 0.6) {
            numberTV.setTextColor(mContext.getResources().getColor(R.color.lk_purple));
        } else if (level > 0) {
            numberTV.setTextColor(mContext.getResources().getColor(R.color.grey_aa));
        } else {
            numberTV.setTextColor(mContext.getResources().getColor(R.color.grey_cf));
        }
    }

    /**
     * Looks up an id resource named "activity_stats" plus the given name in the app package;
     * getIdentifier returns 0 when no such id exists.
     */
    private int getId(String name) {
        return mContext.getResources().getIdentifier("activity_stats" + name, "id", mContext.getPackageName());
    }
}
