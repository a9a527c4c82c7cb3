/*
 * A yes/no screen that decides whether a challenge keeps score and returns that choice as a
 * boolean extra. Tapping the label flips the choice, updates the label text and graph image, and
 * moves a trophy image with a short animation. The action-bar Done button returns RESULT_OK with
 * the label's selected state. Any other exit leaves the RESULT_CANCELED set in onCreate.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.views.TranslateImageView;
import com.nineoldandroids.animation.ValueAnimator;

import org.holoeverywhere.widget.Button;

public class ChallengeKeepScoreActivity extends Activity {

	public static final String EXTRA_KEEP_SCORE = "KeepScore";

	public static final String RESULT_KEEP_SCORE = "KeepScore";

	public static final int REQUEST_KEEP_SCORE = 100003;
	
	private TextView mKeepScoreLabel;
	private ImageView mGraphImage;
	private TranslateImageView mTrophyImage;
	
	/**
	 * Each tap flips this together with the label's selected state, so the Done button can read
	 * the label and get the same value.
	 */
	private boolean mKeepScore;
	
	public static Intent getStartIntent(Context context, boolean keepScore) {
		return new Intent(context, ChallengeKeepScoreActivity.class)
					.putExtra(EXTRA_KEEP_SCORE, keepScore);
	}

	public static void start(Context context, boolean keepScore) {
		context.startActivity(getStartIntent(context, keepScore));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("ChallengeKeepScoreActivity", "Init.", LkEvents.BREADCRUMB);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_keep_score);
		
		// in case user cancels
		setResult(Activity.RESULT_CANCELED);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.challenge_keep_score_title));
		
		// find views
		mKeepScoreLabel = (TextView) findViewById(R.id.challenge_keep_score_button_label);
		mGraphImage = (ImageView) findViewById(R.id.challenge_keep_score_graph_image);
		mTrophyImage = (TranslateImageView) findViewById(R.id.challenge_keep_score_trophy_image);
		
		mKeepScoreLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mKeepScoreLabel.setSelected(!mKeepScoreLabel.isSelected());
				
				mKeepScore = !mKeepScore; // flip it
				renderButton();
				
				// The graph image changes at once, while the trophy starts moving only after a 300
				// ms delay.
				mGraphImage.setImageResource(mKeepScore ? R.drawable.challenge_keep_score_graph_selected : R.drawable.challenge_keep_score_graph);
				
				//: animate
				mTrophyImage.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						// The animator runs from 0 to 1 over 300 ms, and each frame moves the
						// trophy along x by the animated fraction. reverse plays it from 1 back to
						// 0. So turning scoring on ends at 0 and turning it off ends at 1, the
						// same offsets onCreate uses for each state.
						ValueAnimator animator = ValueAnimator.ofFloat(1f);
						animator.setDuration(300);
						
						// mKeepScore is read when the runnable fires, not when the tap happens, so
						// two quick taps both animate toward the final state.
						animator.setInterpolator(mKeepScore ? new AccelerateInterpolator() : new DecelerateInterpolator());
						
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								mTrophyImage.translate(animation.getAnimatedFraction(), 0f);
								
								Log.d("TEST", "Fract: " + animation.getAnimatedFraction());
							}
						});
						
						if(mKeepScore)
							animator.reverse();
						else
							animator.start();
					}
				}, 300);
			}
		});
		
		// get intent data
		mKeepScore = getIntent().getBooleanExtra(EXTRA_KEEP_SCORE, false);
		mKeepScoreLabel.setSelected(mKeepScore);
		
		// set up the trophy (trophy shows the opposite state of the check box!)
		mTrophyImage.translate(mKeepScore ? 0f : 1f, 0f); //: reverse the state of it!
		// Example: a keep-score extra of true places the trophy at offset 0, and false places it
		// at offset 1, before it is shown.
		mTrophyImage.setVisibility(View.VISIBLE);
		
		mGraphImage.setImageResource(mKeepScore ? R.drawable.challenge_keep_score_graph_selected : R.drawable.challenge_keep_score_graph);
		
		renderButton();
	}
	
	@Override
	public void onResume() {
		LkEvents.log("ChallengeKeepScoreActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem doneMenuItem = menu.add(getString(R.string.tag_friends_done));
		doneMenuItem.setActionView(R.layout.signup_next_button);
		doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		Button doneButton = (Button) doneMenuItem.getActionView().findViewById(R.id.signupNextButton);
		
		doneButton.setText(getString(R.string.done_label));
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//: return out
				Intent data = new Intent();
				// The label's selected state is flipped in step with mKeepScore, so it reports the
				// current choice.
				data.putExtra(RESULT_KEEP_SCORE, mKeepScoreLabel.isSelected());
				
				setResult(Activity.RESULT_OK, data);
				
				finish();
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Going up or back leaves the RESULT_CANCELED set in onCreate, so the caller keeps its
			// earlier value.
			finish(); // Back button finishes this Activity.
			handled = true;
			break;
		default:
			break;
		}

		return handled;
	}
	
	/**
	 * A selected label shows the challenge_keep_score_no string and an unselected label shows the
	 * yes string. This runs after every tap and once at the end of onCreate.
	 */
	private void renderButton() {
		
		if(mKeepScoreLabel.isSelected()) {
			mKeepScoreLabel.setText(getString(R.string.challenge_keep_score_no));
		}
		else {
			mKeepScoreLabel.setText(getString(R.string.challenge_keep_score_yes));
		}
	}
	
}
