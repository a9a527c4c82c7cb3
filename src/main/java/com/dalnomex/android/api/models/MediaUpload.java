/*
 * Describes a media upload: a local bitmap and category are sent as multipart parts, while the
 * token and URLs are fields filled by @Key mapping. getPartialContents turns these values into
 * parts that MultiPartContents names under the "media_upload" root.
 */
package com.dalnomex.android.api.models;

import android.graphics.Bitmap;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.PartialHttpContent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MediaUpload implements MultiPartContents.MultiPartBase {
	
	@Key
	private String category;
	@Key
	private String large_url;
	@Key
	private String original_url;
	@Key
	private String preview_url;
	@Key
	private String thumb_url;
	@Key
	private String token;
	
	private Bitmap mMediaBitmap;
	
	public MediaUpload() {}
	
	public MediaUpload(Bitmap bitmap, String postType) {
		this.mMediaBitmap = bitmap;
		this.category = postType;
	}
	
	/**
	 * Builds a fresh part list with "media_upload[category]" as text. If a bitmap is set, it adds
	 * that bitmap encoded as JPEG at quality 90 as "media_upload[media]", with file name
	 * image.jpeg. With no bitmap, only the category part is returned.
	 */
	@Override
	public ArrayList<PartialHttpContent> getPartialContents() {
		
		MultiPartContents mpContents = new MultiPartContents("media_upload");
		mpContents.resetContents();
		mpContents.addTextContent("category", getCategory());
		if (getMediaBitmap() != null) {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();  
			getMediaBitmap().compress(Bitmap.CompressFormat.JPEG, 90, bao);
		    mpContents.addImageContent("media", bao.toByteArray(), "image.jpeg", "image/jpeg");
		}					
		return mpContents.getContents();
	}
	
	public String getToken() {
		return token;
	}
	public String getCategory() {
		return category;
	}
	public void SetCategory(String category) {
		this.category = category;
	}
	public String getThumbUrl() {
		return thumb_url;
	}	
	public String getPreviewUrl() {
		return preview_url;
	}
	public String getLargeUrl() {
		return large_url;
	}
	public String getOriginalUrl() {
		return original_url;
	}
	public void setMediaBitmap(Bitmap bitmap) {
		mMediaBitmap = bitmap;
	}
	public Bitmap getMediaBitmap() {
		return mMediaBitmap;
	}
}
