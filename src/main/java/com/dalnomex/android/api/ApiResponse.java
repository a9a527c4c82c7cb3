/*
 * Holds the outcome of one API call: the parsed data or the exception raised, plus the raw
 * response text, a timestamp and a flag marking the response as intermediate, all filled in by the
 * caller through the setters.
 */
package com.dalnomex.android.api;

import com.google.api.client.http.HttpResponseException;

import java.util.Date;

public class ApiResponse<M> {
	private M mData;
	private String mRawText;
	private Exception mEx;
    private Date mTimestamp;
    private boolean mIntermediateResponse = false;
	
	public ApiResponse() { }
	
	public ApiResponse(M data, Exception ex) {
		mData = data;
		mEx = ex;					
	}
	
	public boolean isSuccessful() {
		// Counts as successful only when no exception was recorded and data is present, so a null
		// body with no exception is still a failure.
		return mEx == null && mData != null;
	}
	
	public M getData() {
		return mData;
	}
	
	public void setData(M data) {
		this.mData = data;
	}

	public String getRawText()
    {
        return mRawText;
    }

	public void setRawText(String mRawText) {
		this.mRawText = mRawText;
	}

    public HttpResponseException getHttpEx()
    {
        // Returns null when the stored exception is absent or is not an HTTP response error.
        return (mEx instanceof HttpResponseException) ? (HttpResponseException)mEx : null;
    }

	public Exception getEx() {
		return mEx;
	}

    public void setEx(Exception mEx) {
        this.mEx = mEx;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public boolean isIntermediateResponse() {
        return mIntermediateResponse;
    }

    public void setIntermediateResponse(boolean mIntermediateResponse) {
        this.mIntermediateResponse = mIntermediateResponse;
    }
}
