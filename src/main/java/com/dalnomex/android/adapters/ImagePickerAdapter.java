/*
 * Feeds a grid of stock photos for choosing either a team cover or an avatar, with a fixed upload
 * cell at position 0 that asks the MediaSelector for a user image, so each photo sits one position
 * after its list index. Each photo cell is tagged with its photo's token. A click reports the
 * choice to the OnImageSelectedListener and then calls setSelectedToken, which stores the token
 * for the current category and walks the grid's attached children by tag to update their
 * checkmarks. The category, switched with setCategory, picks which image view, image size and
 * stored selection are used.
 */
package com.dalnomex.android.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalnomex.android.DimHelper;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.MediaSelector;
import com.dalnomex.android.R;
import com.dalnomex.android.api.models.StockPhoto;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.makeramen.rounded.RoundedImageView;

import java.util.List;

import org.holoeverywhere.LayoutInflater;

/**
 * Gallery image picking adapter
 *
 */
public class ImagePickerAdapter extends BaseAdapter {

    final public static String CACHE_SET_ID = "IMAGE_PICKER";
    private MediaSelector mMediaSelector;
    private List<StockPhoto> mStockPhotos;
    private GridView mGridView;

    /*
     Variables that determine what cover or avatar is currently selected
     */
    private String mSelectedCoverToken;
    private String mSelectedAvatarToken;
    private OnImageSelectedListener mSelectedListener;
    /**
     * Starts as COVER in the constructor; getView, getSelectedToken and setSelectedToken all
     * branch on it.
     */
    private StockPhoto.Categories mCategory;

    public interface OnImageSelectedListener {
        public void OnCoverSelected(String originalUrl);

        public void OnAvatarSelected(Bitmap avatarBitmap);
    }

    public ImagePickerAdapter(List<StockPhoto> stockPhotos, GridView view, MediaSelector mediaSelector) {
        mStockPhotos = stockPhotos;
        mGridView = view;
        mMediaSelector = mediaSelector;
        mCategory = StockPhoto.Categories.COVER;
    }

    /**
     * An empty photo list still yields one cell, the upload cell.
     */
    @Override
    public int getCount() {
        // Adding 1 for the upload cell in the first position
        return mStockPhotos.size() + 1;
    }

    @Override
    public StockPhoto getItem(int position) {
        // Position 0 maps to index -1 and returns null; for example, position 3 returns the photo
        // at list index 2.
        int index = position - 1;
        if (index >= 0) {
            return mStockPhotos.get(index);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The upload cell gets id -1, and photo ids equal their list index.
        return position - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = null;
        final boolean isCover = mCategory.equals(StockPhoto.Categories.COVER);
        // The upload cell is inflated fresh on every call and never reuses convertView.
        if (position == 0) {
            final View uploadView = LayoutInflater.inflate(parent.getContext(), R.layout.create_team_grid_upload);
            rootView = uploadView;
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMediaSelector.requestImageFromUser();
                }
            });

            if (mCategory == StockPhoto.Categories.AVATAR) {
                uploadView.setBackgroundColor(uploadView.getResources().getColor(android.R.color.transparent));
            }

            // The "upload" tag lets the photo branch and setSelectedToken tell this cell apart
            // from photo cells, whose tags are tokens.
            uploadView.setTag("upload");
        } else {
            position = position - 1;

            // A recycled upload cell lacks the photo cell's checkmark and image views, so it is
            // replaced by a fresh inflation instead of being reused.
            if (convertView == null || (convertView.getTag() != null && convertView.getTag().equals("upload"))) {
                rootView = LayoutInflater.inflate(parent.getContext(), R.layout.create_team_grid_item);
            } else {
                rootView = convertView;
            }

            final StockPhoto stockPhoto = mStockPhotos.get(position);
            // setSelectedToken matches this token tag, and the click listener passes it back as
            // the new selection.
            rootView.setTag(stockPhoto.getToken());
            final View checkmark = rootView.findViewById(R.id.create_team_grid_checkmark_image);
            // The checkmark stays hidden until the image has loaded; its selected state is set now
            // so that onLoad can decide whether to show it.
            checkmark.setVisibility(View.INVISIBLE);
            checkmark.setSelected(stockPhoto.getToken().equals(getSelectedToken()));
            final ImageView coverImage = (ImageView) rootView.findViewById(R.id.create_team_grid_cover_image);
            final RoundedImageView avatarImage = (RoundedImageView) rootView.findViewById(R.id.create_team_grid_avatar_image);
            // Clearing both images, and the avatar tag below, keeps a recycled cell from showing
            // or reporting the previous photo while the new one loads.
            coverImage.setImageBitmap(null);
            avatarImage.setImageBitmap(null);
            avatarImage.setCornerRadius(DimHelper.get().convertDPToPixels(45));

            // Resetting
            avatarImage.setTag(null);

            coverImage.setVisibility(isCover ? View.VISIBLE : View.GONE);
            avatarImage.setVisibility(isCover ? View.GONE : View.VISIBLE);

            // Covers load the small URL into the rectangular view, while avatars load the large
            // URL into the rounded view.
            ImageLoadable il = new ImageLoadable(isCover ? stockPhoto.getSmallUrl() : stockPhoto.getLargeUrl(),
                    isCover ? coverImage : avatarImage, 0, false, true);
            rootView.setBackgroundResource(isCover ? R.color.grey_30 : android.R.color.transparent);
            il.setCacheSetId(CACHE_SET_ID);
            il.setOnLoadListener(new ImageLoadable.OnLoadListener() {
                @Override
                public boolean onLoad(Bitmap bitmap) {
                    if (checkmark.isSelected()) {
                        checkmark.setVisibility(View.VISIBLE);
                    }
                    // The loaded avatar bitmap is kept in the view's tag so that a click can hand
                    // it to OnAvatarSelected; a click before loading finishes passes null.
                    if (!isCover) avatarImage.setTag(bitmap);
                    return false;
                }
            });
            LkImageLoader.get().displayImageLoadable(il);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSelectedListener != null) {
                        if (isCover) {
                            // Covers report the medium URL, not the small one shown in the grid.
                            mSelectedListener.OnCoverSelected(stockPhoto.getMediumUrl());
                        } else {
                            mSelectedListener.OnAvatarSelected((Bitmap) avatarImage.getTag());
                        }
                    }

                    // select the clicked item based on its tag
                    setSelectedToken((String) view.getTag());
                }
            });
        }

        return rootView;
    }

    /**
     * addAll and clear change the list given to the constructor in place, then refresh the grid.
     */
    public void addAll(List<StockPhoto> stockPhotos) {
        mStockPhotos.addAll(stockPhotos);
        notifyDataSetChanged();
    }

    public void clear() {
        mStockPhotos.clear();

        notifyDataSetChanged();
    }

    public void setOnImageSelectedListener(OnImageSelectedListener listener) {
        mSelectedListener = listener;
    }

    public void setMediaSelector(MediaSelector mediaSelector) {
        mMediaSelector = mediaSelector;
    }

    /**
     * Returns the token for the current category, or null if nothing has been chosen in that
     * category yet.
     */
    public String getSelectedToken() {
        return isCover() ? mSelectedCoverToken : mSelectedAvatarToken;
    }

    public void setSelectedToken(String selectedToken) {
        if (isCover()) {
            mSelectedCoverToken = selectedToken;
        } else {
            mSelectedAvatarToken = selectedToken;
        }

        // Only children the grid currently holds are updated here; cells bound later take their
        // state from getSelectedToken in getView. Each photo cell's checkmark is made visible and
        // is marked selected only when its tag equals the new token.
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            final View v = mGridView.getChildAt(i);
            if (v.getTag() != null && !v.getTag().equals("upload")) {
                final View checkmark = v.findViewById(R.id.create_team_grid_checkmark_image);
                if (checkmark != null) {
                    checkmark.setVisibility(View.VISIBLE);
                    checkmark.setSelected(v.getTag().equals(selectedToken));
                }
            }
        }
    }

    /**
     * Does not refresh the grid, so cells switch to the new category's images and selection only
     * when getView runs again.
     */
    public void setCategory(StockPhoto.Categories category) {
        mCategory = category;
    }

    public StockPhoto.Categories getCategory() {
        return mCategory;
    }

    private boolean isCover() {
        return mCategory.equals(StockPhoto.Categories.COVER);
    }
}
