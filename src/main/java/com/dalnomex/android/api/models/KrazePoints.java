/*
 * Holds six point counters mapped from JSON by @Key, and extends LkObservable so that changes can
 * be flagged on it. Each setter calls the inherited setChanged only when Utils.isEqual reports
 * that the new value differs from the stored one. merge feeds another instance's non-null counters
 * through those setters, so merging the same values twice flags nothing the second time.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;
import com.dalnomex.android.LkObservable;
import com.dalnomex.android.Utils;

public class KrazePoints extends LkObservable {

	@Key
	private Integer all_time;
	@Key
	private Integer from_me_today;
	@Key
	private Integer this_month;
	@Key
	private Integer this_week;
	@Key
	private Integer today;
	@Key
	private Integer unredeemed;
	
	/**
	 * Null counters in the argument are skipped, so a partial source keeps earlier values. For
	 * example, a source holding only today = 5 leaves the other five counters untouched and flags
	 * a change only if today was not already 5.
	 */
	public void merge(KrazePoints krazePoints) {
		if (krazePoints != null) {
			if (krazePoints.getAllTime() != null) {
				setAllTime(krazePoints.getAllTime());
			}
			if (krazePoints.getFromMeToday() != null) {
				setFromMeToday(krazePoints.getFromMeToday());
			}
			if (krazePoints.getThisMonth() != null) {
				setThisMonth(krazePoints.getThisMonth());
			}
			if (krazePoints.getThisWeek() != null) {
				setThisWeek(krazePoints.getThisWeek());
			}
			if (krazePoints.getToday() != null) {
				setToday(krazePoints.getToday());
			}
			if (krazePoints.getUnredeemed() != null) {
				setUnredeemed(krazePoints.getUnredeemed());
			}
		}
	}
	
	public Integer getAllTime() {
		return all_time;
	}
	/**
	 * Takes a primitive int, so merge unboxes the source value only after its null check has
	 * passed.
	 */
	public void setAllTime(int all_time) {
		if (!Utils.isEqual(this.all_time, all_time)) {
			this.all_time = all_time;
			setChanged();
		}	
	}
	
	public Integer getFromMeToday() {
		return from_me_today;
	}
	public void setFromMeToday(int from_me_today) {
		if (!Utils.isEqual(this.from_me_today, from_me_today)) {
			this.from_me_today = from_me_today;
			setChanged();
		}
	}
	
	public Integer getThisMonth() {
		return this_month;
	}
	public void setThisMonth(int this_month) {
		if (!Utils.isEqual(this.this_month, this_month)) {		
			this.this_month = this_month;
			setChanged();
		}
	}
	
	public Integer getThisWeek() {
		return this_week;
	}
	public void setThisWeek(int this_week) {
		if (!Utils.isEqual(this.this_week, this_week)) {			
			this.this_week = this_week;
			setChanged();
		}
	}
	
	public Integer getToday() {
		return today;
	}
	public void setToday(int today) {
		if (!Utils.isEqual(this.today, today)) {
			this.today = today;
			setChanged();
		}
	}
	
	public Integer getUnredeemed() {
		return unredeemed;
	}
	public void setUnredeemed(int unredeemed) {
		if (!Utils.isEqual(this.unredeemed, unredeemed)) {			
			this.unredeemed = unredeemed;
			setChanged();
		}
	}
}
