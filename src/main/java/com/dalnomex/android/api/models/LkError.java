package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

import org.json.JSONObject;

/**
 * The "error" object of a response. queryableData is not parsed from JSON: ApiHttpManager sets it
 * to the whole error body, so callers read "error" / "validation" from it.
 */
public class LkError {
	@Key
	private Integer code;
	@Key
	private String message;

	private JSONObject mQueryableData;

	public LkError() {
	}

	public Integer getCode() {
		return code;
	}
	public String getMessage() {
		return message;
	}
	public JSONObject getQueryableData() {
		return mQueryableData;
	}
	public void setQueryableData(JSONObject queryableData) {
		this.mQueryableData = queryableData;
	}
}
