/*
 * Shows the current user's profile in editable fields, lets the user pick a new profile picture
 * and cover image, and sends the edits to the server. onCreate builds the two image selectors,
 * loads the current user, creates the listeners, finds the views and then fills them through
 * render; render needs both the listeners and the views, so this order matters. A picked profile
 * picture is stored as a bitmap on the pending UserRequest, while a picked cover is uploaded at
 * once and only the token the server returns is stored. Saving copies every field into that
 * request and calls updateMe, and mUserListener then either merges the reply into the current user
 * and closes, or lists per-field validation errors. Back and Up both go through a check that
 * compares the fields with the user and asks before discarding changes.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.MediaController;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.Location;
import com.dalnomex.android.api.models.MediaUpload;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.UserRequest;
import com.dalnomex.android.api.models.responses.MediaUploadResponse;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.lazylist.ImageLoadable;

import java.util.Hashtable;
import java.util.Iterator;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends Activity implements LoadingIndicator {

	/**
	 * Opens this screen from any Context; no extras are needed because the data comes from
	 * CurrentUser.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, EditProfileActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Passed to the profile picture selector in onCreate, with the cover limit below passed to the
	 * cover selector.
	 */
	final private int MAX_ICON_IMAGE_DIMENSION_PX = 200;
	final private int MAX_COVER_IMAGE_DIMENSION_PX = 1000;
	
	private MediaSelector mPictureSelector;
	private MediaSelector mCoverSelector;
	
	private MenuRefreshItem mRefreshItem; 
	private MenuItem mSaveItem;
	
	/**
	 * True only while a cover upload is running; the picture listener reads it so a picture pick
	 * does not hide the loading indicator that the upload is still using.
	 */
	private boolean mUpdateInProgress = false;
	/**
	 * Set by image picks, which the field comparison cannot see; areChangesUnsaved only ORs into
	 * it, so once true it stays true for the life of the screen.
	 */
	private boolean mUnsavedChanges = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("EditProfileActivity", "Init.", LkEvents.BREADCRUMB);
		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_profile_actionbar_title));

		mRefreshItem = new MenuRefreshItem();
		// Hidden here and again in onCreateOptionsMenu; it is shown only through
		// startLoadingIndicator.
		mRefreshItem.setVisibility(false);

		setContentView(R.layout.activity_edit_profile);
		
		mPictureSelector = new MediaSelector(this, MAX_ICON_IMAGE_DIMENSION_PX, getPictureUploadListener());
		mCoverSelector = new MediaSelector(this, MAX_COVER_IMAGE_DIMENSION_PX, getCoverUploadListener());

		mUser = CurrentUser.get(true);
		// Collects pending changes: image picks fill it before save, and it is replaced with a new
		// one after a successful update.
		mUserToUpdate = new UserRequest();

		// initListeners must run before render, which attaches mPictureClickListener and
		// mCoverClickListener to the buttons, and initViews must run before render, which writes
		// into the fields.
		initListeners();
		initViews();
		render();
	}
	
	@Override
	public void finish() {
		// The keyboard is hidden with the first name field's window token, so this relies on
		// initViews having run.
		hideKeyboard();
		super.finish();
	}

	@Override
	public void onStart() {
	    super.onStart();

	    FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
	}

	@Override
	public void onStop() {
	    super.onStop();

	    FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		LkEvents.log("EditProfileActivity", "Resumed.", LkEvents.BREADCRUMB);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both selectors receive every result, and MediaSelector decides whether a result belongs
		// to it.
		mPictureSelector.handleActivityResult(requestCode, resultCode, data);
		mCoverSelector.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_edit_profile, menu);
		mRefreshItem.initialize(menu, null);
		mRefreshItem.setLRPadding(7);
		mRefreshItem.setVisibility(false);
		mSaveItem = menu.findItem(R.id.edit_profile_save_button);
		
		// Taps on the item's own action view do not reach onOptionsItemSelected by themselves, so
		// the listener forwards them to the save case there.
		mSaveItem.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(mSaveItem);
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithUnsavedChangesPrompt();
			return true;
		case R.id.edit_profile_save_button:
        	// The save button stays hidden until mUserListener answers, which stops a second
        	// submit while one is in flight.
        	mSaveItem.setVisible(false);
        	startLoadingIndicator();
			submitChanges();
			return true;
		default:
			return false;
		}
	}
	
	@Override
    public void onBackPressed() {
		finishWithUnsavedChangesPrompt();
	}
	
	public void startLoadingIndicator() {
		mRefreshItem.setVisibility(true);
		mRefreshItem.setLoadingState(true);
	}
	
	public void stopLoadingIndicator() {
		mRefreshItem.setVisibility(false);
		mRefreshItem.setLoadingState(false);
	}
	
	private void hideKeyboard() {
		InputMethodManager kb = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		kb.hideSoftInputFromWindow(mFirstNameField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void initViews() {
		
		// Maps the field keys used in server validation errors to the EditText whose hint labels
		// each message.
		mValidatedFields = new Hashtable<String, EditText>();
		
		mValidationErrorsLabel = (TextView) findViewById(R.id.edit_profile_validation_errors_label);
		mPictureImage = (ImageView) findViewById(R.id.edit_profile_picture_image);
		mCoverImage = (ImageView) findViewById(R.id.edit_profile_cover_image);
		mPictureButton = (Button) findViewById(R.id.edit_profile_picture_button);
		mCoverButton = (Button) findViewById(R.id.edit_profile_cover_button);
		
		mFirstNameField = (EditText) findViewById(R.id.edit_profile_first_name_field);
		// render puts this key again; Hashtable.put replaces the entry, so the table still holds
		// one entry per key.
		mValidatedFields.put("first_name", mFirstNameField);
		
		mLastNameField = (EditText) findViewById(R.id.edit_profile_last_name_field);
		
		mEmailField = (EditText) findViewById(R.id.edit_profile_email_field);
		
		mBirthDateField = (EditText) findViewById(R.id.edit_profile_birth_date_field);
		
		mGenderField = (EditText) findViewById(R.id.edit_profile_gender_field);
		
		mLocationCityField = (EditText) findViewById(R.id.edit_profile_location_city_field);
		mLocationStateField = (EditText) findViewById(R.id.edit_profile_location_state_field);
		mLocationCountryField = (EditText) findViewById(R.id.edit_profile_location_country_field);
		
		mBioField = (EditText) findViewById(R.id.edit_profile_bio_field);
	}
	
	private void initListeners() {
		
		mPictureClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPictureSelector.requestImageFromUser();
			}
		};
		
		mCoverClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCoverSelector.requestImageFromUser();
			}
		};
		
		mUserListener = new ApiHttpManager.ResponseListener<UserResponse>(this) {

			@Override
			public void onDataUpdate(ApiResponse<UserResponse> r) {
				// Success counts only when the reply also carries a user; a successful reply
				// without one falls through to the generic error toast.
				if (r.isSuccessful() && r.getData() != null && r.getData().getUser() != null) {
					// Update current user to reflect all the fields that were returned.
					mUser.merge(r.getData().getUser());
					mUser.setStale(true);
					
					// A fresh request keeps an already sent bitmap or cover token from being sent
					// again.
					mUserToUpdate = new UserRequest();
					
					LkEvents.log("Edit Profile", LkEvents.EVENT);
					
					Toast.makeText(EditProfileActivity.this, getString(R.string.edit_profile_updated_success), Toast.LENGTH_LONG).show();
					EditProfileActivity.this.finish();
				} else if (!r.isSuccessful() && r.getData() != null) {
					
					// A failed reply with a body is checked for validation data; if there is none,
					// no message is shown at all.
					JSONObject queryable = r.getData().getError().getQueryableData();

					if (queryable != null) {
						processValidation(queryable);
					}
				} else {
					Toast.makeText(EditProfileActivity.this, getString(R.string.edit_profile_error_updating), Toast.LENGTH_LONG).show();
				}
				
				// This runs after every branch, including after finish() in the success case, so
				// the save button and indicator are always restored.
				stopLoadingIndicator();
				
				mSaveItem.setVisible(true);
			}
			
			@Override
			public void onNoResponse() {
				// With no response the fields are left as typed and only the save button and
				// indicator are restored, so the user can try again.
				super.onNoResponse();
				stopLoadingIndicator();
				mSaveItem.setVisible(true);
			}
		};
	}
	
	private void render() {
		
		// Pic
		LkImageLoader.get().displayImageLoadable(
				new ImageLoadable(mUser.getProfileImage().getMediumUrl(), mPictureImage));
		// The click listeners are attached here rather than in initViews because they are only
		// created in initListeners.
		mPictureButton.setOnClickListener(mPictureClickListener);

		// Cover
		LkImageLoader.get().displayImageLoadable(
				new ImageLoadable(mUser.getCover().getSmallUrl(), mCoverImage));
		mCoverButton.setOnClickListener(mCoverClickListener);

		// First Name
		mFirstNameField.setText(mUser.getFirstName());
		mValidatedFields.put("first_name", mFirstNameField);
		
		// Last Name
		mLastNameField.setText(mUser.getLastName());
		mValidatedFields.put("last_name", mLastNameField);
		
		// Email
		mEmailField.setText(mUser.getEmail());
		mValidatedFields.put("email", mEmailField);
		
		// Birth Date
		mBirthDateField.setText(mUser.getBirthDate());
		mValidatedFields.put("birth_date", mBirthDateField);
		
		// Gender
		mGenderField.setText(mUser.getGender());
		mValidatedFields.put("gender", mGenderField);
		
		// The gender field is set by tapping and picking from a dialog rather than by typing.
		mGenderField.setOnClickListener(genderClickListener);
		
		// City
		mLocationCityField.setText(mUser.getLocation().getCity());
		// Location keys use the bracketed form so they match error keys sent back in that form;
		// the bio field is never added, so bio errors are not shown.
		mValidatedFields.put("location[city]", mLocationCityField);
		
		// State
		mLocationStateField.setText(mUser.getLocation().getState());
		mValidatedFields.put("location[state]", mLocationStateField);
		
		// Country
		mLocationCountryField.setText(mUser.getLocation().getCountry());
		mValidatedFields.put("location[country]", mLocationCountryField);
		
		// Bio
		mBioField.setText(mUser.getProfile());
	}

	private void openGenderDialog() {
		CharSequence[] items = {getString(R.string.edit_profile_gender_male),
				getString(R.string.edit_profile_gender_female),
				getString(R.string.edit_profile_leave_blank)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.edit_profile_dialog_gender))
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
		        
				// The index follows the items array: 0 gives the male label, 1 the female label,
				// and 2 (leave blank) clears the field.
				if (item == 0)
		        	mGenderField.setText(getString(R.string.edit_profile_gender_male));
		        else if (item == 1)
		        	mGenderField.setText(getString(R.string.edit_profile_gender_female));
		        else
		        	mGenderField.setText("");
	        }
	    }).show();
	    
	}
	
	private MediaSelector.OnMediaSelectListener getPictureUploadListener() {
		return new MediaSelector.OnMediaSelectListener() {
			@Override
			public void onMediaSelect(Bitmap bitmapSelected) {
				
				// A null bitmap means the selection could not be loaded, so nothing is stored and
				// the unsaved flag is not touched.
				if (bitmapSelected == null) {
					Toast.makeText(EditProfileActivity.this, getString(R.string.generic_unable_to_upload_image), Toast.LENGTH_LONG).show();
				} else {
					mPictureImage.setImageBitmap(bitmapSelected);
					mUserToUpdate.setProfileImageBitmap(bitmapSelected);
					mUnsavedChanges = true;
				}
				
				// The indicator is stopped only when no cover upload is running; otherwise that
				// upload's listener stops it when it ends.
				if (!mUpdateInProgress) {
					stopLoadingIndicator();
				}
			}

			@Override
			public void onStartLoading() {
				
			}

			@Override
			public void onStopLoading() {
				
			}
		};
	}
	
	private MediaSelector.OnMediaSelectListener getCoverUploadListener() {
		return new MediaSelector.OnMediaSelectListener() {
			@Override
			public void onMediaSelect(Bitmap bitmapSelected) {
				
				if (bitmapSelected == null) {
					Toast.makeText(EditProfileActivity.this, getString(R.string.generic_unable_to_upload_image), Toast.LENGTH_LONG).show();
				} else {
					mCoverImage.setImageBitmap(bitmapSelected);
					// Unlike the profile picture, the cover is uploaded right away under the
					// user_cover category, and the update request later carries only the returned
					// token.
					MediaUpload coverUpload = new MediaUpload();
					coverUpload.SetCategory("user_cover");
					coverUpload.setMediaBitmap(bitmapSelected);
					mCoverButton.setText(getString(R.string.edit_profile_updating));
					// The cover button is disabled and save hidden so the profile cannot be saved,
					// nor a second cover sent, before the token arrives.
					mCoverButton.setEnabled(false);
					mSaveItem.setVisible(false);
					startLoadingIndicator();
					mUpdateInProgress = true;	
					mUnsavedChanges = true;
					MediaController.upload(new ApiHttpManager.ResponseListener<MediaUploadResponse>(EditProfileActivity.this) {
						@Override public void onDataUpdate(ApiResponse<MediaUploadResponse> r) {
							if (r.isSuccessful() && r.getData().getMediaUpload() != null) {
								// The token is kept on the pending request and is sent with the
								// next save; the profile is not changed by the upload alone.
								mUserToUpdate.setCover(r.getData().getMediaUpload().getToken());
							} else {
								Utils.makeCenterToast(EditProfileActivity.this, getString(R.string.generic_unable_to_upload_image));
							}
							
							// Both outcomes give the button back and clear the flag; a failed
							// upload leaves mUnsavedChanges true even though no token was stored.
							mUpdateInProgress = false;
							mCoverButton.setText(getString(R.string.edit_profile_update_cover));
							mCoverButton.setEnabled(true);
							mSaveItem.setVisible(true);
							stopLoadingIndicator();
						}
						
						@Override
						public void onNoResponse() {
							super.onNoResponse();
							mUpdateInProgress = false;
		    				mCoverButton.setText(getString(R.string.edit_profile_update_cover));
		    				mCoverButton.setEnabled(true);
		    				mSaveItem.setVisible(true);
		    				stopLoadingIndicator();
						}
					} , coverUpload);
				}
			}

			@Override
			public void onStartLoading() {
				
			}

			@Override
			public void onStopLoading() {
				
			}
		};
	}
	
	private boolean areChangesUnsaved() {
		// Every comparison runs, and each can only turn the flag on; for example, an email changed
		// from a@x to b@x sets it, and changing it back later does not clear it.
		mUnsavedChanges |= !mFirstNameField.getText().toString().equals(Utils.toUnempty(mUser.getFirstName()));
		mUnsavedChanges |= !mLastNameField.getText().toString().equals(Utils.toUnempty(mUser.getLastName()));
		mUnsavedChanges |= !mEmailField.getText().toString().equals(Utils.toUnempty(mUser.getEmail()));
		mUnsavedChanges |= !mBirthDateField.getText().toString().equals(Utils.toUnempty(mUser.getBirthDate()));
		mUnsavedChanges |= !mGenderField.getText().toString().equals(Utils.toUnempty(mUser.getGender()));
		mUnsavedChanges |= !mLocationCityField.getText().toString().equals(Utils.toUnempty(mUser.getLocation().getCity()));
		mUnsavedChanges |= !mLocationStateField.getText().toString().equals(Utils.toUnempty(mUser.getLocation().getState()));
		mUnsavedChanges |= !mLocationCountryField.getText().toString().equals(Utils.toUnempty(mUser.getLocation().getCountry()));
		mUnsavedChanges |= !mBioField.getText().toString().equals(Utils.toUnempty(mUser.getProfile()));
		
		return mUnsavedChanges;
	}

	
	private void finishWithUnsavedChangesPrompt() {
		// Choosing No does nothing, which leaves the dialog closed and the screen open; choosing
		// Yes finishes without saving.
		if (areChangesUnsaved()) {
			AlertDialog.Builder adb = new AlertDialog.Builder(EditProfileActivity.this);
			adb.setTitle(getString(R.string.edit_profile_dialog_unsaved_changes));
			adb.setMessage(getString(R.string.edit_profile_dialog_unsaved_continue));
			adb.setNegativeButton(getString(R.string.generic_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			  	
				}
			});
			adb.setPositiveButton(getString(R.string.generic_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditProfileActivity.this.finish();
				}
			});
			adb.show();
		} else
			finish();
	}
    
	private User mUser;
	private UserRequest mUserToUpdate;
	private Hashtable<String, EditText> mValidatedFields;
	
	private EditText mFirstNameField;
	private EditText mLastNameField;
	private EditText mEmailField;
	private EditText mBirthDateField;
	private EditText mGenderField;
	private EditText mLocationCityField;
	private EditText mLocationStateField;
	private EditText mLocationCountryField;
	private EditText mBioField;
	private ImageView mCoverImage;
	private ImageView mPictureImage;
	
	private Button mPictureButton;
	private Button mCoverButton;
	private TextView mValidationErrorsLabel;
	
	

	private View.OnClickListener genderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openGenderDialog();
		}
	};

	private View.OnClickListener mPictureClickListener;
	private View.OnClickListener mCoverClickListener;
	
	private ApiHttpManager.ResponseListener<UserResponse> mUserListener;
	
	private void processValidation(JSONObject data) {
		try {
			// The expected shape is an error object holding a validation object that maps field
			// keys to arrays of messages; if either object is missing, the JSONException ends the
			// method quietly.
			JSONObject validation = data.getJSONObject("error").getJSONObject("validation");
			
			Iterator<?> keys = validation.keys();
			
			mValidationErrorsLabel.setVisibility(View.VISIBLE);
			// The label is cleared on each failed save, so messages from an earlier attempt do not
			// pile up.
			mValidationErrorsLabel.setText("");
			
			while(keys.hasNext()) {
	            String key = (String)keys.next();
	            EditText fieldET = mValidatedFields.get(key);
	            
	            // Keys with no matching field, such as anything for the bio, are skipped.
	            if (fieldET == null)
	            	continue;
	            
	            if (validation.get(key) instanceof JSONArray) {
	            	JSONArray jsonArray = (JSONArray)validation.get(key);
	            	
	            	// Only the first message per field is shown, prefixed with the field's hint;
	            	// for example, an email field whose hint is Email and whose array is ["is
	            	// invalid"] adds the bullet line "Email is invalid".
	            	if (jsonArray.length() > 0)
	            		mValidationErrorsLabel.append(Html.fromHtml(String.format("&#8226; %s %s<br/>", fieldET.getHint(), jsonArray.get(0).toString())));
	            }
	        }
		} catch (JSONException e) {
			
		}
	}
	
	private void submitChanges() {
		LkEvents.log("EditProfileActivity", "Submitting changes.", LkEvents.BREADCRUMB);
		
		// Every field is sent on each save, not only the changed ones; picked images and the cover
		// token are already on the request.
		mUserToUpdate.setFirstName(mFirstNameField.getText().toString());
		mUserToUpdate.setLastName(mLastNameField.getText().toString());
		mUserToUpdate.setEmail(mEmailField.getText().toString());
		mUserToUpdate.setBirthDate(mBirthDateField.getText().toString());
		mUserToUpdate.setGender(mGenderField.getText().toString());
		mUserToUpdate.setProfile(mBioField.getText().toString());
		
		// A new Location is built from the three fields, so all three parts are sent together.
		Location locToUpdate = new Location();
		locToUpdate.setCity(mLocationCityField.getText().toString());
		locToUpdate.setState(mLocationStateField.getText().toString());
		locToUpdate.setCountry(mLocationCountryField.getText().toString());
		mUserToUpdate.setLocation(locToUpdate);
		
		// The reply is handled by mUserListener, which restores the save button hidden before this
		// call.
		UserController.updateMe(mUserListener, mUserToUpdate);
	}
}
