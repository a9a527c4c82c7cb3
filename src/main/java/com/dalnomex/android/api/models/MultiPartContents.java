/*
 * Collects multipart parts as PartialHttpContent objects whose field names nest each key under one
 * root name. It also defines MultiPartBase for models that supply such a list.
 */
package com.dalnomex.android.api.models;

import com.dalnomex.android.api.PartialHttpContent;

import java.util.ArrayList;

public class MultiPartContents {

	public interface MultiPartBase {
		public ArrayList<PartialHttpContent> getPartialContents();
	}
	
	/**
	 * getContents hands out this list itself, so parts added afterwards show up in a list a caller
	 * already holds.
	 */
	private ArrayList<PartialHttpContent> mContents;
	private String mRootName;
	
	public MultiPartContents(String rootName) {
		mRootName = rootName;
		mContents = new ArrayList<PartialHttpContent>();
	}
	
	public ArrayList<PartialHttpContent> getContents() {
		return mContents;
	}
	public void setContents(ArrayList<PartialHttpContent> mContents) {
		this.mContents = mContents;
	}
	
	public void resetContents() {
		this.mContents.clear();
	}
	
	/**
	 * Names the part root[key], so root "media_upload" with key "category" gives
	 * "media_upload[category]". The text goes in the last argument, with null file name and data.
	 */
	public void addTextContent(String key, String value) {
		mContents.add(new PartialHttpContent("text/plain",
				String.format("%s[%s]", mRootName, key), null, null, value));		
	}
	
	public void addImageContent(String key, byte[] data, String filename, String contentType) {
		mContents.add(new PartialHttpContent(contentType, String.format("%s[%s]", mRootName, key), filename, data, null));
	}
}
