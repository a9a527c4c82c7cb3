package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.responses.PostsResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.SquareLayout;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;

/**
 * Shows a grid of one user's media posts and pages through them by the id of the last post
 * received rather than by page number. A user id of -1 disables all loading.
 */
public class PhotoGridActivity extends Activity implements AbsListView.OnScrollListener, LoadingIndicator {

    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_FIRST_NAME = "firstName";
    private static final String CACHE_SET_ID = "PHOTO_GRID";

    private GridView mPhotoGrid;
    private PhotoGridAdapter mAdapter;
    private boolean mIsListLoading = false;
    private boolean mMoreItemsAvailable = true;
    private MenuRefreshItem mRefreshItem;
    private int mLastPostId = -1;
    private int mUserId = -1;
    private TextView mNoResultsLabel;

    public static void start( Context fromContext, int userId, String firstName ) {
        fromContext.startActivity( new Intent( fromContext, PhotoGridActivity.class ).putExtra( EXTRA_USER_ID, userId )
                                                                                     .putExtra( EXTRA_FIRST_NAME,
                                                                                                firstName ) );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        LkEvents.log( "PhotoGridActivity", "Init.", LkEvents.BREADCRUMB );

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_photo_grid );

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setHomeButtonEnabled( true );
        actionBar.setTitle( getString( R.string.photo_grid_actionbar_title_pictures ) );

        mRefreshItem = new MenuRefreshItem();

        mPhotoGrid = (GridView) findViewById( R.id.photo_grid_grid );
        mNoResultsLabel = (TextView) findViewById( R.id.photo_grid_no_results_label );
        mAdapter = new PhotoGridAdapter();

        mPhotoGrid.setOnScrollListener( this );
        mPhotoGrid.setAdapter( mAdapter );

        Bundle extras = getIntent().getExtras();
        // With no extras, or no user id among them, the id stays -1 and nothing is ever requested.
        mUserId = extras == null ? -1 : extras.getInt( EXTRA_USER_ID, -1 );

        if ( extras != null && extras.getString( EXTRA_FIRST_NAME ) != null ) {
            actionBar.setTitle( Utils.capitalize( extras.getString( EXTRA_FIRST_NAME ) )
                                + getString( R.string.photo_grid_actionbar_title_user_picture ) );
        }

        if ( mUserId != -1 ) {
            loadItems( false );
        }
    }

    @Override
    public void onConfigurationChanged( Configuration config ) {
        super.onConfigurationChanged( config );
        // After a configuration change, the posts and the record of rendered cells are both
        // dropped. The adapter is set again and the first page is requested anew.
        mAdapter.getPosts().clear();
        mAdapter.resetLoadedCells();
        mAdapter.notifyDataSetChanged();
        mPhotoGrid.setAdapter( mAdapter );

        if ( mUserId != -1 ) {
            loadItems( false );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LkEvents.log( "PhotoGridActivity", "Init.", LkEvents.BREADCRUMB );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LkImageLoader.get().clearMemoryCacheSet( CACHE_SET_ID );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled;

        switch ( item.getItemId() ) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        mRefreshItem.initialize( menu, null );
        mRefreshItem.setLRPadding( 7 );

        return true;
    }

    @Override
    public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
        // pre-emptively start loading more items before the end of the
        // current batch is reached

        if ( ( ( visibleItemCount * 2 ) + firstVisibleItem ) >= totalItemCount ) {
            // Position 0 is excluded so the onScroll that follows the first layout does not
            // immediately chain a second page request.
            if ( mMoreItemsAvailable && ( mIsListLoading == false ) && ( mUserId != -1 ) && ( firstVisibleItem != 0 ) ) {
                loadItems( true );
            }
        }
    }

    @Override
    public void onScrollStateChanged( AbsListView view, int scrollState ) {
        if ( mAdapter != null ) {
            // Any non-idle state counts as scrolling, and getView passes this on to the image
            // loader.
            mAdapter.setScrollingState( scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE );
        }
    }

    @Override
    public void startLoadingIndicator() {
        mRefreshItem.setLoadingState( true );
    }

    @Override
    public void stopLoadingIndicator() {
        mRefreshItem.setLoadingState( false );
    }

    private void loadItems( final boolean getNextPage ) {

        // Only one request may run at a time. A next page is requested only while more are
        // available, but a first-page load goes ahead even after paging has ended.
        if ( !mIsListLoading && ( mMoreItemsAvailable || !getNextPage ) ) {

            if ( !getNextPage ) {
                // scroll back to top
                if ( mAdapter.getCount() > 0 ) {
                    mPhotoGrid.setSelection( 0 );
                }

                // Resetting to -1 makes the request below use the first-page form.
                mLastPostId = -1;
                mMoreItemsAvailable = true;
            }

            ApiHttpManager.ResponseListener<PostsResponse> listener = new ApiHttpManager.ResponseListener<PostsResponse>( this ) {

                @Override
                public void onDataUpdate( ApiResponse<PostsResponse> res ) {
                    try {
                        // Pagination is done by storing the id of the
                        // last-most post as the parameter to limit the next
                        // query rather than using a page number.
                        if ( res.isSuccessful() && ( res.getData().getPosts() != null )
                             && ( res.getData().getPosts().size() > 0 ) ) {

                            LkImageLoader.get().setDelayMode( true ); // set the
                                                                      // image
                                                                      // loader
                                                                      // in
                                                                      // de-prioritized
                                                                      // mode

                            if ( !getNextPage ) {
                                // if this wasn't loading a subsequent page then
                                // clear the existing list items before
                                // appending.
                                mAdapter.getPosts().clear();
                            }

                            // capture the id of the last post from the response
                            // - used to paginate the next request
                            int pendingLastPostId = res.getData().getPosts().get( res.getData().getPosts().size() - 1 )
                                                       .getId();

                            // if the id matches the last post id that the API
                            // is returning then that means
                            // there are no more posts to load
                            if ( pendingLastPostId == mLastPostId ) {
                                // A page ending on the same post as the previous one is a repeat.
                                // It is not appended, and paging stops until the first page loads again.
                                mMoreItemsAvailable = false;
                            } else {
                                mAdapter.addAll( res.getData().getPosts() );

                                // set the pagination id to the id of the
                                // last-most post that was returned by the API
                                // call (on this page)
                                mLastPostId = pendingLastPostId;
                            }

                            // The label is hidden and the grid shown even when a repeated page
                            // added nothing.
                            mNoResultsLabel.setVisibility( View.INVISIBLE );
                            mPhotoGrid.setVisibility( View.VISIBLE );

                            LkImageLoader.get().processDelayQueue(); // process
                                                                     // delay
                                                                     // queue
                        } else if ( ( ( mAdapter.getPosts() == null ) || ( mAdapter.getPosts().size() == 0 ) )
                                    && !getNextPage ) {
                            // the result set is empty and we're not loading a
                            // subsequent page - ie. the first page is empty

                            if ( mAdapter.getPosts() != null ) {
                                mAdapter.getPosts().clear();
                            }

                            mNoResultsLabel.setVisibility( View.VISIBLE );
                            mPhotoGrid.setVisibility( View.INVISIBLE );

                        } else if ( getNextPage ) {
                            // if there are no more results to display on the
                            // next page
                            mMoreItemsAvailable = false;
                        }
                    } catch ( Exception e ) {
                        // an error occurred while processing the response
                        Utils.makeCenterToast( PhotoGridActivity.this,
                                               getString( R.string.photo_grid_error_loading_list ) );
                    } finally {
                        // we're done processing the response
                        mIsListLoading = false;
                    }

                    // This runs after the finally block for every data update, including those
                    // that threw.
                    stopLoadingIndicator();
                }

                @Override
                public void onNoResponse() {
                    super.onNoResponse();
                    mIsListLoading = false;
                    stopLoadingIndicator();
                }
            };

            startLoadingIndicator(); // start the loading progress bar animation
            // The flag is raised before the request goes out, so scroll events during the request
            // do not start another one.
            mIsListLoading = true; // set list loading to 'on'

            if ( mLastPostId == -1 ) {
                // case: first page query
                PostController.requestAllWithMedia( listener, mUserId );
            } else {
                // case: next page query
                PostController.requestAllWithMedia( listener, mUserId, mLastPostId );
            }
        }
    }

    /**
     * Holds the posts in arrival order and records every position that getView has rendered since
     * the last reset.
     */
    public static class PhotoGridAdapter extends BaseAdapter {

        private List<Post> mMediaPosts = new ArrayList<Post>();
        private List<Integer> mLoadedCells = new ArrayList<Integer>();
        private boolean mIsScrolling;

        public PhotoGridAdapter() {}

        @Override
        public int getCount() {
            return mMediaPosts.size();
        }

        @Override
        public Object getItem( int position ) {
            return mMediaPosts.get( position );
        }

        @Override
        public long getItemId( int position ) {
            // The id is the position, not the post id.
            return position;
        }

        @Override
        public View getView( final int position, View convertView, final ViewGroup parent ) {

            final Post post = mMediaPosts.get( position );
            boolean replaceImage = true;
            // This is true only the first time a position is rendered after a reset. The list
            // keeps growing with each render.
            boolean newlyLoaded = !mLoadedCells.contains( position );

            mLoadedCells.add( position );

            if ( convertView == null ) {
                convertView = (SquareLayout) LayoutInflater.from( parent.getContext() )
                                                           .inflate( R.layout.photo_grid_cell );
            } else {
                // A recycled cell whose tag already holds this post's id keeps its image, and no
                // load is started.
                if ( post.getId().equals( ( (SquareLayout) convertView ).getTag() ) ) {
                    replaceImage = false; // we already have this image loaded
                }
            }

            // assign tag for use in detecting ImageView recycling
            convertView.setTag( post.getId() );

            // add listener to open post when getting clicked on
            convertView.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    PostActivity.start( parent.getContext(), post.getId(), -1, -1, false, null, false );
                }
            } );

            if ( replaceImage ) {
                // find the photo image and clear it
                ImageView photoIV = (ImageView) convertView.findViewById( R.id.photo_grid_photo_image );
                // Clearing the image stops a recycled cell from showing the previous post's
                // picture while the new one loads.
                photoIV.setImageBitmap( null );

                ImageLoadable il = new ImageLoadable( post.getMedia().getThumb(), photoIV, 0, false,
                                                       ( Build.VERSION.SDK_INT > 10 ) || newlyLoaded || mIsScrolling );

                il.requireTag(); // make sure the tag is still intact when the
                                 // image is processed
                il.setCacheSetId( CACHE_SET_ID ); // assign a cache set id

                LkImageLoader.get().displayImageLoadable( il );
            }

            return convertView;
        }

        /**
         * After this call, every position counts as newly loaded again.
         */
        public void resetLoadedCells() {
            mLoadedCells.clear();
        }

        public void setScrollingState( boolean isScrolling ) {
            mIsScrolling = isScrolling;
        }

        /**
         * This returns the live list. Callers that change it must call notifyDataSetChanged
         * themselves, whereas addAll does so.
         */
        public List<Post> getPosts() {
            return mMediaPosts;
        }

        public void addAll( List<Post> posts ) {
            mMediaPosts.addAll( posts );
            notifyDataSetChanged();
        }

    }

}
