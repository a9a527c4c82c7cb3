package com.dalnomex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

/**
 * Lets the user take a camera photo or pick one from the gallery, then hands a bitmap no larger
 * than mMaxImageDimension to the listener. The owning activity must pass its onActivityResult
 * calls to handleActivityResult, or no image is ever delivered.
 */
public class MediaSelector {
	
	/**
	 * Request codes for startActivityForResult. handleActivityResult switches on them, so they
	 * must differ from any other request codes the activity uses.
	 */
	public static final int CHOOSE_FROM_GALLERY = 8;
	public static final int TAKE_PHOTO = 9;
	
	private Activity mActivity;
	private boolean mAwaitingResult = false;
	private int mMaxImageDimension;
	private Uri mMediaUri;
	private OnMediaSelectListener mUploadListener;
	
	/**
	 * Initializes a new instance of MediaSelector
	 * @param activity
	 * 			The activity this media selector is bound to
	 * @param maxImageDimension
	 * 			The maximum image dimension of a retrieved image in pixels
	 * @param uploadListener
	 * 			The listener for image selection events
	 */
	public MediaSelector(Activity activity, int maxImageDimension, OnMediaSelectListener uploadListener)
	{
		this.mActivity = activity;
		this.mMaxImageDimension = maxImageDimension;
		this.mUploadListener = uploadListener;
	}
	
	/**
	 * Sets the media URI
	 * @param mediaUri
	 * 			The media URI of the image
	 */
	public void setMediaUri(Uri mediaUri)
	{
		this.mMediaUri = mediaUri;
	}
	
	/**
	 * Retrieves the media URI of the image (if an image is currently selected)
	 * @return the media URI of the image (if an image is selected)
	 */
	public Uri getMediaUri()
	{
		return this.mMediaUri;
	}
	
	/**
	 * Flags set whether the media selector is awaiting a result from a startActivityForResult call or not
	 * @return
	 * 			TRUE, if the media selector is currently awaiting a result from an activity, otherwise FALSE
	 */
	public boolean isAwaitingResult()
	{
		return this.mAwaitingResult;
	}
	
	/**
	 * Flags the media selector as not awaiting a result (expecting a response from an activity when not anymore)
	 */
	public void stopAwaitingResult()
	{
		mAwaitingResult = false;
	}
	
	/**
	 * Prompts the user for the media to select
	 */
	public void requestImageFromUser()
	{
		// Choose either taking a photo or going to the gallery
		final CharSequence[] items = { mActivity.getString(R.string.media_selector_take_photo), mActivity.getString(R.string.media_selector_gallery), mActivity.getString(R.string.generic_cancel) };
	
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.media_selector_attach_photo)).setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Set before launching, because handleActivityResult ignores every result while
		    	// this is false. The cancel item (index 2) clears it again.
		    	mAwaitingResult = true;
		        if(item == 0)
		        	takeNewPhoto();
		        else if(item == 1)
		        	chooseFromGallery();
		        else {
		        	mAwaitingResult = false;
		        	dialog.cancel();
		        }
		    }
		});
		builder.show();
	}

	/**
	 * Take a new photo with the camera
	 */
	private void takeNewPhoto() {
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE); 
		
		File photo = null;
		try 
		{
			File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File spireDir = new File(picturesDir.getAbsolutePath() + "/Spire");
			
			if(!spireDir.exists())
				spireDir.mkdir();
			
			// createTempFile reserves a unique name in the folder. The file itself is deleted
			// right away, so the camera app writes a new file at that path.
			photo = File.createTempFile("newMedia", ".jpg", spireDir);
			photo.delete();
		}
		catch(Exception e)
		{
		    // Any failure to find or create the folder or file is shown as an SD card problem, and
		    // the camera is not launched.
		    Toast.makeText(mActivity, mActivity.getString(R.string.media_selector_check_sd_card),
		    		Toast.LENGTH_SHORT).show();
		    
		    LkEvents.log("Image Uploads", "Error after capturing image from camera. SD card message shown.", e, LkEvents.ERROR);
		    mAwaitingResult = false;
		    
		    return;
		}

		// Kept so retrieveCameraImage can read the file the camera writes to EXTRA_OUTPUT. The
		// result Intent's data is not used for photos.
		mMediaUri = Uri.fromFile(photo);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMediaUri); 
	
		try
		{
			mActivity.startActivityForResult(cameraIntent, TAKE_PHOTO);   
			mActivity.overridePendingTransition(R.anim.in_from_bottom, R.anim.stationary);
		}
		catch(ActivityNotFoundException ex)
		{
			mAwaitingResult = false;
			Toast.makeText(mActivity, mActivity.getString(R.string.media_selector_error_camera),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Choose an image from the gallery
	 */
	private void chooseFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		mActivity.startActivityForResult(photoPickerIntent, CHOOSE_FROM_GALLERY);
		mActivity.overridePendingTransition(R.anim.in_from_bottom, R.anim.stationary);
	}

	/**
	 * Handles the results from requesting an image from the user
	 * @param requestCode
	 * 			The request code sent when calling an intent
	 * @param resultCode
	 * 			The result code from the intent
	 * @param data
	 * 			The incoming data from the intent (if any)
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(mAwaitingResult)
		{
			// Cleared before dispatching, so a later result is only handled after a new request.
			mAwaitingResult = false;
			switch(requestCode) {
			case CHOOSE_FROM_GALLERY:
			    if(resultCode == Activity.RESULT_OK) {
			        // A gallery pick replaces any earlier URI, including one left over from a
			        // photo.
			        mMediaUri = data.getData();
			        retrieveSavedImage();
			    }
			    break;
			case TAKE_PHOTO:
			    if(resultCode == Activity.RESULT_OK) {
			    	retrieveCameraImage();
			    }
			    break;
			}
		}
	}

	/**
	 * Retrieve an image from a Gallery using the media URI
	 */
	public void retrieveSavedImage() {
		if(mMediaUri != null)
		{
			String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
			
			String mediaUriString = mMediaUri.toString();
			// Content URIs are resolved through a query and file URIs are read directly. Any other
			// scheme does nothing.
			if(mediaUriString.contains("content://"))
			{
				Cursor cursor = mActivity.getContentResolver().query(mMediaUri, filePathColumn, null, null, null);
				if(null != cursor)
				{
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	                // For URIs containing "gallery3d", the bitmap is loaded straight from the URI.
	                // This happens only when the DISPLAY_NAME column exists, and the DATA path is
	                // ignored.
	                if(mMediaUri.toString().indexOf("gallery3d") != -1)
	                {
	                    columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
	                    if(columnIndex != -1)
	                    {
	                    	if(mUploadListener != null)
	                    		mUploadListener.onMediaSelect(Utils.getBitmap(mActivity, "newMedia.jpg", mMediaUri, mMaxImageDimension));
	                    }
	                    cursor.close();
	                }
	                else
	                {
						String mediaPath = cursor.getString(columnIndex);
						// Falls back to DISPLAY_NAME when the provider gives no DATA path.
						if(mediaPath == null)
						{
							columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
							mediaPath = cursor.getString(columnIndex);
						}
						cursor.close();
							
						if(mediaPath != null)
						{
							/*
							 * Google Photos doesn't expose saved images through a regular file path.
							 * Instead, download the image from the URL carried in the URI. If that
							 * fails, show the picture not found error.
							 */
							if((mediaPath.contains("image.jpg") || mediaPath.contains("image.gif") || mediaPath.contains("image.png")) && mediaUriString.contains("http"))
							{
								try
								{
									if(mUploadListener != null)
										mUploadListener.onStartLoading();
									
									// The last path segment holds the URL-encoded download
									// address. It is decoded with the platform default charset.
									String httpUri = URLDecoder.decode(mMediaUri.getLastPathSegment(), Charset.defaultCharset().name());
									// The download runs off the UI thread. onStopLoading follows
									// in onPostExecute, or comes through showRetrievingError if
									// starting fails.
									new DownloadTask().execute(httpUri);
								}
								catch(Exception e)
								{
									showRetrievingError();
									LkEvents.log("Image Uploads", "Content Provider - Error after attempting (Google Photos?) download via display name URL", e, LkEvents.ERROR);
								}
							}
							else
							{
								// If the path names no existing file, the listener is not called
								// at all.
								File mediaFile = new File(mediaPath);
								if(mediaFile != null && mediaFile.exists())
								{
									if(mUploadListener != null)
										mUploadListener.onMediaSelect(Utils.decodeBitmap(mActivity, mediaFile, mMaxImageDimension));
								}
							}
						}
						else
						{
							showRetrievingError();
							LkEvents.log("Image Uploads", "Content provider - Error retrieving saved image. Media path is null.", LkEvents.ERROR);
						}
	                }
				}
			}
			else if(mediaUriString.contains("file://"))
			{
				File mediaFile = new File(mMediaUri.getPath());
				if(mediaFile != null && mediaFile.exists() && mUploadListener != null)
				{
					mUploadListener.onMediaSelect(Utils.decodeBitmap(mActivity, mediaFile, mMaxImageDimension));
				}
				else
				{
					showRetrievingError();
					LkEvents.log("Image Uploads", "File URI - Error retrieving saved image.", LkEvents.ERROR);
				}
			}
		}
	}
	
	/**
	 * Retrieve a bitmap of a photo taken from the camera
	 */
	public void retrieveCameraImage()
	{
		if(mMediaUri != null)
		{		
			// The change notification and the media scan broadcast make the new photo visible to
			// the media store.
			mActivity.getContentResolver().notifyChange(mMediaUri, null);
	
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(mMediaUri);
			mActivity.sendBroadcast(mediaScanIntent);
			
			Bitmap bitmap = null;
			// Catching Throwable also covers OutOfMemoryError while decoding. The listener is then
			// still called, with null.
			try { bitmap = Utils.getBitmap(mActivity, "newMedia.jpg", mMediaUri, mMaxImageDimension); }
			catch(Throwable t) {
				Toast.makeText(mActivity, mActivity.getString(R.string.media_selector_error_image_load_fail),
			    		Toast.LENGTH_SHORT).show();
				LkEvents.log("Image Uploads", "Error retrieving camera image bitmap from media URI.", t, LkEvents.ERROR);
			}
			
			if(mUploadListener != null)
				mUploadListener.onMediaSelect(bitmap);
		}
	}

	/**
	 * Prompt the user with a message that there was an error retrieving the image
	 */
	private void showRetrievingError()
	{
		// Ends any loading state that onStartLoading may have begun before showing the error.
		if(mUploadListener != null)
			mUploadListener.onStopLoading();
		
		Utils.showErrorMessage(mActivity, mActivity.getString(R.string.media_selector_error_photo_not_found),
				mActivity.getString(R.string.media_selector_error_retrieving_image));
	}
	
	/**
	 * Downloads an image from a Url
	 */
	public class DownloadTask extends AsyncTask<String, Void, Bitmap>
	{
	    /**
	     * Uses only the first URL. Returns null if no URL is given or the download fails.
	     */
	    protected Bitmap doInBackground(String... urls)
	    {
	    	Bitmap downloadedBitmap = null;
	    	
	    	if(urls != null && urls.length != 0)
	    	{
	    		try { downloadedBitmap = LkImageLoader.get().getBitmap(urls[0], null, mMaxImageDimension).bitmap; }
	    		catch(Throwable t)
	    		{
	    			LkEvents.log("Image Uploads", "Error downloading bitmap from URL in media selector.", t, LkEvents.ERROR);
	    		}
	    	}
	    	
	    	return downloadedBitmap;
	    }

	    /**
	     * Runs on the UI thread. The bitmap may be null, and the loading indicator is only stopped
	     * when a listener is set.
	     */
	    public void onPostExecute(Bitmap bitmap)
	    {
	    	if(mUploadListener != null)
			{
	    		mUploadListener.onMediaSelect(bitmap);
	    		mUploadListener.onStopLoading();
	    		
	    		if(mActivity instanceof LoadingIndicator)
	    	    	((LoadingIndicator)mActivity).stopLoadingIndicator();
			}
	    }
	}
	
	/**
	 * Interface definition for a callback to be invoked when an image has been selected
	 */
	public interface OnMediaSelectListener
	{
		/**
		 * The bitmap may be null when loading or decoding failed.
		 */
		public void onMediaSelect(Bitmap bitmap);
		public void onStartLoading();
		public void onStopLoading();
	}
}
