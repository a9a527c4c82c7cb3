/*
 * Packs TileItems into horizontal rows for a ListView. In weighted mode,
 * getWeightedTileArrangement fills each row with content indexes until the next grid width would
 * exceed mMaxColCount, and each list item is a LinearLayout holding that row's tiles. Tile views
 * come from the ViewRenderer once and are kept in getViewArray by content index, each in a
 * ViewFamily that records its current row so it can be moved into a rebuilt row. Built rows are
 * cached in getViewGroupArray by position, and each getView call first recycles cached rows and
 * tile bitmaps a set number of rows beyond the visible range. The arrangement is cached until
 * notifyDataSetChanged, setMaxColCount or a content change resets it, and with the linear
 * constructor getCount is 0.
 */
package com.dalnomex.android.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalnomex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter laying out tiles in weighted rows
 *
 */
public class TileAdapter extends BaseAdapter {
    /**
     * getGridWidth is the number of columns a tile takes; both the row packing and the layout
     * weight use it.
     */
    public interface TileItem {
        public int getGridWidth();

        public int getFixedWidth();
    }

    public interface ViewRenderer {
        public abstract View render(TileItem item, ViewGroup parent);
    }

    /**
     * Pairs a tile view with the row it is attached to, so the view can be detached from that row
     * before being added to another.
     */
    public class ViewFamily {
        private View child;
        private ViewGroup parent;

        public ViewFamily(View child, ViewGroup parent) {
            this.child = child;
            this.parent = parent;
        }

        public View getChild() {
            return child;
        }

        public void setChild(View child) {
            this.child = child;
        }

        public ViewGroup getParent() {
            return parent;
        }

        public void setParent(ViewGroup parent) {
            this.parent = parent;
        }

        /**
         * The old parent must drop the child first, because Android refuses to add a view that
         * still has a parent.
         */
        public void setNewParent(ViewGroup newParent) {
            this.parent.removeView(this.child);
            this.parent = newParent;
            newParent.addView(this.child);
        }
    }

    /**
     * Rows this many positions beyond the visible range are recycled, so portrait keeps more
     * off-screen rows than landscape.
     */
    private static final int RECYCLE_DISTANCE_LAND = 2;
    private static final int RECYCLE_DISTANCE_PORTRAIT = 4;
    /**
     * The content list
     **/
    private List<TileItem> mContentList = null;
    /**
     * The row layouts, cached by row position
     **/
    private SparseArray<ViewGroup> mTileViewGroupArray = null;
    /**
     * The list of tile view family groups(each with a containing ViewGroup + tile View)
     **/
    private SparseArray<ViewFamily> mTileViewArray = null;
    private Activity mActivity;
    private ViewRenderer mRenderer;
    /**
     * List of rows that are currently visible
     */
    private ArrayList<Integer> mVisibleTileRows = new ArrayList<Integer>();
    /**
     * Whether or not this grid is group balanced
     **/
    private boolean mIsWeighted = false;
    /**
     * Stays -1 unless the weighted constructor or setMaxColCount sets it; it is read when the
     * arrangement is built.
     */
    private int mMaxColCount = -1;
    /**
     * Holds the arrangement of tiles
     **/
    private int[][] mTileArrangement = new int[][]{};

    // used for weighted
    public TileAdapter(Activity activity, ViewRenderer renderer, List<TileItem> contentList, int maxColCount) {
        mActivity = activity;
        mRenderer = renderer;
        mIsWeighted = true;
        mMaxColCount = maxColCount;

        mContentList = contentList;
    }

    // used for linear.
    public TileAdapter(Activity activity, View parent, ViewRenderer renderer, List<TileItem> mContentList) {
        mActivity = activity;
        mRenderer = renderer;
        this.mIsWeighted = false;
        this.mContentList = mContentList;
        getViewGroupArray();
    }

    @Override
    public void notifyDataSetChanged() {
        // Observers read getCount at once, so the reset below happens before they are notified.
        // weighted tile arrangement
        resetTileArrangement();

        // drop cached views once the content is empty
        if (getContentList().size() == 0) {
            // When content remains, cached rows and tiles survive the reset and are reused by
            // position and index.
            getViewGroupArray().clear();
            getViewArray().clear();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {

        // Each list item is one row, so the count is the number of rows; the linear mode always
        // reports 0.
        return mIsWeighted ? getWeightedTileArrangement().length : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the cached row at that position, or null if it is not cached.
        return getViewGroupArray().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // recycle unseen elements
        final int distance = isPortrait() ? RECYCLE_DISTANCE_PORTRAIT : RECYCLE_DISTANCE_LAND;
        // The cast requires parent to be a ListView.
        recycleUnseenRows(distance, (ListView) parent);

        View result = null;
        // A cached row is returned as is, and convertView is ignored.
        View detachedView = getViewGroupArray().get(position);

        if (detachedView != null) {
            // prevent view needing to be created again and reattached if already exists
            result = detachedView;
        } else if (mIsWeighted) {
            // weight balanced
            final LinearLayout currLayout = getNewLinearLayout(position);

            int[] rowTiles = getWeightedTileArrangement()[position];
            for (int tileIndex : rowTiles) {
                // add the tile to the current layout
                addTile(tileIndex, currLayout);
            }
            // The last row is never cached, so it is rebuilt on every call and picks up tiles
            // added when the content grows; addTile moves its existing tile views into the new
            // layout.
            if (position < getWeightedTileArrangement().length - 1) {
                getViewGroupArray().put(position, currLayout);
            }
            result = currLayout;
        }
        return result;
    }

    /**
     * Keeps rows out of the list view's view recycling.
     */
    @Override
    public int getItemViewType(int position) {
        return -1;
    }

    /**
     * Resets the tile arrangement to be recalculated
     **/
    public void resetTileArrangement() {
        mTileArrangement = new int[][]{};
    }

    public void clearContentList() {
        // Empties the caller's own list, since the adapter holds that list by reference; it does
        // not notify observers.
        getViewArray().clear();
        getViewGroupArray().clear();
        getContentList().clear();
        resetTileArrangement();
    }

    public void recycleBitmaps() {
        // recycleTile removes the entry, so always take the first remaining key
        while (getViewArray().size() > 0) {
            recycleTile(getViewArray().keyAt(0));
        }
    }

    public int getMaxColCount() {
        return this.mMaxColCount;
    }

    public void setMaxColCount(int maxColCount) {
        if (this.mMaxColCount != maxColCount) {
            // Cached rows are dropped because their grouping depends on the column count, while
            // tile views stay cached and are moved into the new rows.
            resetLayout();
            this.mMaxColCount = maxColCount;
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list without notifying, so the caller must call notifyDataSetChanged to redraw.
     */
    public void setContentList(ArrayList<TileItem> contentList) {
        this.mContentList = contentList;
        getViewArray().clear();
        getViewGroupArray().clear();
        resetTileArrangement();
    }

    public List<TileItem> getContentList() {
        if (mContentList == null) {
            mContentList = new ArrayList<TileItem>();
        }
        return mContentList;
    }

    public SparseArray<ViewGroup> getViewGroupArray() {
        if (mTileViewGroupArray == null) {
            mTileViewGroupArray = new SparseArray<ViewGroup>();
        }
        return mTileViewGroupArray;
    }

    public SparseArray<ViewFamily> getViewArray() {
        if (mTileViewArray == null) {
            mTileViewArray = new SparseArray<ViewFamily>();
        }
        return mTileViewArray;
    }

    /**
     * Returns a twoD array to represent an ordered arrangement of tiles
     *
     * @return a twoD array of indexes:
     * Represents a two dimensional arrangement of tiles that maps to the content list
     * array represented by mMaxColCount wide and mContentList.size() deep
     */
    private int[][] getWeightedTileArrangement() {
        // Example with mMaxColCount 3 and widths 1, 2, 2, 1: tiles 0 and 1 fill width 3, tile 2
        // does not fit in the remaining 0 so row 0 closes as {0, 1}, and the result is {{0, 1},
        // {2, 3}}.
        if (mTileArrangement.length == 0 && getContentList().size() > 0) {
            // There is at most one row per item, so sizing by the content count bounds the row
            // count; the array is trimmed afterwards.
            int[][] tempArrangement = new int[getContentList().size()][];
            int currentRowPos = 0;
            // Holds the open row, which has at most mMaxColCount entries when every width is at
            // least 1.
            int[] currentRow = new int[mMaxColCount];
            int currentColPos = 0;
            int currentRowWidth = 0;
            for (int i = 0; i < getContentList().size(); i++) {
                // A tile wider than the remaining space closes the current row; a tile wider than
                // mMaxColCount ends up alone in its row, preceded by an empty row when it comes at
                // a row start.
                if (mMaxColCount - currentRowWidth < getContentList().get(i).getGridWidth()) {

                    // next row
                    tempArrangement[currentRowPos] = new int[currentColPos];
                    System.arraycopy(currentRow, 0, tempArrangement[currentRowPos], 0, currentColPos);

                    currentRowPos++;
                    currentColPos = 0;
                    currentRowWidth = 0;
                }
                // store in row
                currentRowWidth += getContentList().get(i).getGridWidth();
                currentRow[currentColPos] = i;
                currentColPos++;
            }

            // store the last row
            tempArrangement[currentRowPos] = new int[currentColPos];
            System.arraycopy(currentRow, 0, tempArrangement[currentRowPos], 0, currentColPos);
            currentRowPos++;

            // Copies only the filled rows, so the length equals the row count that getCount
            // reports.
            mTileArrangement = new int[currentRowPos][];
            System.arraycopy(tempArrangement, 0, mTileArrangement, 0, currentRowPos);
        }

        return mTileArrangement;
    }

    /**
     * Clears the image before recycling its bitmap, then forgets the tile so that addTile renders
     * it anew; the image's drawable must be a BitmapDrawable or the cast fails.
     */
    private void recycleTile(int tileIndex) {
        ViewFamily vf = getViewArray().get(tileIndex);
        if (vf != null) {
            final ImageView bitmapIV = (ImageView) vf.getChild().findViewById(R.id.discover_tile_image);
            if (bitmapIV != null) {
                final BitmapDrawable drawable = (BitmapDrawable) bitmapIV.getDrawable();
                bitmapIV.setImageDrawable(null);
                if (drawable != null) {
                    drawable.getBitmap().recycle();
                }
            }
            vf.setChild(null);
            getViewArray().remove(tileIndex);
        }
    }

    private void recycleTileRow(int rowPosition) {
        // Drop the cached row layout and recycle the bitmaps of its tiles
        ViewGroup rowVG = (ViewGroup) getViewGroupArray().get(rowPosition);
        // Only cached rows are recycled, so repeated calls on the same row do nothing.
        if (!mVisibleTileRows.contains(rowPosition) && rowVG != null) {
            getViewGroupArray().remove(rowPosition);

            // Reads mTileArrangement directly and relies on the running getView having computed
            // it.
            for (int i = 0; i < mTileArrangement[rowPosition].length; i++) {
                recycleTile(mTileArrangement[rowPosition][i]);
            }
        }
    }

    // Recycles rows of tiles left unseen depending on the given distanceFromVisibleTiles
    private void recycleUnseenRows(int distanceFromVisibleTiles, ListView lv) {
        int lowestVisible = lv.getFirstVisiblePosition();
        int highestVisible = lv.getLastVisiblePosition();
        // Example in portrait (distance 4) with rows 10 to 15 visible: rows 0 to 6 and rows 19 to
        // the last are recycled, and rows 7 to 18 are kept.
        for (int i = 0, lowEnd = lowestVisible - distanceFromVisibleTiles; i <= lowEnd; i++) {
            recycleTileRow(i);
        }
        for (int i = highestVisible + distanceFromVisibleTiles; i < mTileArrangement.length; i++) {
            recycleTileRow(i);
        }
    }

    private int getWeight(int gridWidth) {
        // With FILL_PARENT widths, LinearLayout shares space inversely to weight: a width-1 tile
        // (weight 2) beside a width-2 tile (weight 1) gets one third of the row, and the other
        // tile gets two thirds.
        return gridWidth == 1 ? 2 : 1;
    }

    private void addTile(int tileIndex, ViewGroup parent) {
        // A tile that is already rendered is moved from its old row into this one instead of being
        // rendered again.
        if (getViewArray().get(tileIndex) != null) {
            ViewFamily tile = getViewArray().get(tileIndex);
            tile.setNewParent(parent);
        } else {
            int gridWidth = getContentList().get(tileIndex).getGridWidth();
            View child = mRenderer.render((TileItem) getContentList().get(tileIndex), parent);
            // The renderer must return a view carrying LinearLayout.LayoutParams, or this cast
            // fails.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            params.weight = getWeight(gridWidth);

            child.setLayoutParams(params);
            ViewFamily family = new ViewFamily(child, parent);
            getViewArray().put(tileIndex, family);
            parent.addView(family.getChild());
        }
    }

    private boolean isPortrait() {
        return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void resetLayout() {
        getViewGroupArray().clear();
        resetTileArrangement();
    }

    @SuppressLint("NewApi")
    private LinearLayout getNewLinearLayout(int position) {

        LinearLayout linearLayout = new LinearLayout(mActivity);
        // Uses AbsListView.LayoutParams because the row is a direct child of the ListView.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(0, 0, 0, 0);
        // The tag records the row position.
        linearLayout.setTag(position);
        linearLayout.setLayoutParams(layoutParams);

        return linearLayout;
    }
}
