/*
 * Holds a user account as parsed from JSON, lets observers follow changes to it, and turns
 * selected fields into multipart form parts for an upload. Server data arrives through Gson or the
 * @Key-annotated fields. merge folds a newer copy into this one, mostly copying non-null values,
 * and calls notifyObservers once at the end if a setter or nested merge marked a change.
 * getPartialContents rebuilds the shared mContents list on every call and names each part under
 * the mRootName prefix, both of which the no-argument constructor creates. The nested Preferences
 * class stores notification switches as integers and shows them as booleans, while the remaining
 * methods derive follow relationships, reward point bookkeeping and age from the stored fields.
 */
package com.dalnomex.android.api.models;

import android.graphics.Bitmap;

import com.google.api.client.util.Key;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dalnomex.android.LkObservable;
import com.dalnomex.android.R;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.PartialHttpContent;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Change tracking comes from LkObservable, and only some setters call setChanged, most of them
 * only when the value really differs. A new field therefore needs its own decision on whether
 * merge should make observers hear about it.
 */
public class UserBase extends LkObservable implements MultiPartContents.MultiPartBase {
    /**
     * Raw flags and counters stay nullable so that merge can tell a value absent from the response
     * apart from false or zero; canModerate reads null as false.
     */
    @Key private Boolean can_moderate;
    @Key private Integer unread_tiles_count;
    @Key private List<KeyVal> feeds;

    /**
     * Name/key pair used for both circles and feeds; isLkTeamMember matches on the key, never on
     * the name.
     */
    public static class KeyVal {
        @Key private String name;
        @Key private String key;

        /**
         * The no-argument constructor lets JSON parsers create instances reflectively before
         * filling the fields.
         */
        public KeyVal() {}

        public KeyVal(String name, String key) {
            this.name = name;
            this.key = key;
        }

        public String getName() {
            return this.name;
        }

        public String getKey() {
            return this.key;
        }
    }

    @Key private Integer unread_activities_count;
    @Key private List<SharingProvider> sharing_providers;
    @Key private String email;
    @Key private String profile;
    @Key private Integer organizations_count;
    @Key private Integer teams_count;

    @Key private String gender;
    @Key private String birth_date;
    @Key private List<KeyVal> circles;
    @Key private String username;
    @Key private Boolean is_moderator;
    @Key private RewardPoints reward_points;
    @Key private String type;
    @Key private String first_name;
    @Key private String followed_by_me_status;
    @Key private Integer followers_count;
    @Key private Integer following_count;
    @Key private String following_me_status;
    @Key private String full_name;
    @Key private Integer id;
    @Key private KrazePoints kraze_points;
    @Key private String last_name;
    @Key private ProfileImage profile_image;
    @Key private String profile_image_url;
    /**
     * Sent as a multipart part only when set; password_confirmation is never added by
     * getPartialContents.
     */
    @Key private String password;
    @Key private String password_confirmation;
    @Key private String pending_token;
    @Key private String pin;
    @Key private String membership_role;

    @Key private Integer pending_pin_redemptions_count;
    @Key private Integer undecided_incidents_count;
    @Key private Integer badges_count;
    @Key private Boolean needs_moderation;

    /**
     * Gson reads and writes this under the JSON name public, which cannot be a Java field name.
     */
    @Key @SerializedName("public") private Boolean isPublic;
    private Integer mRewardAmount;
    /**
     * Starts as default; this class only stores and returns it.
     */
    private String mDetailLevel = "default";
    /**
     * Reused buffer of multipart parts; getPartialContents clears and refills it, so a list
     * returned earlier changes on the next call.
     */
    private ArrayList<PartialHttpContent> mContents;
    /**
     * Prefix for every part name, giving names such as user[email].
     */
    private String mRootName;
    private Bitmap mProfileImageBitmap;
    private String mState;

    @Key private Preferences preferences;
    /**
     * Each switch is kept as an integer, 1 or 0 when written through a setter, and read back as a
     * boolean.
     */
    public static class Preferences {
        @Key private Integer notify_level;
        @Key private Integer notify_updates;
        @Key private Integer notify_messages;
        @Key private Integer notify_challenges;
        @Key private Integer notify_comments;
        @Key private Integer notify_followers;
        @Key private Integer notify_new_rewards;
        @Key private Integer notify_weekly_digest;
        @Key private Integer notify_daily_digest;
        @Key private Integer notify_offenses;
        @Key private Integer email_status;

        @Key private Integer push_updates;
        @Key private Integer push_messages;
        @Key private Integer push_challenges;
        @Key private Integer push_comments;
        @Key private Integer push_followers;
        @Key private Integer push_high_fives;
        @Key private Integer push_rewards;
        @Key private Integer push_offenses;
        @Key private Integer has_mobile;

        /**
         * Every getter and setter pair below converts the same way, through convertToBoolean and
         * convertToInt.
         */
        public Boolean getNotifylevel() {
            return convertToBoolean(notify_level);
        }

        public void setNotifyLevel(Boolean notify_level) {
            this.notify_level = convertToInt(notify_level);
        }

        public Boolean getNotifyUpdates() {
            return convertToBoolean(notify_updates);
        }

        public void setNotifyUpdates(Boolean notify_updates) {
            this.notify_updates = convertToInt(notify_updates);
        }

        public Boolean getNotifyMessages() {
            return convertToBoolean(notify_messages);
        }

        public void setNotifyMessages(Boolean notify_messages) {
            this.notify_messages = convertToInt(notify_messages);
        }

        public Boolean getNotifyChallenges() {
            return convertToBoolean(notify_challenges);
        }

        public void setNotifyChallenges(Boolean notify_challenges) {
            this.notify_challenges = convertToInt(notify_challenges);
        }

        public Boolean getNotifyComments() {
            return convertToBoolean(notify_comments);
        }

        public void setNotifyComments(Boolean notify_comments) {
            this.notify_comments = convertToInt(notify_comments);
        }

        public Boolean getNotifyFollowers() {
            return convertToBoolean(notify_followers);
        }

        public void setNotifyFollowers(Boolean notify_followers) {
            this.notify_followers = convertToInt(notify_followers);
        }

        public Boolean getNotifyNewRewards() {
            return convertToBoolean(notify_new_rewards);
        }

        public void setNotifyNewRewards(Boolean notify_new_rewards) {
            this.notify_new_rewards = convertToInt(notify_new_rewards);
        }

        public Boolean getNotifyWeeklyDigest() {
            return convertToBoolean(notify_weekly_digest);
        }

        public void setNotifyWeeklyDigest(Boolean notify_weekly_digest) {
            this.notify_weekly_digest = convertToInt(notify_weekly_digest);
        }

        public Boolean getNotifyDailyDigest() {
            return convertToBoolean(notify_daily_digest);
        }

        public void setNotifyDailyDigest(Boolean notify_daily_digest) {
            this.notify_daily_digest = convertToInt(notify_daily_digest);
        }

        public Boolean getNotifyOffenses() {
            return convertToBoolean(notify_offenses);
        }

        public void setNotifyOffenses(Boolean notify_offenses) {
            this.notify_offenses = convertToInt(notify_offenses);
        }

        public Boolean getEmailStatus() {
            return convertToBoolean(email_status);
        }

        public void setEmailStatus(Boolean email_status) {
            this.email_status = convertToInt(email_status);
        }

        public Boolean getPushUpdates() {
            return convertToBoolean(push_updates);
        }

        public void setPushUpdates(Boolean push_updates) {
            this.push_updates = convertToInt(push_updates);
        }

        public Boolean getPushMessages() {
            return convertToBoolean(push_messages);
        }

        public void setPushMessages(Boolean push_messages) {
            this.push_messages = convertToInt(push_messages);
        }

        public Boolean getPushChallenges() {
            return convertToBoolean(push_challenges);
        }

        public void setPushChallenges(Boolean push_challenges) {
            this.push_challenges = convertToInt(push_challenges);
        }

        public Boolean getPushComments() {
            return convertToBoolean(push_comments);
        }

        public void setPushComments(Boolean push_comments) {
            this.push_comments = convertToInt(push_comments);
        }

        public Boolean getPushFollowers() {
            return convertToBoolean(push_followers);
        }

        public void setPushFollowers(Boolean push_followers) {
            this.push_followers = convertToInt(push_followers);
        }

        public Boolean getPushHighFives() {
            return convertToBoolean(push_high_fives);
        }

        public void setPushHighFives(Boolean push_high_fives) {
            this.push_high_fives = convertToInt(push_high_fives);
        }

        public Boolean getPushRewards() {
            return convertToBoolean(push_rewards);
        }

        public void setPushRewards(Boolean push_rewards) {
            this.push_rewards = convertToInt(push_rewards);
        }

        public Boolean getPushOffenses() {
            return convertToBoolean(push_offenses);
        }

        public void setPushOffenses(Boolean push_offenses) {
            this.push_offenses = convertToInt(push_offenses);
        }

        public Boolean getHasMobile() {
            return convertToBoolean(has_mobile);
        }

        public void setHasMobile(Boolean has_mobile) {
            this.has_mobile = convertToInt(has_mobile);
        }

        /**
         * Null and 0 read as false and any other number as true, so a stored 2 also reads true.
         */
        private boolean convertToBoolean(Integer value) {
            return value != null && value != 0;
        }

        /**
         * Unboxing a null flag throws NullPointerException, so callers must pass true or false.
         */
        private int convertToInt(Boolean flag) {
            return flag ? 1 : 0;
        }
    }

    /**
     * Only this constructor creates mContents and sets the root name user, and getPartialContents
     * uses both.
     */
    public UserBase() {
        mContents = new ArrayList<PartialHttpContent>();
        mRootName = "user";
    }

    /**
     * Sets only the id; mContents and mRootName stay null here.
     */
    public UserBase(int id) {
        this.id = id;
    }

    /**
     * Gson writes every non-static, non-transient field under its Java name, except isPublic,
     * which its annotation renames to public.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Always builds a User, whatever class calls it, because the target class is fixed.
     */
    public static User fromJson(String json) {
        return new Gson().fromJson(json, User.class);
    }

    /**
     * Builds the parts for a profile update: optional fields are added only when non-null, while
     * first_name, last_name and email are always added, even when null. Clearing the list first
     * keeps parts from an earlier call from being sent twice.
     */
    @Override
    public ArrayList<PartialHttpContent> getPartialContents() {
        // create content for just what we want to send
        mContents.clear();

        if (this.getUsername() != null)
            addTextContent("username", getUsername());
        addTextContent("first_name", getFirstName());
        addTextContent("last_name", getLastName());
        addTextContent("email", getEmail());
        if (this.getGender() != null)
            addTextContent("gender", getGender());
        if (this.getProfile() != null)
            addTextContent("profile", getProfile());
        if (this.getBirthDate() != null)
            addTextContent("birth_date", getBirthDate());
        // getLocation creates an empty Location when none exists, so this block always runs and
        // the per-field checks decide what is sent; with only a city set, the one part is named
        // user[location[city]].
        if (this.getLocation() != null) {
            if (this.getLocation().getCity() != null) {
                addTextContent("location[city]", this.getLocation().getCity());
            }
            if (this.getLocation().getState() != null) {
                addTextContent("location[state]", this.getLocation().getState());
            }
            if (this.getLocation().getCountry() != null) {
                addTextContent("location[country]", this.getLocation().getCountry());
            }
        }
        if (this.getPassword() != null)
            addTextContent("password", this.getPassword());
        if (this.getPendingToken() != null)
            addTextContent("pending_token", this.getPendingToken());
        // The cover exists only on the UserRequest subclass, so the cast runs only after the
        // instanceof check.
        if (this instanceof UserRequest && ((UserRequest) this).getCover() != null)
            addTextContent("cover", ((UserRequest) this).getCover());
        // Re-encodes the bitmap on every call at JPEG quality 95 and sends the bytes as a file
        // part named profile_image.jpeg.
        if (this.getProfileImageBitmap() != null) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            this.getProfileImageBitmap().compress(Bitmap.CompressFormat.JPEG, 95, bao);
            addImageContent("profile_image", bao.toByteArray(), "profile_image.jpeg", "image/jpeg");
        }

        return mContents;
    }

    /**
     * Wraps the name in the root prefix, so the name email becomes user[email]; the text goes in
     * the last argument, and the filename and byte slots stay null.
     */
    private void addTextContent(String name, String value) {
        mContents.add(new PartialHttpContent("text/plain", String.format("%s[%s]", mRootName, name), null, null, value));
    }

    /**
     * Uses the same naming as text parts, but the bytes and filename fill the slots that text
     * parts leave null, and the value slot stays null.
     */
    private void addImageContent(String name, byte[] filedata, String filename, String contentType) {
        mContents.add(new PartialHttpContent(contentType, String.format("%s[%s]", mRootName, name), filename, filedata, null));
    }

    /**
     * Copies each non-null field of toMerge into this object through the setters, so change-aware
     * setters mark a change only on a real difference; observers hear about it once at the end. A
     * null toMerge does nothing.
     */
    public void merge(UserBase toMerge) {
        if (toMerge == null) return;

        if (toMerge.getFirstName() != null) setFirstName(toMerge.getFirstName());
        if (toMerge.getFollowedByMeStatus() != null) setFollowedByMeStatus(toMerge.getFollowedByMeStatus());
        if (toMerge.getFollowersCount() != null) setFollowersCount(toMerge.getFollowersCount());
        if (toMerge.getFollowingCount() != null) setFollowingCount(toMerge.getFollowingCount());
        if (toMerge.getFollowingMeStatus() != null) setFollowingMeStatus(toMerge.getFollowingMeStatus());
        if (toMerge.getFullName() != null) setFullName(toMerge.getFullName());
        if (toMerge.getId() != null) setId(toMerge.getId());

        // setBadgesCount marks a change even when the count is the same as before.
        if (toMerge.getBadgesCount() != null) {
            setBadgesCount(toMerge.getBadgesCount());
        }

        // A new points object is adopted whole and counts as a change. An existing one merges in
        // place, and if that nested merge marked it changed, both this user and the points object
        // notify their own observers.
        if (toMerge.getKrazePoints() != null) {
            if (getKrazePoints() == null) {
                setKrazePoints(toMerge.getKrazePoints());
                setChanged();
            } else {
                getKrazePoints().merge(toMerge.getKrazePoints());
                if (getKrazePoints().hasChanged()) {
                    setChanged();
                    getKrazePoints().notifyObservers();
                }
            }
        }

        if (toMerge.getLastName() != null) setLastName(toMerge.getLastName());

        // Only adopting a new image marks this user changed; merging into an existing image leaves
        // this user's change flag to other steps.
        if (toMerge.getProfileImage() != null) {
            if (getProfileImage() == null) {
                setProfileImage(toMerge.getProfileImage());
                setChanged();
            } else
                getProfileImage().merge(toMerge.getProfileImage());
        }
        if (toMerge.getProfileImageUrl() != null) setProfileImageUrl(toMerge.getProfileImageUrl());
        if (toMerge.getPublic() != null) setPublic(toMerge.getPublic());

        if (toMerge.getRewardPoints() != null) {
            if (getRewardPoints() == null) {
                setRewardPoints(toMerge.getRewardPoints());
                setChanged();
            } else {
                getRewardPoints().merge(toMerge.getRewardPoints());
                if (getRewardPoints().hasChanged()) {
                    setChanged();
                    getRewardPoints().notifyObservers();
                }
            }
        }

        if (toMerge.getUsername() != null) setUsername(toMerge.getUsername());
        // Lists are replaced, not merged, so the incoming list fully takes over.
        if (toMerge.getCircles() != null) setCircles(toMerge.getCircles());
        if (toMerge.getBirthDate() != null) setBirthDate(toMerge.getBirthDate());
        if (toMerge.getGender() != null) setGender(toMerge.getGender());
        // getLocation never returns null, so the location always merges in place; on toMerge, this
        // also creates an empty Location if it had none.
        if (toMerge.getLocation() != null) getLocation().merge(toMerge.getLocation());
        if (toMerge.getProfile() != null) setProfile(toMerge.getProfile());
        if (toMerge.getEmail() != null) setEmail(toMerge.getEmail());
        if (toMerge.getSharingProviders() != null) setSharingProviders(toMerge.getSharingProviders());
        if (toMerge.getUnreadActivitiesCount() != null) setUnreadActivitiesCount(toMerge.getUnreadActivitiesCount());
        if (toMerge.getUnreadTilesCount() != null) setUnreadTilesCount(toMerge.getUnreadTilesCount());
        if (toMerge.getFeeds() != null) setFeeds(toMerge.getFeeds());
        // needsModeration and canModerate turn null into false, so the raw fields are checked here.
        // A flag left unset in toMerge leaves the current value untouched.
        if (toMerge.needs_moderation != null) setNeedsModeration(toMerge.needs_moderation);
        if (toMerge.can_moderate != null) setCanModerate(toMerge.can_moderate);

        // These setters do not mark a change, so the comparison happens here: current 3 and
        // incoming 3 leaves the flag alone, while incoming 4 stores it and marks the change.
        // equals on the incoming value also covers a current null.
        if (toMerge.getOrganizationsCount() != null && !(toMerge.getOrganizationsCount().equals(getOrganizationsCount()))) {
            setOrganizationsCount(toMerge.getOrganizationsCount());
            setChanged();
        }

        if (toMerge.getTeamsCount() != null && !(toMerge.getTeamsCount().equals(getTeamsCount()))) {
            setTeamsCount(toMerge.getTeamsCount());
            setChanged();
        }

        // This setter marks the change itself, so only the comparison is needed here.
        if (toMerge.getPendingPinRedemptionsCount() != null && !(toMerge.getPendingPinRedemptionsCount().equals(getPendingPinRedemptionsCount())))
            setPendingPinRedemptionsCount(toMerge.getPendingPinRedemptionsCount());

        if (toMerge.getIsModerator() != null) setIsModerator(toMerge.isModerator());

        // Copied even when null, so merging a copy that has no reward amount clears this one.
        setRewardAmount(toMerge.getRewardAmount());

        // One notification covers every change marked above, including those from nested merges.
        if (this.hasChanged()) notifyObservers();
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public String getFirstName() {
        return this.first_name;
    }

    /**
     * Compares with Utils.isEqual and marks a change only when the name differs, which keeps merge
     * from notifying on unchanged data; the other name and status setters work the same way.
     */
    public void setFirstName(String first_name) {
        if (!Utils.isEqual(first_name, this.first_name)) {
            this.first_name = first_name;
            setChanged();
        }
    }

    public String getFollowedByMeStatus() {
        return followed_by_me_status;
    }

    public void setFollowedByMeStatus(String followed_by_me_status) {
        if (!Utils.isEqual(followed_by_me_status, this.followed_by_me_status)) {
            this.followed_by_me_status = followed_by_me_status;
            setChanged();
        }
    }

    public Integer getFollowersCount() {
        return followers_count;
    }

    /**
     * Takes an int, so merge unboxes the Integer after its null check; the field stays an Integer
     * so that absence can still be seen.
     */
    public void setFollowersCount(int followers_count) {
        if (!Utils.isEqual(this.followers_count, followers_count)) {
            this.followers_count = followers_count;
            setChanged();
        }
    }

    public Integer getFollowingCount() {
        return following_count;
    }

    public void setFollowingCount(int following_count) {
        if (!Utils.isEqual(this.following_count, following_count)) {
            this.following_count = following_count;
            setChanged();
        }
    }

    public String getFollowingMeStatus() {
        return following_me_status;
    }

    public void setFollowingMeStatus(String following_me_status) {
        if (!Utils.isEqual(this.following_me_status, following_me_status)) {
            this.following_me_status = following_me_status;
            setChanged();
        }
    }

    public String getFullName() {
        return full_name;
    }

    public void setFullName(String full_name) {
        if (!Utils.isEqual(this.full_name, full_name)) {
            this.full_name = full_name;
            setChanged();
        }
    }

    public Integer getId() {
        return this.id;
    }

    /**
     * Does not mark a change, so a merge that only changes the id does not notify observers.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public KrazePoints getKrazePoints() {
        return this.kraze_points;
    }

    public void setKrazePoints(KrazePoints kraze_points) {
        this.kraze_points = kraze_points;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLastName(String last_name) {
        if (!Utils.isEqual(this.last_name, last_name)) {
            this.last_name = last_name;
            setChanged();
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordConfirmation() {
        return password_confirmation;
    }

    public void setPasswordConfirmation(String password_confirmation) {
        this.password_confirmation = password_confirmation;
    }

    public ProfileImage getProfileImage() {
        return profile_image;
    }

    public void setProfileImage(ProfileImage profile_image) {
        this.profile_image = profile_image;
    }

    public String getProfileImageUrl() {
        return profile_image_url;
    }

    public void setProfileImageUrl(String profile_image_url) {
        if (!Utils.isEqual(this.profile_image_url, profile_image_url)) {
            this.profile_image_url = profile_image_url;
            setChanged();
        }
    }

    public Boolean getPublic() {
        return this.isPublic;
    }

    /**
     * The null check comes first because comparing a null Boolean with a boolean would unbox it
     * and throw; the first assignment always counts as a change.
     */
    public void setPublic(boolean isPublic) {
        if (this.isPublic == null || this.isPublic != isPublic) {
            this.isPublic = isPublic;
            setChanged();
        }
    }

    public RewardPoints getRewardPoints() {
        return this.reward_points;
    }

    public void setRewardPoints(RewardPoints reward_points) {
        this.reward_points = reward_points;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Scans circles for the key spire_staff and stops at the first match; without circles, the
     * result is false.
     */
    public boolean isLkTeamMember() {
        if (this.circles != null)
            for (KeyVal kv : this.circles) {
                if (kv.getKey().equals("spire_staff"))
                    return true; //we can stop looping, we found it...
            }

        return false;
    }

    public List<KeyVal> getCircles() {
        return this.circles;
    }

    public void setCircles(List<KeyVal> circles) {
        this.circles = circles;
    }

    public String getBirthDate() {
        return this.birth_date;
    }

    public void setBirthDate(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
    @Key private Location location;

    /**
     * Creates an empty Location on first access, so callers never see null and the instance gains
     * a location just by being read.
     */
    public Location getLocation() {
        if (location == null) location = new Location();
        return this.location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Trims surrounding whitespace on every read while the stored value stays as set; null is
     * returned unchanged.
     */
    public String getProfile() {
        return this.profile == null ? this.profile : this.profile.trim();
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<SharingProvider> getSharingProviders() {
        return sharing_providers;
    }

    public void setSharingProviders(List<SharingProvider> sharing_providers) {
        this.sharing_providers = sharing_providers;
    }

    public Bitmap getProfileImageBitmap() {
        return mProfileImageBitmap;
    }

    public void setProfileImageBitmap(Bitmap profileImageBitmap) {
        mProfileImageBitmap = profileImageBitmap;
    }

    public String getPendingToken() {
        return pending_token;
    }

    public void setPendingToken(String pending_token) {
        this.pending_token = pending_token;
    }

    public String getDetailLevel() {
        return mDetailLevel;
    }

    public void setDetailLevel(String detailLevel) {
        this.mDetailLevel = detailLevel;
    }

    public Integer getRewardAmount() {
        return mRewardAmount;
    }

    public void setRewardAmount(Integer rewardAmount) {
        mRewardAmount = rewardAmount;
    }

    public Integer getUnreadActivitiesCount() {
        return unread_activities_count;
    }

    public void setUnreadActivitiesCount(Integer unread_activities_count) {
        this.unread_activities_count = unread_activities_count;
    }

    public Integer getUnreadTilesCount() {
        return unread_tiles_count;
    }

    public void setUnreadTilesCount(Integer unread_tiles_count) {
        this.unread_tiles_count = unread_tiles_count;
    }

    /**
     * Team and organization roles share the membership_role string; this reading goes through
     * Team.Role.getRole.
     */
    public Team.Role getTeamMembershipRole() {
        return Team.Role.getRole(membership_role);
    }

    /**
     * Stores the role's text lower-cased with Locale.US, so the result does not depend on the
     * device locale.
     */
    public void setTeamMembershipRole(Team.Role membershipRole) {
        this.membership_role = membershipRole.toString().toLowerCase(Locale.US);
    }

    /**
     * Reads the same shared string through the organization role parser instead.
     */
    public Organization.Membership.Role getOrgMembershipRole() {
        return Organization.Membership.Role.parse(membership_role);
    }

    public void setMembershipRole(String membership_role) {
        this.membership_role = membership_role;
    }

    public Integer getUndecidedIncidentsCount() {
        return undecided_incidents_count;
    }

    public void setUndecidedIncidentsCount(int undecided_incidents_count) {
        this.undecided_incidents_count = undecided_incidents_count;
    }

    public Integer getOrganizationsCount() {
        return this.organizations_count;
    }

    public void setOrganizationsCount(int organizations_count) {
        this.organizations_count = organizations_count;
    }

    public Integer getTeamsCount() {
        return this.teams_count;
    }

    public void setTeamsCount(int teams_count) {
        this.teams_count = teams_count;
    }

    public Integer getBadgesCount() {
        return this.badges_count;
    }

    /**
     * Marks a change on every call, even when the count is unchanged.
     */
    public void setBadgesCount(Integer count) {
        badges_count = count;
        setChanged();
    }

    public List<KeyVal> getFeeds() {
        return feeds;
    }

    public void setFeeds(List<KeyVal> feeds) {
        this.feeds = feeds;
    }

    /**
     * Null counts as false here; getIsModerator returns the raw value so that merge can skip an
     * absent flag.
     */
    public boolean isModerator() {
        return this.is_moderator != null ? this.is_moderator : false;
    }

    public Boolean getIsModerator() {
        return this.is_moderator;
    }

    public void setIsModerator(boolean is_moderator) {
        this.is_moderator = is_moderator;
    }

    public Boolean canModerate() {
        return this.can_moderate == null ? false : this.can_moderate;
    }

    public void setCanModerate(Boolean can_moderate) {
        this.can_moderate = can_moderate;
    }

    public Boolean needsModeration() {
        return this.needs_moderation == null ? false : this.needs_moderation;
    }

    public void setNeedsModeration(Boolean needs_moderation) {
        this.needs_moderation = needs_moderation;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return this.pin;
    }

    /**
     * Marks a change on every call; merge avoids a needless mark by comparing first.
     */
    public void setPendingPinRedemptionsCount(int count) {
        this.pending_pin_redemptions_count = count;
        setChanged();
    }

    public Integer getPendingPinRedemptionsCount() {
        return this.pending_pin_redemptions_count;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getState() {
        return mState;
    }

    /**
     * True when the points left to give today cover the request: with 10 left, asking for 10 gives
     * true and asking for 11 gives false.
     */
    public boolean canReward(int points) {
        RewardPoints rp = getRewardPoints();

        return rp.getGiveableToday() >= points;
    }

    /**
     * Does nothing without reward points. Giving 7 lowers today's giveable amount by 7, raises
     * given-this-week by 7 and adds 3 to this user's own points, since integer division drops the
     * half.
     */
    public void recordPointsGiven(int points) {
        RewardPoints rp = getRewardPoints();

        if (rp != null) {
            rp.setGiveableToday(rp.getGiveableToday() - points);
            rp.setGivenThisWeek(rp.getGivenThisWeek() + points);

            // adding half of the given points to the received kraze points
            addPoints(points / 2);

            // addPoints marks no change itself, so the change is marked here before observers are
            // told.
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Adds the same amount to all four period totals, and to unredeemed only when that is tracked;
     * it marks no change, sends no notification and does nothing without kraze points.
     */
    public void addPoints(int points) {
        KrazePoints kp = this.getKrazePoints();

        if (kp != null) {
            kp.setAllTime(kp.getAllTime() + points);
            kp.setThisMonth(kp.getThisMonth() + points);
            kp.setThisWeek(kp.getThisWeek() + points);
            kp.setToday(kp.getToday() + points);

            if (kp.getUnredeemed() != null) {
                kp.setUnredeemed(kp.getUnredeemed() + points);
            }
        }
    }

    /**
     * Confirmed is the default status; the comparison ignores case, and a null status never
     * matches.
     */
    public boolean isFollowingMe() {
        return isFollowingMe("confirmed");
    }

    public boolean isFollowingMe(String status) {
        return (this.following_me_status != null && this.following_me_status.equalsIgnoreCase(status));
    }

    public boolean isFollowedByMe() {
        return isFollowedByMe("confirmed");
    }

    public boolean isFollowedByMe(String status) {
        return (this.followed_by_me_status != null && this.followed_by_me_status.equalsIgnoreCase(status));
    }

    /**
     * Checks run from strongest to weakest: blocks, then pending requests, then confirmed follows.
     * A user who is both blocked and pending therefore gets the blocked message.
     */
    public String getRelationshipMessage() {
        String message;

        if (isFollowedByMe("blocked")) {
            message = "You have been blocked by " + this.first_name;
        } else if (isFollowingMe("blocked")) {
            message = "You have blocked " + this.first_name;
        } else if (isFollowingMe("pending")) {
            message = this.first_name + " has requested to follow you";
        } else if (isFollowedByMe("pending")) {
            message = "You're waiting for " + this.first_name + " to accept your follow request";
        } else if (this.isFollowingMe() && this.isFollowedByMe()) {
            message = "You and " + this.first_name + " are following each other";
        } else if (this.isFollowingMe()) {
            message = this.first_name + " is following you";
        } else if (this.isFollowedByMe()) {
            message = "You're following " + this.first_name;
        } else {
            message = "You're not following " + this.first_name;
        }

        return message;
    }

    /**
     * Follows the message's order but starts with the block on the following-me side only; a
     * followed-by-me block is judged by the later checks.
     */
    public int getRelationshipIconResource() {
        int iconID;

        if (isFollowingMe("blocked")) {
            iconID = R.drawable.relationship_icon_blocked;
        } else if (isFollowingMe("pending")) {
            iconID = R.drawable.relationship_icon_request;
        } else if (isFollowedByMe("pending")) {
            iconID = R.drawable.relationship_icon_pending;
        } else if (this.isFollowingMe() && this.isFollowedByMe()) {
            iconID = R.drawable.relationship_icon_mutual;
        } else if (this.isFollowingMe()) {
            iconID = R.drawable.relationship_icon_following_me;
        } else if (this.isFollowedByMe()) {
            iconID = R.drawable.relationship_icon_followed_by_me;
        } else {
            iconID = R.drawable.relationship_icon_none;
        }

        return iconID;
    }

    /**
     * Returns -1 when no birth date is stored or it does not parse as MM/dd/yyyy.
     */
    public int getAge() {
        int age = -1;

        if (this.getBirthDate() != null) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                Date date = formatter.parse(this.getBirthDate());

                if (date != null) {
                    Calendar dob = Calendar.getInstance();
                    dob.setTime(date);
                    Calendar today = Calendar.getInstance();
                    // Takes the year difference and lowers it by one when today's day of the year
                    // is before the birth day: born 03/15/2000 and checked on 01/10/2024 gives 24,
                    // and day 10 is before day 75, so the age is 23.
                    age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

                    if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
                        age--;
                    }
                }
            } catch (ParseException pe) {
                // unparseable birth date, just return -1
            }
        }

        return age;
    }
}
