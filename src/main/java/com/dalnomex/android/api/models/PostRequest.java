package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

/**
 * Specialized Post object for sending request via API calls
 */
public class PostRequest extends PostBase {
    public PostRequest() { }

    public PostRequest(int postId) {
        super(postId);
    }

    /**
     * This is sent alongside the PostBase fields. It is separate from the media bitmap that
     * PostBase uploads.
     */
    @Key
    private String media;

    // setters/getters
    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }
}
