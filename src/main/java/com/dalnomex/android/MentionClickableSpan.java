/*
 * Draws mention text without underline, in a color and typeface style given at construction, and
 * switches to a pressed color once setPressed(true) is called. On click it clears the text
 * selection and, when a mention list was given, shows a RoundedListDialog with one row for each
 * later mention; tapping a row opens that subject's internal URI through ActivityIntentRouter. The
 * colors are looked up from resource ids once, in the constructor. The typeface is built on the
 * first draw and reused after that.
 */
package com.dalnomex.android;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnomex.android.api.models.PostBase;
import com.dalnomex.android.views.RoundedListDialog;

import java.util.ArrayList;
import java.util.List;

public class MentionClickableSpan extends ClickableSpan {

	private boolean mIsPressed;
	private int mColor;
	private int mPressedColor;
	private int mStyle;
	private Context mContext;
	private TextView mView;
	private Typeface mTypeface;
	/**
	 * When this is null, a click only resets the selection and shows no dialog.
	 */
	private List<PostBase.BodyAnnotation> withMentions;

	public MentionClickableSpan(TextView view, int color, int pressedColor,
			int style, List<PostBase.BodyAnnotation> mentions) {
		super();
		mContext = view.getContext();
		mView = view;
		mColor = mContext.getResources().getColor(color);
		mPressedColor = mContext.getResources()
				.getColor(pressedColor);
		mStyle = style;
		withMentions = mentions;
	}

	@Override
	public void onClick(View widget) {
		TextView thisView = (TextView) widget;

		// Moving the selection to offset 0 collapses any selection the click left on the text; the
		// cast requires the TextView to hold Spannable text.
		Selection.setSelection((Spannable) thisView.getText(), 0);

		if(withMentions != null) {
			
			List<View> mentionViews = new ArrayList<View>();
			// A NullPointerException anywhere while building rows is logged, and then no dialog is
			// shown.
			try {

				// skip the first mention; it is already shown by name in the text
				for (int j = 1; j < withMentions.size(); j++) {
					final PostBase.BodyAnnotation.Subject subject = withMentions.get(j).getSubject();
					// Annotations without a subject get no row, so the dialog can have fewer than
					// size minus one entries.
					if (subject != null) {
						View mentionView = LayoutInflater.from(mContext)
								.inflate(R.layout.tagged_friend_item, null);
						ImageView mentionImage = (ImageView) mentionView
								.findViewById(R.id.tagged_friend_image);
						TextView mentionLabel = (TextView) mentionView
								.findViewById(R.id.tagged_friend_label);
						Utils.downloadBitmap(subject.getIcon(), mentionImage,
								true);
						mentionLabel.setText(subject.getName());
						mentionView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mContext.startActivity(ActivityIntentRouter
										.getIntent(mContext, subject
												.getInternalUri()));
							}

						});
						mentionViews.add(mentionView);
					}
				}
				RoundedListDialog.show(mContext, mentionViews);
			} catch (NullPointerException e) {
				LkLog.e("MentionClickableSpan", e.getMessage(), e);
			}
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
		// The typeface is created on the first draw and reused on later redraws.
		if (mTypeface == null)
			mTypeface = Typeface.create(Typeface.DEFAULT, mStyle);
		ds.setTypeface(mTypeface);
		// The pressed flag only changes the color on the next redraw, because nothing here
		// invalidates the view.
		ds.setColor(mIsPressed ? mPressedColor : mColor);
		// Clearing bgColor removes any background highlight the paint carried over from the base
		// draw state.
		ds.bgColor = 0;
	}

	public void setPressed(boolean isSelected) {
		mIsPressed = isSelected;
	}
}
