/*
 * A team model that the Google HTTP client fills from JSON through its @Key fields, and that turns
 * itself back into multipart form parts for upload. Setters for name, privacy level, description,
 * member count and active challenge raise the inherited changed flag, and merge copies each
 * non-null field of a fresher copy into this one. Nested icon, cover and membership objects are
 * merged in place, so observers keep seeing one long-lived instance. Bitmaps, tokens and the
 * joined and complete flags carry no @Key, so JSON parsing leaves them unset. Nested enums map
 * server strings to privacy levels and roles and to localized labels.
 */
package com.dalnomex.android.api.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.dalnomex.android.LkObservable;
import com.dalnomex.android.R;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.PartialHttpContent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class Team extends LkObservable implements MultiPartContents.MultiPartBase {

	// CONSTRUCTOR
	// --------------------------------------------------------------------------
	public Team () {}
	
	/**
	 * Only the id is set; every other field keeps its default, so members_count stays -1 and
	 * mIsDataComplete stays true.
	 */
	public Team(int id) {
		this.id = id;
	}
	
	// MULTIPART BASE
	// --------------------------------------------------------------------------	
	@Override
	public ArrayList<PartialHttpContent> getPartialContents() {
		// Each call builds a new MultiPartContents for the "team" object and calls resetContents
		// before any part is added.
		MultiPartContents mpContents = new MultiPartContents("team");
		mpContents.resetContents();
		
		// Name, privacy level and description are passed even when null; how a null value is sent
		// is up to addTextContent.
		mpContents.addTextContent("name", getName());
		
		mpContents.addTextContent("privacy_level", getPrivacyLevel());
		
		mpContents.addTextContent("description", getDescription());
			
		// An organization id that is null, 0 or negative is left out, so a team with no
		// organization sends no organization_id part.
		if((getOrganizationId() != null) && (getOrganizationId() > 0)) { 
			mpContents.addTextContent("organization_id", getOrganizationId().toString());
		}

		if(getOrganizationLimited() != null){
			mpContents.addTextContent("organization_limited", getOrganizationLimited().toString());
		}
		
		// Icon
		if(getIconBitmap() != null) {
			// A picked bitmap wins over a token: it is compressed in memory to JPEG at quality 70
			// and sent as a file part named icon.jpeg. Only when there is no bitmap is the icon
			// token sent as text, and with neither no icon part is added.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
	        getIconBitmap().compress(Bitmap.CompressFormat.JPEG, 70, bao);
	        mpContents.addImageContent("icon", bao.toByteArray(), "icon.jpeg", "image/jpeg");
		} else if(getIconToken() != null) {
			mpContents.addTextContent("icon", getIconToken());
		}
		
		// Cover
		if(getCoverBitmap() != null) {
			// Same rule as the icon: the bitmap goes as cover.jpeg at quality 70, otherwise the
			// cover token goes as text.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
	        getCoverBitmap().compress(Bitmap.CompressFormat.JPEG, 70, bao);
	        mpContents.addImageContent("cover", bao.toByteArray(), "cover.jpeg", "image/jpeg");
		} else if(getCoverToken() != null) {
			mpContents.addTextContent("cover", getCoverToken());
		}
		
		return mpContents.getContents();
	}
	
	// VARIABLES
	// --------------------------------------------------------------------------
	@Key
	private int id;
	
	@Key
	private String name;

	@Key
	private String privacy_level;
	
	@Key
	private Organization organization;
	
	@Key
	private Integer organization_id;
	
	@Key
	private Boolean organization_limited;
	
	@Key
	private String description;
		
	@Key
	private Icon icon;
	
	@Key
	private Cover cover;
	
	@Key
	private String[] keywords;
	
	@Key
	private Membership my_membership;

	/**
	 * The -1 sentinel lets merge tell a missing count from a real one, so a response without
	 * members_count cannot overwrite a known count.
	 */
	@Key 
	private Integer members_count = -1;
	
	@Key
	private Integer active_challenge_id;
	
	@Key
	private String participant_slug;
	
	@Key
	private String active_challenge_title;
	
	@Key
	private Integer unread_offenses_count;
	
	@Key
	private Integer subteams_count;
	
	@Key
	private Team team;
	
	private String mIconToken;
	private String mCoverToken;
	
	private Bitmap mIconBitmap;
	private Bitmap mCoverBitmap;
	
	/**
	 * Data counts as complete and the user as not joined until a caller sets otherwise.
	 */
	private boolean mIsDataComplete = true;
	private boolean mJoined = false;
		
	// GETTERS & SETTERS
	// --------------------------------------------------------------------------
	
	public boolean hasJoined(){
		return mJoined;
	}
	public void setJoined(boolean isMember){
		mJoined = isMember;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Utils.isEqual guards the flag, so setting the same name again leaves the changed state
		// as it was.
		if(!Utils.isEqual(name, this.name)){
			this.name = name;
			setChanged();
		}
	}
	
	public String getPrivacyLevel() {
		return privacy_level;
	}
	
	public PrivacyLevel getPrivacyLevelEnum() {
		return PrivacyLevel.getLevel(privacy_level);
	}

	public void setPrivacyLevel(String privacy_level) {
		if(!Utils.isEqual(privacy_level, this.privacy_level)){
			this.privacy_level = privacy_level;
			setChanged();
		}
	}
	
	public void setPrivacyLevel(PrivacyLevel level) {
		// Writes the constant in lower case, e.g. INVITE_ONLY becomes "invite_only", which
		// getLevel maps back by upper-casing.
		setPrivacyLevel(level.toString().toLowerCase(Locale.US));
	}
	
	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization org) {
		this.organization = org;
	}
	
	public Integer getOrganizationId() {
		return organization_id;
	}
	public void setOrganizationId(int organization_id) {
		this.organization_id = organization_id;
	}
	
	public Boolean getOrganizationLimited(){
		// A null field reads as false, so this getter does not return null.
		return organization_limited == null ? false : organization_limited;
	}
	public void setOrganizationLimited(boolean organization_limited){
		this.organization_limited = organization_limited;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		if(!Utils.isEqual(description, this.description)){
			this.description = description;
			setChanged();
		}
	}

	/** -1 if the information was not retrieved in the server request */
	public int getMembersCount() {
		return members_count;
	}

	public void setMembersCount(int members_count) {
		if(!Utils.isEqual(members_count, this.members_count)){
			this.members_count = members_count;
			setChanged();
		}
	}

	public Integer getActiveChallengeId() {
		return active_challenge_id;
	}

	public void setActiveChallengeId(Integer active_challenge_id) {
		// Unlike the name and description setters, this raises the changed flag even when the
		// value is the same.
		this.active_challenge_id = active_challenge_id;
		setChanged();
	}

	public String getActiveChallengeTitle() {
		return active_challenge_title;
	}

	public void setActiveChallengeTitle(String active_challenge_title) {
		this.active_challenge_title = active_challenge_title;
		setChanged();
	}	

	public Cover getCover() {
		return cover;
	}

	public void setCover(Cover cover) {
		this.cover = cover;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}	
	
	public Membership getMyMembership() {
		// A membership whose role string is null or unknown maps to Role.UNKNOWN and counts as
		// empty, so it is reported as no membership at all.
		return my_membership != null && my_membership.isEmpty() ? null : my_membership;
	}
	public void setMyMembership(Membership my_membership) {
		this.my_membership = my_membership;
	}
	
	public String getCoverToken() {
		return mCoverToken;
	}
	public void setCoverToken(String coverToken) {
		this.mCoverToken = coverToken;
	}
	
	public String getIconToken() {
		return mIconToken;
	}
	public void setIconToken(String iconToken) {
		this.mIconToken = iconToken;
	}

	public Integer getUnreadOffensesCount() {
		return unread_offenses_count;
	}
	public void setUnreadOffensesCount(Integer unread_offenses_count) {
		this.unread_offenses_count = unread_offenses_count;
	}

	public String getParticipantSlug() {
		return participant_slug;
	}
		
	public Integer getSubteamsCount() {
		// A missing count reads as 0.
		return subteams_count == null ? 0 : subteams_count;
	}

	public void setSubteamsCount(Integer subteams_count) {
		this.subteams_count = subteams_count;
	}

	public Team getTeam() {
		return team;
	}
		
	public Bitmap getIconBitmap() {
		return mIconBitmap;
	}

	public void setIconBitmap(Bitmap iconBitmap) {
		this.mIconBitmap = iconBitmap;
	}

	public Bitmap getCoverBitmap() {
		return mCoverBitmap;
	}

	public void setCoverBitmap(Bitmap coverBitmap) {
		this.mCoverBitmap = coverBitmap;
	}	
	
	public boolean isDataComplete() {
		return mIsDataComplete;
	}
	public void setDataComplete(boolean isDataComplete) {
		this.mIsDataComplete = isDataComplete;
	}
	
	/** Whether the team belongs to a named organization */
	public boolean hasOrganization(){
		// An organization object without a name counts as none.
		return organization != null && organization.getName() != null;
	}
		
	// MERGE
	// --------------------------------------------------------------------------	
	public void merge(Team toMerge){
		// Only values the incoming copy actually has, meaning non-null fields or a members count
		// other than -1, overwrite this one, so a partial server response keeps existing values.
		// Unread offenses, subteams, participant slug and organization are copied without raising
		// the changed flag.
		if(toMerge == null) return;
		
		if(toMerge.getName() != null){ 
			setName(toMerge.getName());
		}
		if(toMerge.getPrivacyLevel() != null){ 
			setPrivacyLevel(toMerge.getPrivacyLevel());
		}		
		if(toMerge.getDescription() != null){ 
			setDescription(toMerge.getDescription());
		}
		if(toMerge.getMembersCount() != -1) { 
			setMembersCount(toMerge.getMembersCount());
		}
		if(toMerge.getActiveChallengeId() != null){ 
			setActiveChallengeId(toMerge.getActiveChallengeId());
		}
		if(toMerge.getActiveChallengeTitle() != null){ 
			setActiveChallengeTitle(toMerge.getActiveChallengeTitle());
		}
		if(toMerge.getUnreadOffensesCount() != null){
			setUnreadOffensesCount(toMerge.getUnreadOffensesCount());
		}
		// Reads the raw field rather than getSubteamsCount, because the getter turns null into 0
		// and an absent count would then overwrite a known one.
		if(toMerge.subteams_count != null){
			setSubteamsCount(toMerge.subteams_count);
		}
		if(toMerge.getParticipantSlug() != null){
			participant_slug = toMerge.getParticipantSlug();
		}
		if(toMerge.getOrganization() != null){
			setOrganization(toMerge.getOrganization());
		}
		// With no local cover, the incoming one is adopted by reference and the team marked
		// changed. Otherwise it is merged in place, and the team is marked changed only when the
		// cover reports a change.
		if(toMerge.getCover() != null){
			if(getCover() == null){
				setCover(toMerge.getCover());
				setChanged();
			} else {
				getCover().merge(toMerge.getCover());
				if(getCover().hasChanged()) setChanged();
			}
		}
		if(toMerge.getIcon() != null){
			if(getIcon() == null){
				setIcon(toMerge.getIcon());
				setChanged();
			} else {
				getIcon().merge(toMerge.getIcon());
				if(getIcon().hasChanged()) setChanged();
			}
		}
		// getMyMembership treats an UNKNOWN-role membership as null on both sides, so an empty
		// incoming membership is ignored and an empty local one is replaced outright.
		if(toMerge.getMyMembership() != null){
			if(getMyMembership() == null){
				setMyMembership(toMerge.getMyMembership());
				setChanged();
			} else {
				getMyMembership().merge(toMerge.getMyMembership());
				if(getMyMembership().hasChanged()) setChanged();
			}
		}
	}	
		
	
	// ENUMERATIONS
	// --------------------------------------------------------------------------
	
	public enum TeamFeed {
		MY_TEAMS,
		SUGGESTED
	}
	
	public enum PrivacyLevel {
		PUBLIC,
		INVITE_ONLY,
		SECRET;
		
		/**
		 * Returns "" when there is no Context. The trailing return is still needed because Java
		 * does not treat a switch over an enum as always returning.
		 */
		public String getFriendlyName(Context c){
			if(c == null) return "";
			switch(this){
				case PUBLIC: return c.getString(R.string.team_public);
				case INVITE_ONLY: return c.getString(R.string.team_invite_only);
				case SECRET: return c.getString(R.string.team_secret);
			}
			return "";
		}
		
		public String getDesc(Context c){
			if(c == null) return "";
			switch(this){
			case PUBLIC: return c.getString(R.string.team_public_desc);
			case INVITE_ONLY: return c.getString(R.string.team_invite_only_desc);
			case SECRET: return c.getString(R.string.team_secret_desc);
		}
		return "";
		}
		
		/**
		 * Matches against constant names after upper-casing with Locale.US, so the device language
		 * does not affect it; e.g. "secret" gives SECRET. Null or any unmatched string falls back
		 * to PUBLIC.
		 */
		public static PrivacyLevel getLevel(String name) {
			if(name != null){
				for(PrivacyLevel type : PrivacyLevel.values()){
					if (type.toString().equals(name.toUpperCase(Locale.US)))
						return type;
				}
			}
			return PUBLIC;
		}
	}
	
	public enum TeamSettingType {
		BROADCASTS,
		NEW_POSTS,
		NEW_MEMBERS,
		TEAM_CHANGES,
		MEMBERSHIP_REQUESTS;

		public String getFriendlyName(Context c) {
			if(c == null) return "";
			switch(this){
			case BROADCASTS: return c.getString(R.string.team_broadcasts);
			case NEW_POSTS: return c.getString(R.string.team_new_posts);
			case NEW_MEMBERS: return c.getString(R.string.team_new_members);
			case TEAM_CHANGES: return c.getString(R.string.team_changes);
			case MEMBERSHIP_REQUESTS: return c.getString(R.string.team_membership_requests);
			}
			return "";
		}
	}
	
	/**
	 * Rank orders roles from UNKNOWN (-1) to AMBASSADOR (7). MEMBER and above are active, and
	 * ADMIN, OWNER and AMBASSADOR carry admin rights.
	 */
	public enum Role {
		UNKNOWN(-1, false, false),
		REMOVED(0, false, false),
		BLOCKED(1, false, false),
		RESIGNED(2, false, false),
		INVITED(3, false, false),
		MEMBER(4, true, false),
		ADMIN(5, true, true),
		OWNER(6, true, true),
		AMBASSADOR(7, true, true);
		
		private Role(int rank, boolean active, boolean admin){
			mRank = rank; mActive = active; mAdmin = admin;
		}
		
		private boolean mActive = true;
		private boolean mAdmin = false;
		private int mRank = -1;
		
		/**
		 * Same lookup as PrivacyLevel.getLevel, but null or unknown values give UNKNOWN, which
		 * Membership.isEmpty treats as no membership.
		 */
		public static Role getRole(String value) {
			if(value != null) {
				for (Role role : Role.values()) {
					if (role.toString().equals(value.toUpperCase(Locale.US))) {
						return role;
					}
				}
			}
			return UNKNOWN;
		}
		
		public int getRank(){
			return mRank;
		}
		
		/** Whether the user role authorizes him to view/interact with the team */
		public boolean isMembershipActive(){
			return mActive;
		}
	
		public boolean isAdmin(){
			return mAdmin;
		}
		
		public boolean isBlocked(){
			// Only REMOVED and BLOCKED count as blocked; RESIGNED and INVITED are inactive but not
			// blocked.
			return this == Role.REMOVED || this == Role.BLOCKED;
		}
	}
	
	// ICON
	// --------------------------------------------------------------------------
	public static class Icon {

		/**
		 * Only setLargeUrl raises this flag; the other URL setters leave it as it was, so
		 * Team.merge sees an icon change only when the large URL differs.
		 */
		private boolean hasChanged = false;
		
		@Key
		private String large_url;
		
		@Key
		private String medium_url;
		
		@Key
		private String small_url;
		
		@Key
		private String mini_url;
	
		public String getLargeUrl() {
			return large_url;
		}
		public void setLargeUrl(String large_url) {
			if(!Utils.isEqual(large_url, this.large_url)){
				this.large_url = large_url;
				hasChanged = true;
			}
		}
	
		public String getMediumUrl() {
			return medium_url;
		}
		public void setMediumUrl(String medium_url) {
			this.medium_url = medium_url;
		}
	
		public String getSmallUrl() {
			return small_url;
		}
		public void setSmallUrl(String small_url) {
			this.small_url = small_url;
		}
	
		public String getMiniUrl() {
			return mini_url;
		}
		public void setMiniUrl(String mini_url) {
			this.mini_url = mini_url;
		}
		
		// MERGE
		public void merge(Icon toMerge){
			// Copies each non-null URL from the incoming icon and keeps the local one otherwise.
			if(toMerge == null) return;
			
			if(toMerge.getLargeUrl() != null) setLargeUrl(toMerge.getLargeUrl());
			if(toMerge.getMediumUrl() != null) setMediumUrl(toMerge.getMediumUrl());
			if(toMerge.getSmallUrl() != null) setSmallUrl(toMerge.getSmallUrl());
			if(toMerge.getMiniUrl() != null) setMiniUrl(toMerge.getMiniUrl());
		}
		
		public boolean hasChanged(){
			return hasChanged;
		}
	}
	
	// MEMBERSHIP
	// --------------------------------------------------------------------------
	public static class Membership {

		/**
		 * Raised on a real change by setRole, setUnreadCount and setUndecidedIncidentsCount;
		 * Team.merge reads it to decide whether the team itself changed.
		 */
		private boolean mHasChanged = false;
		
		@Key
		private Integer unread_count;
	
		@Key
		private Integer undecided_incidents_count;
		
		@Key
		private DateTime created_at;
		
		@Key("role")
		private String role;
		
		@Key
		private TeamSettings settings;
		
		public Membership(){}
		
		// GETTERS & SETTERS
		public Role getRole() {
			// Parses the raw string on every call; merge copies the raw string through
			// getRoleString so the stored value is kept as sent.
			return Role.getRole(role);
		}
		private String getRoleString() {
			return role;
		}
		public void setRole(String role){
			if(!Utils.isEqual(role, this.role)){
				this.role = role;
				mHasChanged = true;
			}
		}
	
		public Integer getUnreadCount() {
			return unread_count;
		}
		public void setUnreadCount(Integer unread_count){
			if(!Utils.isEqual(unread_count, this.unread_count)){
				this.unread_count = unread_count;
				mHasChanged = true;
			}
		}
	
		public DateTime getCreatedAt() {
			return created_at;
		}
		public void setCreatedAt(DateTime created_at){
			this.created_at = created_at;
		}
		
		public TeamSettings getSettings(){
			return settings;
		}
		public void setSettings(TeamSettings settings){
			this.settings = settings;
		}
		
		public Integer getUndecidedIncidentsCount(){
			return undecided_incidents_count;
		}
		public void setUndecidedIncidentsCount(int count){
			if(!Utils.isEqual(count, undecided_incidents_count)){
				undecided_incidents_count = count;
				mHasChanged = true;
			}
		}
		
		public boolean hasChanged(){
			return mHasChanged;
		}
		
		// HELPERS
		public boolean hasAdminRights(){
			// False when there is no role string; otherwise compares this role's rank with the
			// ranking of ADMIN in Organization.Membership.Role.
			return role != null && getRole().getRank() >= Organization.Membership.Role.ADMIN.getRanking();
		}
		
		// MERGE
		public void merge(Membership toMerge){
			// Non-null incoming values overwrite local ones. Settings are merged into existing
			// settings or adopted when there are none, and neither settings nor the created date
			// raise mHasChanged.
			if(toMerge == null) return;
			
			if(toMerge.getRole() != null) setRole(toMerge.getRoleString());
			if(toMerge.getUnreadCount() != null) setUnreadCount(toMerge.getUnreadCount());
			if(toMerge.getCreatedAt() != null) setCreatedAt(toMerge.getCreatedAt());
			if(toMerge.getUndecidedIncidentsCount() != null) setUndecidedIncidentsCount(toMerge.getUndecidedIncidentsCount());
			if(toMerge.getSettings() != null) {
				if(getSettings() != null) {
					getSettings().merge(toMerge.getSettings());	
				}else { 
					setSettings(toMerge.getSettings());	
				}
			}
		}
		
		/**
		 * True when the role string is null or is not a known role name.
		 */
		public boolean isEmpty(){
			return getRole() == Role.UNKNOWN;
		}
		
		// TEAM SETTINGS
		// ----------------------------------------------------------------------
		
		public static class TeamSettings {
			/**
			 * Push and email flags for each TeamSettingType category; null means the server sent
			 * no value, and merge then keeps the current one.
			 */
			@Key
			private Boolean push_broadcasts;
			
			@Key
			private Boolean email_broadcasts;
			
			@Key
			private Boolean push_new_posts;
			
			@Key
			private Boolean email_new_posts;
			
			@Key
			private Boolean push_new_members;
			
			@Key
			private Boolean email_new_members;
			
			@Key
			private Boolean push_team_changes;
			
			@Key
			private Boolean email_team_changes;
			
			@Key
			private Boolean push_membership_requests;
			
			@Key
			private Boolean email_membership_requests;			
			
			public Boolean getPushBroadcasts() {
				return push_broadcasts;
			}
			
			public void setPushBroadcasts(Boolean push_broadcasts) {
				this.push_broadcasts = push_broadcasts;
			}
			
			public Boolean getEmailBroadcasts() {
				return email_broadcasts;
			}
			
			public void setEmailBroadcasts(Boolean email_broadcasts) {
				this.email_broadcasts = email_broadcasts;
			}

			public Boolean getPushNewPosts() {
				return push_new_posts;
			}

			public void setPushNewPosts(Boolean push_new_posts) {
				this.push_new_posts = push_new_posts;
			}

			public Boolean getEmailNewPosts() {
				return email_new_posts;
			}

			public void setEmailNewPosts(Boolean email_new_posts) {
				this.email_new_posts = email_new_posts;
			}
			
			public Boolean getPushNewMembers() {
				return push_new_members;
			}

			public void setPushNewMembers(Boolean push_new_members) {
				this.push_new_members = push_new_members;
			}

			public Boolean getEmailNewMembers() {
				return email_new_members;
			}

			public void setEmailNewMembers(Boolean email_new_members) {
				this.email_new_members = email_new_members;
			}
			
			public Boolean getPushTeamChanges() {
				return push_team_changes;
			}

			public void setPushTeamChanges(Boolean push_team_changes) {
				this.push_team_changes = push_team_changes;
			}

			public Boolean getEmailTeamChanges() {
				return email_team_changes;
			}

			public void setEmailTeamChanges(Boolean email_team_changes) {
				this.email_team_changes = email_team_changes;
			}
			
			public Boolean getPushMembershipRequests() {
				return push_membership_requests;
			}

			public void setPushMembershipRequests(Boolean push_membership_requests) {
				this.push_membership_requests = push_membership_requests;
			}

			public Boolean getEmailMembershipRequests() {
				return email_membership_requests;
			}

			public void setEmailMembershipRequests(Boolean email_membership_requests) {
				this.email_membership_requests = email_membership_requests;
			}			
			
			// MERGE
			public void merge(TeamSettings toMerge){
				// Reads toMerge without a null check, so callers must pass a non-null value, as
				// Membership.merge does.
				if(toMerge.getPushBroadcasts() != null) setPushBroadcasts(toMerge.getPushBroadcasts());
				if(toMerge.getEmailBroadcasts() != null) setEmailBroadcasts(toMerge.getEmailBroadcasts());

				if(toMerge.getPushNewPosts() != null) setPushNewPosts(toMerge.getPushNewPosts());
				if(toMerge.getEmailNewPosts() != null) setEmailNewPosts(toMerge.getEmailNewPosts());
				
				if(toMerge.getPushNewMembers() != null) setPushNewMembers(toMerge.getPushNewMembers());
				if(toMerge.getEmailNewMembers() != null) setEmailNewMembers(toMerge.getEmailNewMembers());
				
				if(toMerge.getPushTeamChanges() != null) setPushTeamChanges(toMerge.getPushTeamChanges());
				if(toMerge.getEmailTeamChanges() != null) setEmailTeamChanges(toMerge.getEmailTeamChanges());
				
				if(toMerge.getPushMembershipRequests() != null) setPushMembershipRequests(toMerge.getPushMembershipRequests());
				if(toMerge.getEmailMembershipRequests() != null) setEmailMembershipRequests(toMerge.getEmailMembershipRequests());
			}
		}
	}
}
