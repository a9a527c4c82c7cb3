package com.dalnomex.android.api.models;

import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/**
 * The "pagination" object of a response's meta: the page just returned and whether it is the last.
 * The fields are boxed so a JSON null does not fail the parse. A missing or null page reads as 0;
 * a missing or null is_last_page reads as true, so paging stops rather than asking for the same
 * page again.
 */
public class Pagination {
	@Key
	private Integer page;
	@Key
	private Boolean is_last_page;

	public int getPage() {
		return page != null && !Data.isNull(page) ? page : 0;
	}
	public boolean getIsLastPage() {
		return is_last_page == null || Data.isNull(is_last_page) || is_last_page;
	}
}
