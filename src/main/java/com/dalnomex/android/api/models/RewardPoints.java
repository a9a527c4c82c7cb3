/*
 * Tracks two point counters parsed from JSON and sets the inherited change flag when either value
 * actually changes.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;
import com.dalnomex.android.LkObservable;
import com.dalnomex.android.Utils;

public class RewardPoints extends  LkObservable {
    @Key
    private Integer giveable_today;
    @Key
    private Integer given_this_week;

    public RewardPoints() {
    }

    /**
     * Copies only non-null counters and never notifies observers itself; it only sets the change
     * flag through the setters.
     */
    public void merge(RewardPoints toMerge) {
        if (toMerge == null) {
            return;
        }

        if (toMerge.getGiveableToday() != null) setGiveableToday(toMerge.getGiveableToday());
        if (toMerge.getGivenThisWeek() != null) setGivenThisWeek(toMerge.getGivenThisWeek());
    }

    public Integer getGiveableToday() {
        return giveable_today;
    }

    public void setGiveableToday(int giveable_today) {
        // Utils.isEqual compares the boxed field with the new value, so writing the same number
        // leaves the flag untouched.
        if (!Utils.isEqual(this.giveable_today, giveable_today)) {
            this.giveable_today = giveable_today;
            setChanged();
        }
    }

    public Integer getGivenThisWeek() {
        return given_this_week;
    }

    public void setGivenThisWeek(int given_this_week) {
        if (!Utils.isEqual(this.given_this_week, given_this_week)) {
            this.given_this_week = given_this_week;
            setChanged();
        }
    }
}
