package com.dalnomex.android.api.models;

import com.google.api.client.util.Data;
import com.google.api.client.util.Key;
import com.dalnomex.android.LkApplication;
import com.dalnomex.android.TileRenderer;
import com.dalnomex.android.adapters.TileAdapter;

/**
 * A discover/organization tile: the reward or video it presents and the organization behind it.
 * Highlighted tiles take two columns of the tile grid, the others one.
 */
public class Tile implements TileAdapter.TileItem {
	@Key
	private Presentable presentable;
	@Key
	private Organization organization;
	/**
	 * Boxed so a JSON null does not fail the parse; a missing or null flag reads as false (the
	 * parser stands for a JSON null with a marker instance, hence Data.isNull).
	 */
	@Key
	private Boolean highlighted;
	@Key
	private Boolean available;

	/**
	 * Columns this tile takes in TileAdapter's packing.
	 */
	@Override
	public int getGridWidth() {
		return getHighlighted() ? 2 : 1;
	}

	/**
	 * Width in dips: the grid width times TileRenderer's minimum tile width.
	 */
	@Override
	public int getFixedWidth() {
		return getGridWidth() * TileRenderer.getMinTileWidth(LkApplication.get());
	}

	public Presentable getPresentable() {
		return presentable;
	}
	public Organization getOrganization() {
		return organization;
	}
	public boolean getHighlighted() {
		return highlighted != null && !Data.isNull(highlighted) && highlighted;
	}
	public boolean getAvailable() {
		return available != null && !Data.isNull(available) && available;
	}
	public boolean presentableIsReward() {
		return presentable != null && "reward".equalsIgnoreCase(presentable.getType());
	}
	public boolean presentableIsVideo() {
		return presentable != null && "video".equalsIgnoreCase(presentable.getType());
	}

	/**
	 * The reward or video a tile presents; type is "reward" or "video".
	 */
	public static class Presentable {
		@Key
		private Integer id;
		@Key
		private String type;
		@Key
		private String title;
		@Key
		private ImageUrl image_urls;

		public Integer getId() {
			return id;
		}
		public String getType() {
			return type;
		}
		public String getTitle() {
			return title;
		}
		public ImageUrl getImageUrls() {
			return image_urls;
		}
	}
}
