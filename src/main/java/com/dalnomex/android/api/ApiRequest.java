package com.dalnomex.android.api;

import com.google.api.client.http.HttpMethods;

public class ApiRequest<I, O> {
    /**
     * Values for the requestType argument; any other value makes both isJSON and isMultipart
     * return false.
     */
    public final static int JSON = 1;
    public final static int MULTIPART = 2;

    private ApiUrl mUrl;

    private String mMethod;
    private int mRequestType;
    /**
     * Stays -1 unless setCacheExpiration is called.
     */
    private long mCacheExpirationInMinutes = -1;
    private I mInput;
    private Class<O> mOutputClass;
    private boolean mCacheResponse = true;
    private ApiHttpManager.ResponseListener<O> mCallback;
    private int mDelay = 0;

    public ApiRequest(ApiUrl url, String method, int requestType, I input, Class<O> outputClass, boolean cacheResponse, ApiHttpManager.ResponseListener<O> callback) {
        mUrl = url;
        mMethod = method;
        mRequestType = requestType;
        mInput = input;
        mOutputClass = outputClass;
        mCacheResponse = cacheResponse;
        mCallback = callback;
    }

    /**
     * Shorter form that always passes false for cacheResponse, overriding the true default on the
     * field.
     */
    public ApiRequest(ApiUrl url, String method, int requestType, I input, Class<O> outputClass, ApiHttpManager.ResponseListener<O> callback) {
        this(url, method, requestType, input, outputClass, false, callback);
    }

    public ApiUrl getUrl() {
        return mUrl;
    }
    public void setUrl(ApiUrl url) {
        this.mUrl = url;
    }
    public String getMethod() {
        return mMethod;
    }
    public void setMethod(HttpMethods method) {
        this.mMethod = method.toString();
    }
    public long getCacheExpirationInMinutes() {
        return mCacheExpirationInMinutes;
    }
    public void setCacheExpiration(long cacheExpirationInMinutes) {
        this.mCacheExpirationInMinutes = cacheExpirationInMinutes;
    }
    public I getInput() {
        return mInput;
    }
    public void setInput(I input) {
        this.mInput = input;
    }
    public Class<O> getOutputClass() {
        return mOutputClass;
    }
    public void setOutputClass(Class<O> mOutputClass) {
        this.mOutputClass = mOutputClass;
    }
    public boolean getCacheResponse() {
        return mCacheResponse;
    }
    public void setCacheResponse(boolean cacheResponse) {
        this.mCacheResponse = cacheResponse;
    }
    public ApiHttpManager.ResponseListener<O> getCallback() {
        return mCallback;
    }
    public void setCallback(ApiHttpManager.ResponseListener<O> callback) {
        this.mCallback = callback;
    }
    public int getDelay() {
        return mDelay;
    }
    public void setDelay(int delay) {mDelay = delay;}
    public boolean isMultipart() {
        return mRequestType == MULTIPART;
    }
    public boolean isJSON() {
        return mRequestType == JSON;
    }
}
