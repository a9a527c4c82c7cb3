package com.dalnomex.android.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public class InfiniteListView<Model, Response extends BaseResponse<Model>>
		extends PullToRefreshListView implements AbsListView.OnScrollListener,
		LoadingIndicator {

	// Misc.
	private Context mContext;

	// Toggles
	private boolean mPagingEnabled = true;
	private boolean mShowLoadingFooters = true;
	private boolean mAreItemsEnabled = true;

	// State
	private boolean mIsListLoading = false;
	private boolean mMoreItemsAvailable = true;

	// Views
	private View mLoadingFooter;
	private View mEmptyFooter;
	private View mPersistentFooter;
	private View mDefaultEmptyFooter;
	private TextView mDefaultEmptyFooterLabel;
	private String mNoResultsMessage;
	LayoutInflater mInflater;

	// Query
	private String mQuery;
	// A query sent while a page is loading; it is loaded once that page arrives.
	private boolean mQueryPending = false;
	/**
	 * Pages are 1-based. Each request asks for mPerPage items.
	 */
	private int mNextPage = 1;
	private int mPerPage = 20;

	// Adapter
	private ArrayList<Model> mItemList;
	private InfiniteListAdapter mAdapter;

	// Misc
	private Set<Integer> mRenderedCells;
	private boolean mIsScrolling = false;

	// Observers and Listeners
	private OnScrollListener mOnScrollListener;
	private OnRenderViewListener<Model> mRenderViewListener;
	private OnLoadCompleteListener mLoadCompleteListener;
	private ApiQueryListener<Response> mQueryListener;
	private LoadingIndicator mLoadingIndicator;
	private PullToRefreshAttacher mAttacher;

	// Response, the rest of the pagination vars
	private Response mResponse;

	/*---------------------------------
	 * Constructors
	 */
	public InfiniteListView(Context context) {
		super(context);
		init(context, null);
	}

	public InfiniteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public InfiniteListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/*****************************************************************************
	 * 
	 * Overrides
	 * 
	 ****************************************************************************/

	@Override
	public void addFooterView(View footer) {
		// Keeps the persistent footer last by taking it off and adding it back after the new one.
		// Any exception from the ListView is swallowed.
		try {
			if (mPersistentFooter != null)
				removeFooterView(mPersistentFooter);
			super.addFooterView(footer);
			if (mPersistentFooter != null)
				super.addFooterView(mPersistentFooter);
		} catch (Exception e) {
		}
	}

	@Override
	public void setPullToRefreshEnabled(boolean isPullToRefreshEnabled) {
		super.setPullToRefreshEnabled(isPullToRefreshEnabled);

		// Create an attacher and pull to refresh enable the ListView...
        if (!(mContext instanceof Activity)) {
            return;
        }
		// Pull to refresh is attached only for an Activity context, and only if that Activity has
		// no attacher yet. A pull reloads from page 1.
		if (!PullToRefreshAttacher.hasAttacher((Activity) mContext)) {
			mAttacher = PullToRefreshAttacher.get((Activity) mContext);
			getPullToRefreshLayout().setPullToRefreshAttacher(mAttacher,
					new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
						@Override
						public void onRefreshStarted(View view) {
							startLoading();
						}
					});
		}
	}

	// Custom onScroll listener
	// Load the next page when the end of the list is getting close
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Ask for the next page once the rows left after the visible ones are no more than one
		// screenful. For example, 10 visible rows starting at 35 with 55 in total gives 35 + 20 =
		// 55 >= 55. The total counts the blank header and any footers too. Position 0 is skipped
		// so the first layout at the top never pages by itself.
		if (firstVisibleItem + visibleItemCount * 2 >= totalItemCount
				&& firstVisibleItem != 0 && mPagingEnabled) {
			loadItems(true);
		}

		// call external OnScrollListener
		if (mOnScrollListener != null)
			mOnScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
	}

	// For custom scroll listener
	// Store boolean based on scroll state
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mIsScrolling = (scrollState != OnScrollListener.SCROLL_STATE_IDLE);
		if (mOnScrollListener != null)
			mOnScrollListener.onScrollStateChanged(view, scrollState);
	}

	// Loading Indicator Handling
	@Override
	public void startLoadingIndicator() {
		if (mLoadingIndicator != null)
			mLoadingIndicator.startLoadingIndicator();
	}

	@Override
	public void stopLoadingIndicator() {
		// Ending a load also notifies the load-complete listener and closes the pull-to-refresh
		// header.
		if (mLoadingIndicator != null)
			mLoadingIndicator.stopLoadingIndicator();
		if (mLoadCompleteListener != null)
			mLoadCompleteListener.onLoadComplete();
		if (mAttacher != null)
			mAttacher.setRefreshComplete();
	}

	/*****************************************************************************
	 * 
	 * Setters and Listeners (public)
	 * 
	 ****************************************************************************/
	/**
	 * Sets a loading indicator for the listview. It will receive callbacks when
	 * the list view loads/fails to load items.
	 * 
	 * @param loadingIndicator
	 *            the loading indicator
	 */
	public void setLoadingIndicator(LoadingIndicator loadingIndicator) {
		mLoadingIndicator = loadingIndicator;
	}

	/**
	 * Sets the onScroll listener for this InfiniteListView, so developers can
	 * react to onScroll events without overwriting the existing one in this
	 * class.
	 * 
	 * @param scrollListener
	 *            the onScroll listener
	 */
	public void setInfiniteOnScrollListener(OnScrollListener scrollListener) {
		mOnScrollListener = scrollListener;
	}

	/**
	 * Set your own Api Controller listener so you can handle queries.
	 * 
	 * @param listener
	 *            the ApiQueryListener you should supply
	 */
	public void setApiListener(ApiQueryListener<Response> listener) {
		mQueryListener = listener;
	}

	/**
	 * Sets the View for when your list is empty. Use only if you want to supply
	 * your own empty view. Otherwise, use setNoResultsMessage().
	 * 
	 * @param noResultsFooter
	 *            the giant "no results" footer view
	 */
	public void setCustomEmptyFooter(View noResultsFooter) {
		mEmptyFooter = noResultsFooter;
	}

	/**
	 * Sets the message for when no results are returned by the request. This is
	 * for the default "no results" footer. If you'd like to change everything
	 * about the no results view, use setCustomEmptyFooter().
	 * 
	 * @param noResultsMessage
	 *            the message to display if there are no results
	 */
	public void setNoResultsMessage(String noResultsMessage) {
		mNoResultsMessage = noResultsMessage;
		// This switches back to the default empty footer, replacing any custom one set earlier.
		mDefaultEmptyFooterLabel.setText(mNoResultsMessage);
		mEmptyFooter = mDefaultEmptyFooter;
	}

	/**
	 * Sets whether the items in the list should be clickable. Set to false if
	 * you do not want your items to move/flash as if they were "active."
	 * 
	 * @param isEnabled
	 *            toggle for whether list items should be clickable
	 */
	public void setItemsEnabled(boolean isEnabled) {
		mAreItemsEnabled = isEnabled;
	}

	/**
	 * Sets the listener that will be called when rendering items. Usually is an
	 * anonymous class inside your activity or fragment that overrides
	 * onRenderView()
	 * 
	 * @param listener
	 *            reference to your listener
	 */
	public void setOnRenderViewListener(OnRenderViewListener<Model> listener) {
		mRenderViewListener = listener;
	}

	/**
	 * Sets the listener that will be notified when the list has successfully or
	 * unsuccessfully loaded.
	 * 
	 * @param listener
	 *            reference to the listener
	 */
	public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
		mLoadCompleteListener = listener;
	}

	/**
	 * Manually start loading the items of the list view. You will receive calls
	 * to startLoadingIndicator() and stopLoadingIndicator(). You will receive a
	 * call to onRenderView().
	 */
	public void startLoading() {
		// The adapter is attached lazily, so the list stays blank until the first load or footer
		// call.
		if (getAdapter() == null)
			setAdapter(mAdapter);
		loadItems(false);
	}

	/**
	 * Perform a search and reset the list after it completes.
	 * 
	 * @param query
	 *            the search query
	 */
	public void sendQuery(String query) {
		mQuery = query;
		mQueryPending = mIsListLoading;
		startLoading();
	}

	/*****************************************************************************
	 * 
	 * Getters/Others (public)
	 * 
	 ****************************************************************************/

	/**
	 * Return a reference to the backing item ArrayList<>. If you modify this,
	 * please call notifyDataSetChanged() yourself.
	 * 
	 * @return the list of bound items in the InfiniteListView
	 */
	public ArrayList<Model> getItemList() {
		return mItemList;
	}

	/**
	 * Clears all internal data held by the InfiniteListView. Does not clear the
	 * scroll position.
	 */
	public void clearAll() {
		// Resets paging to page 1 and shows the empty footer. The scroll position is left as it
		// is.
		mItemList.clear();
		mNextPage = 1;
		mMoreItemsAvailable = true;

		// Forget which rows have already been rendered.
		mRenderedCells.clear();
		mAdapter.notifyDataSetChanged();
		clearFooters();
		addFooterView(mEmptyFooter);
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	public void setPersistentFooter(View persistentFooter) {
		mPersistentFooter = persistentFooter;
	}

	public void setPagingEnabled(boolean isPagingEnabled) {
		mPagingEnabled = isPagingEnabled;
	}

	public void showLoadingFooters(boolean showLoadingFooters) {
		mShowLoadingFooters = showLoadingFooters;
	}

	public void showLoadingFooterNow() {
		if (getAdapter() == null)
			setAdapter(mAdapter);
		clearFooters();
		addFooterView(mLoadingFooter);
	}

	public void showEmptyFooter() {
		if (getAdapter() == null)
			setAdapter(mAdapter);
		clearFooters();
		addFooterView(mEmptyFooter);
	}

	/**
	 * Tells you whether the cell at a certain row has not been rendered yet
	 * (i.e. no view has been generated for it)
	 * 
	 * @param position
	 *            the position of the cell in the list
	 * @return whether the cell has not been rendered yet
	 */
	public boolean isNewlyLoaded(int position) {
		// Keys are adapter positions and are added in getView. Only clearAll() forgets them, so a
		// position counts as rendered even after its item changes.
		return !mRenderedCells.contains(position);
	}

	public boolean isScrolling() {
		return mIsScrolling;
	}

	public Response getLastResponse() {
		return mResponse;
	}

	/*****************************************************************************
	 * 
	 * Private Methods
	 * 
	 ****************************************************************************/
	/**
	 * Initializes the custom ListView. Sets footers, resets state, creates
	 * container.
	 */
	@SuppressLint("NewApi")
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		mRenderedCells = new HashSet<Integer>();

		// Over-scroll methods exist only from API 9 on.
		if (android.os.Build.VERSION.SDK_INT > 8)
			setOverScrollMode(View.OVER_SCROLL_NEVER);

		if (android.os.Build.VERSION.SDK_INT > 8) {
			setOverscrollFooter(null);
		}

		// Dividers are removed only for code-built lists, so dividers set in XML are kept.
		if (attrs == null) {
			setDivider(null);
			setDividerHeight(0);
		}

		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setBackgroundResource(android.R.color.transparent);
		setCacheColorHint(0);
		setSelector(android.R.color.transparent);
		setOnScrollListener(this);

		// Defaults
		setPullToRefreshEnabled(true);

		// Set up the loading footer.
		mInflater = LayoutInflater.from(context);
		mLoadingFooter = mInflater.inflate(R.layout.dot_loader_progressbar);
		// Tags let other code tell the loading and empty footers apart.
		mLoadingFooter.setTag("loading");
		mNoResultsMessage = context
				.getString(R.string.infinite_scroll_none_to_display);
		mDefaultEmptyFooter = mInflater.inflate(R.layout.empty_text, null,
				false);
		mDefaultEmptyFooterLabel = (TextView) mDefaultEmptyFooter
				.findViewById(R.id.no_results_label);
		DimHelper.get().convertDPToPixels(30);
		// 12dp of padding on the left, right and bottom of the default empty footer.
		int padding = DimHelper.get().convertDPToPixels(12);
		mDefaultEmptyFooter.setPadding(padding, 0, padding, padding);
		mDefaultEmptyFooterLabel.setText(mNoResultsMessage);
		mDefaultEmptyFooterLabel.setTag("empty");
		mEmptyFooter = mDefaultEmptyFooter;

		// Initialize adapter.
		mItemList = new ArrayList<Model>();
		// The adapter shares mItemList, so changes made through getItemList() show up after
		// notifyDataSetChanged().
		mAdapter = new InfiniteListAdapter(mItemList);

		// Add blank header
		addHeaderView(Utils.generateBlankHeader(context));
	}

	/**
	 * Loads more and more items every time this is called and the next page is
	 * available.
	 */
	private void loadItems(boolean getNextPage) {
		// Only one request runs at a time. Once the last page has arrived, further paging is
		// refused, but a reload from page 1 is still allowed. Nothing loads until an
		// ApiQueryListener is set.
		if (mIsListLoading || (!mMoreItemsAvailable && getNextPage)
				|| mQueryListener == null) {
			return;
		}

		// A reload scrolls to the top and restarts at page 1. Existing items stay until a
		// non-empty response replaces them.
		if (!getNextPage) {
			if (getCount() > 0) {
				setSelection(0);
			}
			mNextPage = 1;
		}

		ApiHttpManager.ResponseListener<Response> listener = new ApiHttpManager.ResponseListener<Response>(
				mContext) {
			@Override
			public void onDataUpdate(ApiResponse<Response> response) {
				try {
					mResponse = response.getData();
					if (response.isSuccessful()
							&& response.getData().getItems() != null
							&& response.getData().getItems().size() > 0) {
						// Old rows are cleared only here, after a successful non-empty reload, so
						// a failed refresh keeps what is shown.
						if (!getNextPage) {
							mItemList.clear();
						}

						// With paging off the pagination block is ignored, which ends paging after
						// this first page.
						Pagination p = mPagingEnabled ? response.getData()
								.getMeta().getPagination() : null;
						if (p != null) {
							mMoreItemsAvailable = !p.getIsLastPage();
							// The next page follows the server's page number. After page 2 of
							// several, the next request asks for page 3. On the last page
							// mNextPage is left unchanged.
							if (mMoreItemsAvailable)
								mNextPage = p.getPage() + 1;
						} else if (p == null) {
							mMoreItemsAvailable = false;
							LkLog.d("PAGINATION", "Pagination is null!");
						}

						// Observe the items that are Observable.
						for (Model item : response.getData().getItems()) {
							if (item instanceof Observable) {
								((Observable) item).addObserver(observer);
							}
						}

						mItemList.addAll(response.getData().getItems());
						mAdapter.notifyDataSetChanged();
						clearFooters();
					} else if (mItemList == null || mItemList.size() == 0
							|| (!getNextPage && response.getData() != null
									&& response.getData().getItems() != null && response
									.getData().getItems().size() == 0)) {
						// Reached when there are no items so far, or when a reload came back
						// empty. A failed or empty next page on a filled list is handled
						// below.
						if (mItemList != null)
							mItemList.clear();
						clearFooters();
						addFooterView(mEmptyFooter);
					} else {
						// The items are kept. An empty page ends paging, a failed one may be
						// requested again.
						if (response.isSuccessful())
							mMoreItemsAvailable = false;
						clearFooters();
					}
				} catch (Exception e) {
					Utils.makeCenterToast(
							mContext,
							mContext.getString(R.string.infinite_scroll_error_loading_list));
					clearFooters();
				} finally {
					// Cleared in finally so a parse error cannot leave the list stuck refusing
					// every later load.
					mIsListLoading = false;
				}
				stopLoadingIndicator();
				if (mQueryPending) {
					mQueryPending = false;
					startLoading();
				}
			}

			@Override
			public void onNoResponse() {
				super.onNoResponse();
				mIsListLoading = false;
				clearFooters();
				stopLoadingIndicator();
			}
		};

		// Set before the request goes out, so scroll events that arrive while waiting do not start
		// a second request.
		mIsListLoading = true;

		if (mShowLoadingFooters) {
			clearFooters();
			addFooterView(mLoadingFooter);
		}

		// Start the loading indicator.
		startLoadingIndicator();

		// Execute the query, and give feedback to the class when the query has
		// been completed.
		if (mQuery == null) {
			// A null query lists everything. Any other query, even an empty one, goes through
			// search.
			mQueryListener.requestAll(listener, mPerPage, mNextPage);
		} else {
			mQueryListener.search(listener, mQuery, mPerPage, mNextPage);
		}
	}

	/**
	 * Sets the adapter first if none is set yet. Removal exceptions are swallowed so footer
	 * changes never break a load.
	 */
	private void clearFooters() {
		try {
			if (getAdapter() == null)
				setAdapter(mAdapter);
			removeFooterView(mLoadingFooter);
			removeFooterView(mEmptyFooter);
		} catch (Exception e) {
		}
	}

	public class InfiniteListAdapter extends BaseAdapter {

		private List<Model> itemList = null;

		public InfiniteListAdapter() {
		}

		public InfiniteListAdapter(List<Model> itemList) {
			this.itemList = itemList;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Model getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they are not stable when items are inserted or removed.
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is enabled or disabled together.
			return mAreItemsEnabled;
		}

		/**
		 * Renders each view by calling the mRenderViewListener. You MUST extend
		 * OnRenderViewListener to start rendering.
		 * 
		 * @see OnRenderViewListener#onRenderView
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (mRenderViewListener != null) {
				view = mRenderViewListener.onRenderView(position,
						getItem(position), convertView, parent);
				// Add the cell as a rendered cell since we have just rendered
				// it.
				mRenderedCells.add(position);
			}
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			LkLog.d("InfiniteListView", "Notified of dataset change");
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			LkLog.d("InfiniteListView", "Notified of dataset invalidation");
			super.notifyDataSetInvalidated();
		}

		public void setItemList(List<Model> itemList) {
			this.itemList = itemList;
		}
	}

	/**
	 * One observer is shared by every Observable item. A change in any item redraws the whole
	 * list.
	 */
	private Observer observer = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			try {
				LkLog.d("INFINITE LIST UPDATE", "Updating Incident list!");
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LkLog.d("INFINITE LIST UPDATE",
						"Unable to update post! Error: " + e.getMessage());
			}
		}
	};

	/**
	 * Interface that should be implemented by the controller that is using the
	 * InfiniteListView, so it can handle rendering itself.
	 * 
	 * If the item you are rendering implements Observable, notifyDataSetChanged
	 * will be called when an Observable's value has changed.
	 * 
	 */
	public interface OnRenderViewListener<Model> {
		/**
		 * Called when a view should be rendered inside the ListView. Provides a
		 * model instance that is coming out of the adapter for this list view.
		 * 
		 * @param position
		 *            the position of the view in the listview
		 * @param item
		 *            the instance of the classed passed to the listview
		 * @param convertView
		 *            the previous view
		 * @param parent
		 *            the parent of the view
		 */
		public View onRenderView(int position, Model item, View convertView,
				ViewGroup parent);
	}

	/**
	 * Interface for when the list view loads. Use it to do some cleanup (e.g.
	 * remove the empty/loading view, call notifyDataSetChanged, etc.).
	 */
	public interface OnLoadCompleteListener {
		/**
		 * Called when the ListView is finished loading anything.
		 */
		public void onLoadComplete();
	}
}
