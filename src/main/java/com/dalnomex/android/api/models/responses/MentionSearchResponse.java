/*
 * Parses mention search results from the search_results key and returns them through getItems, or
 * null when the key is absent.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.MentionSearchResult;

import java.util.List;

public class MentionSearchResponse extends BaseResponse<MentionSearchResult> {

	@Key
	private List<MentionSearchResult> search_results;
	
	@Override
	public List<MentionSearchResult> getItems() {
		return search_results;
	}
}
