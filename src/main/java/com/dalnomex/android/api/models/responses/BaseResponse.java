package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.LkError;
import com.dalnomex.android.api.models.Meta;

import java.util.List;

/**
 * The envelope of every API response: "meta" and "error", beside the payload key that each
 * subclass reads. List responses override getItems(); here it returns null.
 */
public class BaseResponse<T> {
	@Key
	private Meta meta;
	@Key
	private LkError error;

	public BaseResponse() {
	}

	public Meta getMeta() {
		return meta;
	}
	public void setMeta(Meta meta) {
		this.meta = meta;
	}
	public LkError getError() {
		return error;
	}
	public void setError(LkError error) {
		this.error = error;
	}

	public List<T> getItems() {
		return null;
	}
}
