/*
 * Holds a profile image's URLs in several sizes as parsed from JSON, and merge updates an existing
 * instance from a fresher copy.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class ProfileImage {
    @Key
    private String large_url;
    @Key
    private String medium_url;
    @Key
    private String mini_url;
    @Key
    private String original_url;
    @Key
    private String small_url;

    /**
     * Copies only non-null URLs, so sizes missing from toMerge keep their values, and a null
     * toMerge is ignored. original_url has no setter and is not merged, so it keeps the parsed
     * value.
     */
    public void merge(ProfileImage toMerge) {
        if (toMerge == null) {
            return;
        }

        if (toMerge.getLargeUrl() != null) setLargeUrl(toMerge.getLargeUrl());
        if (toMerge.getMediumUrl() != null) setMediumUrl(toMerge.getMediumUrl());
        if (toMerge.getMiniUrl() != null) setMiniUrl(toMerge.getMiniUrl());
        if (toMerge.getSmallUrl() != null) setSmallUrl(toMerge.getSmallUrl());

    }

    public String getOriginalUrl() {
        return original_url;
    }

    public String getLargeUrl() {
        return large_url;
    }

    public void setLargeUrl(String large_url) {
        this.large_url = large_url;
    }

    public String getMediumUrl() {
        return medium_url;
    }

    public void setMediumUrl(String medium_url) {
        this.medium_url = medium_url;
    }

    public String getMiniUrl() {
        return mini_url;
    }

    public void setMiniUrl(String mini_url) {
        this.mini_url = mini_url;
    }

    public String getSmallUrl() {
        return small_url;
    }

    public void setSmallUrl(String small_url) {
        this.small_url = small_url;
    }
}
