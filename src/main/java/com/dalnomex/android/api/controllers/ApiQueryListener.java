/*
 * Base for paged list sources: a subclass must supply requestAll for a page size and page number,
 * and it may override search, which otherwise ignores the call.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager.ResponseListener;

public abstract class ApiQueryListener<PluralResponse> {

	public abstract void requestAll(ResponseListener<PluralResponse> responseListener, int perPage, int page);

	public void search(ResponseListener<PluralResponse> responseListener, String query, int perPage, int page) {
		// searching is optional; does nothing unless overridden
	}

}
