/*
 * Shows a login page in a WebView and, once a finished page's URL contains the configured callback
 * URL, returns that URL's oauth_verifier query value as the activity result and closes. Any other
 * finished page makes the WebView visible instead. setResult only reaches a caller that launched
 * getStartIntent with startActivityForResult.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

public class TwitterWebviewActivity extends android.app.Activity {

	public static final String EXTRA_URL = "url";
	public static final String RESULT_OAUTH_VERIFIER = "oauthVerifier";
	
	private Intent mLoginIntent = null;

	public static Intent getStartIntent(Context context, String url) {
		return new Intent(context, TwitterWebviewActivity.class)
		.putExtra(EXTRA_URL, url);
	}
	
	public static void start(Context context, String url) {
		context.startActivity(getStartIntent(context, url));
	}
	
	// Loads the Twitter login page and returns the oauth verifier once the callback url is reached
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		LkEvents.log("TwitterWebviewActivity", "Init.", LkEvents.BREADCRUMB);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_webview);
		final WebView webView = (WebView) findViewById(R.id.twitter_webview);
		
		mLoginIntent = getIntent();
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		String url = (String) mLoginIntent.getExtras().get(EXTRA_URL);
				
		webView.setWebViewClient(new WebViewClient() {
		    public void onPageFinished(WebView view, String url) {
		    	if (url.contains(LkEnv.get().TWITTER_CALLBACK_URL) || 
		    		url.contains(LkEnv.get().TWITTER_CALLBACK_URL.replace(":", ""))) {
			    	// retrieve the verifier from the callback url
					Uri uri = Uri.parse(url);
					// Null when the callback URL has no oauth_verifier parameter, and that null is
					// still returned.
					String oauthVerifier = uri.getQueryParameter("oauth_verifier");
					// The launching intent itself is reused as the result data.
					mLoginIntent.putExtra(RESULT_OAUTH_VERIFIER, oauthVerifier);
					setResult(RESULT_OK, mLoginIntent);	
					finish();
					overridePendingTransition(R.anim.stationary, R.anim.out_to_top);
		    	}
		    	else {
		    		webView.setVisibility(View.VISIBLE);
		    	}
		    }
		});
		
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by Back sets no result, so the caller receives RESULT_CANCELED.
		overridePendingTransition(R.anim.stationary, R.anim.out_to_top);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Analytics failures are swallowed so they never stop the screen.
		try {
			FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
		} 
		catch (Exception e) { }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		try { FlurryAgent.onEndSession(this); } catch (Exception e) { }
	}

	@Override
	public void onResume() {
		LkEvents.log("TwitterWebviewActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();
	}
}
