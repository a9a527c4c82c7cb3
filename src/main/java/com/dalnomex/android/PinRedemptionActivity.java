/*
 * Shows the grants of a pin redemption in a list and lets the user accept or deny them, either
 * during sign-up, when the start intent carries a pin, or with a code typed into an input footer.
 * onCreate builds a vertical container holding the list and a hidden accept/decline bar, and wires
 * the list's API listener to query by the typed code if there is one, else by the intent pin. A
 * load with no grant rows brings back the pin input footer with an invalid-code message, while a
 * non-empty load reveals the header and the decision bar. A decision writes its state into the
 * redemption from the last response and sends an update, then either moves on in sign-up or closes
 * the screen.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.PinRedemptionController;
import com.dalnomex.android.api.models.PinRedemption;
import com.dalnomex.android.api.models.responses.PinRedemptionResponse;
import com.dalnomex.android.views.InfiniteListView;
import com.makeramen.rounded.RoundedImageView;

import org.holoeverywhere.widget.Button;

public class PinRedemptionActivity extends Activity implements LoadingIndicator {
    
    /**
     * Intent extra key for the sign-up pin; whether this extra is present is the only thing that
     * switches the screen into sign-up mode.
     */
    public static final String  EXTRA_PIN         = "pin";
    
    private PinRedemptionListView mRedemptionListView;
    /**
     * Accept/decline bar placed below the list in the container, not inside it; it stays GONE
     * until a load returns at least one grant row.
     */
    private View                mDecisionLayout;
    private View                mAcceptButton;
    private View                mDeclineButton;
    private MenuRefreshItem     mRefreshItem;
    /**
     * Header row inside the list, hidden until a load completes with rows.
     */
    private View				mHeaderLayout;
    /**
     * True only when the intent carried a pin; it decides the title, up navigation, the skip
     * action and where a successful decision leads.
     */
    private boolean				mIsSignup;
    private String				mSignupPin;
    /**
     * Code typed into the input footer; null until the enter label is tapped, and once set it
     * takes precedence over mSignupPin for every later request.
     */
    private String				mInputPin;
    /**
     * Inflated lazily by setPinInputEmptyFooter and then reused as the list's custom empty footer.
     */
    private View				mPinInputLayout;
    
    /**
     * A null pin yields an intent whose extra reads back as null, so the screen opens in
     * invite-code mode instead of sign-up.
     */
    public static Intent getStartIntent( Context context, String pin ) {
        return new Intent( context, PinRedemptionActivity.class )
            .putExtra( EXTRA_PIN, pin );
    }
    
    
    public static void start( Context context, String pin ) {
        context.startActivity( getStartIntent( context, pin ) );
    }
    
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        LkEvents.log( "PinRedemptionActivity", "Init.", LkEvents.BREADCRUMB );
        
        super.onCreate( savedInstanceState );
        
        ActionBar ab = getSupportActionBar();
        ab.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );

        mRefreshItem = new MenuRefreshItem();
        
        mSignupPin = getIntent().getStringExtra( EXTRA_PIN );
        mIsSignup = mSignupPin != null;
        
        // During sign-up the up affordance is hidden; otherwise home is enabled and
        // onOptionsItemSelected finishes the screen.
        if( mIsSignup ) {
        	ab.setTitle(getString(R.string.sign_up_actionbar_title));
        	ab.setDisplayHomeAsUpEnabled( false );
        	ab.setHomeButtonEnabled( false );
        } else {
        	ab.setTitle(getString(R.string.pin_redemption_invite_code));
        	
        	ab.setDisplayHomeAsUpEnabled( true );
            ab.setHomeButtonEnabled( true );
        }
        
        // create the feed-list view
        mRedemptionListView = new PinRedemptionListView( this );
        mRedemptionListView.setBackgroundResource( R.color.grey_ec );
        
        mRedemptionListView.showLoadingFooters( false );
        
        // assign the progress indicator( s )
        mRedemptionListView.setLoadingIndicator( this );
        
        // disable feed features
        mRedemptionListView.setPullToRefreshEnabled( false );
        // Paging is off because requestAll ignores perPage and page and always sends a single pin
        // query.
        mRedemptionListView.setPagingEnabled( false );
        mRedemptionListView.setItemsEnabled( false );
        
        mRedemptionListView.setApiListener( new ApiQueryListener<PinRedemptionResponse>() {
            
            @Override
            public void requestAll( ApiHttpManager.ResponseListener<PinRedemptionResponse> listener, int perPage, int page ) {
            	
            	// perPage and page are ignored. The code the user entered is used when there is one,
            	// else the intent pin.
            	PinRedemptionController.requestAll( listener, mInputPin != null ? mInputPin : mSignupPin );
            }
            
            
            // Does nothing and never invokes the listener.
            @Override
            public void search( ApiHttpManager.ResponseListener<PinRedemptionResponse> listener, String term, int perPage, int page ) {
            }
            
        } );
        
        mRedemptionListView.setOnRenderViewListener( new InfiniteListView.OnRenderViewListener<PinRedemption.Grant>() {
            @Override
            public View onRenderView( int position, final PinRedemption.Grant grant, View convertView, ViewGroup parent ) {
                // Always false, so the downloadBitmap flag below is false when the icon's tag
                // equals this position and true otherwise.
                boolean forceReload = false;
                
                if ( convertView == null ) {
                    // Inflated against the parent for layout params only, since the adapter must
                    // return the row unattached.
                    convertView = getLayoutInflater().inflate( R.layout.pin_redemption_item, parent, false );
                }
                
                TextView titleTV = (TextView) convertView.findViewById( R.id.pin_redemption_item_title_label );
                TextView typeTV = (TextView) convertView.findViewById( R.id.pin_redemption_item_type_label );
                View tosLayout = convertView.findViewById( R.id.pin_redemption_item_tos_layout );
                RoundedImageView iconIV = (RoundedImageView) convertView
                    .findViewById( R.id.pin_redemption_item_icon_image );
                
                titleTV.setText( grant.getTitle() );
                typeTV.setText( Utils.capitalize( grant.getType() ) );
                
                // The terms row is hidden when the grant has no terms; otherwise tapping it opens
                // TosActivity with those terms.
                if ( Utils.hasNoValue( grant.getTerms() ) ) {
                    tosLayout.setVisibility( View.GONE );
                } else {
                    tosLayout.setVisibility( View.VISIBLE );
                    // The listener is set on every render so a recycled row opens the terms of the
                    // grant now bound to it, not of the one it showed before.
                    tosLayout.setOnClickListener( new View.OnClickListener() {
                        
                        @Override
                        public void onClick( View view ) {
                            TosActivity.start( PinRedemptionActivity.this, grant.getTerms());
                        }
                    } );
                }
                
                // reuse the existing image when the view shows the same
                // position, suppressing any additional network work
                Utils.downloadBitmap( grant.getImageUrl(), iconIV,
                    ( iconIV.getTag() != null && iconIV.getTag().equals( position ) ) ? forceReload : true );
                // Stored after the download call so the next render of this view compares against
                // it; a view drawn for position 3 and reused for position 3 passes false, while
                // reuse for position 5 finds tag 3 and passes true.
                iconIV.setTag( position );
                
                return convertView;
            }
        } );
        
        mRedemptionListView.setOnLoadCompleteListener( new InfiniteListView.OnLoadCompleteListener() {
            
            @Override
            public void onLoadComplete() {
            	
                // The adapter count includes header and footer views, so they are subtracted; a
                // count of 2 with one header and one footer leaves 0 grant rows, which is treated
                // as an invalid code.
                if(mRedemptionListView.getAdapter().getCount() - mRedemptionListView.getHeaderViewsCount() - mRedemptionListView.getFooterViewsCount() <= 0) {
                	// The input footer returns with its invalid-code message, and a layout pass is
                	// requested so the changed footer is measured.
                	setPinInputEmptyFooter(true);
	                mRedemptionListView.requestLayout();
                } else {
	                // Grants were returned, so the decision bar and header are shown and the list
	                // scrolls to the top to bring the header into view.
	                mDecisionLayout.setVisibility( View.VISIBLE );
	                mHeaderLayout.setVisibility( View.VISIBLE );
	                mRedemptionListView.smoothScrollToPosition( 0 );
	            }
            }
        } );

        // Inflated with the list as parent only for layout params; the inner layout starts GONE
        // and is revealed in onLoadComplete.
        View header = this.getLayoutInflater().inflate( R.layout.pin_redemption_header, mRedemptionListView, false );
        mHeaderLayout = header.findViewById( R.id.pin_redemption_header_layout );
        mHeaderLayout.setVisibility( View.GONE );
        
        // add the header to the list view
        mRedemptionListView.addHeaderView( header );
        
        // Inflated against the list for layout params but added to the outer container, so it
        // stays fixed below the scrolling rows.
        mDecisionLayout = getLayoutInflater().inflate( R.layout.pin_redemption_decision_layout, mRedemptionListView,
            false );
        mAcceptButton = mDecisionLayout.findViewById( R.id.pin_redemption_accept_label );
        mDeclineButton = mDecisionLayout.findViewById( R.id.pin_redemption_decline_label );
        
        mAcceptButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // "accepted" and "denied" are the state strings sendAcceptanceDecision writes into
                // the redemption before updating it.
                sendAcceptanceDecision( "accepted" );
            }
        } );
        
        mDeclineButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                sendAcceptanceDecision( "denied" );
            }
        } );
        
        // create the final layout
        LinearLayout containerLayout = new LinearLayout( this );
        containerLayout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        containerLayout.setOrientation( LinearLayout.VERTICAL );
        // Zero height with weight 1 lets the list take all the space left after the decision bar,
        // which keeps its wrap-content height at the bottom.
        containerLayout.addView( mRedemptionListView, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, 1 ) );
        containerLayout.addView( mDecisionLayout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 0 ) );
        
        mDecisionLayout.setVisibility( View.GONE );
        
        setContentView( containerLayout );
        
        // The flag decides whether the footer's message label is visible at first: shown in
        // sign-up mode, hidden otherwise.
        setPinInputEmptyFooter(mIsSignup);
        
        // load the pending redemptions for the sign-up pin
        if(mIsSignup && CurrentUser.get(true).getPendingPinRedemptionsCount() > 0) {
        	mRedemptionListView.startLoading();
        } else {
        	mRedemptionListView.showEmptyFooter();
        }
        
        if(mIsSignup) {
	        // tell the previous sign-up activity to finish
	        sendBroadcast(new Intent( "com.android.dalnomex.FINISH_SIGNUP" ));
      }
    }
    
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        
        boolean handled;
        
        // Home finishes the screen; any other item returns false so it is left unhandled here.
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
        
        // The skip action exists only in sign-up and opens SuggestedPeopleActivity without sending
        // a decision or finishing this screen.
        if ( mIsSignup ) {
            MenuItem nextMenuItem = menu.add( getString( R.string.pin_redemption_skip ) );
            nextMenuItem.setActionView( R.layout.signup_next_button );
            nextMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );

            Button skipButton = (Button) nextMenuItem.getActionView().findViewById( R.id.signupNextButton );
            skipButton.setText( R.string.pin_redemption_skip );
            skipButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View view ) {
                    startActivity( new Intent( PinRedemptionActivity.this, SuggestedPeopleActivity.class ) );
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            } );
        }

        return true;
    }
    
    
    @Override
    public void onResume() {
        LkEvents.log( "PinRedemptionActivity", "Resumed.", LkEvents.BREADCRUMB );
        
        super.onResume();
    }
    
    
    @Override
    public void startLoadingIndicator() {
        // Both decision buttons are disabled while a request runs, so no second decision can start
        // before the first returns; the null check covers calls made before onCreate assigns them.
        if ( mAcceptButton != null && mDeclineButton != null ) {
            mAcceptButton.setEnabled( false );
            mDeclineButton.setEnabled( false );
        }
        mRefreshItem.setLoadingState( true );
    }
    
    
    @Override
    public void stopLoadingIndicator() {
        if ( mAcceptButton != null && mDeclineButton != null ) {
            mAcceptButton.setEnabled( true );
            mDeclineButton.setEnabled( true );
        }
        mRefreshItem.setLoadingState( false );
    }
    
    
    private void sendAcceptanceDecision( String decision ) {
        // Relies on a load having succeeded, which holds because the decision bar is only revealed
        // after a non-empty load; the state is set on that object in place, so the update sends it
        // with the decision.
        final PinRedemption pinRedemption = mRedemptionListView.getLastResponse().getPinRedemption();
        pinRedemption.setState( decision );
        
        startLoadingIndicator();
        
        PinRedemptionController.get().update( new ApiHttpManager.ResponseListener<PinRedemptionResponse>( this ) {
            
            @Override
            public void onDataUpdate( ApiResponse<PinRedemptionResponse> res ) {
                if ( res.isSuccessful() ) {
                	// After a successful update CurrentUser is refreshed before navigating;
                	// sign-up goes on to SuggestedTeamsActivity without finishing this screen,
                	// other flows just finish.
                	CurrentUser.refresh();
                	if(mIsSignup) {
		                startActivity( new Intent( PinRedemptionActivity.this, SuggestedTeamsActivity.class ) );
		                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	                } else {
		                finish();
	                }
                } else {
                    Utils.makeCenterToast( PinRedemptionActivity.this, getString( R.string.pin_redemption_error_unable_to_process ) );
                }
                
                // Reached on both success and failure, so the buttons are always re-enabled;
                // onNoResponse does the same after its toast.
                stopLoadingIndicator();
            }
            
            
            @Override
            public void onNoResponse() {
                Utils.makeCenterToast( PinRedemptionActivity.this, getString( R.string.pin_redemption_error_unable_to_process ) );
                stopLoadingIndicator();
            }
            
        }, pinRedemption );
    }
    
    /**
     * emptyPin true shows the invalid-code message; false hides it.
     */
    private void setPinInputEmptyFooter(boolean emptyPin) {
    	
    	// Inflated only once, so repeated calls keep the same field and its typed text, while the
    	// enter listener below is reattached and replaces the previous one.
    	if ( mPinInputLayout == null ) {
    		mPinInputLayout = getLayoutInflater().inflate( R.layout.pin_input_layout, mRedemptionListView, false );
    	}
    	
		TextView messageLabel = (TextView) mPinInputLayout.findViewById( R.id.pin_input_message_label );
    	final EditText inputField = (EditText) mPinInputLayout.findViewById( R.id.pin_input_field );
        
        TextView enterLabel = (TextView) mPinInputLayout.findViewById( R.id.pin_input_enter_label );
        enterLabel.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick( View view ) {
            	Utils.hideKeyboard(view);
            	// The pin is read when tapped.
            	mInputPin = inputField.getText().toString();
            	mRedemptionListView.startLoading();
            }
        } );
        
        if(emptyPin) {
        	messageLabel.setVisibility(View.VISIBLE);
        	messageLabel.setText("The code you entered was invalid");
        } else {
        	messageLabel.setVisibility(View.GONE);
        }
        mRedemptionListView.setCustomEmptyFooter(mPinInputLayout);
    }
    
    /**
     * Binds InfiniteListView to grant rows and PinRedemptionResponse pages, adding only the three
     * usual view constructors so it can also be inflated from XML.
     */
    public static class PinRedemptionListView extends InfiniteListView<PinRedemption.Grant, PinRedemptionResponse> {
        
        public PinRedemptionListView( Context context ) {
            super( context );
        }
        
        
        public PinRedemptionListView( Context context, AttributeSet attrs ) {
            super( context, attrs );
        }
        
        
        public PinRedemptionListView( Context context, AttributeSet attrs, int defStyle ) {
            
            super( context, attrs, defStyle );
        }
    }
}
