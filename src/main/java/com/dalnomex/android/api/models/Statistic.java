/*
 * Holds activity statistics parsed from JSON through the Google HTTP client's @Key mapping. It has
 * a summary of points, accomplishments and a join date, plus a list of weeks. Each week carries
 * the same per-metric counts and levels as a single day, along with its own days and highlight
 * strings. Two methods turn stored DateTime values into display text by re-parsing their string
 * form with SimpleDateFormat: the join date, and a week's span from first to seventh day. Both
 * return an empty string on any failure.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Statistic {

	@Key
	private Integer            points_earned;
	
	@Key
	private Integer            accomplishments;
	
	@Key
	private DateTime           joined_on;
	
	@Key
	private List<Week>         weeks;
	

	public Integer getPointsEarned() {
		return points_earned;
	}

	public void setPointsEarned(Integer points_earned) {
		this.points_earned = points_earned;
	}

	public Integer getAccomplishments() {
		return accomplishments;
	}

	public void setAccomplishments(Integer accomplishments) {
		this.accomplishments = accomplishments;
	}

	public DateTime getJoinedOn() {
		return joined_on;
	}

	public void setJoinedOn(DateTime joined_on) {
		this.joined_on = joined_on;
	}
	
	public List<Week> getWeeks() {
		return weeks;
	}

	public void setWeeks(List<Week> weeks) {
		this.weeks = weeks;
	}

	/**
	 * The input pattern treats Z as a literal, so no offset is applied. Parser and formatter both
	 * use the default time zone, so the calendar fields of the string carry over unchanged. Four
	 * or more M letters print the full month name, so 2014-03-05T10:00:00.000Z becomes March 5,
	 * 2014. Both formatters are built on every call, so no SimpleDateFormat instance is shared
	 * between threads.
	 */
	public String getJoinedOnString() {

		SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		SimpleDateFormat formatter = new SimpleDateFormat("MMMMMM d, yyyy", Locale.US);

		String formattedDate = "";

		try {
			// A null joined_on throws here, inside the try, so it also ends in the empty-string
			// result.
			Date date = inputDateFormat.parse(joined_on.toString());
			formattedDate = formatter.format(date);

		} catch (Exception e) {
			// On failure an empty string is returned, so callers never see an exception.
			formattedDate = "";
		}

		return formattedDate;

	}

	
	/**
	 * One day of activity: each metric has an Integer count and a Float level, plus an overall
	 * activity level. All are boxed types, so members missing from the JSON stay null rather than
	 * zero.
	 */
	public static class Day { 
		
		@Key
		private DateTime           date;
		
		@Key
		private Integer  		   accomplishments;
		
		@Key
		private Float  		       accomplishments_level;
		
		@Key
		private Integer            points_received;
		
		@Key
		private Float              points_received_level;
		
		@Key
		private Integer            high_fives_received;
		
		@Key
		private Float              high_fives_received_level;
		
		@Key
		private Integer            comments_given;
		
		@Key
		private Float              comments_given_level;
		
		@Key
		private Integer            points_given;
		
		@Key
		private Float              points_given_level;
		
		@Key
		private Integer            high_fives_given;
		
		@Key
		private Float              high_fives_given_level;
		
		@Key
		private Float              activity_level;

		public DateTime getDate() {
			return date;
		}

		public void setDate(DateTime date) {
			this.date = date;
		}

		public Integer getAccomplishments() {
			return accomplishments;
		}

		public void setAccomplishments(Integer accomplishments) {
			this.accomplishments = accomplishments;
		}

		public Float getAccomplishmentsLevel() {
			return accomplishments_level;
		}

		public void setAccomplishmentsLevel(Float accomplishments_level) {
			this.accomplishments_level = accomplishments_level;
		}

		public Integer getPointsReceived() {
			return points_received;
		}

		public void setPointsReceived(Integer points_received) {
			this.points_received = points_received;
		}

		public Float getPointsReceivedLevel() {
			return points_received_level;
		}

		public void setPointsReceivedLevel(Float points_received_level) {
			this.points_received_level = points_received_level;
		}

		public Integer getHighFivesReceived() {
			return high_fives_received;
		}

		public void setHighFivesReceived(Integer high_fives_received) {
			this.high_fives_received = high_fives_received;
		}

		public Float getHighFivesReceivedLevel() {
			return high_fives_received_level;
		}

		public void setHighFivesReceivedLevel(Float high_fives_received_level) {
			this.high_fives_received_level = high_fives_received_level;
		}

		public Integer getCommentsGiven() {
			return comments_given;
		}

		public void setCommentsGiven(Integer comments_given) {
			this.comments_given = comments_given;
		}

		public Float getCommentsGivenLevel() {
			return comments_given_level;
		}

		public void setCommentsGivenLevel(Float comments_given_level) {
			this.comments_given_level = comments_given_level;
		}

		public Integer getPointsGiven() {
			return points_given;
		}

		public void setPointsGiven(Integer points_given) {
			this.points_given = points_given;
		}

		public Float getPointsGivenLevel() {
			return points_given_level;
		}

		public void setPointsGivenLevel(Float points_given_level) {
			this.points_given_level = points_given_level;
		}

		public Integer getHighFivesGiven() {
			return high_fives_given;
		}

		public void setHighFivesGiven(Integer high_fives_given) {
			this.high_fives_given = high_fives_given;
		}

		public Float getHighFivesGivenLevel() {
			return high_fives_given_level;
		}

		public void setHighFivesGivenLevel(Float high_fives_given_level) {
			this.high_fives_given_level = high_fives_given_level;
		}

		public Float getActivityLevel() {
			return activity_level;
		}

		public void setActivityLevel(Float activity_level) {
			this.activity_level = activity_level;
		}
				
	}
	
	
	public static class Week extends Day { 

		@Key
		private List<Day>		   days;
		
		@Key
		private List<String>       highlights;

		public List<Day> getDays() {
			return days;
		}

		public void setDays(List<Day> days) {
			this.days = days;
		}

		public List<String> getHighlights() {
			return highlights;
		}

		public void setHighlights(List<String> highlights) {
			this.highlights = highlights;
		}
		
		/**
		 * Needs at least seven days, using entries 0 and 6; fewer lands in the catch and returns
		 * an empty string.
		 */
		public String getRange() {
			
			SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			// MMM prints the short month name, so each end of the range reads like Mar 3.
			SimpleDateFormat formatter = new SimpleDateFormat("MMM d", Locale.US);

			String formattedRange = "";

			try {
				// Only entries 0 and 6 are read; the days between them are never looked at. A null
				// days list or a null date also falls into the catch.
				String from = formatter.format(inputDateFormat.parse(days.get(0).getDate().toString()));
				String to   = formatter.format(inputDateFormat.parse(days.get(6).getDate().toString()));
				
				String range = from + " - " + to;
				// The split relies on the fixed shape "Mon d - Mon d": indexes 0 and 3 hold the
				// months, 1 and 4 the day numbers, and 2 the dash.
				String[] rangeParts = range.split(" ");
				
				// Same month at both ends: show the month only once
				if (rangeParts[0].equals(rangeParts[3])) {
					// For example, Mar 3 - Mar 9 becomes Mar 3 - 9.
					formattedRange =  rangeParts[0] + " " + rangeParts[1] + " - " + rangeParts[4];
				} else {
					// Across a month boundary both months stay, as in Mar 30 - Apr 5.
					formattedRange = rangeParts[0] + " " + rangeParts[1]
						                  + " - " + rangeParts[3] + " " + rangeParts[4];
				}

			} catch (Exception e) {
				formattedRange = "";
			}

			return formattedRange;
			
		}
		
				
	}	
	
}
