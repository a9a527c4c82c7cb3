/*
 * Builds absolute API URLs by prefixing the environment's API root to a relative path and
 * appending a fixed version query argument.
 */
package com.dalnomex.android.api;

import com.google.api.client.http.GenericUrl;
import com.dalnomex.android.LkEnv;
import com.dalnomex.android.LkLog;

public class ApiUrl extends GenericUrl {
    private static final String VERSION_ARG = "v=20140526";

    public ApiUrl(String encodedUrl) {
        // Uses & when the path already has a query, so "items?id=3" becomes the root plus
        // "items?id=3&" plus VERSION_ARG.
        super(LkEnv.get().API_ROOT + encodedUrl + (encodedUrl.contains("?") ? "&" : "?") + VERSION_ARG);
    }

    private ApiUrl(ApiUrl.ApiUri uri, Object... args) {
        this(String.format(uri.getUriString(), args));
    }

    public static ApiUrl get(ApiUrl.ApiUri uri, Object... args) {
        ApiUrl url;
        try {
            url = new ApiUrl(uri, args);
        }
        catch (Exception ex)
        {
            // A format failure is logged and replaced by the bare root URL with the version
            // argument, so get never returns null.
            LkLog.e("APIUrl", "Error building APIUrl: " + ex.getMessage(), ex);
            url = new ApiUrl("");
        }

        return url;
    }

    public interface ApiUri {
        String getUriString();
    }
}
