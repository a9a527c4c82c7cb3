package com.dalnomex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnomex.android.adapters.TileAdapter;
import com.dalnomex.android.api.models.Tile;
import com.dalnomex.android.lazylist.ImageLoadable;

/**
 * Handles rendering of tiles.
 * 
 */
public class TileRenderer implements com.dalnomex.android.adapters.TileAdapter.ViewRenderer {

	/**
	 * Width threshold in dips. Essentially, this determines when tiles = 2 vs 3 in a
	 * single row.
	 */
	private static final int MAX_2TILE_WIDTH_DP = 630;

	private Context mContext;
	/**
	 * Computed once per process and then reused; -1 means not yet computed. Because it is static,
	 * a later rotation or display change does not recompute it.
	 */
	private static int sMinTileWidth = -1;
	
	public TileRenderer(Context context) {		
		mContext = context;		
	}
	
	@SuppressLint("NewApi")
	@Override
	public RelativeLayout render(TileAdapter.TileItem item, ViewGroup parent) {
		Resources resources = mContext.getResources();
		final DisplayMetrics dm = resources.getDisplayMetrics(); // calculate display params
		
		Tile tile = (Tile) item;
		final RelativeLayout tileLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.discover_tile, parent, false);
		ImageView tileImage = (ImageView) tileLayout.findViewById(R.id.discover_tile_image);
		TextView tileTitleLabel = (TextView) tileLayout.findViewById(R.id.discover_tile_title_label);
		TextView tileOrgLabel = (TextView) tileLayout.findViewById(R.id.discover_tile_org_label);
		ImageView tileIconImage = (ImageView) tileLayout.findViewById(R.id.discover_tile_icon_image);

		tileTitleLabel.setTypeface(Utils.getRobotoBold(mContext));
		tileOrgLabel.setTypeface(Utils.getRobotoRegular(mContext));

		tileTitleLabel.setText(tile.getPresentable().getTitle());
		tileOrgLabel.setText(tile.getOrganization().getName());

		// The inflate call passed the parent, so these are the parent's layout params. The parent
		// must be a LinearLayout or this cast throws ClassCastException.
		LinearLayout.LayoutParams outerParams = (LinearLayout.LayoutParams) tileLayout.getLayoutParams();							
		// getMinTileWidth is in dips, so multiply by density to get pixels. For example, 180 dp at
		// density 2.0 gives a height of 360 px.
		outerParams.height = (int) (TileRenderer.getMinTileWidth(mContext) * dm.density);
		tileLayout.setLayoutParams(outerParams);

		// use larger image size for highlighted tiles
		String url;
		if (tile.getHighlighted()) {
			url = tile.getPresentable().getImageUrls().getMedium();
		}
		else {
			url = tile.getPresentable().getImageUrls().getSmall();
		}
		ImageLoadable loadable = new ImageLoadable(url, tileImage);
		loadable.setCacheUsage(false);
		LkImageLoader.get().displayImageLoadable(loadable);
		
		/*
		|| Pick the correct icon to show
		*/
		Drawable tileIcon = null;
		if (tile.presentableIsReward()) {
			tileIcon = resources.getDrawable(R.drawable.tile_icon_reward);
		}
		else if (tile.presentableIsVideo()) {
			tileIcon = resources.getDrawable(R.drawable.tile_icon_video);
		}
		// A tile that is neither a reward nor a video gets a null drawable, so no icon is shown.
		tileIconImage.setImageDrawable(tileIcon);
		
		/*
		|| The overlay's selected state reflects whether the tile is available
		*/
		View tileOverlay = tileLayout.findViewById(R.id.discover_tile_overlay);
		tileOverlay.setSelected(tile.getAvailable());

		// The click listener reads these values back from the view's tags. Each cast in onClick
		// must match the type stored here.
		tileOverlay.setTag(R.id._presentableId, tile.getPresentable().getId());
		tileOverlay.setTag(R.id._presentableType, tile.getPresentable().getType());
		tileOverlay.setTag(R.id._presentableTitle, tile.getPresentable().getTitle());
		tileOverlay.setTag(R.id._presentableImageUrl, tile.getPresentable().getImageUrls().getLarge());
		tileOverlay.setTag(R.id._organizationId, tile.getOrganization().getId());
		tileOverlay.setTag(R.id._organizationName, tile.getOrganization().getName());
		tileOverlay.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Integer presentableId = (Integer) v.getTag(R.id._presentableId);
				String presentableType = (String) v.getTag(R.id._presentableType);
				String presentableTitle = (String) v.getTag(R.id._presentableTitle);
				String presentableImageUrl = (String) v.getTag(R.id._presentableImageUrl);
				Integer organizationId = (Integer) v.getTag(R.id._organizationId);
				String organizationName = (String) v.getTag(R.id._organizationName);
				
				// Any type other than "reward" or "video" does nothing on click.
				if (presentableType.equalsIgnoreCase("reward")) {
					RewardActivity.start(
						mContext, 
						presentableId, 
						presentableTitle, 
						null, // Not passing full uri since we have the image url passed in below
						-1, 
						presentableImageUrl, 
						organizationId,
						organizationName, 
						null
					);					
				}
				else if (presentableType.equalsIgnoreCase("video")) {
					VideoActivity.start(
						mContext, 
						presentableId, 
						presentableTitle,  
						presentableImageUrl, 
						organizationId,
						organizationName, 
						null
					);	
				}
			}
		});

		return tileLayout;
	}
	
	/**
	 * Gets the min tile width. Due to the fact that this is not what this class
	 * is about, I'm making this static, and calling it a hack.
	 * 
	 * @param staticContext context used to read the display metrics
	 * 
	 * @return the width of a tile for this particular app in dips.
	 */
	public static int getMinTileWidth(Context staticContext) {
		if (sMinTileWidth == -1) {

			DisplayMetrics dm;
			dm = staticContext.getResources().getDisplayMetrics();
			
			// Uses the shorter side, so the result is the same in either orientation. For example,
			// 720x1280 px at density 2.0 gives 360 dp; 375 <= 630, so each tile is 180 dp.
			// 1200x1920 px at density 1.5 gives 800 dp; 815 > 630, so each tile is (800 - 15) / 3
			// = 261 dp.
			int lesserDim = (int) (Math.min(dm.heightPixels, dm.widthPixels) / dm.density);
			if (lesserDim + 15 <= MAX_2TILE_WIDTH_DP){
				// no more than MAX_2TILE_WIDTH_DP, so fit 2 tiles
				sMinTileWidth = lesserDim / 2;
			}
			else {
				// greater than MAX_2TILE_WIDTH_DP, so fit 3 tiles
				sMinTileWidth = ((lesserDim - 15) / 3);					
			}
		}
		
		return sMinTileWidth;
	}

}
