package com.dalnomex.android.api;

/**
 * One part of a multipart/form-data body, written by MultipartFormDataContent. A text part has a
 * content and no file name or data; a file part has a file name and data and no content.
 */
public class PartialHttpContent {
	private final String mContentType;
	private final String mName;
	private final String mFilename;
	private final byte[] mFiledata;
	private final String mContent;

	public PartialHttpContent(String contentType, String name, String filename, byte[] filedata, String content) {
		mContentType = contentType;
		mName = name;
		mFilename = filename;
		mFiledata = filedata;
		mContent = content;
	}

	public String getContentType() {
		return mContentType;
	}
	public String getName() {
		return mName;
	}
	public String getFilename() {
		return mFilename;
	}
	public byte[] getFiledata() {
		return mFiledata;
	}
	public String getContent() {
		return mContent;
	}
}
