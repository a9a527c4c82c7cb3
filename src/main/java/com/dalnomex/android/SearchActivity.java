/*
 * Hosts a search screen whose results fill an InfiniteListView, with the query typed into an
 * action-bar field. Each edit posts a delayed message to SearchHandler, which reads the field and
 * hands the text to the list, so a query runs only after a pause in typing. Callers set data
 * loading and row rendering through setApiQueryListener and setOnRenderViewListener once onCreate
 * has built the list. mSearchField exists only after the options menu is created.
 */
package com.dalnomex.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.models.responses.BaseResponse;
import com.dalnomex.android.views.InfiniteListView;

import java.lang.ref.WeakReference;

/**
 * Generic over the row model and the response type that the list view loads.
 */
public class SearchActivity<Model, Response extends BaseResponse<Model>> extends Activity {

   private InfiniteListView<Model, Response> mListView;
   private EditText mSearchField;
   private SearchHandler<Model, Response> mSearchHandler;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mListView = new InfiniteListView<Model, Response>(this);
      setContentView(mListView);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setTitle("");
      mSearchHandler = new SearchHandler<Model, Response>(this);
   }

   @Override
   public void onStart() {
      super.onStart();
      try {
         // Any exception from the analytics session call is caught and dropped, so the lifecycle
         // continues.
         FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
      } catch (Exception ex) {
      }
   }

   @Override
   public void onStop() {
      super.onStop();
      try {
         FlurryAgent.onEndSession(this);
      } catch (Exception ex) {
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      getSupportMenuInflater().inflate(R.menu.activity_search, menu);
      // The search field lives inside the menu item's action view, so this is where it first
      // becomes reachable.
      mSearchField = (EditText) menu.findItem(R.id.menu_search).getActionView().findViewById(R.id.lk_search_field);
      mSearchField.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Each change cancels the pending message and schedules a new one 500 ms out, so
            // typing a and then b 200 ms later runs one query, 500 ms after the b.
            mSearchHandler.removeMessages(1);
            mSearchHandler.sendMessageDelayed(Message.obtain(mSearchHandler, 1), 500);
         }

         @Override
         public void afterTextChanged(Editable editable) {
         }
      });
      mSearchField.requestFocus();
      // Runs an initial query with whatever the field already holds, which may be empty.
      if (mSearchField.getText() != null) {
         handleQuery(mSearchField.getText().toString());
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean b = false;
      switch (item.getItemId()) {
         case android.R.id.home:
            // hideKeyboard reads mSearchField, so this path relies on the menu having been
            // created.
            hideKeyboard();
            finish();
            b = true;
            break;
      }
      return b;
   }

   public void setApiQueryListener(ApiQueryListener<Response> listener) {
      mListView.setApiListener(listener);
   }

   public void setOnRenderViewListener(InfiniteListView.OnRenderViewListener<Model> renderViewListener) {
      mListView.setOnRenderViewListener(renderViewListener);
   }

   public void handleQuery(String query) {
      mListView.sendQuery(query);
   }

   /**
    * Returns an empty string before the menu has created the field.
    */
   public String getQuery() {
      return mSearchField != null ? mSearchField.getText().toString() : "";
   }

   public InfiniteListView<Model, Response> getInfiniteListView() {
      return mListView;
   }

   private void hideKeyboard() {
      InputMethodManager imm = (InputMethodManager) getSystemService(
            Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
   }

   /**
    * Holds the activity weakly so a pending delayed message does not keep a finished activity
    * alive; if the activity was collected, the message does nothing.
    */
   private static class SearchHandler<Model, Response extends BaseResponse<Model>> extends Handler {

      private final WeakReference<SearchActivity<Model, Response>> searchActivity;

      public SearchHandler(SearchActivity<Model, Response> searchActivity) {
         this.searchActivity = new WeakReference<SearchActivity<Model, Response>>(searchActivity);
      }

      @Override
      public void handleMessage(Message msg) {
         SearchActivity<Model, Response> sa = searchActivity.get();
         if (sa != null) {
            // Reads the field at delivery time, so the query is the text after the pause, not the
            // text at the keystroke that scheduled it.
            sa.handleQuery(sa.getQuery());
         }
      }
   }
}
