// Stand-in for the app's REST backend: the data it holds (in memory) and the rules that change it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Everything the stand-in holds. Callers (tests, the start command) may add the objects that no
 * endpoint creates through the add* methods, and read what the server holds through the lookups.
 * All access is synchronized on the store.
 */
public class Store {
	/** Points a user may give away per day. */
	public int dailyGivablePoints = 100;
	/** Points one user may give to one author per day (the app enforces the same limit). */
	public int perAuthorDailyPoints = 50;
	/** Teams one user may own. */
	public int maxOwnedTeams = 3;

	public static class Link { public int id; public String provider, externalId; }

	public static class User {
		public int id;
		public String email, password, username, firstName, lastName, profile, gender, birthDate;
		public String city, state, country, profileImageUrl, coverUrl;
		public boolean isPublic = true, moderator, staff;
		public long createdAt;
		public Map<Integer, Long> flags = new LinkedHashMap<>();
		public Map<String, Integer> prefs = new LinkedHashMap<>();
		public List<Link> links = new ArrayList<>();
		public long tilesSeenAt;
		public String fullName() { return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim(); }
		public Link link(String provider) { for (Link l : links) if (l.provider.equals(provider)) return l; return null; }
	}

	public static class Post {
		public int id, authorId, teamId, challengeId, recipientId;
		public String type, body, visibility, mediaUrl, badgeSlug;
		public JsonObject attachment;
		public JsonArray mentions = new JsonArray();
		public long createdAt;
		public boolean hidden;
		public Map<Integer, Long> highFives = new LinkedHashMap<>();
		public Map<Integer, Long> flags = new LinkedHashMap<>();
	}

	public static class Comment {
		public int id, postId, authorId;
		public String body;
		public JsonArray mentions = new JsonArray();
		public long createdAt;
		public boolean hidden;
		public Map<Integer, Long> highFives = new LinkedHashMap<>();
		public Map<Integer, Long> flags = new LinkedHashMap<>();
	}

	/** Points moving to a user: from another user (a reward on a post) or from the system (fromId 0). */
	public static class PointEvent { public int fromId, toId, amount, postId; public long time; }

	public static class Member { public String role; public long createdAt; public int unread; public JsonObject settings = new JsonObject(); }

	public static class Team {
		public int id, orgId, parentId, ownerId;
		public String name, privacy = "public", description, iconUrl, coverUrl;
		public boolean orgLimited;
		public long createdAt;
		public List<String> keywords = new ArrayList<>();
		public Map<Integer, Member> members = new LinkedHashMap<>();
		public String role(int userId) { Member m = members.get(userId); return m == null ? null : m.role; }
		public boolean isActive(int userId) { return isActiveRole(role(userId)); }
		public boolean isAdmin(int userId) { String r = role(userId); return "owner".equals(r) || "admin".equals(r) || "ambassador".equals(r); }
	}

	public static class Challenge {
		public int id, creatorId, orgId;
		public String title, description, scoreType = "overall", visibility = "participants";
		public List<String> participants = new ArrayList<>();
		public Long start, end;
		public boolean archived;
		public long createdAt;
		public String state(long now) {
			if (archived || (end != null && end < now)) return "archived";
			if (start != null && start > now) return "scheduled";
			return "active";
		}
	}

	public static class OrgMember { public String role; public boolean subscribed, notifyRewards = true, notifyVideos = true; public long createdAt; }

	public static class Organization {
		public int id;
		public String slug, name, logoUrl, profile, link, facebookUsername, twitterUsername, youtubeUsername, pinterestUsername;
		public long createdAt;
		public Map<Integer, OrgMember> members = new LinkedHashMap<>();
		public String role(int userId) { OrgMember m = members.get(userId); return m == null ? null : m.role; }
		public boolean isActive(int userId) { return isActiveRole(role(userId)); }
	}

	public static class Redemption { public String code, link; public long redeemedAt, expiresAt; }

	public static class Reward {
		public int id, orgId, pointValue;
		public String title, description, instructions, terms, imageUrl;
		public boolean orgLimited;
		public Set<Integer> highFives = new LinkedHashSet<>();
		public Map<Integer, List<Redemption>> redemptions = new LinkedHashMap<>();
	}

	public static class Video {
		public int id, orgId, pointsAwarded;
		public String title, description, displayText, displayUrl, imageUrl, videoUrl;
		public Set<Integer> highFives = new LinkedHashSet<>(), watched = new LinkedHashSet<>(), redeemed = new LinkedHashSet<>();
	}

	public static class Tile { public int id, orgId, presentableId; public String type; public boolean highlighted; public long createdAt; }

	public static class BadgeDef { public String slug, title, description, achievement, imageUrl; public int maxLevel = 1; }

	public static class BadgeAward { public int userId, level; public String slug; public long awardedAt; }

	public static class Grant { public String title, type, terms, imageUrl; public int points, orgId, teamId; }

	public static class PinRedemption { public int userId; public String pin, state; }

	public static class StockMedia { public int id; public String category, name, token, imageUrl; }

	public static class Upload { public String token, category, url; public int userId; }

	public static class Image { public byte[] data; public String contentType; }

	public static class Activity {
		public int id, userId, actorId, value;
		public String action, targetType, sentence, internalUri, iconUrl;
		public JsonArray annotations = new JsonArray();
		public boolean read;
		public long date;
	}

	public static class ModerationAction { public String action, label; public int moderatorId; public long createdAt; }

	/** A pending social sign-in, waiting for a sign-up that sends back its token. */
	public static class Pending { public String provider, externalId; }

	/** A Twitter identity (for the OAuth stand-in). */
	public static class TwitterIdentity { public String id, screenName, firstName, lastName; }

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<String, Integer> tokens = new HashMap<>();
	public final Map<String, Pending> pending = new HashMap<>();
	public final Map<Integer, Post> posts = new LinkedHashMap<>();
	public final Map<Integer, Comment> comments = new LinkedHashMap<>();
	public final List<PointEvent> points = new ArrayList<>();
	public final Map<String, String> follows = new HashMap<>(); // "a>b" -> confirmed | pending | blocked
	public final Map<Integer, Team> teams = new LinkedHashMap<>();
	public final Map<Integer, Challenge> challenges = new LinkedHashMap<>();
	public final Map<Integer, Organization> orgs = new LinkedHashMap<>();
	public final Map<Integer, Reward> rewards = new LinkedHashMap<>();
	public final Map<Integer, Video> videos = new LinkedHashMap<>();
	public final Map<Integer, Tile> tiles = new LinkedHashMap<>();
	public final Map<String, BadgeDef> badges = new LinkedHashMap<>();
	public final List<BadgeAward> badgeAwards = new ArrayList<>();
	public final Map<String, List<Grant>> pins = new LinkedHashMap<>();
	public final List<PinRedemption> pinRedemptions = new ArrayList<>();
	public final Map<Integer, StockMedia> stockMedia = new LinkedHashMap<>();
	public final Map<String, Upload> uploads = new HashMap<>();
	public final Map<Integer, Image> images = new HashMap<>();
	public final Map<Integer, Activity> activities = new LinkedHashMap<>();
	public final Map<String, List<ModerationAction>> moderation = new HashMap<>(); // "post:1" / "post_comment:2" / "user:3"
	public final List<String> passwordResets = new ArrayList<>();
	public final Map<String, TwitterIdentity> twitterIdentities = new HashMap<>(); // by id
	private final Map<String, Integer> ids = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	static boolean isActiveRole(String r) { return "member".equals(r) || "admin".equals(r) || "owner".equals(r) || "ambassador".equals(r); }

	synchronized int nextId(String kind) { int n = ids.getOrDefault(kind, 0) + 1; ids.put(kind, n); return n; }

	synchronized String randomToken(int len) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	static long now() { return System.currentTimeMillis(); }

	// ---------------------------------------------------------------- seed objects (public API)

	/** Stores an image and returns its path relative to the server root, e.g. "images/3.jpg". */
	public synchronized String addImage(byte[] data, String contentType) {
		Image img = new Image();
		img.data = data;
		img.contentType = contentType == null ? "image/jpeg" : contentType;
		int id = nextId("image");
		images.put(id, img);
		return "images/" + id + (img.contentType.contains("png") ? ".png" : ".jpg");
	}

	public synchronized Organization addOrganization(String name, String slug, String profile, String logoUrl) {
		Organization o = new Organization();
		o.id = nextId("org");
		o.name = name;
		o.slug = slug != null ? slug : name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
		o.profile = profile;
		o.logoUrl = logoUrl;
		o.createdAt = now();
		orgs.put(o.id, o);
		return o;
	}

	/** role: owner, admin, member, ambassador, invited. */
	public synchronized void addOrgMember(int orgId, int userId, String role) {
		OrgMember m = new OrgMember();
		m.role = role;
		m.createdAt = now();
		orgs.get(orgId).members.put(userId, m);
	}

	public synchronized Reward addReward(int orgId, String title, String description, int pointValue, String imageUrl) {
		Reward r = new Reward();
		r.id = nextId("reward");
		r.orgId = orgId;
		r.title = title;
		r.description = description;
		r.pointValue = pointValue;
		r.imageUrl = imageUrl;
		rewards.put(r.id, r);
		return r;
	}

	public synchronized Video addVideo(int orgId, String title, String description, int pointsAwarded, String videoUrl, String imageUrl) {
		Video v = new Video();
		v.id = nextId("video");
		v.orgId = orgId;
		v.title = title;
		v.description = description;
		v.pointsAwarded = pointsAwarded;
		v.videoUrl = videoUrl;
		v.imageUrl = imageUrl;
		videos.put(v.id, v);
		return v;
	}

	/** type: "reward" or "video"; presentableId: the reward's or video's id. */
	public synchronized Tile addTile(int orgId, String type, int presentableId, boolean highlighted) {
		Tile t = new Tile();
		t.id = nextId("tile");
		t.orgId = orgId;
		t.type = type;
		t.presentableId = presentableId;
		t.highlighted = highlighted;
		t.createdAt = now();
		tiles.put(t.id, t);
		return t;
	}

	public synchronized BadgeDef addBadge(String slug, String title, String description, String achievement, String imageUrl, int maxLevel) {
		BadgeDef b = new BadgeDef();
		b.slug = slug;
		b.title = title;
		b.description = description;
		b.achievement = achievement;
		b.imageUrl = imageUrl;
		b.maxLevel = Math.max(1, maxLevel);
		badges.put(slug, b);
		return b;
	}

	/** Gives a badge (or raises its level) and tells the user through an activity. */
	public synchronized BadgeAward awardBadge(int userId, String slug, int level) {
		BadgeAward a = badgeAward(userId, slug);
		if (a == null) {
			a = new BadgeAward();
			a.userId = userId;
			a.slug = slug;
			badgeAwards.add(a);
		}
		a.level = level;
		a.awardedAt = now();
		BadgeDef def = badges.get(slug);
		String title = def != null ? def.title : slug;
		Activity act = addActivity(userId, 0, "earn", "badge", "You earned the " + title + " badge.", "users/" + userId + "/badges/" + slug, 0);
		// the badge is the sentence's subject and its picture the item's icon
		act.iconUrl = def != null && def.imageUrl != null ? def.imageUrl : "images/missing/badge.jpg";
		JsonObject subject = new JsonObject();
		subject.addProperty("name", title);
		subject.addProperty("internal_uri", "dalnomex://users/" + userId + "/badges/" + slug);
		JsonArray subjects = new JsonArray();
		subjects.add(subject);
		JsonObject ann = new JsonObject();
		ann.addProperty("index", act.sentence.indexOf(title));
		ann.addProperty("length", title.length());
		ann.add("subjects", subjects);
		act.annotations.add(ann);
		return a;
	}

	public synchronized StockMedia addStockMedia(String category, String name, String imageUrl) {
		StockMedia s = new StockMedia();
		s.id = nextId("stock");
		s.category = category;
		s.name = name;
		s.imageUrl = imageUrl;
		s.token = "stock-" + s.id + "-" + randomToken(8);
		stockMedia.put(s.id, s);
		return s;
	}

	public static Grant grant(String title, String type, String terms, String imageUrl, int points, int orgId, int teamId) {
		Grant g = new Grant();
		g.title = title; g.type = type; g.terms = terms; g.imageUrl = imageUrl; g.points = points; g.orgId = orgId; g.teamId = teamId;
		return g;
	}

	/** A PIN code; accepting it applies each grant: points, organization membership (orgId), team membership (teamId). */
	public synchronized void addPin(String pin, Grant... grants) {
		pins.put(pin, new ArrayList<>(List.of(grants)));
	}

	public synchronized Team addSubteam(int parentTeamId, String name, int... memberIds) {
		Team parent = teams.get(parentTeamId);
		Team t = new Team();
		t.id = nextId("team");
		t.parentId = parentTeamId;
		t.orgId = parent != null ? parent.orgId : 0;
		t.name = name;
		t.privacy = parent != null ? parent.privacy : "public";
		t.createdAt = now();
		for (int uid : memberIds) {
			Member m = new Member();
			m.role = "member";
			m.createdAt = now();
			t.members.put(uid, m);
		}
		teams.put(t.id, t);
		return t;
	}

	public synchronized void setModerator(int userId, boolean moderator) { users.get(userId).moderator = moderator; }

	/** Marks a user as a member of the app's own staff (the staff circle; developer options). */
	public synchronized void setStaff(int userId, boolean staff) { users.get(userId).staff = staff; }

	/** A user's profile flagged by another user: an offense on the user that moderators see (no endpoint flags a user). */
	public synchronized void flagUser(int userId, int byUserId) { users.get(userId).flags.put(byUserId, now()); }

	/** Points from the system (fromId 0), e.g. for tests that need a user able to create teams. */
	public synchronized void addPoints(int userId, int amount) { addPointEvent(0, userId, amount, 0); }

	// ---------------------------------------------------------------- lookups (public API)

	public synchronized User findUserByEmail(String email) {
		for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	public synchronized User getUser(int id) { return users.get(id); }

	public synchronized List<Post> listPosts() { return new ArrayList<>(posts.values()); }

	public synchronized List<Comment> listComments() { return new ArrayList<>(comments.values()); }

	public synchronized List<Team> listTeams() { return new ArrayList<>(teams.values()); }

	public synchronized List<Activity> listActivities(int userId) {
		List<Activity> l = new ArrayList<>();
		for (Activity a : activities.values()) if (a.userId == userId) l.add(a);
		return l;
	}

	/** Adds an account as a sign-up would, and returns its new access token. */
	public synchronized String addUser(String email, String password, String firstName, String lastName) {
		User u = new User();
		u.id = nextId("user");
		u.createdAt = now();
		u.email = email;
		u.password = password;
		u.username = email.substring(0, email.indexOf('@'));
		u.firstName = firstName;
		u.lastName = lastName;
		users.put(u.id, u);
		return issueToken(u);
	}

	/** The access token last issued to a user, or null. */
	public synchronized String tokenOf(int userId) {
		String t = null;
		for (Map.Entry<String, Integer> e : tokens.entrySet()) if (e.getValue() == userId) t = e.getKey();
		return t;
	}

	// ---------------------------------------------------------------- rules used by the server

	String issueToken(User u) {
		String t = randomToken(32);
		tokens.put(t, u.id);
		return t;
	}

	User userByLink(String provider, String externalId) {
		for (User u : users.values()) {
			Link l = u.link(provider);
			if (l != null && l.externalId.equals(externalId)) return u;
		}
		return null;
	}

	public Link addLink(User u, String provider, String externalId) {
		Link l = new Link();
		l.id = nextId("link");
		l.provider = provider;
		l.externalId = externalId;
		u.links.removeIf(x -> x.provider.equals(provider));
		u.links.add(l);
		return l;
	}

	String follow(int a, int b) { return follows.get(a + ">" + b); }

	void setFollow(int a, int b, String status) { if (status == null) follows.remove(a + ">" + b); else follows.put(a + ">" + b, status); }

	boolean followsConfirmed(int a, int b) { return "confirmed".equals(follow(a, b)); }

	List<Integer> followingOf(int a) {
		List<Integer> l = new ArrayList<>();
		for (User u : users.values()) if (followsConfirmed(a, u.id)) l.add(u.id);
		return l;
	}

	List<Integer> followersOf(int b) {
		List<Integer> l = new ArrayList<>();
		for (User u : users.values()) if (followsConfirmed(u.id, b)) l.add(u.id);
		return l;
	}

	void addPointEvent(int from, int to, int amount, int postId) {
		PointEvent e = new PointEvent();
		e.fromId = from; e.toId = to; e.amount = amount; e.postId = postId; e.time = now();
		points.add(e);
	}

	static long startOfDay(long t) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static long startOfWeek(long t) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(startOfDay(t));
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		if (c.getTimeInMillis() > t) c.add(Calendar.DAY_OF_MONTH, -7);
		return c.getTimeInMillis();
	}

	static long startOfMonth(long t) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(startOfDay(t));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/**
	 * Sum of points received by {@code to} (from {@code from} when >= 0) since {@code since}; with
	 * no {@code from}, a giver's own credit of half of each gift counts too, as the app adds it.
	 */
	int received(int to, int from, long since) {
		int sum = 0;
		for (PointEvent e : points) {
			if (e.toId == to && (from < 0 || e.fromId == from) && e.time >= since) sum += e.amount;
			if (from < 0 && e.fromId == to && e.time >= since) sum += e.amount / 2;
		}
		return sum;
	}

	int given(int from, long since) {
		int sum = 0;
		for (PointEvent e : points) if (e.fromId == from && e.time >= since) sum += e.amount;
		return sum;
	}

	int spent(int userId) {
		int sum = 0;
		for (Reward r : rewards.values()) sum += r.pointValue * r.redemptions.getOrDefault(userId, List.of()).size();
		return sum;
	}

	int unredeemed(int userId) { return received(userId, -1, 0) - spent(userId); }

	BadgeAward badgeAward(int userId, String slug) {
		for (BadgeAward a : badgeAwards) if (a.userId == userId && a.slug.equals(slug)) return a;
		return null;
	}

	Activity addActivity(int userId, int actorId, String action, String targetType, String sentence, String internalPath, int value) {
		Activity a = new Activity();
		a.id = nextId("activity");
		a.userId = userId;
		a.actorId = actorId;
		a.action = action;
		a.targetType = targetType;
		a.sentence = sentence;
		a.internalUri = internalPath;
		a.value = value;
		a.date = now();
		User actor = users.get(actorId);
		if (actor != null && sentence.startsWith(actor.fullName())) {
			JsonObject ann = new JsonObject();
			ann.addProperty("index", 0);
			ann.addProperty("length", actor.fullName().length());
			JsonArray subjects = new JsonArray();
			JsonObject s = new JsonObject();
			s.addProperty("name", actor.fullName());
			s.addProperty("internal_uri", "dalnomex://users/" + actor.id);
			subjects.add(s);
			ann.add("subjects", subjects);
			a.annotations.add(ann);
		}
		activities.put(a.id, a);
		return a;
	}

	/** Users taking part in a challenge: members named directly plus active members of named teams/subteams. */
	Set<Integer> challengeMembers(Challenge c) {
		Set<Integer> s = new LinkedHashSet<>();
		for (String slug : c.participants) {
			if (slug.startsWith("user-")) {
				Integer id = parseId(slug.substring(5));
				if (id != null && users.containsKey(id)) s.add(id);
			} else {
				Team t = teamBySlug(slug);
				if (t != null) for (Map.Entry<Integer, Member> e : t.members.entrySet()) if (isActiveRole(e.getValue().role)) s.add(e.getKey());
			}
		}
		return s;
	}

	Team teamBySlug(String slug) {
		Integer id = null;
		if (slug.startsWith("team-")) id = parseId(slug.substring(5));
		else if (slug.startsWith("subteam-")) id = parseId(slug.substring(8));
		return id == null ? null : teams.get(id);
	}

	static Integer parseId(String s) {
		try { return Integer.valueOf(s.trim()); } catch (Exception e) { return null; }
	}
}
