package com.dalnomex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.Cache;
import com.dalnomex.android.fragments.TutorialFragment;
import com.dalnomex.android.views.SplashImageView;

public class TutorialActivity extends Activity {
	
	/** 
	 * jazzyPager(jazzyViewPager) contains all pages and handles scrolling animations,
	 * and the other parameter is the number of pages that will be desplayed
	 */
	private JazzyViewPager mVp;   // pager view
	/**
	 * Must equal the length of mImageSources, because getItem indexes that array by position. The
	 * same count is also given to the background image.
	 */
	private final int PAGE_COUNT = 6;
	private BroadcastReceiver mFinishReceiver;
	private SplashImageView mSplashBackgroundImage;
	
	/**
	 * This is in the xml, and is the parent of mGetStartedButton and mSignUpButton.
	 */
	private volatile View mIntroButtonLayout;
	
	private SplashImageView mBackgroundImage;
	
	/**
	 * mHeaderLayout fades out with the logo; mPagerLayout is the layout
	 * containing the viewpager.
	 */
	private View mHeaderLayout, mPagerLayout;
	private int[] mImageSources;

	private TextView mGetStartedButton, mSignUpButton;
	
	/**
	 * This is the extra passed into the TutorialActivity. When this is true and there is
	 * no saved access token, a 'session expired' toast is shown.
	 */
	public static final String EXTRA_INVALID_TOKEN = "invalidToken";
	
	/**
	 * If the automatic login with a saved access token does not finish in time,
	 * the current user data is deleted and the intro buttons are shown.
	 */
	private final Handler mTimeoutHandler = new Handler();
	private final Runnable mTimeoutRunnable = new Runnable() {
		public void run() {
			resetAfterTimeout();
		}
	};

	public static Intent getStartIntent(Context context, boolean invalidToken) {
		return context == null ? null : new Intent(context, TutorialActivity.class)
		.putExtra(EXTRA_INVALID_TOKEN, invalidToken);
	}
	public static void start(Context context, boolean invalidToken) {
		if (context != null) {
			context.startActivity(getStartIntent(context, invalidToken));
		}
	}
	
	/**
	 * Builds and shows the intro animations
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    LkEvents.log("TutorialActivity", "Init.", LkEvents.BREADCRUMB);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		// Add layouts for each image that we're putting into the pager
		mImageSources = new int[6];
		mImageSources[0] = R.drawable.tutorial_card_1;
		mImageSources[1] = R.drawable.tutorial_card_2;
		mImageSources[2] = R.drawable.tutorial_card_3;
		mImageSources[3] = R.drawable.tutorial_card_4;
		mImageSources[4] = R.drawable.tutorial_card_5;
		mImageSources[5] = R.drawable.tutorial_card_6;
		
		/**
		 * This is the background image we'll update as the user scrolls
		 */
		mBackgroundImage = (SplashImageView) findViewById(R.id.tutorial_background_image);
		
		/**
		 * This is the image behind the dalnomex logo
		 */
		mSplashBackgroundImage = (SplashImageView) findViewById(R.id.tutorial_splash_background_image);
		
		mHeaderLayout = findViewById(R.id.tutorial_header_layout);
		mPagerLayout = findViewById(R.id.tutorial_pager_layout);
		mIntroButtonLayout = findViewById(R.id.tutorial_intro_button_layout);
		mGetStartedButton = (TextView) findViewById(R.id.tutorial_get_started_button);
		mSignUpButton = (TextView) findViewById(R.id.tutorial_sign_up_button);
		
		initViewPager();
		
		mGetStartedButton.setOnClickListener(getGetStartedListener());
		mSignUpButton.setOnClickListener(getLoginListener());		
		
		// declare the filter and the broadcast receiver 
		IntentFilter intentFilter = new IntentFilter();
		// Any broadcast with this action finishes the tutorial. This is how it closes after the
		// login flow, since opening LoginActivity does not finish it.
		intentFilter.addAction("com.android.dalnomex.FINISH_SIGNUP");
		mFinishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(mFinishReceiver, intentFilter);
		
		// give the automatic login 30 seconds
		int timeoutDelay = 30*1000;
		// 30,000 ms. It is posted before the cache lookup, so the timeout covers both the lookup
		// and the user request.
		mTimeoutHandler.postDelayed(mTimeoutRunnable, timeoutDelay);
		
		Cache.CacheAsyncListener cacheListener = new Cache.CacheAsyncListener() {

			@Override
			public void onValueReturned(Cache.CacheItem item) {
				/*
				 * With a saved access token, try to log in with it; if that fails,
				 * wipe the user data and invite people to log in again.
				 * Without a token, show the intro buttons.
				 */
				if (item != null && item.getValue() != null) {
					ApiHttpManager.setAccessToken(item.getValue());
					CurrentUser.request(new CurrentUser.UserRequestListener() {
						
						@Override
						public void onRequestComplete(boolean successful) {
							if (successful) {
								callLKActivityIntent();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
								LkEvents.log("TutorialActivity", "Attempting to log in with valid access token.", LkEvents.BREADCRUMB);
							}
							else {
								CurrentUser.deleteData();
								Utils.makeCenterToast(TutorialActivity.this, "Unable to access your account. Please log in again!");
								startIntroFadeIn();
								LkEvents.log("TutorialActivity", "Access token invalid, so showing intro buttons.", LkEvents.BREADCRUMB);
							}
						}
					}, false); 
				}
				else {
					LkEvents.log("TutorialActivity", "No access token. Showing intro buttons.", LkEvents.BREADCRUMB);
                    Bundle extras = getIntent().getExtras();
                    if ((extras != null) && (extras.containsKey(EXTRA_INVALID_TOKEN)) && extras.getBoolean(EXTRA_INVALID_TOKEN)) {
						LkEvents.log("TutorialActivity", "Show 'Session Expired' toast.", LkEvents.BREADCRUMB);
						Utils.makeCenterToast(TutorialActivity.this, "Your session has expired. Please log in again!");
					}
					startIntroFadeIn();
				}
			}
		};
		
		// The lookup is asynchronous. The listener may run after the timeout has already deleted
		// the user data and faded in the intro.
		Cache.getAsync(this, "AccessToken", cacheListener);
	}
		
	/* (non-Javadoc)
	 * @see com.dalnomex.android.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			// Analytics errors are swallowed so they never break the activity lifecycle.
			FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
		} 
		catch (Exception e) { }
	}

	/* (non-Javadoc)
	 * @see com.dalnomex.android.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		try { FlurryAgent.onEndSession(this); } catch (Exception e) { }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		super.onDestroy();
		// Pairs with registerReceiver in onCreate. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(mFinishReceiver);
	}
	
	@Override
	public void onResume() {
		LkEvents.log("TutorialActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();
	}
	
	/*************************************************************************/
	/*** TUTORIAL                                                          ***/
	/*************************************************************************/
	/**
	 * Sets the visibility of the main part of the intro. 
	 */
	private void setIntroVisibility(boolean visible) {
		// INVISIBLE rather than GONE, so the pager keeps its layout space while hidden.
		int vis = (visible) ? View.VISIBLE : View.INVISIBLE;
		mPagerLayout.setVisibility(vis);
	}
	
	/**
	 * Clear intro animations
	 */
	private void clearIntroAnimations() {
		// Clears any running animations so a repeated fade-in, such as one after a timeout,
		// restarts cleanly instead of overlapping.
		mIntroButtonLayout.clearAnimation();
		mHeaderLayout.clearAnimation();
	}

	/**
	 * Starts the intro fade
	 */
	private void startIntroFadeIn() {
		
		// The intro is being shown, so the login timeout is no longer needed.
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);

		mGetStartedButton.setEnabled(true);
		mSignUpButton.setEnabled(true);

		// The intro fades in from 1400 to 2400 ms, while the logo fades out from 600 to 1600 ms,
		// so the two overlap by 200 ms.
		final AlphaAnimation animIntroAlpha = new AlphaAnimation(0, 1);
		animIntroAlpha.setDuration(1000);
		animIntroAlpha.setStartOffset(1400);

		clearIntroAnimations();
		startLogoFadeOut();
		setIntroVisibility(true);
		mPagerLayout.startAnimation(animIntroAlpha);		
	}
	
	/**
	 * Logo Fading
	 */
	private void startLogoFadeOut() {
		final AlphaAnimation animIntroAlpha = new AlphaAnimation(1, 0);
		animIntroAlpha.setDuration(1000);
		animIntroAlpha.setStartOffset(600);
		animIntroAlpha.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Without fillAfter, the alpha is restored when the animation ends. Setting the
				// visibility here keeps the header and splash hidden.
				mHeaderLayout.setVisibility(View.INVISIBLE);
				mSplashBackgroundImage.setVisibility(View.GONE);
			}
		});
		mHeaderLayout.startAnimation(animIntroAlpha);
		// One animation instance drives both views, so they fade in step.
		mSplashBackgroundImage.startAnimation(animIntroAlpha);
	}
	
	/**
	 * Calls LkActivity directly. This is called after the current user's data
	 * has been retrieved and the access token adjusted for the same.
	 */
	private void callLKActivityIntent() {
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		LkEvents.log("TutorialActivity", "Transitioning to LKActivity. Bon voyage!", LkEvents.BREADCRUMB);
		LkActivity.start(TutorialActivity.this);
		// Finishing means back from LkActivity does not return to the tutorial.
		finish();
	}

	/**
	 * Calls the LoginActivity directly. Pass in the user's new user status
	 */
	private void callLoginActivityIntent(boolean isNewUser) {
		
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		// The tutorial stays on the back stack; it is only closed by the finish broadcast.
		LoginActivity.start(this, isNewUser);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
	
	/**
	 * The automatic login timed out. Unless the intro buttons are already
	 * showing, delete the current user data and fade in the intro.
	 */
	private void resetAfterTimeout() {
		// Does nothing if the intro button layout is already shown (its own flag stays VISIBLE; the
		// pager layout around it is what the intro fades in).
		if (mIntroButtonLayout == null || !mIntroButtonLayout.isShown()) {
			LkEvents.log("TutorialActivity", "Cache login auto-login timeout. User data deleted. Showing intro buttons.", LkEvents.BREADCRUMB);
			CurrentUser.deleteData();
			Utils.makeCenterToast(TutorialActivity.this, getString(R.string.tutorial_autologin_timed_out));
			startIntroFadeIn();
		}
	}
	
	private View.OnClickListener getGetStartedListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callLoginActivityIntent(true);
			}
		};
	}

	private View.OnClickListener getLoginListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callLoginActivityIntent(false);
			}
		};
	}
	
	/*************************************************************************/
	/*** ViewPager handling                                                ***/
	/*************************************************************************/
	private void initViewPager() {
		// setup the view
		mVp = (JazzyViewPager) findViewById(R.id.tutorial_pager);

		// assign adapter
		mVp.setAdapter(new TutorialFragAdapter(super.getSupportFragmentManager(), mVp));
		mVp.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
		mVp.setClipChildren(false);
		mVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The background moves with the scroll offset within the current page.
				mBackgroundImage.setTranslate(positionOffset, position);
				mBackgroundImage.invalidate();
			}

			public void onPageSelected(int selectedPage) {
				mBackgroundImage.setCurrentPosition(selectedPage);
			}
		});
		mBackgroundImage.setPageCount(PAGE_COUNT);
	}

	/**
	 * Builds an adapter to fill the frag
	 */
	public class TutorialFragAdapter extends FragmentPagerAdapter {

		private JazzyViewPager jazzyVp;

		public TutorialFragAdapter(FragmentManager fm, JazzyViewPager jazzyVp) {
			super(fm);
			this.jazzyVp = jazzyVp;
		}

		public Fragment getItem(int itemIndex) {
			
			TutorialFragment pageFrag = (TutorialFragment)TutorialFragment.instantiate(
					TutorialActivity.this, TutorialFragment.class.getName());
			pageFrag.setCardResource(mImageSources[itemIndex]);
			
			// The fifth card (index 4) is the one that shows rewards.
			if (itemIndex == 4) {
				pageFrag.showRewards();
			}
			
			// clicking the last page opens the login
			pageFrag.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Every page gets this listener, but it only opens the login when the pager is
					// on the last page (index 5).
					if (mVp.getCurrentItem() == PAGE_COUNT - 1) {
						callLoginActivityIntent(false);
					}					
				}

			});
			return pageFrag;
		}

		/**
		 * Used to instantiate a fragment item. Also sets it to the jazzy view
		 * pager so that we can transistion between fragments
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object obj = super.instantiateItem(container, position);
			// Registers the page object with the pager so its transition effect can find the page
			// at each position.
			jazzyVp.setObjectForPosition(obj, position);
			return obj;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}
}
