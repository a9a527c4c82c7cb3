/*
 * Shows two date-time pickers for a challenge's start and end and returns the chosen times in
 * epoch milliseconds to the caller. The pickers are filled from the starting intent, where a
 * missing date is sent as -1. In edit mode, times that have already passed are locked. The Done
 * layout and the action-bar Done button both lead to returnData, which checks the picks, sets
 * RESULT_OK with both times and finishes. The result stays RESULT_CANCELED, set in onCreate, when
 * the user leaves another way.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.views.TimePickerLayout;

import org.holoeverywhere.widget.Button;
import org.joda.time.DateTime;

public class ChallengeChooseTimeActivity extends Activity {

	/**
	 * These extras carry epoch milliseconds. getStartIntent writes -1 for a null date, and
	 * onCreate treats any value not above zero as unset, including that -1 and its own default of
	 * 0.
	 */
	public static final String EXTRA_START_DATETIME = "StartDateTime";
	public static final String EXTRA_END_DATETIME = "EndDateTime";
	public static final String EXTRA_IS_EDIT = "IsEdit";

	public static final String RESULT_START_DATETIME = "StartDateTime";
	public static final String RESULT_END_DATETIME = "EndDateTime";

	/**
	 * Request code for callers that start this screen for a result; the type and keep-score
	 * screens use 100001 and 100003.
	 */
	public static final int REQUEST_DATETIMES = 100002;

	/**
	 * Both pickers are marked for StateBundler, which onSaveInstanceState and
	 * onRestoreInstanceState call with this activity and the bundle.
	 */
	@StateBundler.Persist
	private TimePickerLayout mStartPicker;
	@StateBundler.Persist
	private TimePickerLayout mEndPicker;
	
	private View mDoneButtonLayout;
	private View mEndTimeLabel;

	public static Intent getStartIntent(Context context, DateTime startDateTime, DateTime endDateTime, boolean editMode) {
		
		return new Intent(context, ChallengeChooseTimeActivity.class)
			.putExtra(EXTRA_START_DATETIME, startDateTime != null ? startDateTime.getMillis() : -1)
			.putExtra(EXTRA_END_DATETIME, endDateTime != null ? endDateTime.getMillis() : -1)
			.putExtra(EXTRA_IS_EDIT, editMode);
	}

	public static void start(Context context, DateTime startDateTime, DateTime endDateTime, boolean editMode) {
		context.startActivity(getStartIntent(context, startDateTime, endDateTime, editMode));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("ChallengeChooseTimeActivity", "Init.", LkEvents.BREADCRUMB);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_choose_time);

		// just in case we need to set their result code just in case they cancel
		setResult(Activity.RESULT_CANCELED);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.challenge_choose_time_title));

		mStartPicker = (TimePickerLayout) findViewById(R.id.challenge_choose_start_time_layout);
		mEndPicker = (TimePickerLayout) findViewById(R.id.challenge_choose_end_time_layout);
		
		mDoneButtonLayout = findViewById(R.id.challenge_choose_time_done_layout);
		mEndTimeLabel = findViewById(R.id.challenge_end_time_label);
		
		mStartPicker.setTimeTapLabel(getString(R.string.time_picker_tap_to_pick_start_time));
		mStartPicker.setDateTapLabel(getString(R.string.time_picker_tap_to_pick_start_date));
		mEndPicker.setTimeTapLabel(getString(R.string.time_picker_tap_to_pick_end_time));
		mEndPicker.setDateTapLabel(getString(R.string.time_picker_tap_to_pick_end_date));
		
		boolean isEdit = getIntent().getBooleanExtra(EXTRA_IS_EDIT, false);
		
		Long startMillis = getIntent().getLongExtra(EXTRA_START_DATETIME, 0);
		Long endMillis = getIntent().getLongExtra(EXTRA_END_DATETIME, 0);
		
		// A start of -1 or 0 falls back to now, so the start picker always holds a value. The end
		// picker is set only when a positive time arrived; otherwise it stays empty.
		if(startMillis != null && startMillis > 0)
			mStartPicker.setDateTime(new DateTime(startMillis));
		else
			mStartPicker.setDateTime(DateTime.now());
		
		if(endMillis != null && endMillis > 0)
			mEndPicker.setDateTime(new DateTime(endMillis));
		
		// In edit mode a start time that is already in the past is locked so it can't be moved.
		if(isEdit) {
			if(mStartPicker.getDateTime() != null && DateTime.now().isAfter(mStartPicker.getDateTime().getMillis())) {
				mStartPicker.setChangeable(false);
			}
			
			// an end time that has already passed is locked; otherwise a set end time can't be cleared
			if(mEndPicker.getDateTime() != null // end time set
					&& mEndPicker.getDateTime().getMillis() >= 100 // is not before 100ms after (1970)
					&& DateTime.now().isAfter(mEndPicker.getDateTime().getMillis())) { // now isAfter(end)
				mEndPicker.setChangeable(false);
			}
			else if(mEndPicker.getDateTime() != null) {
				mEndPicker.setUnclearable();
			}
		}

		// This layout and the action-bar Done button both call returnData, so the checks run the
		// same way from either one.
		mDoneButtonLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnData();
			}
		});
	}
	
	@Override
	public void onResume() {
		LkEvents.log("ChallengeChooseTimeActivity", "Init.", LkEvents.BREADCRUMB);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		StateBundler.bundle(this, outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		StateBundler.restore(this, savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem doneMenuItem = menu.add(getString(R.string.tag_friends_done));
		doneMenuItem.setActionView(R.layout.signup_next_button);
		doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The action view comes from the signup button layout, and its button is found by id so
		// the listener can be attached.
		Button doneButton = (Button) doneMenuItem.getActionView().findViewById(R.id.signupNextButton);
		
		doneButton.setText(getString(R.string.tag_friends_done));
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				returnData();
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Going up finishes with the RESULT_CANCELED set in onCreate.
		case android.R.id.home:
			finish(); // Back button finishes this Activity.
			handled = true;
			break;
		default:
			break;
		}

		return handled;
	}
	
	/**
	 * Checks run in order: first both pickers must be complete, then the start must not be after
	 * the end. Any failure shows a centered toast and keeps the screen open. Example: a start of
	 * 10:00 and an end of 09:00 on the same day gives the end-date error and returns nothing.
	 */
	private void returnData() {
		
		// validate the selections before allowing them to move.
		if(mStartPicker.isCompleteSelection() && mEndPicker.isCompleteSelection()) {

			if(mEndPicker.getDateTime() != null // end set
					&& mStartPicker.getDateTime().isAfter(mEndPicker.getDateTime())) { // beginning after end
				
				Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_choose_time_error_end_date_greater));
			}
			else {

				Intent data = new Intent();

				// With no start time the activity still finishes, but the result stays
				// RESULT_CANCELED. When no end time was picked, the end extra is stored as null.
				if(mStartPicker.getDateTime() != null) {
					data.putExtra(RESULT_START_DATETIME, mStartPicker.getDateTime().getMillis());
					data.putExtra(RESULT_END_DATETIME, mEndPicker.getDateTime() != null ? mEndPicker.getDateTime().getMillis() : null);

					setResult(Activity.RESULT_OK, data);
				}

				finish();
			}
		}
		else {
			Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_choose_time_error_select_time));
		}		
	}
	
}
