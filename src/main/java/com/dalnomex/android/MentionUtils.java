/*
 * Builds clickable mention text for post bodies and reads mention slugs back from an edit field.
 * In getAnnotatedSpannable, annotations with a length become inline spans at their index.
 * Annotations with zero or null length are gathered as "with" mentions and added as a suffix such
 * as " — with A and B" or " — with A and 2 others", with offsets computed by getWithMentionData.
 * Every clickable span is an anonymous MentionClickableSpan that, after its own click handling,
 * starts the intent it was built with, if there is one.
 */
package com.dalnomex.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnomex.android.api.models.PostBase;

import java.util.ArrayList;
import java.util.List;

public class MentionUtils {

	public interface ContentContainer
	{
		String getContent();
	}
	
	public interface MentionContainer extends ContentContainer
	{
		String getContent();
		String getSlug();
	}
	
	public interface MentionSpan extends MentionContainer
	{
		int getSpanStart();
		int getSpanEnd();
	}

	/**
	 * The offsets are positions in the final text, because the caller's offset is added to each
	 * one; the mention2 fields stay 0 when there is only one mention.
	 */
	public static class WithMentionData {
		public int mention1start;
		public int mention1end;
		public int mention2start;
		public int mention2end;
		public String mentionText;
	}

	public static void setMentionSpan(final TextView view, Spannable spanText,
			PostBase.BodyAnnotation anno, int defaultColor) {
	
		String uri;
		// The internal URI is preferred, and the public URI is used only when the internal one is
		// null or empty.
		if (anno.getSubject().getInternalUri() != null
				&& anno.getSubject().getInternalUri().length() > 0)
			uri = anno.getSubject().getInternalUri();
		else
			uri = anno.getSubject().getUri();
	
		Intent link;
		if (anno.getSubject().getType().equals("link")) {
			if (!uri.startsWith("http://") && !uri.startsWith("https://"))
				uri = "http://" + uri;
			link = new Intent("android.intent.action.VIEW", Uri.parse(uri));
		} else {
			link = ActivityIntentRouter.getIntent(view.getContext(), uri);
		}
	
		// The span covers the range from index to index plus length, exclusive at the end; for
		// example, index 5 with length 4 covers positions 5 to 8.
		setMentionSpan(view, spanText, link, anno.getIndex(), anno.getIndex()
				+ anno.getLength(), "link".equals(anno.getSubject().getType()),
				defaultColor);
	}

	public static void setMentionSpan(TextView view, Spannable spanText,
			Intent link, int index, int endIndex, boolean isLink,
			int defaultColor) {
		setMentionSpan(view, spanText, link, null, index, endIndex, isLink,
				defaultColor);
	}

	public static void setOtherMentionSpan(TextView view, Spannable spanText,
			List<PostBase.BodyAnnotation> mentions, int index, int endIndex,
			int defaultColor) {

		setMentionSpan(view, spanText, null, mentions, index, endIndex, false,
				defaultColor);

	}

	private static void setMentionSpan(TextView view, Spannable spanText,
			Intent link, List<PostBase.BodyAnnotation> mentions, int index,
			int endIndex, boolean isLink, int defaultColor) {
		final Intent linkRef = link;
		// Links use fixed blue colors and normal weight, while mentions use the caller's color, a
		// grey pressed color and bold.
		ClickableSpan clickSpan = new MentionClickableSpan(view,
				isLink ? R.color.spire_blue_darker : defaultColor,
				isLink ? R.color.spire_blue_darkest : R.color.grey_9d,
				isLink ? Typeface.NORMAL : Typeface.BOLD, mentions) {

			@Override
			public void onClick(View widget) {
				super.onClick(widget);
				if (linkRef != null) {
					widget.getContext().startActivity(linkRef);
				}
			}
		};
		
		// With INCLUSIVE_EXCLUSIVE, text typed at the span's start joins the span, but text typed
		// at its end does not.
		spanText.setSpan(clickSpan, index, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	}

	public static String getMentionSlugs(EditText mentionField)
	{
		MentionSpan[] spans = mentionField.getText().getSpans(
				0, mentionField.length(),
				MentionSpan.class);

		return getMentionSlugs(spans);
	}
	
	public static String getMentionSlugs(MentionContainer[] spans)
	{
		StringBuilder slugs = new StringBuilder();
		if (spans != null) {
			for (int i = 0; i < spans.length; i++) {
				if (spans[i].getSlug() != null) {
					slugs.append(spans[i].getSlug());
					// add a comma unless it's the last one
					slugs.append((i  < spans.length - 1) ? "," : "");
				}	
			}
		}
		return slugs.toString();
	}
	
	public static <T extends ContentContainer> WithMentionData getWithMentionData(List<T> withMentions, int offset)
	{
		WithMentionData mentionData;
		
		if (withMentions == null || withMentions.size() == 0) {
			mentionData = null;
		} else {
			mentionData = new WithMentionData();
			// Worked example with offset 10 and contents "Ann" and "Bo": the prefix " — with " is
			// 8 characters, so mention1start is 18 and mention1end is 21; " and " makes
			// mention2start 26, and mention2end is 28.
			StringBuilder withMentionText = new StringBuilder(" — with ");
			mentionData.mention1start = withMentionText.length()+offset;
			withMentionText.append(withMentions.get(0).getContent());
			mentionData.mention1end = withMentionText.length()+offset;
			if (withMentions.size() > 1) {
				withMentionText.append(" and ");
				mentionData.mention2start = withMentionText.length()+offset;
				if (withMentions.size() == 2) {
					withMentionText.append(withMentions.get(1).getContent());
					mentionData.mention2end = withMentionText.length()+offset;
				} else {
					// The count leaves out the first mention, so four mentions give "3 others".
					withMentionText.append(String.format("%s others", withMentions.size() - 1));
					mentionData.mention2end = withMentionText.length()+offset;
				}
			} 
			mentionData.mentionText = withMentionText.toString();

		} 
		
		return mentionData;
	}
	
	public static Spannable getAnnotatedSpannable(TextView view, String text, List<PostBase.BodyAnnotation> annotations)
	{
		Spannable bodySpannable;
		if (annotations == null)
			annotations = new ArrayList<PostBase.BodyAnnotation>();
		List<PostBase.BodyAnnotation> withMentionAnnos = new ArrayList<PostBase.BodyAnnotation>();
		for (int j = 0; j < annotations.size(); j++) {
			PostBase.BodyAnnotation anno = annotations.get(j);

			// Annotations with zero or null length have no place in the body text and go to the
			// "with" suffix instead.
			if (anno.getLength() == null || anno.getLength().intValue() == 0) {
				withMentionAnnos.add(anno);
			}
		}

		// The suffix offsets start at the original body length, so the "with" spans fall after the
		// body text.
		int offset = text.length();
		WithMentionData mentionData = getWithMentionData(withMentionAnnos,offset);
		
		if (mentionData != null)
			text += mentionData.mentionText;
		
		bodySpannable = new SpannableString(text + " ");
		// If any exception occurs, it is logged and the spannable is returned with whatever spans
		// were already set.
		try {
			if (annotations != null)
				for (int j = 0; j < annotations.size(); j++) {
					PostBase.BodyAnnotation anno = annotations.get(j);
					if (anno.getLength() != null
							&& anno.getLength().intValue() != 0)
						MentionUtils.setMentionSpan(view, bodySpannable, anno,
								R.color.grey_3f);
				}
			
			// add the with 
			if (withMentionAnnos.size() > 0) {
				ForegroundColorSpan withColorSpan = new ForegroundColorSpan(view.getResources().getColor(R.color.grey_ac));
				// This grey span covers only the " — with " connector, from the end of the body to
				// the first name.
				bodySpannable.setSpan(withColorSpan, offset,mentionData.mention1start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				setMentionSpan(view, bodySpannable,
						ActivityIntentRouter.getIntent(view.getContext(),
								withMentionAnnos.get(0).getSubject()
										.getInternalUri()),
						mentionData.mention1start,
						mentionData.mention1end, false,
						R.color.grey_3f);
				if (withMentionAnnos.size() > 1) {
					ForegroundColorSpan andColorSpan = new ForegroundColorSpan(view.getResources().getColor(R.color.grey_ac));
					bodySpannable.setSpan(andColorSpan, mentionData.mention1end, mentionData.mention2start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}

				if (withMentionAnnos.size() == 2) {
					setMentionSpan(view, bodySpannable,
							ActivityIntentRouter.getIntent(view.getContext(), withMentionAnnos
									.get(1).getSubject().getInternalUri()),
							mentionData.mention2start,
							mentionData.mention2end, false,
							R.color.grey_3f);
				} else if (withMentionAnnos.size() > 2) {
					// With more than two, a single span covers "N others" and receives the whole
					// list, so its dialog shows every mention after the first.
					setOtherMentionSpan(view, bodySpannable, withMentionAnnos,
							mentionData.mention2start,
							mentionData.mention2end, R.color.grey_3f);
				}
			}
		}
		catch(Exception e) {
			LkLog.e("PostsAdapter", "Error: "+e.getMessage(), e);
		}
		
		return bodySpannable;
	}
}
