package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public class TosActivity extends Activity {
	
	/** Key to use for putExtra of the tos */
	public static final String EXTRA_TOS = "tos";

	// ----------- //
	// init        //
	// ----------- //
	
	/**
	 * Starts a new instance of the TOS activity
	 * 
	 * @param context 
	 *  a reference to the hosting activity
	 *  
	 * @param tos
	 *  the html content to display
	 *  
	 */
	public static void start(
		Context context,
		String tos
	) {	
			
		// The TOS is passed as a raw HTML string in the intent extras.
		Intent intent = new Intent(context, TosActivity.class)
			.putExtra(EXTRA_TOS, tos);

		context.startActivity(intent);
				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("TosActivity", "Init.", LkEvents.BREADCRUMB);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tos);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.tos_terms_of_service));
		
		WebView tosWebView = (WebView) findViewById(R.id.tos_webview);
		
		String tos = getIntent().getStringExtra(EXTRA_TOS);
		
		// set font and size
		WebSettings settings = tosWebView.getSettings();
		settings.setFixedFontFamily("sans-serif-light");
		settings.setDefaultFontSize(12);

		// If the extra is missing, the WebView is left empty.
		if (tos != null){
			tosWebView.loadDataWithBaseURL(null, tos, "text/html", "utf-8", null);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
		        finish();
		        return true;
	    }
	    // Returning false lets items other than home be handled elsewhere.
	    return false;
	}
	
	@Override
	public void onResume() {
		LkEvents.log("TosActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();
	}

}
