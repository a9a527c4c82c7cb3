/*
 * Read-only result entry mapped from JSON by @Key, giving a label, a slug, an image URL and three
 * URI forms; getIconUrl returns the image_url field.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class MentionSearchResult {
    @Key private String api_uri;
    @Key private String uri;
    @Key private String internal_uri;
    @Key private String label;
    @Key private String image_url;
    @Key private String slug;

    public String getSlug() {
        return slug;
    }

    public String getLabel() {
        return label;
    }

    public String getIconUrl() {
        return image_url;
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
