/*
 * Holds one activity feed entry, read from JSON through google-http-client @Key fields, and turns
 * its plain sentence into styled text. getSentence wraps each annotated span of the sentence in
 * bold tags, can cut off the leading subject, and parses the result with Html.fromHtml. Each
 * Annotation gives a span's start index and length, and its Subject entries name the linked
 * objects. Errors in this path are logged and yield null rather than being thrown.
 */
package com.dalnomex.android.api.models;

import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.dalnomex.android.LkLog;

import java.util.List;

public class ActivityItem {
	
	@Key
	private List<Annotation> annotations;
	
	@Key
	private String action;
	
	@Key
	private String sentence;
	
	@Key
	private String internal_uri;
	
	@Key
	private String uri;
	
	@Key
	private Integer user_id;
	
	@Key
	private String target_type;
	
	@Key
	private Boolean read;
	
	@Key
	private DateTime date;
	
	@Key
	private String id;
	
	@Key
	private String icon_url;
	
	@Key
	private Integer value;
	
	private Bitmap mActivityItemBitmap;
	
	public String getID() {
		return id;
	}
	
	public Integer getUserId() {
		return user_id;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getTargetType() {
		return target_type;
	}
	
	public DateTime getDate() {
		return date;
	}
	
	public String getIncludedSentence() {
		return sentence;
	}
	
	public List<Annotation> getAnnotations() {
		return annotations;
	}
	
	public Integer getValue() {
		return value;
	}
	
	public Boolean isRead() {
		return read;
	}
	
	public String getIconUrl() {
		return icon_url;
	}
	
	public String getUri() {
		return uri;
	}
	
	public String getInternalUri() {
		return internal_uri;
	}
	
	public String getPrimarySubjectName() {

		String subject = "";
		
		// Any failure, such as null or empty annotations or subjects, is swallowed and the empty
		// string is returned.
		try { subject = annotations.get(0).getSubjects().get(0).getName(); } catch (Exception e) {}
		return subject;
	}
	
	public Spanned getSentence(boolean keepPrimarySubject) {
		
		Spanned spanned = null;
		try {
			String newSentence = getIncludedSentence();
			if (getTargetType() != null && getTargetType().equals("badge")) {
				// A non-breaking space keeps "Level" and the number that follows it on one line.
				newSentence = newSentence.replace("(Level ", "(Level\u00a0");
			}
			
			// Walking backward assumes the annotations are sorted by ascending index. Tags
			// inserted at a later span then never shift the start of an earlier span still to be
			// processed. Example: "Ann liked Bob" with spans (0,3) and (10,3) first becomes "Ann
			// liked <b>Bob</b>", then "<b>Ann</b> liked <b>Bob</b>".
			for (int i = annotations.size()-1; i >= 0; i--) {
				Annotation annotation = annotations.get(i);
				if (keepPrimarySubject || annotation.getIndex() != 0) {
					// embolden!
					
					newSentence = emboldenSubstring(newSentence, annotation.getIndex(), annotation.getLength());
				}
			}
			
			// drop the leading primary subject
			if (!keepPrimarySubject) {
				// annotations.get(0) is taken to be the index-0 span skipped above, so its length
				// still measures the untagged prefix. With the example above, the result is "
				// liked <b>Bob</b>", and the leading space is kept.
				int firstTokenLength = annotations.get(0).getLength();
				newSentence = newSentence.substring(firstTokenLength);
			}
			
			spanned = Html.fromHtml(newSentence);
		} catch (Exception e) {
			LkLog.e("ACTIVITY FEED PARSER", "Error: " + e.getMessage(), e);
		}
		return spanned;
	}
	
	private String emboldenSubstring(String sentence, int start, int length) {
		
		StringBuilder builder = new StringBuilder();
		// The result is prefix + "<b>" + span + "</b>" + suffix. start + length must not exceed
		// the sentence length, or substring throws; getSentence catches that.
		if (start >= 0)
			builder.append(sentence.substring(0, start));
		builder.append("<b>")
			.append(sentence.substring(start, start+length)).append("</b>");
		// When the span reaches the end of the sentence, nothing follows the closing tag.
		if (start+length < sentence.length()) {
			builder.append(sentence.substring(start+length));
		}
		
		return builder.toString();
	}
	
	public static class Annotation {
		
		@Key
		private Integer index;
		
		@Key
		private Integer length;
		
		@Key
		private List<Subject> subjects;
		
		public Integer getIndex() {
			return index;
		}
		
		public Integer getLength() {
			return length;
		}
		
		public List<Subject> getSubjects() {
			return subjects;
		}
		
		public static class Subject {
			
			@Key
			private String name;
			
			@Key
			private String icon;
			
			@Key
			private String uri;
			
			@Key
			private String internal_uri;
			
			public String getName() {
				return name;
			}
			
			public String getIcon() {
				return icon;
			}
			
			public String getUri() {
				return uri;
			}
			
			public String getInternalUri() {
				return internal_uri;
			}
		}
	}
}
