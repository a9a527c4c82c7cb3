/*
 * Holds one video record mapped to and from JSON by the google-http-client @Key annotation, where
 * each annotated field's name is its JSON key, so renaming a field changes the wire format. Nested
 * objects such as the organization, the image URLs and the per-device VideoUrl are parsed into
 * their own typed objects. The getters and setters only read and write these fields and do no
 * checking.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class Video {
	@Key
	private Integer id;
	@Key
	private Organization organization;
	@Key
	private String title;
	@Key
	private String display_text;
	@Key
	private String display_url;
	@Key
	private String description;
	@Key
	private Integer points_awarded;
	/**
	 * Boolean and Integer wrappers such as this one stay null when the key is missing from the
	 * JSON, so callers must check for null before unboxing.
	 */
	@Key
	private Boolean high_fived_by_me;
	@Key
	private Integer high_fives_count;
	@Key
	private Boolean redeemed_by_me;
	@Key
	private Boolean redeemable;

	@Key
	private ImageUrl image_urls;
	@Key
	private VideoUrl video_urls;

	/**
	 * The empty constructor gives the parser an instance it can fill field by field.
	 */
	public Video() {
	}
	
	/**
	 * Builds a stub with only the id set; the int is boxed into the Integer field and every other
	 * field stays null.
	 */
	public Video(int id) {
		this.id = id;
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Organization getOrganization() {
		return organization;
	}
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDisplayText() {
		return display_text;
	}
	public void setDisplayText(String displayText) {
		this.display_text = displayText;
	}
	public String getDisplayUrl() {
		return display_url;
	}
	public void setDisplayUrl(String displayUrl) {
		this.display_url = displayUrl;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Integer getPointsAwarded() {
		return points_awarded;
	}
	public void setPointsAwarded(Integer pointsAwarded) {
		this.points_awarded = pointsAwarded;
	}
	public Boolean getHighFivedByMe() {
		return high_fived_by_me;
	}
	public void setHighFivedByMe(Boolean highFivedByMe) {
		this.high_fived_by_me = highFivedByMe;
	}
	public Integer getHighFivesCount() {
		return high_fives_count;
	}
	public void setHighFivesCount(Integer highFivesCount) {
		this.high_fives_count = highFivesCount;
	}
	public Boolean getRedeemedByMe() {
		return redeemed_by_me;
	}
	public void setRedeemedByMe(Boolean redeemedByMe) {
		this.redeemed_by_me = redeemedByMe;
	}
	public Boolean getRedeemable() {
		return redeemable;
	}
	public void setRedeemable(Boolean redeemable) {
		this.redeemable = redeemable;
	}
	public ImageUrl getImageUrl() {
		return image_urls;
	}
	public void setImageUrl(ImageUrl imageUrl) {
		this.image_urls = imageUrl;
	}
	public VideoUrl getVideoUrl() {
		return video_urls;
	}
	public void setVideoUrl(VideoUrl videoUrl) {
		this.video_urls = videoUrl;
	}
	/**
	 * Holds one video URL for each form factor, read from the phone, tablet and web keys of the
	 * nested video_urls object; a key missing from the JSON leaves its field null.
	 */
	public static class VideoUrl {
		@Key
		private String phone;
		@Key
		private String tablet;
		@Key
		private String web;
		public String getPhone() {
			return phone;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		public String getTablet() {
			return tablet;
		}
		public void setTablet(String tablet) {
			this.tablet = tablet;
		}
		public String getWeb() {
			return web;
		}
		public void setWeb(String web) {
			this.web = web;
		}
	}
	
}
