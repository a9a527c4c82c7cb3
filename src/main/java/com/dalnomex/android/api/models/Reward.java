/*
 * Describes a reward parsed from JSON, with its point cost, high-five state, organization, images
 * and the current user's redemptions. Reward offers plain getters and setters apart from a trimmed
 * title. The nested RewardRedemption holds one redemption's code, link and timestamps and formats
 * its expiry for display.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class Reward {
    @Key
    private Integer id;
    @Key
    private String title;
    @Key
    private String description;
    @Key
    private String instructions;
    @Key
    private String terms;
    @Key
    private Integer point_value;
    @Key
    private Boolean high_fived_by_me;
    @Key
    private Integer high_fives_count;
    @Key
    private Boolean redeemable;
    @Key
    private Boolean organization_limited;
    @Key
    private List<RewardRedemption> my_redemptions;
    @Key
    private Organization organization;
    @Key
    private ImageUrl image_urls;

    public Reward() { }
    /**
     * Sets only the id; every other field stays null until parsed or set.
     */
    public Reward(int id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * Trims on each read and leaves the stored value as it is, so setTitle and JSON output keep
     * any spaces; null stays null.
     */
    public String getTitle() {
        // Trimmed because titles may have leading or trailing spaces
        return title!=null ? title.trim() : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public Integer getPointValue() {
        return point_value;
    }

    public void setPointValue(Integer point_value) {
        this.point_value = point_value;
    }

    public Boolean getHighFivedByMe() {
        return high_fived_by_me;
    }

    public void setHighFivedByMe(Boolean high_fived_by_me) {
        this.high_fived_by_me = high_fived_by_me;
    }

    public Integer getHighFivesCount() {
        return high_fives_count;
    }

    public void setHighFivesCount(Integer high_fives_count) {
        this.high_fives_count = high_fives_count;
    }

    public Boolean getRedeemable() {
        return redeemable;
    }

    public void setRedeemable(Boolean redeemable) {
        this.redeemable = redeemable;
    }

    public List<RewardRedemption> getMyRedemptions() {
        return my_redemptions;
    }

    public void setMyRedemptions(List<RewardRedemption> my_redemptions) {
        this.my_redemptions = my_redemptions;
    }

    public ImageUrl getImageUrl() {
        return image_urls;
    }

    public void setImageUrl(ImageUrl image_urls) {
        this.image_urls = image_urls;
    }

    public Boolean getOrganizationLimited() {
        return organization_limited;
    }

    /**
     * One redemption by the current user, whose timestamps are DateTime values that carry their
     * own time zone shift.
     */
    public static class RewardRedemption {
        @Key
        private String code;
        @Key
        private DateTime redeemed_at;
        @Key
        private DateTime expires_at;
        @Key
        private String link;

        public String getCode() {
            return code;
        }

        public String getLink() {
            return link;
        }

        public DateTime getRedeemedAt() {
            return redeemed_at;
        }

        public DateTime getExpiresAt() {
            return expires_at;
        }

        /**
         * Formats expires_at as month/day/two-digit year, using the time zone offset that
         * expires_at carries (UTC for date-only values). Returns null when expires_at is null.
         */
        public String getExpiresAtString() {
            // A new formatter is made on each call because SimpleDateFormat keeps mutable state
            // such as its time zone; M/d/yy gives one- or two-digit month and day and a two-digit
            // year.
            SimpleDateFormat to = new SimpleDateFormat("M/d/yy", Locale.US);
            if (expires_at == null) {
                return null;
            }
            // getTimeZoneShift is in minutes and the offset needs milliseconds, e.g. a shift of
            // -300 gives -18,000,000 ms, so an instant at 03:00 UTC formats as the previous day.
            to.setTimeZone(new SimpleTimeZone(expires_at.getTimeZoneShift() * 60000, "GMT"));

            String result;
            try {
                // getValue is milliseconds since the epoch; any exception from formatting is
                // returned as its message in place of a date.
                result = to.format(new Date(expires_at.getValue()));
            } catch (Exception e) {
                result = e.getMessage();
            }
            return result;
        }
    }
}
