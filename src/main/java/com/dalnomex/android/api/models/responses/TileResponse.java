/*
 * Parsed response that carries a single tile read from the JSON key tile.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Tile;

public class TileResponse extends BaseResponse<Tile> {
	@Key
	private Tile tile;

	public Tile getTile() {
		return tile;
	}
}
