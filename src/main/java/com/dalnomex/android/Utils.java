package com.dalnomex.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnomex.android.lazylist.ImageLoadable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Iterator;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: text, toasts and dialogs, views, image download and
 * bitmaps.
 */
public final class Utils {

	private static Typeface sRobotoRegular;
	private static Typeface sRobotoBold;

	private Utils() { } // can't instantiate


	/* Text
	+-----------------------------------------------------------------------------------------------------------------*/

	/**
	 * True for null, empty and whitespace-only strings.
	 */
	public static boolean hasNoValue(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * "" for null, else the string itself.
	 */
	public static String toUnempty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Null-safe equals: two nulls are equal, a null and a value are not.
	 */
	public static boolean isEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * True when value equals one of the candidates (case-sensitive). A null value matches nothing.
	 */
	public static boolean isEqualToCandidate(String value, String... candidates) {
		if (value == null || candidates == null)
			return false;
		for (String candidate : candidates) {
			if (value.equals(candidate))
				return true;
		}
		return false;
	}

	/**
	 * Upper-cases the first letter: "admin" gives "Admin". Null and "" are returned as they are.
	 */
	public static String capitalize(String s) {
		if (s == null || s.length() == 0)
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * A string resource read without a Context of the caller's own.
	 */
	public static String getString(int resId) {
		return LkApplication.get().getString(resId);
	}

	/**
	 * The characters of newText that follow oldText: for "Ann" and "Anna B" gives "a B". When
	 * newText does not start with oldText, the characters after the common prefix are returned.
	 */
	public static String getNewCharacters(String oldText, String newText) {
		if (newText == null)
			return "";
		if (oldText == null)
			return newText;
		int common = 0;
		int max = Math.min(oldText.length(), newText.length());
		while (common < max && oldText.charAt(common) == newText.charAt(common)) {
			common++;
		}
		return newText.substring(common);
	}

	/**
	 * "12" for 12.0, "12.5" for 12.5; at most two decimals ("12.33" for 12.333).
	 */
	public static String getWholeOrDecimal(double value) {
		return new DecimalFormat("0.##").format(value);
	}

	/**
	 * Turns extras into query arguments to append to a URL, each as "&key=value" with key and
	 * value URL-encoded: {feed: "all", newest_id: 12} gives "&feed=all&newest_id=12". Null or
	 * empty extras give "".
	 */
	public static String urlifyExtras(Bundle extras) {
		StringBuilder sb = new StringBuilder();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value == null)
					continue;
				try {
					sb.append('&').append(URLEncoder.encode(key, "UTF-8"))
							.append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					LkLog.e("Utils", "Unable to encode extra " + key, e);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * "5 minutes ago" style text for a time in epoch millis.
	 */
	public static String getRelativeTimeSpanString(long timeMillis) {
		return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * Short age of a time in epoch millis: "now" under a minute, then "5m", "3h", "2d", "4w".
	 */
	public static String getShortRelativeTimeSpanString(long timeMillis) {
		long diff = Math.max(0, System.currentTimeMillis() - timeMillis);
		if (diff < DateUtils.MINUTE_IN_MILLIS)
			return "now";
		if (diff < DateUtils.HOUR_IN_MILLIS)
			return (diff / DateUtils.MINUTE_IN_MILLIS) + "m";
		if (diff < DateUtils.DAY_IN_MILLIS)
			return (diff / DateUtils.HOUR_IN_MILLIS) + "h";
		if (diff < DateUtils.WEEK_IN_MILLIS)
			return (diff / DateUtils.DAY_IN_MILLIS) + "d";
		return (diff / DateUtils.WEEK_IN_MILLIS) + "w";
	}


	/* Toasts and dialogs
	+-----------------------------------------------------------------------------------------------------------------*/

	public static void makeCenterToast(Context ctx, String text) {
		if (ctx == null)
			return;
		Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * The app's one-button dialog; OK closes it.
	 */
	public static void showLkDialog(Context ctx, String title, String message) {
		showLkDialog(ctx, title, message, 0, true, null);
	}

	/**
	 * The app's one-button dialog. titleTextSize is in sp (0 keeps the layout's size). The OK
	 * button carries the dialog as its tag, so okListener can dismiss it with
	 * ((Dialog) view.getTag()).dismiss(); without a listener OK just closes the dialog.
	 */
	public static void showLkDialog(Context ctx, String title, String message, int titleTextSize, boolean cancelable, View.OnClickListener okListener) {
		if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing()))
			return;

		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(cancelable);
		dialog.setContentView(R.layout.lk_dialog);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		TextView titleTV = (TextView) dialog.findViewById(R.id.lk_dialog_title_label);
		TextView messageTV = (TextView) dialog.findViewById(R.id.lk_dialog_message_label);
		View okButton = dialog.findViewById(R.id.lk_dialog_ok_button);

		if (hasNoValue(title)) {
			titleTV.setVisibility(View.GONE);
		} else {
			titleTV.setText(title);
			if (titleTextSize > 0)
				titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		}
		messageTV.setText(message);

		okButton.setTag(dialog);
		if (okListener != null) {
			okButton.setOnClickListener(okListener);
		} else {
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((Dialog) view.getTag()).dismiss();
				}
			});
		}
		dialog.show();
	}

	public static void showErrorMessage(Activity activity, String title, String message) {
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(activity.getString(R.string.generic_ok), null)
				.show();
	}

	/**
	 * Tells the user to connect the given network (its display name) first, offering to open the
	 * settings where accounts are connected.
	 */
	public static void showProviderConnectDialog(final Activity activity, String providerName) {
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setTitle(String.format(activity.getString(R.string.utils_provider_connect_title), providerName))
				.setMessage(String.format(activity.getString(R.string.utils_provider_connect_message), providerName))
				.setPositiveButton(activity.getString(R.string.utils_provider_connect_settings), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingsActivity.start(activity);
					}
				})
				.setNegativeButton(activity.getString(R.string.generic_cancel), null)
				.show();
	}

	/**
	 * Toasts the first message of each field of {"error":{"validation":{field:[msg,...]}}}, one
	 * line per field: "Title can't be blank".
	 */
	public static void processValidation(JSONObject errorJson, Context ctx) {
		try {
			JSONObject validation = errorJson.getJSONObject("error").getJSONObject("validation");
			Iterator<?> keys = validation.keys();
			StringBuilder errors = new StringBuilder();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (key != null && validation.get(key) instanceof JSONArray) {
					JSONArray messages = (JSONArray) validation.get(key);
					if (messages.length() > 0) {
						if (errors.length() > 0)
							errors.append('\n');
						errors.append(String.format("%s %s", capitalize(key), messages.get(0).toString()));
					}
				}
			}
			if (errors.length() > 0)
				makeCenterToast(ctx, errors.toString());
		} catch (JSONException e) {
			LkLog.e("Utils", "Unable to read validation errors: " + e.getMessage(), e);
		}
	}


	/* Views
	+-----------------------------------------------------------------------------------------------------------------*/

	public static void hideKeyboard(View view) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Makes the web addresses in the text clickable.
	 */
	public static void linkify(TextView tv) {
		Linkify.addLinks(tv, Linkify.WEB_URLS);
		if (!(tv.getMovementMethod() instanceof LinkMovementMethod))
			tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Replaces every URLSpan with one that draws without an underline.
	 */
	public static void removeLinkUnderlines(Spannable s) {
		if (s == null)
			return;
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			int flags = s.getSpanFlags(span);
			s.removeSpan(span);
			s.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
		}
	}

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Sets the background and keeps the view's padding, which a 9-patch background would replace.
	 */
	public static void setBackgroundResource(View v, int resId) {
		int left = v.getPaddingLeft();
		int top = v.getPaddingTop();
		int right = v.getPaddingRight();
		int bottom = v.getPaddingBottom();
		v.setBackgroundResource(resId);
		v.setPadding(left, top, right, bottom);
	}

	/**
	 * Changes the padding of one side, in pixels. side follows setPadding's order: 0 left, 1 top,
	 * 2 right, 3 bottom.
	 */
	public static void setSinglePadding(View v, int side, int px) {
		int left = v.getPaddingLeft();
		int top = v.getPaddingTop();
		int right = v.getPaddingRight();
		int bottom = v.getPaddingBottom();
		switch (side) {
			case 0: left = px; break;
			case 1: top = px; break;
			case 2: right = px; break;
			case 3: bottom = px; break;
			default: return;
		}
		v.setPadding(left, top, right, bottom);
	}

	/**
	 * An empty view of no height, for ListView.addHeaderView.
	 */
	public static View generateBlankHeader(Context ctx) {
		View header = new View(ctx);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		return header;
	}

	public static Typeface getRobotoRegular(Context ctx) {
		if (sRobotoRegular == null)
			sRobotoRegular = Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		return sRobotoRegular;
	}

	public static Typeface getRobotoBold(Context ctx) {
		if (sRobotoBold == null)
			sRobotoBold = Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
		return sRobotoBold;
	}


	/* Images
	+-----------------------------------------------------------------------------------------------------------------*/

	/**
	 * Loads the image at url into view through the app's image loader, fading it in when fadeIn.
	 */
	public static void downloadBitmap(String url, ImageView view, boolean fadeIn) {
		LkImageLoader.get().displayImageLoadable(new ImageLoadable(url, view, 0, false, fadeIn));
	}

	/**
	 * As above; useCache false keeps the image out of the memory cache, and listener hears when the
	 * bitmap has loaded.
	 */
	public static void downloadBitmap(String url, ImageView view, boolean fadeIn, boolean useCache, ImageLoadable.OnLoadListener listener) {
		ImageLoadable loadable = new ImageLoadable(url, view, 0, false, fadeIn);
		loadable.setCacheUsage(useCache);
		loadable.setOnLoadListener(listener);
		LkImageLoader.get().displayImageLoadable(loadable);
	}

	/**
	 * Copies the content at uri into fileName in the app's cache folder, then decodes it with
	 * neither side over maxDimension. Null when the content cannot be read.
	 */
	public static Bitmap getBitmap(Context ctx, String fileName, Uri uri, int maxDimension) {
		File file = new File(ctx.getCacheDir(), fileName);
		InputStream is = null;
		OutputStream os = null;
		try {
			is = ctx.getContentResolver().openInputStream(uri);
			if (is == null)
				return null;
			os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
		} catch (Exception e) {
			LkLog.e("Utils", "Unable to copy " + uri + ": " + e.getMessage(), e);
			return null;
		} finally {
			try { if (is != null) is.close(); } catch (Exception e) { }
			try { if (os != null) os.close(); } catch (Exception e) { }
		}
		return decodeBitmap(ctx, file, maxDimension);
	}

	/**
	 * Decodes the file with neither side over maxDimension (0 keeps the full size): it is first
	 * subsampled by a power of two, then scaled down to fit. Null when it cannot be decoded.
	 */
	public static Bitmap decodeBitmap(Context ctx, File file, int maxDimension) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			int sampleSize = 1;
			if (maxDimension > 0) {
				options.inJustDecodeBounds = true;
				FileInputStream boundsStream = new FileInputStream(file);
				BitmapFactory.decodeStream(boundsStream, null, options);
				boundsStream.close();
				int longSide = Math.max(options.outWidth, options.outHeight);
				while (longSide / (sampleSize * 2) >= maxDimension) {
					sampleSize *= 2;
				}
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			FileInputStream fis = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			if (bitmap == null || maxDimension <= 0)
				return bitmap;

			int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (longSide <= maxDimension)
				return bitmap;
			float scale = (float) maxDimension / longSide;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			if (scaled != bitmap)
				bitmap.recycle();
			return scaled;
		} catch (Exception e) {
			LkLog.e("Utils", "Unable to decode " + file + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * A copy of the bitmap with its corners rounded by radiusPx; half the side of a square gives
	 * a circle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, radiusPx, radiusPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * A bitmap that can be drawn into: the bitmap itself when already mutable, else a mutable copy.
	 */
	public static Bitmap convertToMutable(Bitmap bitmap, Context ctx) {
		if (bitmap == null || bitmap.isMutable())
			return bitmap;
		Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
		return bitmap.copy(config, true);
	}
}
