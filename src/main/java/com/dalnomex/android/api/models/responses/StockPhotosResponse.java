/*
 * Reads stock photos from the media_uploads key, so the JSON key does not match the getter's name.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.StockPhoto;

import java.util.List;

public class StockPhotosResponse extends BaseResponse {

	@Key
	private List<StockPhoto> media_uploads;
	
	public List<StockPhoto> getStockPhotos() {
		return media_uploads;
	}
}
