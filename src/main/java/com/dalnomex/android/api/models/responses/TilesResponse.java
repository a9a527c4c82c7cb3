/*
 * Parsed response that carries a tile list. getItems and getTiles return the same list, parsed
 * from the key tiles.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Tile;

import java.util.List;

public class TilesResponse extends BaseResponse<Tile> {
	@Key
	private List<Tile> tiles;

	@Override
	public List<Tile> getItems() {
		return tiles;
	}
	
	public List<Tile> getTiles(){
		return tiles;
	}
}
