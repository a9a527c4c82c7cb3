/*
 * Models a post exchanged with the API, both as JSON fields filled by the @Key mapping and as
 * multipart parts built for create or edit requests. getPartialContents turns body, type, optional
 * team, visibility, challenge, sharing list and an in-memory bitmap into request parts. merge
 * folds a fresher copy of the post into this instance and notifies observers once if any
 * change-tracking setter set the inherited change flag. Counter and flag setters set that flag
 * only when the value differs, moderation results notify at once, and observeAuthor relays author
 * changes to this post's observers.
 */
package com.dalnomex.android.api.models;

import android.graphics.Bitmap;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.dalnomex.android.LkObservable;
import com.dalnomex.android.MentionUtils;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.PartialHttpContent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Post Base object
 * This is the base class for post models such as PostRequest
 */
public class PostBase extends LkObservable implements MultiPartContents.MultiPartBase {
    /**
     * API Visibility options
     */
    public enum Visibility {
        /**
         * Each constant carries the exact string used as the visibility field, so ONLY_ME is
         * stored and sent as "only_me".
         */
        EVERYONE ("everyone"),
        FOLLOWERS ("followers"),
        ONLY_ME ("only_me"),
        TEAM_MEMBERS ("team_members"),
        CHALLENGE_PARTICIPANTS ("challenge_participants");

        private String mJsonString;

        Visibility (String jsonString) {
            mJsonString = jsonString;
        }

        public String getJsonString() {
            return mJsonString;
        }
    }


    @Key
    private Integer id;
    @Key
    private Integer team_id;
    @Key
    private Attachment attachment;

    @Key
    private Integer challenge_id;
    @Key
    private String challenge_title;
    @Key
    private Team team;
    @Key
    private String visibility;
    @Key
    private String body;
    @Key
    private String type;
    @Key
    private Boolean sponsored_post;
    @Key
    private List<Integer> sharingWith;
    @Key
    private Boolean commented_by_me;
    @Key
    private Integer comments_count;
    @Key
    private List<Comment> comments;
    @Key
    private DateTime created_at;
    @Key
    private Boolean high_fived_by_me;
    @Key
    private Integer high_fives_count;
    @Key
    private Integer points_from_me;
    @Key
    private Integer points_received;

    @Key
    private String badge_slug;
    @Key
    private BadgeImage badge_image;

    @Key
    private Integer rewards_count;
    @Key
    private User recipient;
    @Key
    private User author;

    @Key
    private List<BodyAnnotation> body_annotations;
    @Key
    private List<Mention> mentions;

    /**
     * Both flags may be null when absent; needsModeration and canModerate read null as false.
     */
    @Key
    private Boolean needs_moderation;
    @Key
    private Boolean can_moderate;

    // Not serialized directly; compressed into the multipart request when set
    private Bitmap mMediaBitmap;

    private boolean mIsDataComplete = true;

    // Used for managing moderation
    private String mModerationResults;
    private boolean mModerationInProgress;

    public PostBase() { }
    /**
     * Sets only the id; every other field stays null until parsed or set.
     */
    public PostBase(int id) {
        this.id = id;
    }


    /**
     * Rebuilds the parts from the current fields on each call, with resetContents clearing earlier
     * parts first. Team and challenge ids are added only when positive, so 0 or a negative id
     * counts as absent, while body and type are always added.
     */
    @Override
    public ArrayList<PartialHttpContent> getPartialContents() {
        /*
            Get a list of contents suitable for making an http request.
            These are the fields to be used for creating or editing a post.
            - body (String)
            - type (String)
            - team_id (Integer) (optional)
            - visibility (String) (optional)
            - challenge_id (Integer) (optional)
            - media (filename with bytes) (optional)
            - sharingWith (list of ids) (optional)
        */


        MultiPartContents mpContents = new MultiPartContents("post");
        mpContents.resetContents();
        // Create data streams
        mpContents.addTextContent("body", getBody());
        mpContents.addTextContent("type", getType());
        if (getTeamId() != null && getTeamId() > 0) {         // team_id is optional
            mpContents.addTextContent("team_id", getTeamId().toString());
        }
        if (getVisibility() != null ) {                       // visibility is optional
            mpContents.addTextContent("visibility", getVisibility());
        }
        if (getChallengeId() != null && getChallengeId() > 0 ) { // challenge_id is optional
            mpContents.addTextContent("challenge_id", getChallengeId().toString());
        }
        if (getMediaBitmap() != null) {                       // media is optional
            // The bitmap is encoded in memory at JPEG quality 90 and sent as bytes under part name
            // "media" with file name media.jpeg.
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // Bitmap is always compressed to JPEG
            getMediaBitmap().compress(Bitmap.CompressFormat.JPEG, 90, bao);
            mpContents.addImageContent(
                    "media",
                    bao.toByteArray(),
                    "media.jpeg",
                    "image/jpeg");
        }
        if (getSharingWith() != null ) {
            // The whole list becomes one text part, e.g. ids 3 and 7 give "[3, 7]" and an empty
            // list gives "[]"; a null list sends no part.
            mpContents.addTextContent("sharingWith", Arrays.toString(getSharingWith().toArray(new Integer[0])));
        }
        return mpContents.getContents();
    }

    /**
     * Copies only non-null values from toMerge, so fields the server omitted keep their current
     * values, and a null toMerge is ignored. The comments list, badge slug and badge image set the
     * change flag whenever toMerge has them, counters and flags only when the value differs, and
     * setRewardsCount and setNeedsModeration never set it.
     */
    public void merge(PostBase toMerge) {
        if (toMerge == null) {
            return;
        }

        if (toMerge.getCommentedByMe() != null) setCommentedByMe(toMerge.getCommentedByMe());
        if (toMerge.getCommentsCount() != null) setCommentsCount(toMerge.getCommentsCount());
        // Takes toMerge's list object itself, so later sorting in getComments reorders that same
        // list.
        if (toMerge.getComments() != null) setComments(toMerge.getComments());
        if (toMerge.getHighFivedByMe() != null) setHighFivedByMe(toMerge.getHighFivedByMe());
        if (toMerge.getHighFivesCount() != null) setHighFivesCount(toMerge.getHighFivesCount());
        if (toMerge.getPointsFromMe() != null) setPointsFromMe(toMerge.getPointsFromMe());
        if (toMerge.getPointsReceived() != null) setPointsReceived(toMerge.getPointsReceived());
        if (toMerge.getRewardsCount() != null) setRewardsCount(toMerge.getRewardsCount());
        if (toMerge.getBadgeSlug() != null) setBadgeSlug(toMerge.getBadgeSlug());
        if (toMerge.getBadgeImage() != null) setBadgeImage(toMerge.getBadgeImage());
        // The author is merged into the existing User rather than replaced; its changes reach this
        // post's observers only through the relay added by observeAuthor.
        if (toMerge.getAuthor() != null) getAuthor().merge(toMerge.getAuthor());
        if (toMerge.getNeedsModeration() != null) setNeedsModeration(toMerge.getNeedsModeration());
        // An incoming team is merged into the current one if present; otherwise its instance is
        // adopted as is, which does not set the change flag.
        if (toMerge.getTeam() != null) {
            if (getTeam() != null) {
                getTeam().merge(toMerge.getTeam());
            } else {
                setTeam(toMerge.getTeam());
            }
        }

        // Notifies once for the whole merge instead of once per setter, and only when some setter
        // above set the change flag.
        if (hasChanged()) {
            notifyObservers();
        }
    }


    /**
     * Sets the flag and notifies at once, whereas the counter setters only set the flag and leave
     * notifying to merge.
     */
    public void setModerationResults(String moderationResults) {
        mModerationResults = moderationResults;
        setChanged();
        notifyObservers();
    }

    public String getModerationResults() {
        return mModerationResults;
    }

    /**
     * Adds a new observer to the current author on each call, so calling it twice relays each
     * author change twice. The author must be set first, and a later setAuthor leaves the observer
     * on the old author.
     */
    public void observeAuthor() {
        // Observe the author of this Post and inform my observers when
        // author changes values.
        getAuthor().addObserver( new Observer(){
            @Override
            public void update(Observable observable, Object data) {
                // The flag is set first so that the same change flag merge checks is set when
                // notifyObservers runs.
                setChanged();
                PostBase.this.notifyObservers();
            }
        });
    }

    /**
     * Plain JSON holder in which each string maps to the key of the same name and has a matching
     * getter and setter.
     */
    public static class Media {
        @Key
        private String thumb;
        @Key
        private String preview;
        @Key
        private String large;
        @Key
        private String original;
        @Key
        private String type;

        public String getThumb() {
            return thumb;
        }

        public void setThumb(String thumb) {
            this.thumb = thumb;
        }

        public String getPreview() {
            return preview;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public String getLarge() {
            return large;
        }

        public void setLarge(String large) {
            this.large = large;
        }

        public String getOriginal() {
            return original;
        }

        public void setOriginal(String original) {
            this.original = original;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }


    public static class Mention implements MentionUtils.MentionContainer {
        @Key
        private String slug;
        @Key
        private Integer index;
        @Key
        private Integer length;

        // Not a part of the API
        private String content;
        public Mention() {

        }

        /**
         * Builds a mention from text and slug with no position, leaving index and length null.
         */
        public Mention(String content, String slug) {
            this.content = content;
            this.slug = slug;
        }

        /**
         * Builds a positioned mention with no content.
         */
        public Mention(String slug, Integer index, Integer length) {
            this.slug = slug;
            this.index = index;
            this.length = length;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public String getSlug() {
            return slug;
        }

        /**
         * Equality depends only on slug: two mentions with the same non-null slug are equal
         * whatever their content, index or length, and a Mention whose slug is null equals no
         * Mention. For any other type the Object.equals fallback compares identity, so the result
         * is false.
         */
        @Override
        public boolean equals(Object object) {
            boolean result;
            if (object instanceof Mention) {
                Mention m = (Mention) object;
                result = slug!=null && slug.equals(m.slug);
            } else {
                result = super.equals(object);
            }
            return result;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setSlug(String slug) {
            this.slug = slug;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public Integer getLength() {
            return length;
        }

        public void setLength(Integer length) {
            this.length = length;
        }
    }


    /**
     * A span of the body starting at index with the given length and linked to a subject; the
     * natural order is by index, which getBodyAnnotations uses to return spans front to back.
     */
    public static class BodyAnnotation implements MentionUtils.ContentContainer, Comparable<BodyAnnotation> {
        @Key
        private Integer index;
        @Key
        private Integer length;
        @Key
        private Subject subject;

        public Subject getSubject() {
            return subject;
        }

        @Override
        public String getContent() {
            // An annotation without a subject yields an empty string instead of null.
            return subject!=null ? subject.getName() : "";
        }

        @Override
        public int compareTo(BodyAnnotation bodyAnnotation) {
            int result = 0;
            if (index.equals(bodyAnnotation.getIndex())) {
                // Same index, keep result 0
            } else if(index > bodyAnnotation.getIndex()) {
                result = 1;
            } else {
                result = -1;
            }
            return result;
        }

        /**
         * Target of an annotation, filled only by JSON parsing and read through getters.
         */
        public static class Subject {
            @Key
            private String name;
            @Key
            private String type;
            @Key
            private String icon;
            @Key
            private String uri;
            @Key
            private String api_uri;
            @Key
            private String internal_uri;

            public String getName() {
                return name;
            }

            public String getType() {
                return type;
            }

            public String getIcon() {
                return icon;
            }

            public String getUri() {
                return uri;
            }

            public String getApiUri() {
                return api_uri;
            }

            public String getInternalUri() {
                return internal_uri;
            }
        }

        public Integer getIndex() {
            return index;
        }

        public Integer getLength() {
            return length;
        }
    }

    /**
     * JSON holder for the post's attachment, where image is a list of strings and image_url a
     * single string under its own key.
     */
    public static class Attachment {
        @Key
        private String url;
        @Key
        private String type;
        @Key
        private String title;
        @Key
        private String description;
        @Key
        private String image_url;
        @Key
        private List<String> image;
        @Key
        private String video_id;


        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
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

        public String getImageUrl() {
            return image_url;
        }

        public void setImageUrl(String image_url) {
            this.image_url = image_url;
        }

        public List<String> getImage() {
            return image;
        }

        public void setImage(List<String> image) {
            this.image = image;
        }

        public String getVideoId() {
            return video_id;
        }

        public void setVideoId(String video_id) {
            this.video_id = video_id;
        }
    }

    /**
     * Read-only holder for three badge image URLs, filled only by JSON parsing.
     */
    public static class BadgeImage {
        @Key
        private String small_url;
        @Key
        private String medium_url;
        @Key
        private String large_url;

        public String getSmallUrl() {
            return small_url;
        }

        public String getMediumUrl() {
            return medium_url;
        }

        public String getLargeUrl() {
            return large_url;
        }
    }

    public Integer getChallengeId() {
        return challenge_id;
    }

    public void setChallengeId(Integer challenge_id) {
        this.challenge_id = challenge_id;
    }

    public String getChallengeTitle() {
        return challenge_title;
    }

    public void setChallengeTitle(String challenge_title) {
        this.challenge_title = challenge_title;
    }

    public String getBadgeSlug() {
        return badge_slug;
    }

    /**
     * Sets the change flag even when the slug is unchanged, so a merge carrying any slug notifies
     * observers.
     */
    public void setBadgeSlug(String badge_slug) {
        this.badge_slug = badge_slug;
        setChanged();
    }

    public BadgeImage getBadgeImage() {
        return badge_image;
    }

    public void setBadgeImage(BadgeImage badge_image) {
        this.badge_image = badge_image;
        setChanged();
    }


    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public Integer getTeamId() {
        return team_id;
    }

    public void setTeamId(int team_id) {
        this.team_id = team_id;
    }

    /**
     * Needs a non-null constant, and only its JSON string is kept.
     */
    public void setVisibility(Visibility visibility) {
        this.visibility = visibility.getJsonString();
    }

    public String getVisibility() {
        return visibility;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Boolean getCommentedByMe() {
        return commented_by_me;
    }

    public void setCommentedByMe(Boolean commented_by_me) {
        // Utils.isEqual guards the write, so setting the same value leaves the change flag as it
        // was and merge stays silent.
        if (!Utils.isEqual(this.commented_by_me, commented_by_me)) {
            this.commented_by_me = commented_by_me;
            setChanged();
        }
    }

    /**
     * Get a list of comments on this post. Returned comments are sorted.
     */
    public List<Comment> getComments() {
        // Sorts the stored list in place on every call by Comment's natural order, so whoever
        // supplied the list sees it reordered.
        if (comments != null) {
            Collections.sort(comments);
        }
        return comments;
    }

    /**
     * Sets the change flag for any list, even an equal one.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
        setChanged();
    }

    public Integer getCommentsCount() {
        return comments_count;
    }

    public void setCommentsCount(Integer comments_count) {
        if (!Utils.isEqual(this.comments_count, comments_count)) {
            this.comments_count = comments_count;
            setChanged();
        }
    }

    public DateTime getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(DateTime created_at) {
        this.created_at = created_at;
    }

    public Boolean getHighFivedByMe() {
        return high_fived_by_me;
    }

    /**
     * Takes a primitive, so merge unboxes its Boolean only after checking it is non-null.
     */
    public void setHighFivedByMe(boolean high_fived_by_me) {
        if (!Utils.isEqual(this.high_fived_by_me, high_fived_by_me)) {
            this.high_fived_by_me = high_fived_by_me;
            setChanged();
        }
    }

    public Integer getHighFivesCount() {
        return high_fives_count;
    }

    public void setHighFivesCount(int high_fives_count) {
        if (!Utils.isEqual(this.high_fives_count, high_fives_count)) {
            this.high_fives_count = high_fives_count;
            setChanged();
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Bitmap getMediaBitmap() {
        return mMediaBitmap;
    }

    /**
     * Kept only in memory; getPartialContents compresses it when non-null.
     */
    public void setMediaBitmap(Bitmap mediaBitmap) {
        mMediaBitmap = mediaBitmap;
    }

    public Integer getPointsFromMe() {
        return points_from_me;
    }

    public void setPointsFromMe(int points_from_me) {
        if (!Utils.isEqual(this.points_from_me, points_from_me)) {
            this.points_from_me = points_from_me;
            setChanged();
        }
    }

    public Integer getPointsReceived() {
        return points_received;
    }

    public void setPointsReceived(int points_received) {
        if (!Utils.isEqual(this.points_received, points_received)) {
            this.points_received = points_received;
            setChanged();
        }
    }

    public User getRecipient() {
        return recipient;
    }

    public void setRecipient(User recipient) {
        this.recipient = recipient;
    }

    public Integer getRewardsCount() {
        return rewards_count;
    }

    public void setRewardsCount(Integer rewards_count) {
        this.rewards_count = rewards_count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean isSponsoredPost() {
        return sponsored_post;
    }

    public void setSponsoredPost(boolean sponsored_post) {
        this.sponsored_post = sponsored_post;
    }

    public List<Integer> getSharingWith() {
        return sharingWith;
    }

    public void setSharingWith(List<Integer> sharingWith) {
        this.sharingWith = sharingWith;
    }

    public boolean isDataComplete() {
        return mIsDataComplete;
    }

    public void setDataComplete(boolean isDataComplete) {
        mIsDataComplete = isDataComplete;
    }

    @Override
    public String toString() {
        // Needs an author and returns the author's full name, a colon and the body.
        return author.getFullName() + ": " + getBody();
    }

    /**
     * Allows at most 50 minus the larger of points already given on this post and the author's
     * fromMeToday count. For example, 20 given here and 35 today leave 15, so 15 returns true and
     * 16 returns false. points_from_me must be non-null for the unboxing.
     */
    public Boolean canReward(int points) {
        int maxPointsToGive = 50 - Math.max(points_from_me, author.getKrazePoints().getFromMeToday());
        return points <= maxPointsToGive ? true : false;
    }

    /**
     * Deletion needs zero points received and a user who is the author or, for messages, the
     * recipient; e.g. a post with 5 points received is refused even for its author.
     */
    public Boolean canBeDeletedBy(int userId) {
        boolean result = true;

        if (points_received != 0) { // Cannot delete this post because it has received reward points
            result = false;
        }

        if (result && !isAuthorOrRecipientId(userId)) { // Non-author or non-recipient cannot edit or delete - no permission!
            result = false;
        }

        return result;
    }

    public Boolean isAuthorOrRecipientId(int userId) {
        // Because of short-circuiting, recipient is read only when the author check fails and the
        // post is a message.
        return (userId == author.getId()) || (isMessage() && (userId == recipient.getId()));
    }

    public Boolean isAccomplishment() {
        // The match ignores case, so "Accomplishment" also counts; type must be non-null, as in
        // the two checks below.
        return type.equalsIgnoreCase("accomplishment");
    }

    public Boolean isThought() {
        return type.equalsIgnoreCase("thought");
    }

    public Boolean isMessage() {
        return type.equalsIgnoreCase("message");
    }

    public Boolean canModerate() {
        return (can_moderate != null && can_moderate) ? true : false;
    }

    public boolean needsModeration() {
        return (needs_moderation != null && needs_moderation) ? true : false;
    }

    public Boolean getNeedsModeration() {
        return needs_moderation;
    }

    public void setNeedsModeration(boolean needs_moderation) {
        this.needs_moderation = needs_moderation;
    }

    public List<Mention> getMentions() {
        return mentions;
    }

    public void setMentions(List<Mention> mentions) {
        this.mentions = mentions;
    }

    public List<BodyAnnotation> getBodyAnnotations() {
        if (body_annotations != null) {
            // Returned sorted by index with lowest index first
            Collections.sort(body_annotations);
        }
        return body_annotations;
    }
}
