package com.dalnomex.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.dalnomex.android.DimHelper;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.LoadingIndicator;
import com.dalnomex.android.R;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.models.Pagination;
import com.dalnomex.android.api.models.responses.BaseResponse;
import com.dalnomex.android.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.holoeverywhere.LayoutInflater;

/**
 * For displaying a list of items.  Allows for infinite scrolling.  
 * You need to instantiate the view, pass in an implementation of ApiQueryListener, and call startLoading() on it.  
 * This class requires implementations to be on the same thread as the UI.
 *
 * @param <Model> The model to use for this grid
 * @param <Response> The response that returns Model(s)
 */
public class InfiniteGridView<Model, Response extends BaseResponse<Model>> extends GridView implements AbsListView.OnScrollListener, LoadingIndicator {
    
    
//--------Standard constants---------
    
    private InfiniteGridAdapter mAdapter;
    
    private final int DEFAULT_PER_PAGE = 20;
    
  //--------Configuration attributes---------
    
    /**The context that initialized this grid*/
    private Context mContext;
    
    /**determines if paging is enabled.  default true*/
    private boolean mPagingEnabled = true;
    
    /**determines if loading headers should show.  default true*/
    private boolean mShowLoadingHeaders = true;
    
    
    
//---------Loading related fields------
    
    /**determines if the list is currently loading*/
    private boolean mIsListLoading = false;
    
    /**Determines if other items are available*/
    private boolean mMoreItemsAvailable = true;
    
    /**Represents the number of items to get per page*/
    private int mPerPage = DEFAULT_PER_PAGE;
   
    /**Represents the current page for pagination
     * Should be 1 by default
     * */
    private int mNextPage = 1;
    
//-------Observable support for notifying to reload--------
    
    private Observer observer = new Observer() {
        // Exceptions from refreshing the adapter are swallowed, so a model's notifyObservers call
        // never fails because of the grid.
        @Override
        public void update(Observable observable, Object data) {
            try {
                mAdapter.notifyDataSetChanged();
            } catch (Exception e){}
        }
    };
    
//----Data related fields-------------

    /** An attribute for supporting queries.  When null, paging requests all. */
    private String mQuery;
    
    
    /** The list of model items for this grid */
    private ArrayList<Model> mItemList;
    
    /** A list of views that need to be added to the gridview's header (using addHeaderView). */
    private ArrayList<View> mHeaderList;
    
    /** Headers need to be added to a new container.*/
    private ViewGroup mHeaderLayout;
    
    /** The list defines how much space the headers take up in the parent.*/
    private ViewGroup mHeader;
    
    /** Whether the header has been initialized yet. */
    private boolean mHeaderViewInitialized;
    
    
//---------Interfaces----------------
    
    private ApiQueryListener<Response> mQueryListener;
    
    private OnRenderViewListener<Model> mRenderViewListener;
         
    private LoadingIndicator mLoadingIndicator; // loading indicator is optional
    
    private LayoutInflater mInflater;
    
    private View mLoadingHeader;
    
    private NoResultsView mEmptyHeader;
    
    /** Optional imageLoader to set to delay mode when loading*/
    private ImageLoader mImageLoader;
    
    /**
     * An InfiniteGridView will populate a GridView with items as requested by an
     * {@code OnRenderViewListener}.
     * 
     * @param context
     */
    public InfiniteGridView(Context context) {
        super(context);
        
        init(context);
    }
    
    /**
     * {@inheritDoc}
     */
    public InfiniteGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context);
    }
    
    /**
     * {@inheritDoc}
     */
    public InfiniteGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init(context);
    }
    
    /**
     * The methods that follow implement the requirements of the
     * {@code OnScrollListener} interface.
     */
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging starts when the rows below the visible ones number at most one screenful. For
        // example, first=10, visible=6, total=22 gives 12+10=22, so the next page is requested.
        // Nothing loads while the first item is at the top, so a short first page does not chain
        // requests on its own. Repeated scroll callbacks are absorbed by the loading flag in
        // loadItems.
        if (visibleItemCount * 2 + firstVisibleItem >= totalItemCount && firstVisibleItem != 0 && mPagingEnabled) {
            loadItems(true);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing!
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startLoadingIndicator() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.startLoadingIndicator();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void stopLoadingIndicator() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.stopLoadingIndicator();
        }
    }

    
    /**
     * The Android system should call this when the view hierarchy has been
     * initialized. At this point we can configure views and such that we use
     * with pagination.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // The header layout is built only once; later attach events, including the one caused by
        // moving this grid into the center layout, do nothing.
        if (!mHeaderViewInitialized) {
            initHeaderLayout();
        }
    }
    
    /**
     * Sets an optional {@code LoadingIndicator} that is started and stopped
     * while items are being loaded.
     * 
     * @param loadingIndicator
     */
    public void setLoadingIndicator(LoadingIndicator loadingIndicator) {
      this.mLoadingIndicator = loadingIndicator;
    }
    
    /**
     * An implementation of {@code ApiQueryListener} implemented in your
     * {@code Application} should be set before you attempt to start loading
     * items into the grid.
     * 
     * @param listener
     */
    public void setApiQueryListener(ApiQueryListener<Response> listener) {
        this.mQueryListener = listener;
    }
    
    /**
     * Allows the parent to set how to render each item for the model. Pass in
     * an implementation of {@code OnRenderViewListener} to set it.
     * 
     * @param listener
     */
    public void setOnRenderViewListener(OnRenderViewListener<Model> listener) {
        this.mRenderViewListener = listener;
    }
    
    
    public void setImageLoaderForDelay(ImageLoader imageLoader) {
        this.mImageLoader = imageLoader;
    }
    
    /**
     * Request items from the API and populate the list. More items are
     * loaded as the user scrolls.
     */
    public void startLoading() {
        loadItems(false);
    }
    
    
    
    /**
     * A query to give to the listener for making api calls.
     * Default null to request all
     * @param query
     */
    public void sendQuery(String query) {
        // Setting a query triggers a fresh load, so the first page of results replaces the current
        // items.
        mQuery = query;
        startLoading();
    }
    
    
    /**A force method to clear all items from the current list being displayed*/
    public void clearAll(){
        // Paging state is reset, so the next startLoading requests page 1 again and is not blocked
        // by an earlier last page.
        this.mItemList.clear();
        mNextPage = 1;
        mMoreItemsAvailable = true;
        mAdapter.notifyDataSetChanged();
        
        clearHeaders();
        addHeaderView(mEmptyHeader);
    }
    
    
    /**Sets if paging is enabled
     * 
     * @param enabled false to disable paging*/
    public void setPagingEnabled(boolean enabled){
        this.mPagingEnabled = enabled;
    }
    
    /**Sets if loading headers should show on refresh or initial load
     * 
     * @param show false to disable loading headers*/
    public void showLoadingHeaders(boolean show) {
        this.mShowLoadingHeaders = show;
    }
    
    
    /**
     * Initialization code for all class constructors.
     * 
     * @param context
     */
    @SuppressLint("NewApi")
    private void init(Context context) {
        
        this.mContext = context;
        
        // setOverScrollMode exists only from API level 9 on.
        if (Build.VERSION.SDK_INT > 8) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
        
        setClipToPadding(false);
        setBackgroundResource(android.R.color.transparent);
        // A zero cache color hint keeps the transparent background while scrolling.
        setCacheColorHint(0);
        
        setHorizontalSpacing(DimHelper.get().convertDPToPixels(5));
        
        setSelector(android.R.color.transparent);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        
        setOnScrollListener(this);
        
        mInflater = LayoutInflater.from(context);

        initHeaderViews();
        
        mLoadingHeader = mInflater.inflate(R.layout.dot_loader_progressbar, this, false);
        // The loading and empty headers carry tags so they can be told apart among the header
        // views.
        mLoadingHeader.setTag("loading");

        mEmptyHeader = (NoResultsView) mInflater.inflate(R.layout.empty_text, this, false);
        final int padding = DimHelper.get().convertDPToPixels(10);
        mEmptyHeader.setPadding(padding, padding, padding, padding);
        mEmptyHeader.setText(context.getString(R.string.infinite_scroll_none_to_display));
        mEmptyHeader.setTag("empty");
        
        mItemList = new ArrayList<Model>();
        mAdapter = new InfiniteGridAdapter(mItemList);
        setAdapter(mAdapter);
    }
    
    /**
     * Before the header layout is built, views are only recorded; initHeaderLayout adds every
     * recorded view to mHeader once the grid is attached.
     */
    public void addHeaderView(View v) {
        getHeaderList().add(v);  // Always add to our own list first
        if (mHeaderViewInitialized) {  // If we are ready to add the view to the header, add it
            mHeader.addView(v);
            v.requestLayout();
            LkLog.d("IGV", "Attempting to add a header");
        }
    }
    
    /**
     * Removal also works for views never added, so clearHeaders can be called at any time.
     */
    public void removeHeaderView(View v) {
        getHeaderList().remove(v);
        if (mHeaderViewInitialized) {
            mHeader.removeView(v);
            mHeader.requestLayout();
        }
    }
    
    /**
     * The InfiniteGridView's header needs to be positioned at the top of the
     * parent container. Right now there are at least 2 layers of indirection
     * for this. TODO: look if there is anything in core android to make this
     * easily doable in a more correct way.
     */
    private void initHeaderLayout() {
        // Headers can only be placed once the grid has a parent, and that parent must be a
        // ViewGroup.
        if (getParent() != null) {
            LkLog.d("IGV", "Initializing mHeader layout");
            final ViewGroup parent = (ViewGroup) getParent();
            final ViewGroup center = (ViewGroup) mHeaderLayout.findViewById(R.id.grid_header_center_layout);
            // After the first run the grid's parent is the center layout, and this check stops it
            // from being wrapped a second time.
            if (!getParent().equals(center) && !mHeaderViewInitialized) {
                // The wrapper takes over the grid's background, so the header area matches the
                // grid.
                mHeaderLayout.setBackgroundDrawable(getBackground());
                mHeader.removeAllViews();
                center.removeAllViews();
                for (final View v : getHeaderList()) {
                    mHeader.removeView(v);
                    mHeader.addView(v);
                }
                
                // This reparenting removes every other child of the original parent. The grid goes
                // into the center layout of mHeaderLayout, and mHeaderLayout takes the grid's old
                // place.
                parent.removeAllViews();
                center.addView(this);
                parent.addView(mHeaderLayout);
                
                mHeaderViewInitialized = true;
            }
        }
    }
    
    private void initHeaderViews() {
        // mContext must be set before this call because the empty header text is read from it.
        mHeaderLayout = (ViewGroup) mInflater.inflate(R.layout.grid_header);
        mHeaderLayout.setBackgroundDrawable(getBackground());

        mHeader = (ViewGroup) mHeaderLayout.findViewById(R.id.grid_header_upper_layout);

        mLoadingHeader = mInflater.inflate(R.layout.dot_loader_progressbar, mHeader, false);
        mLoadingHeader.setTag("loading");

        mEmptyHeader = (NoResultsView) mInflater.inflate(R.layout.empty_text, mHeader, false);
        final int padding = DimHelper.get().convertDPToPixels(10);
        mEmptyHeader.setPadding(padding, padding, padding, padding);
        mEmptyHeader.setText(mContext.getString(R.string.infinite_scroll_none_to_display));
        mEmptyHeader.setTag("empty");
    }
    
    /**
     * Created lazily so that header calls work whatever the order of initialization.
     */
    private List<View> getHeaderList() {
        if (mHeaderList == null) {
            mHeaderList = new ArrayList<View>();
        }
        
        return mHeaderList;
    }
    
    /**
     * Request more items from the API. Parents of this object may decide to
     * request more items when the user scrolls to the bottom of the list.
     * 
     * @param getNextPage Whether the next page should be appended to the current items.
     *      Otherwise the first page replaces them.
     */
    private void loadItems(final boolean getNextPage) {
        // Only one request may be in flight. A fresh load (getNextPage false) runs even after the
        // last page was reached, while paging stops once mMoreItemsAvailable is false. Without a
        // query listener nothing happens at all.
        if (!mIsListLoading && (mMoreItemsAvailable || getNextPage == false) && mQueryListener != null) {
          
            // A fresh load restarts at page 1 and scrolls back to the top. setSelection is skipped
            // on an empty grid.
            if (!getNextPage) { //don't do this when paging
                if(this.getCount() > 0){
                  this.setSelection(0);
                }
                mNextPage = 1;
            }
            
            final ApiHttpManager.ResponseListener<Response> responseListener = new ApiHttpManager.ResponseListener<Response>(mContext) {
                
                public void onDataUpdate(ApiResponse<Response> response) {
                    try {
                        // Old items are cleared only once a non-empty page has arrived, so the
                        // current list stays visible while a refresh is pending.
                        if (response.isSuccessful() && response.getData().getItems() != null && response.getData().getItems().size() > 0) {
                          
                            if (!getNextPage) {
                                mItemList.clear();
                            }
                          
                            
                            final Pagination pg = response.getData().getMeta().getPagination();
                            if (pg != null) {
                                // mNextPage advances only while more pages exist. On the last page
                                // it keeps its value and paging stops through mMoreItemsAvailable.
                                // Without pagination data both fields stay unchanged.
                                mMoreItemsAvailable = !pg.getIsLastPage();
                                if(mMoreItemsAvailable){
                                  mNextPage = pg.getPage() + 1;
                                }
                                
                            } else if (pg == null) {
                                LkLog.d("PAGINATION", "Pagination is null!");
                            }
                            
                            //Allow implementations to notify datasetchanges dynamically
                            for (final Model item : response.getData().getItems()) {
                                // Observable models get the grid's observer, so a change in one
                                // item refreshes the adapter without a new request.
                                if (item instanceof Observable)
                                    ((Observable) item).addObserver(observer);
                            }
                            
                            // Delay mode is on while the adapter rebuilds its views, and the
                            // queued images are processed afterwards.
                            if(mImageLoader != null){
                                mImageLoader.setDelayMode(true);
                            }
                            
                            
                            mItemList.addAll(response.getData().getItems());
                            mAdapter.notifyDataSetChanged();
                            
                            if(mImageLoader != null){
                                mImageLoader.processDelayQueue();
                            }
                            
                            clearHeaders();
                            
                        } else if (mItemList == null 
                                    || mItemList.size() == 0 
                                    || !getNextPage 
                                        && response.getData() != null 
                                        && response.getData().getItems() != null 
                                        && response.getData().getItems().size() == 0) {
                            
                            if (mItemList != null)
                                mItemList.clear();
                            
                            clearHeaders();
                            addHeaderView(mEmptyHeader);
                        }
                    } catch (final Exception e) {
                        // This shouldn't happen.
                        Utils.makeCenterToast(mContext, mContext.getString(R.string.infinite_scroll_error_loading_list));
                        clearHeaders();
                    } finally {
                        // The loading flag is reset even after an exception, so later loads are
                        // not blocked.
                        mIsListLoading = false;
                    }
                    stopLoadingIndicator();
                }
                
                // need to override onNoResponse, otherwise the loading indicator will always show
                // if the internet connection isn't available
                @Override
                public void onNoResponse() {
                  // This path stops the indicator and resets the loading flag, so later loads
                  // are not blocked.
                  super.onNoResponse();
                  mIsListLoading = false;
                  stopLoadingIndicator();
                }
            };
            
            // The flag is set before the request is issued, so scroll events during the request
            // cannot start a second one.
            mIsListLoading = true;
            
            if (mShowLoadingHeaders) {
                clearHeaders();
                
                // The loading header appears only while the grid has no items; during paging or
                // refresh the existing items stay in view.
                if (mAdapter != null && mAdapter.getCount() == 0)
                    addHeaderView(mLoadingHeader);
            }
            
            startLoadingIndicator();
            
            // A null query pages through all items; any other value is passed to search with the
            // same page size and page.
            if(mQuery == null){
                mQueryListener.requestAll(responseListener, mPerPage, mNextPage);
            } else {
                mQueryListener.search(responseListener, mQuery, mPerPage, mNextPage);
            }
        }
    }
    
    private void clearHeaders() {
      removeHeaderView(mLoadingHeader);
      removeHeaderView(mEmptyHeader);
    }
    
    
    /**
     * An interface for all implementations of the {@code InfiniteGridView}
     * class. For each item in the list, the implementation of
     * {@code OnRenderViewListener} will tell the grid view what to display.
     * 
     * @param <Model>
     */
    public interface OnRenderViewListener<Model> {
        /**
         * Construct and populate a view displaying {@code model}
         */
        View onRenderView(int position, Model model, View convertView, ViewGroup parent);
        
    }
    
    
    public class InfiniteGridAdapter extends BaseAdapter {
        
        private List<Model> mItemList;
        
        /**
         * Constructs a new {@code InfiniteGridAdapter}.
         */
        public InfiniteGridAdapter() {
            super();
        }
        
        /**
         * Constructs a new {@code InfiniteGridAdapter} referencing the given
         * {@code List} of {@code Model} objects.
         * 
         * @param itemList the {@code List} to reference for the {@code Adapter}.
         */
        public InfiniteGridAdapter(final List<Model> itemList) {
            super();
            // The adapter keeps the grid's own list, not a copy, so changes to mItemList show
            // after notifyDataSetChanged.
            this.mItemList = itemList;
        }
        
        /**
         * {@inheritDoc}
         */
        public int getCount() {
            return mItemList.size();
        }
        
        /**
         * {@inheritDoc}
         */
        public Model getItem(int position) {
            return mItemList.get(position);
        }
        
        /**
         * {@inheritDoc}
         */
        public long getItemId(int position) {
            // Ids are positions, so they do not identify items across reloads.
            return position;
        }
        
        /**
         * {@inheritDoc}
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // if our rendering listener isn't set, we're doing something wrong
            if (mRenderViewListener != null)
                return mRenderViewListener.onRenderView(position, this.getItem(position), convertView, parent);
            else
                return null;
        }
        
        @Override
        public void notifyDataSetChanged() {
          LkLog.d("InfiniteGridView", "Notified of dataset change");
            super.notifyDataSetChanged();
        }
        
        @Override
        public void notifyDataSetInvalidated() {
          LkLog.d("InfiniteGridView", "Notified of dataset invalidation");
            super.notifyDataSetInvalidated();
        }
        
        /**
         * @param itemList the itemList to set
         */
        public void setItemList(List<Model> itemList) {
            this.mItemList = itemList;
        }
    }
}
