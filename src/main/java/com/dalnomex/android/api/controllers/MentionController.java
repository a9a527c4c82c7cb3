/*
 * Sends a typeahead search for mentionable entities, URL-encoding the partial tag and assembling a
 * comma-joined exclude_slugs list.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.LkLog;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.MentionSearchResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class MentionController {

    /**
     * Passed with false as the extra arguments of sendAPIRequest; the URL repeats the same text as
     * a literal.
     */
    public static final String SEARCH_TASK = "typeahead";

    public static void search(ApiHttpManager.ResponseListener<MentionSearchResponse> listener, String partialTag, String existingExcludeSlugs, String otherExcludeSlugs) {
        String slug = null;
        try {
            slug = URLEncoder.encode(partialTag, Charset.defaultCharset().name());
        } catch (UnsupportedEncodingException e) {
            LkLog.e("MentionController", e.getMessage(), e);
        }
        String exclude = "&exclude_slugs=";
        // existingExcludeSlugs is added only when the encoded query is empty after trimming, or
        // null after a failed encoding. Example: partialTag "", existing "a,b" and other "c" give
        // &exclude_slugs=a,b,c. partialTag "jo" with the same lists gives &exclude_slugs=,c.
        if (slug == null || slug.trim().isEmpty()) {
            exclude += existingExcludeSlugs;
        }
        if (otherExcludeSlugs != null) {
            exclude += "," + otherExcludeSlugs;
        }
        ApiRequest<Void, MentionSearchResponse> req = new ApiRequest<Void, MentionSearchResponse>(new ApiUrl("typeahead" + "?mentionable_only=true&q=" + slug + exclude),
                "GET", ApiRequest.JSON, null, MentionSearchResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req, SEARCH_TASK, false);
    }
}
