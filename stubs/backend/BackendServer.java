// Stand-in for the app's REST backend (and, through TwitterOAuth, for Twitter's OAuth endpoints):
// a small HTTP server on loopback that answers from the data it holds in memory.
package backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import backend.Store.*;

/**
 * Serves the API under "/" (paths relative to the app's API root), uploaded images (and a default
 * picture for "missing/…") under "/images/", and the Twitter OAuth stand-in under "/twitter/".
 */
public class BackendServer {
	private final HttpServer server;
	private final Store store = new Store();
	private final TwitterOAuth twitter = new TwitterOAuth(store);

	private BackendServer(HttpServer server) { this.server = server; }

	public static BackendServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		BackendServer s = new BackendServer(http);
		http.createContext("/", s::exchange);
		http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; }));
		http.start();
		return s;
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public Store getStore() { return store; }

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		BackendServer s = start(port);
		System.out.println("Backend stand-in listening on http://localhost:" + s.getPort() + "/");
	}

	// ---------------------------------------------------------------- HTTP plumbing

	static class ApiError extends RuntimeException {
		final int status;
		final JsonObject validation;
		ApiError(int status, String message) { this(status, message, null); }
		ApiError(int status, String message, JsonObject validation) { super(message); this.status = status; this.validation = validation; }
	}

	static ApiError invalid(Map<String, String> errors) {
		JsonObject v = new JsonObject();
		for (Map.Entry<String, String> e : errors.entrySet()) { JsonArray a = new JsonArray(); a.add(e.getValue()); v.add(e.getKey(), a); }
		String first = errors.entrySet().iterator().next().getKey().replace('_', ' ') + " " + errors.values().iterator().next();
		return new ApiError(422, "Validation failed: " + first, v);
	}

	/** One request: its path segments, query, body (JSON, or multipart turned into the same shape), caller. */
	static class Ctx {
		String method, path, base;
		String[] seg, a = new String[0];
		Map<String, String> q = new LinkedHashMap<>();
		JsonObject body = new JsonObject();
		boolean hasBody;
		User me;
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("^/|/$", "");
			if (path.startsWith("twitter/")) { twitter.handle(ex, path.substring(8)); return; }
			if (path.startsWith("images/") && ex.getRequestMethod().equals("GET")) { serveImage(ex, path.substring(7)); return; }
			Ctx c = new Ctx();
			c.method = ex.getRequestMethod().toUpperCase();
			c.path = path;
			c.seg = path.isEmpty() ? new String[0] : path.split("/");
			for (int i = 0; i < c.seg.length; i++) c.seg[i] = decode(c.seg[i]);
			String host = ex.getRequestHeaders().getFirst("Host");
			c.base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
			c.q = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] raw = readAll(ex.getRequestBody());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			int status = 200;
			JsonObject out, preview = null;
			ApiError previewError = null;
			if (c.method.equals("POST") && path.equals("posts/parse_attachment")) { // fetched outside the lock: the link may point back here
				try { preview = Attachments.parse(s(JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject(), "url")); }
				catch (ApiError e) { previewError = e; } catch (RuntimeException e) { previewError = invalid(Map.of("url", "can't be blank")); }
			}
			synchronized (store) {
				try {
					readBody(c, raw, ct);
					String auth = ex.getRequestHeaders().getFirst("Authorization");
					if (auth != null && auth.startsWith("OAuth2 ")) {
						Integer uid = store.tokens.get(auth.substring(7).trim());
						if (uid != null) c.me = store.users.get(uid);
					}
					boolean open = path.startsWith("oauth/") || (c.method.equals("POST") && (path.equals("users") || path.equals("users/reset_password")));
					if (!open && c.me == null) throw new ApiError(401, "Invalid or missing access token");
					if (preview != null || previewError != null) {
						if (previewError != null) throw previewError;
						out = obj("attachment", preview);
					} else out = route(c);
					if (out == null) throw new ApiError(404, "No route for " + c.method + " " + path);
				} catch (ApiError e) {
					status = e.status;
					out = new JsonObject();
					JsonObject err = new JsonObject();
					err.addProperty("code", e.status);
					err.addProperty("message", e.getMessage());
					if (e.validation != null) err.add("validation", e.validation);
					out.add("error", err);
				}
				JsonObject meta = out.has("meta") ? out.getAsJsonObject("meta") : new JsonObject();
				meta.addProperty("status", status);
				meta.addProperty("resource", c.seg.length > 0 ? c.seg[c.seg.length > 1 && c.seg[0].equals("me") ? 1 : 0] : "");
				if (c.me != null) meta.addProperty("me_id", c.me.id);
				// completed_in is always the fixed value 0.001 here, whatever the request actually
				// took.
				meta.addProperty("completed_in", 0.001);
				out.add("meta", meta);
			}
			send(ex, status, "application/json; charset=UTF-8", new GsonBuilder().disableHtmlEscaping().create().toJson(out).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			JsonObject err = new JsonObject();
			JsonObject inner = new JsonObject();
			inner.addProperty("code", 400);
			inner.addProperty("message", "Bad request: " + e);
			err.add("error", inner);
			send(ex, 400, "application/json; charset=UTF-8", err.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A stand-in is started per test on the same port: a connection kept alive to a stopped one
		// would fail the next request that the client may not resend (a PUT with a body).
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	static String decode(String s) {
		try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return s; }
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null) return q;
		for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			try { q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8")); } catch (Exception e) { q.put(k, v); }
		}
		return q;
	}

	/** JSON bodies are parsed as they are; multipart names like user[location[city]] become nested objects. */
	private void readBody(Ctx c, byte[] raw, String ct) {
		if (raw.length == 0) return;
		if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
			for (Multipart.Part p : Multipart.parse(raw, Multipart.boundary(ct))) {
				String[] keys = p.name.replace("]", "").split("\\[");
				JsonObject o = c.body;
				for (int i = 0; i < keys.length - 1; i++) {
					if (!o.has(keys[i]) || !o.get(keys[i]).isJsonObject()) o.add(keys[i], new JsonObject());
					o = o.getAsJsonObject(keys[i]);
				}
				if (p.filename != null) {
					JsonObject file = new JsonObject();
					file.addProperty("_file", store.addImage(p.data, p.contentType));
					o.add(keys[keys.length - 1], file);
				} else {
					o.addProperty(keys[keys.length - 1], p.text());
				}
			}
			c.hasBody = true;
		} else {
			String text = new String(raw, StandardCharsets.UTF_8).trim();
			if (text.isEmpty()) return;
			JsonElement e = JsonParser.parseString(text);
			if (e.isJsonObject()) { c.body = e.getAsJsonObject(); c.hasBody = true; }
		}
	}

	/** The default picture behind "images/missing/…" (a profile, cover, badge… that was never set): one grey pixel. */
	static final byte[] MISSING_PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOYOXMmAAOaAcwPZWQaAAAAAElFTkSuQmCC");

	private void serveImage(HttpExchange ex, String name) throws IOException {
		if (name.startsWith("missing/")) { send(ex, 200, "image/png", MISSING_PNG); ex.close(); return; }
		Integer id = Store.parseId(name.replaceAll("\\..*$", ""));
		Image img;
		synchronized (store) { img = id == null ? null : store.images.get(id); }
		if (img == null) { send(ex, 404, "text/plain", "no such image".getBytes()); ex.close(); return; }
		send(ex, 200, img.contentType, img.data);
		ex.close();
	}

	// ---------------------------------------------------------------- small JSON helpers

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static void put(JsonObject o, String k, Object v) {
		if (v == null) return;
		if (v instanceof JsonElement) o.add(k, (JsonElement) v);
		else if (v instanceof String) o.addProperty(k, (String) v);
		else if (v instanceof Number) o.addProperty(k, (Number) v);
		else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
		else o.addProperty(k, v.toString());
	}

	static JsonObject o(JsonObject j, String k) { return j != null && j.has(k) && j.get(k).isJsonObject() ? j.getAsJsonObject(k) : null; }

	static String s(JsonObject j, String k) {
		if (j == null || !j.has(k) || j.get(k).isJsonNull() || !j.get(k).isJsonPrimitive()) return null;
		return j.get(k).getAsString();
	}

	static Integer i(JsonObject j, String k) {
		String v = s(j, k);
		if (v == null) return null;
		try { return (int) Double.parseDouble(v.trim()); } catch (Exception e) { return null; }
	}

	static Boolean b(JsonObject j, String k) {
		String v = s(j, k);
		if (v == null) return null;
		return v.equals("true") || v.equals("1");
	}

	static boolean blank(String v) { return v == null || v.trim().isEmpty(); }

	static String iso(Long t) {
		if (t == null) return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	static Long parseTime(String v) {
		if (blank(v)) return null;
		try { return OffsetDateTime.parse(v).toInstant().toEpochMilli(); } catch (Exception e) { }
		try { return LocalDate.parse(v.substring(0, Math.min(10, v.length()))).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(); } catch (Exception e) { }
		throw new ApiError(422, "Invalid time " + v, obj("time", arr("is invalid")));
	}

	static JsonArray arr(Object... items) {
		JsonArray a = new JsonArray();
		for (Object x : items) {
			if (x instanceof JsonElement) a.add((JsonElement) x);
			else if (x instanceof Number) a.add((Number) x);
			else if (x != null) a.add(x.toString());
		}
		return a;
	}

	static <T> JsonArray arr(List<T> items, java.util.function.Function<T, JsonElement> f) {
		JsonArray a = new JsonArray();
		for (T t : items) a.add(f.apply(t));
		return a;
	}

	static JsonObject ok(String key, JsonElement value) { return obj(key, value); }

	static int perPage(Ctx c, int def) {
		Integer n = Store.parseId(c.q.getOrDefault("per_page", c.q.getOrDefault("perPage", "")));
		return n == null || n <= 0 ? def : Math.min(n, 200);
	}

	static int pageNo(Ctx c) { Integer n = Store.parseId(c.q.getOrDefault("page", "")); return n == null || n < 1 ? 1 : n; }

	/** A page of a list, with meta.pagination {page, per_page, total_count, total_pages, is_last_page}. */
	static <T> JsonObject paged(Ctx c, String key, List<T> all, int defPerPage, java.util.function.Function<T, JsonElement> f) {
		int per = perPage(c, defPerPage), page = pageNo(c);
		int from = Math.min(all.size(), (page - 1) * per), to = Math.min(all.size(), from + per);
		JsonObject out = obj(key, arr(all.subList(from, to), f));
		out.add("meta", obj("pagination", pagination(page, per, all.size(), to >= all.size())));
		return out;
	}

	static JsonObject pagination(int page, int per, int total, boolean last) {
		return obj("page", page, "per_page", per, "total_count", total, "total_pages", Math.max(1, (total + per - 1) / per), "is_last_page", last);
	}

	String url(Ctx c, String path) {
		if (path == null) return null;
		return path.startsWith("http://") || path.startsWith("https://") ? path : c.base + path;
	}

	static String internal(String path) { return "dalnomex://" + path; }

	/** An image given as an uploaded file part, a media-upload or stock token, or a URL. */
	String imageOf(JsonObject j, String k) {
		JsonObject file = o(j, k);
		if (file != null && file.has("_file")) return s(file, "_file");
		String v = s(j, k);
		if (blank(v)) return null;
		Upload u = store.uploads.get(v);
		if (u != null) return u.url;
		for (StockMedia m : store.stockMedia.values()) if (m.token.equals(v)) return m.imageUrl;
		if (v.startsWith("http://") || v.startsWith("https://") || v.startsWith("images/")) return v;
		throw invalid(Map.of(k, "is not a known image"));
	}

	// ---------------------------------------------------------------- rendering (what the app's models read)

	int meId(Ctx c) { return c.me == null ? 0 : c.me.id; }

	/**
	 * Every key gets the same URL, so the "blurred" and the differently sized entries all serve
	 * the one stored image; no resized or blurred copies are made.
	 */
	JsonObject images(Ctx c, String path, String missing, String... keys) {
		String u = url(c, path != null ? path : "images/missing/" + missing + ".jpg");
		JsonObject j = new JsonObject();
		for (String k : keys) j.addProperty(k, u);
		return j;
	}

	JsonObject userJson(Ctx c, User u) {
		int me = meId(c);
		long now = Store.now();
		boolean self = me == u.id;
		int teamsCount = 0, orgsCount = 0, badgesCount = 0;
		for (Team t : store.teams.values()) if (t.parentId == 0 && t.isActive(u.id)) teamsCount++;
		for (Organization o : store.orgs.values()) if (o.isActive(u.id)) orgsCount++;
		for (BadgeAward a : store.badgeAwards) if (a.userId == u.id) badgesCount++;
		JsonObject j = obj("id", u.id, "username", u.username, "first_name", u.firstName, "last_name", u.lastName,
				"full_name", u.fullName(), "type", "user", "profile", u.profile, "gender", u.gender, "birth_date", u.birthDate,
				"location", obj("city", u.city, "state", u.state, "country", u.country),
				"profile_image", images(c, u.profileImageUrl, "profile", "mini_url", "small_url", "medium_url", "large_url", "original_url"),
				"profile_image_url", url(c, u.profileImageUrl != null ? u.profileImageUrl : "images/missing/profile.jpg"),
				"cover", images(c, u.coverUrl, "cover", "small_url", "small_blurred_url", "medium_url", "medium_blurred_url", "large_url"),
				"followed_by_me_status", self ? null : statusOr(store.follow(me, u.id)),
				"following_me_status", self ? null : statusOr(store.follow(u.id, me)),
				"followers_count", store.followersOf(u.id).size(), "following_count", store.followingOf(u.id).size(),
				"kraze_points", obj("all_time", store.received(u.id, -1, 0), "this_month", store.received(u.id, -1, Store.startOfMonth(now)),
						"this_week", store.received(u.id, -1, Store.startOfWeek(now)), "today", store.received(u.id, -1, Store.startOfDay(now)),
						"from_me_today", self ? 0 : store.received(u.id, me, Store.startOfDay(now)), "unredeemed", store.unredeemed(u.id)),
				"reward_points", obj("giveable_today", Math.max(0, store.dailyGivablePoints - store.given(u.id, Store.startOfDay(now))),
						"given_this_week", store.given(u.id, Store.startOfWeek(now))),
				"teams_count", teamsCount, "organizations_count", orgsCount, "badges_count", badgesCount,
				"is_moderator", u.moderator, "can_moderate", c.me != null && c.me.moderator && !self,
				"needs_moderation", undecided("user:" + u.id), "isPublic", u.isPublic, "public", u.isPublic, "created_at", iso(u.createdAt));
		if (self) {
			int unreadActs = 0, unreadTiles = 0, pendingPins = 0;
			for (Activity a : store.activities.values()) if (a.userId == u.id && !a.read) unreadActs++;
			for (Tile t : store.tiles.values()) if (t.createdAt > u.tilesSeenAt && tileVisible(c, t)) unreadTiles++;
			for (PinRedemption p : store.pinRedemptions) if (p.userId == u.id && "pending".equals(p.state)) pendingPins++;
			JsonArray circles = new JsonArray(), providers = new JsonArray();
			for (Link l : u.links) {
				circles.add(obj("name", l.provider.substring(0, 1).toUpperCase() + l.provider.substring(1), "key", l.provider));
				providers.add(obj("id", l.id, "provider", l.provider));
			}
			if (u.staff) circles.add(obj("name", "Staff", "key", "spire_staff"));
			put(j, "email", u.email);
			j.add("feeds", arr(obj("name", "Everyone", "key", "all"), obj("name", "Following", "key", "following")));
			j.add("circles", circles);
			j.add("sharing_providers", providers);
			j.addProperty("unread_activities_count", unreadActs);
			j.addProperty("unread_tiles_count", unreadTiles);
			j.addProperty("pending_pin_redemptions_count", pendingPins);
			j.addProperty("undecided_incidents_count", offenses(c, "").stream().filter(k -> undecided(k)).count());
			j.add("preferences", prefsJson(u));
		}
		return j;
	}

	static final String[] PREFS = {"notify_level", "notify_updates", "notify_messages", "notify_challenges", "notify_comments",
			"notify_followers", "notify_new_rewards", "notify_weekly_digest", "notify_daily_digest", "notify_offenses", "email_status",
			"push_updates", "push_messages", "push_challenges", "push_comments", "push_followers", "push_high_fives", "push_rewards",
			"push_offenses", "has_mobile"};

	JsonObject prefsJson(User u) {
		JsonObject p = new JsonObject();
		for (String k : PREFS) p.addProperty(k, u.prefs.getOrDefault(k, k.equals("has_mobile") ? 0 : 1));
		return p;
	}

	static String statusOr(String s) { return s == null ? "none" : s; }

	JsonObject memberJson(Ctx c, User u, String role) {
		JsonObject j = userJson(c, u);
		put(j, "membership_role", role);
		return j;
	}

	JsonArray annotations(Ctx c, String body, JsonArray mentions) {
		JsonArray out = new JsonArray();
		if (body == null) return out;
		for (JsonElement e : mentions) {
			if (!e.isJsonObject()) continue;
			JsonObject m = e.getAsJsonObject();
			Integer idx = i(m, "index"), len = i(m, "length");
			String slug = s(m, "slug");
			if (slug != null && len == null) {
				// a "with" tag: no place in the body, shown after it under its subject's own name
				JsonObject subj = slugSubject(c, slug, null);
				if (subj != null) out.add(obj("index", body.length(), "length", 0, "subject", subj));
				continue;
			}
			if (idx == null || len == null || slug == null || idx < 0 || idx + len > body.length()) continue;
			JsonObject subj = slugSubject(c, slug, body.substring(idx, idx + len));
			if (subj != null) out.add(obj("index", idx, "length", len, "subject", subj));
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("#(\\w+)|https?://\\S+").matcher(body);
		while (m.find()) {
			JsonObject subj = m.group(1) != null
					? obj("name", m.group(), "type", "tag", "uri", c.base + "tags/" + m.group(1), "internal_uri", internal("tags/" + m.group(1)))
					: obj("name", m.group(), "type", "link", "uri", m.group(), "internal_uri", m.group());
			out.add(obj("index", m.start(), "length", m.end() - m.start(), "subject", subj));
		}
		return out;
	}

	JsonObject slugSubject(Ctx c, String slug, String name) {
		if (slug.startsWith("user-")) {
			User u = store.users.get(Store.parseId(slug.substring(5)));
			if (u == null) return null;
			return obj("name", name != null ? name : u.fullName(), "type", "user", "icon", url(c, u.profileImageUrl), "uri", c.base + "users/" + u.id,
					"api_uri", c.base + "users/" + u.id, "internal_uri", internal("users/" + u.id));
		}
		Team t = store.teamBySlug(slug);
		if (t == null) return null;
		String kind = t.parentId > 0 ? "subteams" : "teams";
		return obj("name", name != null ? name : t.name, "type", t.parentId > 0 ? "subteam" : "team", "icon", url(c, t.iconUrl), "uri", c.base + kind + "/" + t.id,
				"api_uri", c.base + kind + "/" + t.id, "internal_uri", internal(kind + "/" + t.id));
	}

	JsonObject postJson(Ctx c, Post p, boolean includeHidden) {
		int me = meId(c);
		int pointsFromMe = 0, pointsReceived = 0, rewardsCount = 0;
		for (PointEvent e : store.points) if (e.postId == p.id) { pointsReceived += e.amount; rewardsCount++; if (e.fromId == me) pointsFromMe += e.amount; }
		List<Comment> cs = commentsOf(c, p, includeHidden);
		boolean commented = cs.stream().anyMatch(x -> x.authorId == me);
		Challenge ch = store.challenges.get(p.challengeId);
		Team team = store.teams.get(p.teamId);
		BadgeDef badge = p.badgeSlug != null ? store.badges.get(p.badgeSlug) : null;
		JsonArray sharing = new JsonArray();
		for (Link l : store.users.get(p.authorId).links) sharing.add(l.id);
		return obj("id", p.id, "type", p.type, "body", p.body, "body_annotations", annotations(c, p.body, p.mentions), "mentions", p.mentions,
				"author", userJson(c, store.users.get(p.authorId)),
				"recipient", p.recipientId > 0 ? userJson(c, store.users.get(p.recipientId)) : null,
				"team", team != null ? teamJson(c, team) : null, "team_id", team != null ? p.teamId : null,
				"challenge_id", ch != null ? ch.id : null, "challenge_title", ch != null ? ch.title : null,
				"visibility", p.visibility, "created_at", iso(p.createdAt),
				"comments_count", cs.size(), "comments", arr(cs.subList(Math.max(0, cs.size() - 3), cs.size()), x -> commentJson(c, x)),
				"commented_by_me", commented, "high_fives_count", p.highFives.size(), "high_fived_by_me", p.highFives.containsKey(me),
				"points_from_me", pointsFromMe, "points_received", pointsReceived, "rewards_count", rewardsCount,
				"badge_slug", p.badgeSlug, "badge_image", badge != null ? images(c, badge.imageUrl, "badge", "small_url", "medium_url", "large_url") : null,
				"attachment", p.attachment,
				"media", p.mediaUrl != null ? obj("thumb", url(c, p.mediaUrl), "preview", url(c, p.mediaUrl), "large", url(c, p.mediaUrl),
						"original", url(c, p.mediaUrl), "type", "image") : new JsonObject(), // the app reads media.preview on every post
				"sponsored_post", false, "hidden", p.hidden, "needs_moderation", undecided("post:" + p.id), "can_moderate", canModerate(c, p),
				"sharingWith", sharing);
	}

	List<Comment> commentsOf(Ctx c, Post p, boolean includeHidden) {
		List<Comment> l = new ArrayList<>();
		boolean mod = includeHidden && canModerate(c, p);
		for (Comment x : store.comments.values()) if (x.postId == p.id && (!x.hidden || mod)) l.add(x);
		return l;
	}

	JsonObject commentJson(Ctx c, Comment x) {
		return obj("id", x.id, "post_id", x.postId, "body", x.body, "author", userJson(c, store.users.get(x.authorId)),
				"created_at", iso(x.createdAt), "high_fives_count", x.highFives.size(), "high_fived_by_me", x.highFives.containsKey(meId(c)),
				"hidden", x.hidden, "needs_moderation", undecided("post_comment:" + x.id),
				"body_annotations", annotations(c, x.body, x.mentions), "mentions", x.mentions);
	}

	static final String[] TEAM_SETTINGS = {"push_broadcasts", "email_broadcasts", "push_new_posts", "email_new_posts", "push_new_members",
			"email_new_members", "push_team_changes", "email_team_changes", "push_membership_requests", "email_membership_requests"};

	JsonObject teamJson(Ctx c, Team t) {
		int me = meId(c);
		int members = 0, subteams = 0;
		for (Member m : t.members.values()) if (Store.isActiveRole(m.role)) members++;
		for (Team x : store.teams.values()) if (x.parentId == t.id) subteams++;
		Challenge active = null;
		for (Challenge ch : store.challenges.values())
			if (ch.state(Store.now()).equals("active") && ch.participants.contains(slugOf(t))) { active = ch; break; }
		Member mm = t.members.get(me);
		JsonObject settings = new JsonObject();
		for (String k : TEAM_SETTINGS) settings.addProperty(k, mm == null || !mm.settings.has(k) || mm.settings.get(k).getAsBoolean());
		long undecided = t.isAdmin(me) ? offenses(c, "teams/" + t.id + "/").stream().filter(this::undecided).count() : 0;
		Team parent = store.teams.get(t.parentId);
		Organization org = store.orgs.get(t.orgId);
		return obj("id", t.id, "name", t.name, "privacy_level", t.privacy, "description", t.description,
				"organization", org != null ? orgJson(c, org) : null, "organization_id", org != null ? org.id : null, "organization_limited", t.orgLimited,
				"icon", images(c, t.iconUrl, "team_icon", "mini_url", "small_url", "medium_url", "large_url"),
				"cover", images(c, t.coverUrl, "team_cover", "small_url", "small_blurred_url", "medium_url", "medium_blurred_url", "large_url"),
				"keywords", arr(t.keywords.toArray()), "members_count", members, "subteams_count", subteams,
				"active_challenge_id", active != null ? active.id : null, "active_challenge_title", active != null ? active.title : null,
				"participant_slug", slugOf(t), "unread_offenses_count", (int) undecided,
				"team", parent != null ? obj("id", parent.id, "name", parent.name, "icon", images(c, parent.iconUrl, "team_icon", "mini_url", "small_url", "medium_url", "large_url")) : null,
				"my_membership", obj("role", mm != null ? mm.role : "unknown", "unread_count", mm != null ? mm.unread : 0,
						"undecided_incidents_count", (int) undecided, "created_at", mm != null ? iso(mm.createdAt) : null, "settings", settings));
	}

	static String slugOf(Team t) { return (t.parentId > 0 ? "subteam-" : "team-") + t.id; }

	static Set<Integer> activeIds(Team t) {
		Set<Integer> s = new LinkedHashSet<>();
		for (Map.Entry<Integer, Member> e : t.members.entrySet()) if (Store.isActiveRole(e.getValue().role)) s.add(e.getKey());
		return s;
	}

	JsonObject orgJson(Ctx c, Organization o) {
		int me = meId(c);
		OrgMember m = o.members.get(me);
		int members = 0, subs = 0;
		for (OrgMember x : o.members.values()) { if (Store.isActiveRole(x.role)) members++; if (x.subscribed) subs++; }
		long undecided = "owner".equals(o.role(me)) || "admin".equals(o.role(me)) ? offenses(c, "organizations/" + o.id + "/").stream().filter(this::undecided).count() : 0;
		String logo = url(c, o.logoUrl != null ? o.logoUrl : "images/missing/org_logo.jpg");
		return obj("id", o.id, "slug", o.slug, "name", o.name, "logo_urls", obj("mini", logo, "small", logo, "large", logo), "profile", o.profile,
				"link", o.link, "facebook_username", o.facebookUsername, "twitter_username", o.twitterUsername, "youtube_username", o.youtubeUsername,
				"pinterest_username", o.pinterestUsername, "members_count", members, "subscriptions_count", subs, "unread_offenses_count", (int) undecided,
				"created_at", iso(o.createdAt),
				"my_membership", obj("role", m != null ? m.role : "unknown", "subscribed", m != null && m.subscribed, "created_at", m != null ? iso(m.createdAt) : null),
				"my_subscription", m != null && m.subscribed ? obj("notify_rewards", m.notifyRewards, "notify_videos", m.notifyVideos) : null);
	}

	JsonObject imageUrls(Ctx c, String path) {
		String u = url(c, path != null ? path : "images/missing/reward.jpg");
		return obj("small", u, "small_blurred", u, "medium", u, "large", u);
	}

	boolean rewardRedeemable(Ctx c, Reward r) {
		Organization o = store.orgs.get(r.orgId);
		return store.unredeemed(meId(c)) >= r.pointValue && (!r.orgLimited || (o != null && o.isActive(meId(c))));
	}

	JsonObject rewardJson(Ctx c, Reward r) {
		JsonArray reds = new JsonArray();
		for (Redemption x : r.redemptions.getOrDefault(meId(c), List.of()))
			reds.add(obj("code", x.code, "redeemed_at", iso(x.redeemedAt), "expires_at", iso(x.expiresAt), "link", x.link));
		Organization o = store.orgs.get(r.orgId);
		return obj("id", r.id, "title", r.title, "description", r.description, "instructions", r.instructions, "terms", r.terms,
				"point_value", r.pointValue, "redeemable", rewardRedeemable(c, r), "organization_limited", r.orgLimited,
				"high_fives_count", r.highFives.size(), "high_fived_by_me", r.highFives.contains(meId(c)),
				"organization", o != null ? orgJson(c, o) : null, "image_urls", imageUrls(c, r.imageUrl), "my_redemptions", reds);
	}

	JsonObject videoJson(Ctx c, Video v) {
		Organization o = store.orgs.get(v.orgId);
		boolean redeemed = v.redeemed.contains(meId(c));
		String vu = url(c, v.videoUrl);
		return obj("id", v.id, "title", v.title, "description", v.description, "display_text", v.displayText, "display_url", v.displayUrl,
				"points_awarded", v.pointsAwarded, "redeemable", !redeemed && v.pointsAwarded > 0, "redeemed_by_me", redeemed,
				"high_fives_count", v.highFives.size(), "high_fived_by_me", v.highFives.contains(meId(c)),
				"organization", o != null ? orgJson(c, o) : null, "image_urls", imageUrls(c, v.imageUrl),
				"video_urls", obj("phone", vu, "tablet", vu, "web", vu));
	}

	boolean tileVisible(Ctx c, Tile t) {
		Organization o = store.orgs.get(t.orgId);
		if ("reward".equals(t.type)) { Reward r = store.rewards.get(t.presentableId); return r != null && (!r.orgLimited || (o != null && o.isActive(meId(c)))); }
		return store.videos.containsKey(t.presentableId);
	}

	JsonObject tileJson(Ctx c, Tile t) {
		Organization o = store.orgs.get(t.orgId);
		String title, img;
		boolean available;
		if ("reward".equals(t.type)) { Reward r = store.rewards.get(t.presentableId); title = r.title; img = r.imageUrl; available = rewardRedeemable(c, r); }
		else { Video v = store.videos.get(t.presentableId); title = v.title; img = v.imageUrl; available = !v.redeemed.contains(meId(c)) && v.pointsAwarded > 0; }
		return obj("id", t.id, "presentable_type", t.type, "presentable", obj("id", t.presentableId, "type", t.type, "title", title, "image_urls", imageUrls(c, img)),
				"organization", o != null ? obj("id", o.id, "name", o.name) : null, "highlighted", t.highlighted, "available", available);
	}

	JsonObject badgeJson(Ctx c, BadgeDef d, BadgeAward a) {
		int level = a != null ? a.level : 0;
		return obj("slug", d.slug, "title", d.title, "description", d.description, "achievement", d.achievement, "level", level,
				"next_level", level < d.maxLevel ? "Level " + (level + 1) : null, "awarded_at", iso(a != null ? a.awardedAt : 0L),
				"image", images(c, d.imageUrl, "badge", "small_url", "medium_url", "large_url"));
	}

	JsonObject activityJson(Ctx c, Activity a) {
		User actor = store.users.get(a.actorId);
		return obj("id", String.valueOf(a.id), "action", a.action, "target_type", a.targetType, "sentence", a.sentence, "annotations", a.annotations,
				"uri", c.base + a.internalUri, "internal_uri", internal(a.internalUri), "user_id", a.actorId > 0 ? a.actorId : null, "read", a.read,
				"date", iso(a.date), "icon_url", a.iconUrl != null ? url(c, a.iconUrl) : actor != null ? url(c, actor.profileImageUrl != null ? actor.profileImageUrl : "images/missing/profile.jpg") : null,
				"value", a.value);
	}

	// ---------------------------------------------------------------- moderation (flags → offenses)

	Map<Integer, Long> flagsOf(String key) {
		Integer id = Store.parseId(key.substring(key.indexOf(':') + 1));
		if (key.startsWith("post:")) { Post p = store.posts.get(id); return p == null ? Map.of() : p.flags; }
		if (key.startsWith("user:")) { User u = store.users.get(id); return u == null ? Map.of() : u.flags; }
		Comment x = store.comments.get(id);
		return x == null ? Map.of() : x.flags;
	}

	boolean undecided(String key) {
		Map<Integer, Long> flags = flagsOf(key);
		if (flags.isEmpty()) return false;
		List<ModerationAction> acts = store.moderation.getOrDefault(key, List.of());
		long lastFlag = flags.values().stream().mapToLong(Long::longValue).max().orElse(0);
		return acts.isEmpty() || acts.get(acts.size() - 1).createdAt < lastFlag;
	}

	Post postOfKey(String key) {
		Integer id = Store.parseId(key.substring(key.indexOf(':') + 1));
		if (key.startsWith("post:")) return store.posts.get(id);
		if (key.startsWith("user:")) return null;
		Comment x = store.comments.get(id);
		return x == null ? null : store.posts.get(x.postId);
	}

	int authorOfKey(String key) {
		Integer id = Store.parseId(key.substring(key.indexOf(':') + 1));
		return key.startsWith("user:") ? id : key.startsWith("post:") ? store.posts.get(id).authorId : store.comments.get(id).authorId;
	}

	boolean canModerate(Ctx c, Post p) {
		if (c.me == null) return false;
		Team t = store.teams.get(p.teamId);
		return c.me.moderator || (t != null && t.isAdmin(c.me.id));
	}

	/** Offense keys ("post:1", "post_comment:2", "user:3") under a target prefix ("" = all) that the caller may moderate, newest first. */
	List<String> offenses(Ctx c, String prefix) {
		List<String> keys = new ArrayList<>();
		for (Post p : store.posts.values()) if (!p.flags.isEmpty()) keys.add("post:" + p.id);
		for (Comment x : store.comments.values()) if (!x.flags.isEmpty()) keys.add("post_comment:" + x.id);
		for (User u : store.users.values()) if (!u.flags.isEmpty()) keys.add("user:" + u.id);
		List<String> out = new ArrayList<>();
		String[] t = prefix.split("/");
		Integer tid = t.length > 1 ? Store.parseId(t[1]) : null;
		for (String k : keys) {
			Post p = postOfKey(k);
			if (k.startsWith("user:") ? c.me == null || !c.me.moderator : p == null || !canModerate(c, p)) continue;
			Team team = p == null ? null : store.teams.get(p.teamId);
			boolean match = prefix.isEmpty()
					|| (t[0].equals("users") && tid != null && authorOfKey(k) == tid)
					|| (t[0].equals("teams") && team != null && (team.id == tid || team.parentId == tid))
					|| (t[0].equals("organizations") && team != null && tid != null && team.orgId == tid)
					|| (t[0].equals("posts") && k.equals("post:" + tid))
					|| (t[0].equals("comments") && k.equals("post_comment:" + tid));
			if (match) out.add(k);
		}
		out.sort(Comparator.comparingLong((String k) -> flagsOf(k).values().stream().mapToLong(Long::longValue).min().orElse(0)).reversed());
		return out;
	}

	JsonObject offenseJson(Ctx c, String key) {
		Post p = postOfKey(key);
		boolean isPost = key.startsWith("post:"), isUser = key.startsWith("user:");
		int id = Store.parseId(key.substring(key.indexOf(':') + 1));
		User perp = store.users.get(authorOfKey(key));
		String text = isUser ? (blank(perp.profile) ? perp.fullName() : perp.profile) : isPost ? p.body : store.comments.get(id).body;
		boolean hidden = !isUser && (isPost ? p.hidden : store.comments.get(id).hidden);
		String path = isUser ? "users/" + id : isPost ? "posts/" + p.id : "posts/" + p.id + "/comments/" + id;
		JsonArray taken = new JsonArray();
		for (ModerationAction a : store.moderation.getOrDefault(key, List.of())) {
			User m = store.users.get(a.moderatorId);
			String name = m != null ? m.fullName() : "A moderator";
			taken.add(obj("action", a.action, "moderation_group", "moderators", "label", name + " " + a.label, "created_at", iso(a.createdAt),
					"annotations", arr(obj("index", 0, "length", name.length(), "subject", obj("name", name,
							"icon", m != null ? url(c, m.profileImageUrl) : null, "uri", m != null ? c.base + "users/" + m.id : null,
							"internal_uri", m != null ? internal("users/" + m.id) : null)))));
		}
		Map<Integer, Long> flags = flagsOf(key);
		return obj("target_id", id, "target_type", isUser ? "user" : isPost ? "post" : "post_comment", "target_description", text,
				"uri", c.base + path, "internal_uri", internal(path),
				"perpetrator", obj("id", perp.id, "full_name", perp.fullName(), "username", perp.username, "profile_image_url", url(c, perp.profileImageUrl)),
				"actions_count", taken.size(), "flagged_items_count", flags.size(),
				"created_at", iso(flags.values().stream().mapToLong(Long::longValue).min().orElse(0)),
				"actions_possible", arr(isUser ? obj("slug", "warn", "label", "Warn") : hidden ? obj("slug", "unhide", "label", "Unhide") : obj("slug", "hide", "label", "Hide"),
						obj("slug", "dismiss", "label", "Dismiss")),
				"actions_taken", taken);
	}

	// ---------------------------------------------------------------- routing

	static boolean is(Ctx c, String method, String pattern) {
		if (!c.method.equals(method)) return false;
		String[] p = pattern.split("/");
		if (p.length != c.seg.length) return false;
		List<String> caps = new ArrayList<>();
		for (int k = 0; k < p.length; k++) {
			if (p[k].equals("*")) caps.add(c.seg[k]);
			else if (!p[k].equals(c.seg[k])) return false;
		}
		c.a = caps.toArray(new String[0]);
		return true;
	}

	static int id(Ctx c, int n) {
		Integer v = Store.parseId(c.a[n]);
		if (v == null) throw new ApiError(404, "Not found");
		return v;
	}

	static <T> T found(T x, String what) { if (x == null) throw new ApiError(404, what + " not found"); return x; }

	private JsonObject route(Ctx c) {
		JsonObject r;
		if ((r = routeAccount(c)) != null) return r;
		if ((r = routeUsers(c)) != null) return r;
		if ((r = routePosts(c)) != null) return r;
		if ((r = routeTeams(c)) != null) return r;
		if ((r = routeChallenges(c)) != null) return r;
		if ((r = routeOrgs(c)) != null) return r;
		return routeModeration(c);
	}

	// ---------------------------------------------------------------- auth & account, me, pins

	/** {provider, id, first, last, email, screen name} of a social assertion, or an error. */
	String[] identity(String provider, JsonObject body) {
		String assertion = s(body, "assertion");
		if (blank(assertion)) throw new ApiError(400, "Missing assertion");
		// A Facebook assertion is accepted if it has the form fb.<id>;<first>;<last>;<email>. The
		// identity is read out of the token itself, and Facebook is never contacted to check it.
		if (provider.equals("facebook")) {
			if (!assertion.startsWith("fb.")) throw new ApiError(400, "Invalid Facebook token");
			String[] f = assertion.substring(3).split(";", -1);
			if (f.length < 1 || blank(f[0])) throw new ApiError(400, "Invalid Facebook token");
			return new String[] {"facebook", f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : null, null};
		}
		TwitterIdentity t = twitter.identityFor(assertion, s(body, "assertion_secret"));
		if (t == null) throw new ApiError(400, "Invalid Twitter token");
		return new String[] {"twitter", t.id, t.firstName, t.lastName, null, t.screenName};
	}

	String suggestUsername(String base) {
		String b = base == null ? "" : base.toLowerCase().replaceAll("[^a-z0-9_]", "");
		if (b.isEmpty()) b = "user";
		String u = b;
		for (int n = 2; usernameTaken(u, 0); n++) u = b + n;
		return u;
	}

	boolean usernameTaken(String name, int except) {
		for (User u : store.users.values()) if (u.id != except && u.username != null && u.username.equalsIgnoreCase(name)) return true;
		return false;
	}

	JsonObject exchange(Ctx c, String provider) {
		String[] id = identity(provider, c.body);
		User u = store.userByLink(provider, id[1]);
		if (u != null) return obj("access_token", store.issueToken(u), "user", userJsonAs(c, u));
		Pending p = new Pending();
		p.provider = provider;
		p.externalId = id[1];
		String token = store.randomToken(24);
		store.pending.put(token, p);
		return obj("user", obj("first_name", id[2], "last_name", id[3], "email", id[4],
				"username", suggestUsername(id[5] != null ? id[5] : id[2] + id[3]), "pending_token", token));
	}

	JsonObject userJsonAs(Ctx c, User u) { User was = c.me; c.me = u; JsonObject j = userJson(c, u); c.me = was; return j; }

	void validateUser(User target, JsonObject u, Map<String, String> errors, boolean create) {
		for (String k : new String[] {"first_name", "last_name", "email", "username"})
			if ((create || u.has(k)) && blank(s(u, k))) errors.put(k, "can't be blank");
		String email = s(u, "email");
		if (!blank(email)) {
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "is invalid");
			else { User other = store.findUserByEmail(email.trim()); if (other != null && other != target) errors.put("email", "has already been taken"); }
		}
		String username = s(u, "username");
		if (!blank(username)) {
			if (!username.matches("[A-Za-z0-9_.]{2,30}")) errors.put("username", "is invalid");
			else if (usernameTaken(username, target != null ? target.id : 0)) errors.put("username", "has already been taken");
		}
		String pw = s(u, "password");
		if (create && blank(pw)) errors.put("password", "can't be blank");
		else if (pw != null && pw.length() < 6) errors.put("password", "is too short (minimum is 6 characters)");
		else if (!create && pw != null && u.has("password_confirmation") && !pw.equals(s(u, "password_confirmation"))) errors.put("password", "doesn't match confirmation");
		String bd = s(u, "birth_date");
		if (!blank(bd)) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");
				f.setLenient(false);
				if (f.parse(bd).getTime() > Store.now()) errors.put("birth_date", "can't be in the future");
			} catch (Exception e) { errors.put("birth_date", "is invalid"); }
		}
	}

	/** Copies the fields present in a user body onto a user (validation already done). */
	void applyUser(User t, JsonObject u) {
		if (u.has("first_name")) t.firstName = s(u, "first_name").trim();
		if (u.has("last_name")) t.lastName = s(u, "last_name").trim();
		if (u.has("email")) t.email = s(u, "email").trim();
		if (u.has("username")) t.username = s(u, "username").trim();
		if (u.has("password") && !blank(s(u, "password"))) t.password = s(u, "password");
		if (u.has("profile")) t.profile = s(u, "profile");
		if (u.has("gender")) t.gender = s(u, "gender");
		if (u.has("birth_date")) t.birthDate = s(u, "birth_date");
		JsonObject loc = o(u, "location");
		if (loc != null) {
			if (loc.has("city")) t.city = s(loc, "city");
			if (loc.has("state")) t.state = s(loc, "state");
			if (loc.has("country")) t.country = s(loc, "country");
		}
		if (u.has("isPublic")) t.isPublic = b(u, "isPublic");
		else if (u.has("public")) t.isPublic = b(u, "public");
		if (u.has("profile_image")) t.profileImageUrl = imageOf(u, "profile_image");
		else if (!blank(s(u, "profile_image_url"))) t.profileImageUrl = s(u, "profile_image_url");
		if (u.has("cover")) t.coverUrl = imageOf(u, "cover");
		JsonObject prefs = o(u, "preferences");
		if (prefs != null) for (String k : PREFS) if (i(prefs, k) != null) t.prefs.put(k, i(prefs, k));
	}

	JsonObject routeAccount(Ctx c) {
		if (is(c, "POST", "oauth/access_token")) {
			String name = s(c.body, "username"), pw = s(c.body, "password");
			User u = name == null ? null : store.findUserByEmail(name.trim());
			if (u == null && name != null) for (User x : store.users.values()) if (name.trim().equalsIgnoreCase(x.username)) u = x;
			if (u == null || pw == null || !pw.equals(u.password)) throw new ApiError(400, "Incorrect email or password");
			return obj("access_token", store.issueToken(u), "user", userJsonAs(c, u));
		}
		if (is(c, "POST", "oauth/facebook/exchange")) return exchange(c, "facebook");
		if (is(c, "POST", "oauth/twitter/exchange")) return exchange(c, "twitter");
		if (is(c, "PUT", "me/link_account")) {
			String provider = s(c.body, "provider");
			if (provider == null) provider = String.valueOf(s(c.body, "assertion")).startsWith("fb.") ? "facebook" : "twitter";
			if (!provider.equals("facebook") && !provider.equals("twitter")) throw new ApiError(422, "Unknown provider " + provider);
			String[] id = identity(provider, c.body);
			User other = store.userByLink(provider, id[1]);
			if (other != null && other != c.me) throw new ApiError(422, "This " + provider + " account is already linked to another user");
			if (other == null) store.addLink(c.me, provider, id[1]);
			return obj("user", userJson(c, c.me));
		}
		if (is(c, "DELETE", "me/sharing_providers/*")) {
			int lid = id(c, 0);
			if (!c.me.links.removeIf(l -> l.id == lid)) throw new ApiError(404, "Sharing provider not found");
			return new JsonObject();
		}
		if (is(c, "POST", "users/reset_password")) {
			String email = c.q.get("email");
			if (blank(email) || store.findUserByEmail(email.trim()) == null) throw new ApiError(404, "Could not find a user with that email");
			// The address is only recorded in store.passwordResets; no mail is sent, although the
			// reply says instructions were sent.
			store.passwordResets.add(email.trim());
			return obj("message", "Password reset instructions were sent to " + email.trim());
		}
		if (is(c, "POST", "users")) {
			JsonObject u = o(c.body, "user");
			if (u == null) u = new JsonObject();
			Map<String, String> errors = new LinkedHashMap<>();
			validateUser(null, u, errors, true);
			String pt = s(u, "pending_token");
			Pending pending = blank(pt) ? null : store.pending.get(pt);
			if (!blank(pt) && pending == null) errors.put("pending_token", "is invalid or expired");
			if (!errors.isEmpty()) throw invalid(errors);
			User nu = new User();
			nu.id = store.nextId("user");
			nu.createdAt = Store.now();
			applyUser(nu, u);
			store.users.put(nu.id, nu);
			if (pending != null) {
				store.pending.remove(pt);
				if (store.userByLink(pending.provider, pending.externalId) == null) store.addLink(nu, pending.provider, pending.externalId);
			}
			String pin = s(u, "pin");
			if (!blank(pin) && store.pins.containsKey(pin.trim())) pinRedemption(nu.id, pin.trim());
			return obj("access_token", store.issueToken(nu), "user", userJsonAs(c, nu));
		}
		if (is(c, "GET", "me")) return obj("user", userJson(c, c.me));
		if (is(c, "GET", "me/preferences")) return obj("user", obj("id", c.me.id, "preferences", prefsJson(c.me)));
		if (is(c, "PUT", "me")) {
			JsonObject u = o(c.body, "user");
			if (u == null) u = new JsonObject();
			Map<String, String> errors = new LinkedHashMap<>();
			validateUser(c.me, u, errors, false);
			if (!errors.isEmpty()) throw invalid(errors);
			applyUser(c.me, u);
			return obj("user", userJson(c, c.me));
		}
		if (is(c, "POST", "me/pin_redemptions/*")) {
			String pin = c.a[0].trim();
			if (!store.pins.containsKey(pin)) return obj("pin_redemption", obj("pin", pin, "state", "invalid", "grants", new JsonArray()));
			return obj("pin_redemption", pinJson(c, pinRedemption(c.me.id, pin)));
		}
		if (is(c, "PUT", "me/pin_redemptions/*")) {
			String pin = c.a[0].trim();
			PinRedemption pr = null;
			for (PinRedemption x : store.pinRedemptions) if (x.userId == c.me.id && x.pin.equals(pin)) pr = x;
			found(pr, "PIN redemption");
			String state = s(o(c.body, "pin_redemption"), "state");
			if (!"pending".equals(pr.state)) throw new ApiError(422, "This code was already " + pr.state);
			if ("accepted".equals(state)) {
				for (Grant g : store.pins.get(pin)) {
					if (g.points > 0) store.addPointEvent(0, c.me.id, g.points, 0);
					if (g.orgId > 0 && store.orgs.containsKey(g.orgId) && !store.orgs.get(g.orgId).isActive(c.me.id)) store.addOrgMember(g.orgId, c.me.id, "member");
					Team t = store.teams.get(g.teamId);
					if (t != null && !t.isActive(c.me.id)) setTeamRole(t, c.me.id, "member");
				}
				pr.state = "accepted";
			} else if ("denied".equals(state)) pr.state = "denied";
			else throw invalid(Map.of("state", "must be accepted or denied"));
			return obj("pin_redemption", pinJson(c, pr));
		}
		return null;
	}

	PinRedemption pinRedemption(int userId, String pin) {
		for (PinRedemption x : store.pinRedemptions) if (x.userId == userId && x.pin.equals(pin)) return x;
		PinRedemption pr = new PinRedemption();
		pr.userId = userId;
		pr.pin = pin;
		pr.state = "pending";
		store.pinRedemptions.add(pr);
		return pr;
	}

	JsonObject pinJson(Ctx c, PinRedemption pr) {
		return obj("pin", pr.pin, "state", pr.state, "grants", arr(store.pins.get(pr.pin),
				g -> obj("title", g.title, "type", g.type, "terms", g.terms, "image_url", url(c, g.imageUrl))));
	}

	// ---------------------------------------------------------------- users, connections, activities, rewarders, typeahead, media uploads, badges, statistics

	List<User> usersWhere(java.util.function.Predicate<User> f) {
		List<User> l = new ArrayList<>();
		for (User u : store.users.values()) if (f.test(u)) l.add(u);
		l.sort(Comparator.comparing(u -> u.fullName().toLowerCase()));
		return l;
	}

	static boolean matches(String q, String... fields) {
		if (blank(q)) return true;
		String ql = q.trim().toLowerCase();
		for (String f : fields) if (f != null && f.toLowerCase().contains(ql)) return true;
		return false;
	}

	boolean blocked(int a, int b) { return "blocked".equals(store.follow(a, b)) || "blocked".equals(store.follow(b, a)); }

	JsonObject routeUsers(Ctx c) {
		int me = meId(c);
		if (is(c, "GET", "users/search")) {
			String q = c.q.get("q");
			return paged(c, "users", usersWhere(u -> u.id != me && !blocked(me, u.id) && matches(q, u.fullName(), u.username, u.email)), 20, u -> userJson(c, u));
		}
		if (is(c, "GET", "me/find_friends")) {
			Integer lid = Store.parseId(c.q.getOrDefault("token_id", ""));
			Link mine = null;
			for (Link l : c.me.links) if (lid != null && l.id == lid) mine = l;
			String provider = found(mine, "Sharing provider").provider;
			return paged(c, "users", usersWhere(u -> u.id != me && u.link(provider) != null && store.follow(me, u.id) == null), 20, u -> userJson(c, u));
		}
		if (is(c, "GET", "users/*")) return obj("user", userJson(c, found(store.users.get(id(c, 0)), "User")));
		if (is(c, "PUT", "users/*/*")) {
			User t = found(store.users.get(id(c, 0)), "User");
			if (t.id == me) throw new ApiError(422, "You can't " + c.a[1] + " yourself");
			switch (c.a[1]) {
				case "follow":
					if ("blocked".equals(store.follow(t.id, me))) throw new ApiError(403, "You can't follow this user");
					if (store.follow(me, t.id) == null) {
						store.setFollow(me, t.id, t.isPublic ? "confirmed" : "pending");
						store.addActivity(t.id, me, "follow", "user", c.me.fullName() + (t.isPublic ? " is now following you." : " asked to follow you."), "users/" + me, 0);
					}
					break;
				case "unfollow": if (!"blocked".equals(store.follow(me, t.id))) store.setFollow(me, t.id, null); break;
				case "accept":
					if (!"pending".equals(store.follow(t.id, me))) throw new ApiError(422, "No pending request from this user");
					store.setFollow(t.id, me, "confirmed");
					store.addActivity(t.id, me, "follow", "user", c.me.fullName() + " accepted your follow request.", "users/" + me, 0);
					break;
				case "deny": if ("pending".equals(store.follow(t.id, me))) store.setFollow(t.id, me, null); break;
				case "block": store.setFollow(me, t.id, "blocked"); store.setFollow(t.id, me, null); break;
				case "unblock": if ("blocked".equals(store.follow(me, t.id))) store.setFollow(me, t.id, null); break;
				default: throw new ApiError(404, "Unknown action " + c.a[1]);
			}
			return obj("user", userJson(c, t));
		}
		if (is(c, "GET", "me/connections") || is(c, "GET", "users/*/connections")) {
			int uid = c.seg[0].equals("me") ? me : id(c, 0);
			found(store.users.get(uid), "User");
			String type = c.q.getOrDefault("type", "all"), circle = c.q.get("circle");
			Set<Integer> following = new LinkedHashSet<>(store.followingOf(uid)), followers = new LinkedHashSet<>(store.followersOf(uid));
			List<User> l;
			switch (type) {
				case "suggested":
					l = usersWhere(u -> u.id != uid && store.follow(uid, u.id) == null && !blocked(uid, u.id) && (blank(circle) || u.link(circle) != null));
					l.sort(Comparator.comparingInt((User u) -> -(int) store.followersOf(u.id).stream().filter(following::contains).count())
							.thenComparingInt(u -> -store.followersOf(u.id).size()));
					break;
				case "following": l = usersWhere(u -> following.contains(u.id)); break;
				case "followers": l = usersWhere(u -> followers.contains(u.id)); break;
				case "shared": l = usersWhere(u -> following.contains(u.id) && store.followsConfirmed(me, u.id)); break;
				default: l = usersWhere(u -> following.contains(u.id) || followers.contains(u.id));
			}
			return paged(c, "users", l, 20, u -> userJson(c, u));
		}
		if (is(c, "GET", "me/activities")) {
			boolean onlyUnread = "false".equals(c.q.get("read"));
			List<Activity> l = new ArrayList<>();
			for (Activity a : store.activities.values()) if (a.userId == me && (!onlyUnread || !a.read)) l.add(0, a);
			JsonObject out = paged(c, "activities", l, 20, a -> activityJson(c, a));
			if (!"false".equals(c.q.get("mark_as_read"))) {
				int per = perPage(c, 20), from = (pageNo(c) - 1) * per;
				for (int k = from; k < Math.min(l.size(), from + per); k++) l.get(k).read = true;
			}
			return out;
		}
		if (is(c, "GET", "me/activities/*") || is(c, "PUT", "me/activities/*/mark_as_read")) {
			Activity a = store.activities.get(id(c, 0));
			if (a == null || a.userId != me) throw new ApiError(404, "Activity not found");
			if (c.method.equals("PUT")) a.read = true;
			return obj("activity", activityJson(c, a));
		}
		if (is(c, "GET", "users/*/rewarded") || is(c, "GET", "users/*/rewarders")) {
			int uid = found(store.users.get(id(c, 0)), "User").id;
			boolean given = c.seg[2].equals("rewarded");
			Map<Integer, Integer> sums = new LinkedHashMap<>();
			for (PointEvent e : store.points) if (e.fromId > 0 && (given ? e.fromId == uid : e.toId == uid)) sums.merge(given ? e.toId : e.fromId, e.amount, Integer::sum);
			JsonArray a = new JsonArray();
			for (Map.Entry<Integer, Integer> e : sums.entrySet()) a.add(obj("amount", e.getValue(), "user", userJson(c, store.users.get(e.getKey()))));
			return obj("point_rewards", a);
		}
		if (is(c, "GET", "typeahead")) {
			Set<String> exclude = new LinkedHashSet<>();
			for (String x : c.q.getOrDefault("exclude_slugs", "").split(",")) if (!x.trim().isEmpty() && !x.trim().equals("null")) exclude.add(x.trim());
			String q = c.q.get("q");
			JsonArray res = new JsonArray();
			for (User u : usersWhere(u -> u.id != me && !blocked(me, u.id) && matches(q, u.fullName(), u.username))) {
				if (exclude.contains("user-" + u.id) || res.size() >= 10) continue;
				res.add(obj("slug", "user-" + u.id, "label", u.fullName(), "image_url", url(c, u.profileImageUrl != null ? u.profileImageUrl : "images/missing/profile.jpg"),
						"uri", c.base + "users/" + u.id, "api_uri", c.base + "users/" + u.id, "internal_uri", internal("users/" + u.id)));
			}
			for (Team t : store.teams.values()) {
				if (!t.isActive(me) || exclude.contains(slugOf(t)) || !matches(q, t.name) || res.size() >= 10) continue;
				String kind = t.parentId > 0 ? "subteams/" : "teams/";
				res.add(obj("slug", slugOf(t), "label", t.name, "image_url", url(c, t.iconUrl != null ? t.iconUrl : "images/missing/team_icon.jpg"),
						"uri", c.base + kind + t.id, "api_uri", c.base + kind + t.id, "internal_uri", internal(kind + t.id)));
			}
			return obj("search_results", res);
		}
		if (is(c, "POST", "media_uploads")) {
			JsonObject m = o(c.body, "media_upload");
			String category = s(m, "category");
			JsonObject file = o(m, "media");
			if (file == null || !file.has("_file")) throw invalid(Map.of("media", "can't be blank"));
			if (blank(category)) throw invalid(Map.of("category", "can't be blank"));
			Upload u = new Upload();
			u.token = "mu-" + store.randomToken(20);
			u.category = category;
			u.url = s(file, "_file");
			u.userId = me;
			store.uploads.put(u.token, u);
			// Thumb, preview, large and original all point at the same uploaded file, because no
			// resizing happens here.
			String full = url(c, u.url);
			return obj("media_upload", obj("token", u.token, "category", u.category, "thumb_url", full, "preview_url", full, "large_url", full, "original_url", full));
		}
		if (is(c, "GET", "stock_media_uploads")) {
			String cat = c.q.get("category");
			List<StockMedia> l = new ArrayList<>();
			for (StockMedia m : store.stockMedia.values()) if (blank(cat) || m.category.equals(cat)) l.add(m);
			return paged(c, "media_uploads", l, 40, m -> { String u = url(c, m.imageUrl);
				return obj("id", m.id, "name", m.name, "token", m.token, "small_url", u, "medium_url", u, "medium_blurred_url", u, "large_url", u); });
		}
		if (is(c, "GET", "users/*/badges")) {
			int uid = found(store.users.get(id(c, 0)), "User").id;
			List<BadgeDef> l = new ArrayList<>();
			for (BadgeAward a : store.badgeAwards) if (a.userId == uid && store.badges.containsKey(a.slug)) l.add(0, store.badges.get(a.slug));
			for (BadgeDef d : store.badges.values()) if (store.badgeAward(uid, d.slug) == null) l.add(d); // not yet earned (awarded_at 0), after the earned
			return paged(c, "badges", l, 20, d -> badgeJson(c, d, store.badgeAward(uid, d.slug)));
		}
		if (is(c, "GET", "users/*/badges/*")) {
			int uid = found(store.users.get(id(c, 0)), "User").id;
			BadgeDef d = found(store.badges.get(c.a[1]), "Badge");
			return obj("badge", badgeJson(c, d, store.badgeAward(uid, d.slug)));
		}
		if (is(c, "GET", "me/statistics")) return obj("statistics", statistics(c));
		return null;
	}

	static final long DAY = 24L * 3600 * 1000;
	static final String[] STAT = {"accomplishments", "points_received", "high_fives_received", "comments_given", "points_given", "high_fives_given"};

	JsonObject statistics(Ctx c) {
		int me = meId(c);
		Integer w = Store.parseId(c.q.getOrDefault("weeks", "12"));
		int weeks = w == null ? 12 : Math.max(1, Math.min(52, w));
		long start = Store.startOfWeek(Store.now() + DAY) - DAY - (weeks - 1) * 7 * DAY; // weeks run Sunday to Saturday, as the app's daily columns
		int days = weeks * 7;
		int[][] v = new int[days][STAT.length];
		java.util.function.BiConsumer<Long, int[]> add = (t, kv) -> { long d = (t - start) / DAY; if (t >= start && d < days) v[(int) d][kv[0]] += kv[1]; };
		int accomplishments = 0;
		for (Post p : store.posts.values()) {
			if (p.authorId == me && "accomplishment".equals(p.type)) { add.accept(p.createdAt, new int[] {0, 1}); accomplishments++; }
			for (Map.Entry<Integer, Long> h : p.highFives.entrySet()) {
				if (p.authorId == me) add.accept(h.getValue(), new int[] {2, 1});
				if (h.getKey() == me) add.accept(h.getValue(), new int[] {5, 1});
			}
		}
		for (Comment x : store.comments.values()) {
			if (x.authorId == me) add.accept(x.createdAt, new int[] {3, 1});
			for (Map.Entry<Integer, Long> h : x.highFives.entrySet()) {
				if (x.authorId == me) add.accept(h.getValue(), new int[] {2, 1});
				if (h.getKey() == me) add.accept(h.getValue(), new int[] {5, 1});
			}
		}
		for (PointEvent e : store.points) {
			if (e.toId == me) add.accept(e.time, new int[] {1, e.amount});
			if (e.fromId == me) add.accept(e.time, new int[] {4, e.amount});
		}
		int[][] wk = new int[weeks][STAT.length];
		for (int d = 0; d < days; d++) for (int k = 0; k < STAT.length; k++) wk[d / 7][k] += v[d][k];
		JsonArray weekList = new JsonArray();
		for (int wi = 0; wi < weeks; wi++) { // oldest first: the app opens on the last, the current week
			JsonObject week = statDay(start + wi * 7 * DAY, wk[wi], wk);
			JsonArray dayList = new JsonArray(), highlights = new JsonArray();
			for (int d = wi * 7; d < wi * 7 + 7; d++) dayList.add(statDay(start + d * DAY, v[d], v));
			for (int k = 0; k < STAT.length; k++) if (wk[wi][k] > 0) highlights.add(wk[wi][k] + " " + STAT[k].replace('_', ' '));
			week.add("days", dayList);
			week.add("highlights", highlights);
			weekList.add(week);
		}
		return obj("points_earned", store.received(me, -1, 0), "accomplishments", accomplishments, "joined_on", iso(c.me.createdAt), "weeks", weekList);
	}

	JsonObject statDay(long date, int[] vals, int[][] all) {
		JsonObject j = obj("date", iso(date));
		float sum = 0;
		for (int k = 0; k < STAT.length; k++) {
			int max = 0;
			for (int[] x : all) max = Math.max(max, x[k]);
			float level = max == 0 ? 0f : (float) vals[k] / max;
			sum += level;
			j.addProperty(STAT[k], vals[k]);
			j.addProperty(STAT[k] + "_level", level);
		}
		j.addProperty("activity_level", sum / STAT.length);
		return j;
	}

	// ---------------------------------------------------------------- posts, high-fives & points, comments

	boolean canSee(Ctx c, Post p) {
		int me = meId(c);
		if (p.authorId == me) return true;
		if ("message".equals(p.type)) return p.recipientId == me;
		if (canModerate(c, p)) return true;
		if (blocked(me, p.authorId)) return false;
		Team t = store.teams.get(p.teamId);
		if (t != null && (!"public".equals(t.privacy) || "team_members".equals(p.visibility)) && !t.isActive(me)) return false;
		String v = p.visibility == null ? "everyone" : p.visibility;
		if (v.equals("only_me")) return false;
		if (v.equals("followers")) return store.followsConfirmed(me, p.authorId);
		if (v.equals("challenge_participants")) {
			Challenge ch = store.challenges.get(p.challengeId);
			return ch != null && (ch.creatorId == me || store.challengeMembers(ch).contains(me));
		}
		return store.users.get(p.authorId).isPublic || store.followsConfirmed(me, p.authorId);
	}

	Post visiblePost(Ctx c, int id) {
		Post p = store.posts.get(id);
		if (p == null || !canSee(c, p) || (p.hidden && !canModerate(c, p) && p.authorId != meId(c))) throw new ApiError(404, "Post not found");
		return p;
	}

	/** Newest first; oldest_id / newest_id cursors, or page/per_page. */
	JsonObject postList(Ctx c, java.util.function.Predicate<Post> f) {
		boolean withHidden = "true".equals(c.q.get("include_hidden"));
		boolean withMedia = "true".equals(c.q.get("with_media"));
		Integer oldest = Store.parseId(c.q.getOrDefault("oldest_id", "")), newest = Store.parseId(c.q.getOrDefault("newest_id", ""));
		List<Post> l = new ArrayList<>();
		for (Post p : store.posts.values()) {
			if (!f.test(p) || !canSee(c, p) || (p.hidden && !(withHidden && canModerate(c, p)))) continue;
			if ((withMedia && p.mediaUrl == null) || (oldest != null && p.id >= oldest) || (newest != null && p.id <= newest)) continue;
			l.add(0, p);
		}
		if (oldest == null && newest == null) return paged(c, "posts", l, 15, p -> postJson(c, p, false));
		int per = perPage(c, 15);
		JsonObject out = obj("posts", arr(l.subList(0, Math.min(per, l.size())), p -> postJson(c, p, false)));
		out.add("meta", obj("pagination", pagination(pageNo(c), per, l.size(), l.size() <= per)));
		return out;
	}

	boolean hasTag(Post p, String tag) {
		String t = tag.startsWith("#") ? tag.substring(1) : tag;
		return p.body != null && java.util.regex.Pattern.compile("(?i)#" + java.util.regex.Pattern.quote(t) + "\\b").matcher(p.body).find();
	}

	void mentionActivities(Ctx c, JsonArray mentions, String what, String path, Set<Integer> skip) {
		for (JsonElement e : mentions) {
			String slug = e.isJsonObject() ? s(e.getAsJsonObject(), "slug") : null;
			if (slug == null || !slug.startsWith("user-")) continue;
			Integer uid = Store.parseId(slug.substring(5));
			if (uid != null && store.users.containsKey(uid) && uid != meId(c) && skip.add(uid))
				store.addActivity(uid, meId(c), "mention", what, c.me.fullName() + " mentioned you in a " + what.replace("post_", "") + ".", path, 0);
		}
	}

	JsonObject routePosts(Ctx c) {
		int me = meId(c);
		if (is(c, "GET", "posts")) {
			String feed = c.q.getOrDefault("feed", "").trim();
			if (feed.isEmpty() || feed.equals("all") || feed.equals("everyone")) return postList(c, p -> !"message".equals(p.type) || p.authorId == me || p.recipientId == me);
			if (feed.equals("following")) return postList(c, p -> p.authorId == me || p.recipientId == me || store.followsConfirmed(me, p.authorId));
			return postList(c, p -> hasTag(p, feed));
		}
		if (is(c, "GET", "users/*/posts")) {
			User u = found(store.users.get(id(c, 0)), "User");
			if (!u.isPublic && u.id != me && !store.followsConfirmed(me, u.id) && !c.me.moderator) throw new ApiError(403, "This profile is private");
			String feed = c.q.getOrDefault("feed", "all");
			return postList(c, p -> p.authorId == u.id && !"message".equals(p.type) && (feed.isEmpty() || feed.equals("all") || hasTag(p, feed)));
		}
		if (is(c, "GET", "teams/*/posts")) {
			Team t = found(store.teams.get(id(c, 0)), "Team");
			if (!"public".equals(t.privacy) && !t.isActive(me)) throw new ApiError(403, "Only members can see this team's posts");
			if (t.members.containsKey(me)) t.members.get(me).unread = 0;
			String feed = c.q.getOrDefault("feed", "all");
			return postList(c, p -> p.teamId == t.id && (feed.isEmpty() || feed.equals("all") || hasTag(p, feed)));
		}
		if (is(c, "GET", "posts/*")) {
			Post p = visiblePost(c, id(c, 0));
			boolean withHidden = "true".equals(c.q.get("include_hidden"));
			JsonObject j = postJson(c, p, withHidden);
			List<Comment> cs = commentsOf(c, p, withHidden);
			j.add("comments", arr(cs, x -> commentJson(c, x)));
			return obj("post", j);
		}
		if (is(c, "POST", "posts")) {
			JsonObject in = o(c.body, "post");
			if (in == null) throw invalid(Map.of("post", "can't be blank"));
			Map<String, String> errors = new LinkedHashMap<>();
			String type = s(in, "type") == null ? "thought" : s(in, "type");
			if (!List.of("accomplishment", "thought", "message").contains(type)) errors.put("type", "is not included in the list");
			String body = s(in, "body") == null ? "" : s(in, "body");
			String media = in.has("media") ? imageOf(in, "media") : null;
			JsonObject attachment = o(in, "attachment");
			if (body.trim().isEmpty() && media == null && attachment == null) errors.put("body", "can't be blank");
			if (body.length() > 160) errors.put("body", "is too long (maximum is 160 characters)");
			Integer teamId = i(in, "team_id") != null ? i(in, "team_id") : i(c.body, "team_id");
			Team team = teamId == null || teamId <= 0 ? null : store.teams.get(teamId);
			if (teamId != null && teamId > 0 && team == null) errors.put("team_id", "is not a team");
			Integer chId = i(in, "challenge_id");
			Challenge ch = chId == null || chId <= 0 ? null : store.challenges.get(chId);
			if (chId != null && chId > 0 && ch == null) errors.put("challenge_id", "is not a challenge");
			JsonObject rec = o(in, "recipient");
			User recipient = rec == null || i(rec, "id") == null ? null : store.users.get(i(rec, "id"));
			if (type.equals("message") && recipient == null) errors.put("recipient", "can't be blank");
			String vis = s(in, "visibility");
			if (vis != null && !List.of("everyone", "followers", "only_me", "team_members", "challenge_participants").contains(vis)) errors.put("visibility", "is not included in the list");
			if (!errors.isEmpty()) throw invalid(errors);
			if (team != null && !team.isActive(me)) throw new ApiError(403, "You are not a member of this team");
			if (ch != null && ch.creatorId != me && !store.challengeMembers(ch).contains(me)) throw new ApiError(403, "You are not taking part in this challenge");
			if (ch != null && !ch.state(Store.now()).equals("active")) throw new ApiError(422, "This challenge is not active");
			Post p = new Post();
			p.id = store.nextId("post");
			p.authorId = me;
			p.type = type;
			p.body = body;
			p.mediaUrl = media;
			p.attachment = attachment;
			p.teamId = team != null ? team.id : 0;
			p.challengeId = ch != null ? ch.id : 0;
			p.recipientId = recipient != null ? recipient.id : 0;
			p.visibility = vis != null ? vis : team != null && !"public".equals(team.privacy) ? "team_members" : ch != null ? "challenge_participants" : "everyone";
			if (in.has("mentions") && in.get("mentions").isJsonArray()) p.mentions = in.getAsJsonArray("mentions");
			p.createdAt = Store.now();
			store.posts.put(p.id, p);
			if (team != null) for (Map.Entry<Integer, Member> e : team.members.entrySet()) if (e.getKey() != me) e.getValue().unread++;
			Set<Integer> told = new LinkedHashSet<>();
			if (recipient != null && recipient.id != me && told.add(recipient.id))
				store.addActivity(recipient.id, me, "create", "post", c.me.fullName() + " sent you a message.", "posts/" + p.id, 0);
			mentionActivities(c, p.mentions, "post", "posts/" + p.id, told);
			return obj("post", postJson(c, p, false));
		}
		if (is(c, "DELETE", "posts/*")) {
			Post p = visiblePost(c, id(c, 0));
			if (p.authorId != me && !canModerate(c, p)) throw new ApiError(403, "You can't delete this post");
			JsonObject j = postJson(c, p, false);
			store.posts.remove(p.id);
			store.comments.values().removeIf(x -> x.postId == p.id);
			return obj("post", j);
		}
		if (is(c, "POST", "posts/*/flag")) {
			Post p = visiblePost(c, id(c, 0));
			if (p.authorId == me) throw new ApiError(422, "You can't flag your own post");
			p.flags.put(me, Store.now());
			return obj("post", postJson(c, p, false));
		}
		if (is(c, "GET", "posts/*/high_fives")) {
			Post p = visiblePost(c, id(c, 0));
			return obj("high_fives", arr(new ArrayList<>(p.highFives.keySet()), u -> obj("user", userJson(c, store.users.get(u)))));
		}
		if (is(c, "POST", "posts/*/high_fives") || is(c, "DELETE", "posts/*/high_fives")) {
			Post p = visiblePost(c, id(c, 0));
			if (c.method.equals("DELETE")) p.highFives.remove(me);
			else if (!p.highFives.containsKey(me)) {
				p.highFives.put(me, Store.now());
				if (p.authorId != me) store.addActivity(p.authorId, me, "high_five", "post", c.me.fullName() + " high-fived your post.", "posts/" + p.id, 0);
			}
			return obj("post", postJson(c, p, false));
		}
		if (is(c, "POST", "posts/*/point_rewards")) {
			Post p = visiblePost(c, id(c, 0));
			Integer amount = i(o(c.body, "point_reward"), "amount");
			if (amount == null) amount = i(c.body, "amount");
			if (amount == null || amount <= 0) throw invalid(Map.of("amount", "must be greater than 0"));
			if (p.authorId == me) throw new ApiError(422, "You can't give points to your own post");
			long today = Store.startOfDay(Store.now());
			if (store.received(p.authorId, me, today) + amount > store.perAuthorDailyPoints)
				throw new ApiError(422, "You can give at most " + store.perAuthorDailyPoints + " points to one person per day");
			if (store.given(me, today) + amount > store.dailyGivablePoints) throw new ApiError(422, "You don't have enough points left to give today");
			store.addPointEvent(me, p.authorId, amount, p.id);
			store.addActivity(p.authorId, me, "reward", "post", c.me.fullName() + " gave you " + amount + " points.", "posts/" + p.id, amount);
			return obj("post", postJson(c, p, false));
		}
		if (is(c, "GET", "posts/*/point_rewards")) {
			Post p = visiblePost(c, id(c, 0));
			JsonArray a = new JsonArray();
			for (PointEvent e : store.points) if (e.postId == p.id) a.add(obj("amount", e.amount, "user", userJson(c, store.users.get(e.fromId)), "created_at", iso(e.time)));
			return obj("point_rewards", a);
		}
		if (is(c, "GET", "posts/*/comments")) {
			Post p = visiblePost(c, id(c, 0));
			List<Comment> cs = commentsOf(c, p, "true".equals(c.q.get("include_hidden")));
			java.util.Collections.reverse(cs); // newest first: PostActivity turns the list round
			return paged(c, "comments", cs, 1000, x -> commentJson(c, x));
		}
		if (is(c, "GET", "posts/*/comments/*") || is(c, "DELETE", "posts/*/comments/*") || is(c, "GET", "posts/*/comments/*/high_fives")) {
			Post p = visiblePost(c, id(c, 0));
			Comment x = store.comments.get(id(c, 1));
			if (x == null || x.postId != p.id || (x.hidden && !canModerate(c, p) && x.authorId != me)) throw new ApiError(404, "Comment not found");
			if (c.seg.length == 5) return obj("high_fives", arr(new ArrayList<>(x.highFives.keySet()), u -> obj("user", userJson(c, store.users.get(u)))));
			JsonObject j = commentJson(c, x);
			if (c.method.equals("DELETE")) {
				if (x.authorId != me && p.authorId != me && !canModerate(c, p)) throw new ApiError(403, "You can't delete this comment");
				store.comments.remove(x.id);
			}
			return obj("comment", j);
		}
		if (is(c, "POST", "posts/*/comments")) {
			Post p = visiblePost(c, id(c, 0));
			JsonObject in = o(c.body, "comment") != null ? o(c.body, "comment") : c.body;
			String body = s(in, "body");
			if (blank(body)) throw invalid(Map.of("body", "can't be blank"));
			Comment x = new Comment();
			x.id = store.nextId("comment");
			x.postId = p.id;
			x.authorId = me;
			x.body = body;
			if (in.has("mentions") && in.get("mentions").isJsonArray()) x.mentions = in.getAsJsonArray("mentions");
			x.createdAt = Store.now();
			store.comments.put(x.id, x);
			Set<Integer> told = new LinkedHashSet<>();
			if (p.authorId != me && told.add(p.authorId))
				store.addActivity(p.authorId, me, "comment", "post_comment", c.me.fullName() + " commented on your post.", "posts/" + p.id + "/comments/" + x.id, 0);
			mentionActivities(c, x.mentions, "post_comment", "posts/" + p.id + "/comments/" + x.id, told);
			return obj("comment", commentJson(c, x));
		}
		if (is(c, "POST", "comments/*/flag") || is(c, "POST", "comments/*/high_fives") || is(c, "DELETE", "comments/*/high_fives")) {
			Comment x = found(store.comments.get(id(c, 0)), "Comment");
			visiblePost(c, x.postId);
			if (c.seg[2].equals("flag")) {
				if (x.authorId == me) throw new ApiError(422, "You can't flag your own comment");
				x.flags.put(me, Store.now());
			} else if (c.method.equals("DELETE")) x.highFives.remove(me);
			else if (!x.highFives.containsKey(me)) {
				x.highFives.put(me, Store.now());
				if (x.authorId != me) store.addActivity(x.authorId, me, "high_five", "post_comment", c.me.fullName() + " high-fived your comment.", "posts/" + x.postId + "/comments/" + x.id, 0);
			}
			return obj("comment", commentJson(c, x));
		}
		return null;
	}

	// ---------------------------------------------------------------- teams, members & invitations, subteams

	Member setTeamRole(Team t, int userId, String role) {
		Member m = t.members.get(userId);
		if (m == null) { m = new Member(); m.createdAt = Store.now(); t.members.put(userId, m); }
		if (!Store.isActiveRole(m.role) && Store.isActiveRole(role)) m.createdAt = Store.now();
		m.role = role;
		return m;
	}

	static int rank(String role) { return List.of("ambassador", "member", "admin", "owner").indexOf(role == null ? "" : role); }

	Team visibleTeam(Ctx c, int id) {
		Team t = store.teams.get(id);
		if (t == null || ("secret".equals(t.privacy) && t.role(meId(c)) == null && !c.me.moderator)) throw new ApiError(404, "Team not found");
		return t;
	}

	List<Team> teamsWhere(java.util.function.Predicate<Team> f) {
		List<Team> l = new ArrayList<>();
		for (Team t : store.teams.values()) if (t.parentId == 0 && f.test(t)) l.add(t);
		l.sort(Comparator.comparing(t -> t.name.toLowerCase()));
		return l;
	}

	void applyTeam(Ctx c, Team t, JsonObject in, boolean create) {
		Map<String, String> errors = new LinkedHashMap<>();
		String name = s(in, "name");
		if ((create || in.has("name")) && blank(name)) errors.put("name", "can't be blank");
		else if (name != null && name.trim().length() > 50) errors.put("name", "is too long (maximum is 50 characters)");
		String privacy = s(in, "privacy_level");
		if (privacy != null && !List.of("public", "invite_only", "secret").contains(privacy)) errors.put("privacy_level", "is not included in the list");
		Integer orgId = i(in, "organization_id");
		Organization org = orgId == null || orgId <= 0 ? null : store.orgs.get(orgId);
		if (orgId != null && orgId > 0 && (org == null || !org.isActive(meId(c)))) errors.put("organization_id", "is not an organization you belong to");
		String icon = null, cover = null;
		try { icon = imageOf(in, "icon"); } catch (ApiError e) { errors.put("icon", "is not a known image"); }
		try { cover = imageOf(in, "cover"); } catch (ApiError e) { errors.put("cover", "is not a known image"); }
		if (!errors.isEmpty()) throw invalid(errors);
		if (name != null) t.name = name.trim();
		if (privacy != null) t.privacy = privacy;
		if (in.has("description")) t.description = s(in, "description");
		if (orgId != null) t.orgId = org != null ? org.id : 0;
		if (in.has("organization_limited")) t.orgLimited = b(in, "organization_limited");
		if (icon != null) t.iconUrl = icon;
		if (cover != null) t.coverUrl = cover;
		if (in.has("keywords") && in.get("keywords").isJsonArray()) {
			t.keywords.clear();
			for (JsonElement e : in.getAsJsonArray("keywords")) if (e.isJsonPrimitive()) t.keywords.add(e.getAsString());
		}
	}

	JsonObject routeTeams(Ctx c) {
		int me = meId(c);
		if (is(c, "GET", "me/teams")) return paged(c, "teams", teamsWhere(t -> t.isActive(me) || "invited".equals(t.role(me))), 20, t -> teamJson(c, t));
		if (is(c, "GET", "teams/suggested")) {
			List<Team> l = teamsWhere(t -> "public".equals(t.privacy) && t.role(me) == null);
			l.sort(Comparator.comparingInt(t -> -activeIds(t).size()));
			return paged(c, "teams", l, 20, t -> teamJson(c, t));
		}
		if (is(c, "GET", "users/*/teams")) {
			int uid = found(store.users.get(id(c, 0)), "User").id;
			return paged(c, "teams", teamsWhere(t -> t.isActive(uid) && (!"secret".equals(t.privacy) || t.role(me) != null)), 20, t -> teamJson(c, t));
		}
		if (is(c, "GET", "organizations/*/teams")) {
			int oid = found(store.orgs.get(id(c, 0)), "Organization").id;
			return paged(c, "teams", teamsWhere(t -> t.orgId == oid && (!"secret".equals(t.privacy) || t.role(me) != null)), 20, t -> teamJson(c, t));
		}
		if (is(c, "GET", "teams")) {
			String q = c.q.get("q");
			return paged(c, "teams", teamsWhere(t -> (!"secret".equals(t.privacy) || t.role(me) != null) && matches(q, t.name, t.description, String.join(" ", t.keywords))), 20, t -> teamJson(c, t));
		}
		if (is(c, "GET", "teams/*")) return obj("team", teamJson(c, visibleTeam(c, id(c, 0))));
		if (is(c, "POST", "teams")) {
			JsonObject in = o(c.body, "team");
			if (in == null) throw invalid(Map.of("name", "can't be blank"));
			int owned = 0;
			for (Team t : store.teams.values()) if ("owner".equals(t.role(me))) owned++;
			if (owned >= store.maxOwnedTeams) throw new ApiError(422, "You have reached the maximum number of teams you can own (" + store.maxOwnedTeams + ")");
			Team t = new Team();
			applyTeam(c, t, in, true);
			t.id = store.nextId("team");
			t.ownerId = me;
			t.createdAt = Store.now();
			store.teams.put(t.id, t);
			setTeamRole(t, me, "owner");
			return obj("team", teamJson(c, t));
		}
		if (is(c, "PUT", "teams/*")) {
			Team t = visibleTeam(c, id(c, 0));
			if (!t.isAdmin(me)) throw new ApiError(403, "Only team admins can change the team");
			JsonObject in = o(c.body, "team");
			applyTeam(c, t, in != null ? in : new JsonObject(), false);
			return obj("team", teamJson(c, t));
		}
		if (is(c, "PUT", "teams/*/membership")) {
			Team t = visibleTeam(c, id(c, 0));
			String role = t.role(me);
			JsonObject mm = o(c.body, "my_membership");
			if (c.hasBody && mm != null) {
				Member m = t.members.get(me);
				if (m == null) throw new ApiError(403, "You are not a member of this team");
				JsonObject settings = o(mm, "settings");
				if (settings != null) for (String k : TEAM_SETTINGS) if (b(settings, k) != null) m.settings.addProperty(k, b(settings, k));
				if (i(mm, "unread_count") != null) m.unread = i(mm, "unread_count");
				return obj("team", teamJson(c, t));
			}
			if (!Store.isActiveRole(role)) {
				if ("blocked".equals(role) || "removed".equals(role)) throw new ApiError(403, "You can't join this team");
				if (!"invited".equals(role) && !"public".equals(t.privacy)) throw new ApiError(403, "This team is invite only");
				setTeamRole(t, me, "member");
				for (Map.Entry<Integer, Member> e : t.members.entrySet())
					if ("owner".equals(e.getValue().role) && e.getKey() != me) store.addActivity(e.getKey(), me, "join", "team", c.me.fullName() + " joined " + t.name + ".", "teams/" + t.id, 0);
			}
			return obj("member", memberJson(c, c.me, t.role(me)));
		}
		if (is(c, "DELETE", "teams/*/membership")) {
			Team t = visibleTeam(c, id(c, 0));
			String role = found(t.role(me), "Membership");
			if ("owner".equals(role)) throw new ApiError(422, "The owner can't leave the team; transfer ownership first");
			if ("invited".equals(role) || Store.isActiveRole(role)) setTeamRole(t, me, "resigned"); // a declined invite stays known, so the app's cached team drops the invite
			else throw new ApiError(422, "You are not a member of this team");
			return obj("member", memberJson(c, c.me, t.role(me) != null ? t.role(me) : "unknown"));
		}
		if (is(c, "GET", "teams/*/members") || is(c, "GET", "subteams/*/members")) {
			Team t = visibleTeam(c, id(c, 0));
			String filter = c.q.getOrDefault("membership_role", ""), q = c.q.get("q");
			List<User> l;
			if (filter.equals("suggested")) {
				if (!t.isActive(me)) throw new ApiError(403, "Only members can invite");
				l = usersWhere(u -> t.role(u.id) == null || "resigned".equals(t.role(u.id)));
				l.removeIf(u -> !matches(q, u.fullName(), u.username) || blocked(me, u.id));
				l.sort(Comparator.comparing((User u) -> !store.followsConfirmed(me, u.id)));
			} else if (filter.equals("removed")) {
				if (!t.isAdmin(me)) throw new ApiError(403, "Only team admins can see removed members");
				l = usersWhere(u -> "removed".equals(t.role(u.id)));
			} else {
				l = usersWhere(u -> t.isActive(u.id) && matches(q, u.fullName(), u.username));
				l.sort(Comparator.comparingInt((User u) -> -rank(t.role(u.id))));
			}
			return paged(c, "members", l, 20, u -> memberJson(c, u, t.role(u.id) != null ? t.role(u.id) : "unknown"));
		}
		if (is(c, "PUT", "teams/*/members/*") || is(c, "DELETE", "teams/*/members/*")) {
			Team t = visibleTeam(c, id(c, 0));
			User target = found(store.users.get(id(c, 1)), "User");
			String role = c.method.equals("DELETE") ? "removed" : null;
			if (role == null) {
				role = s(c.body, "membership_role");
				for (Map.Entry<String, JsonElement> e : c.body.entrySet())
					if (e.getValue().isJsonObject() && s(e.getValue().getAsJsonObject(), "membership_role") != null && (role == null || e.getKey().equals("member")))
						role = s(e.getValue().getAsJsonObject(), "membership_role");
			}
			if (!List.of("owner", "admin", "member", "ambassador", "removed", "blocked").contains(String.valueOf(role))) throw invalid(Map.of("membership_role", "is not included in the list"));
			String mine = t.role(me), theirs = t.role(target.id);
			if (!t.isAdmin(me)) throw new ApiError(403, "Only team admins can change members");
			if (theirs == null) throw new ApiError(404, "This user is not a member of the team");
			if ("owner".equals(theirs)) throw new ApiError(403, "The owner's role can't be changed");
			if (role.equals("owner")) {
				if (!"owner".equals(mine)) throw new ApiError(403, "Only the owner can transfer ownership");
				if (!Store.isActiveRole(theirs)) throw new ApiError(422, "Only an active member can become the owner");
				setTeamRole(t, me, "admin");
				t.ownerId = target.id;
			} else if (rank(theirs) >= rank("admin") && !"owner".equals(mine)) throw new ApiError(403, "Only the owner can change an admin");
			setTeamRole(t, target.id, role);
			if (target.id != me) store.addActivity(target.id, me, "update", "team", c.me.fullName() + " changed your role in " + t.name + " to " + role + ".", "teams/" + t.id, 0);
			return obj("member", memberJson(c, target, role));
		}
		if (is(c, "POST", "teams/*/invitations")) {
			Team t = visibleTeam(c, id(c, 0));
			JsonObject inv = o(c.body, "invitation");
			if (inv == null) throw invalid(Map.of("invitation", "can't be blank"));
			User target = i(inv, "user_id") != null ? store.users.get(i(inv, "user_id")) : s(inv, "email") != null ? store.findUserByEmail(s(inv, "email")) : null;
			found(target, "User");
			if (!t.isActive(me) || (!"public".equals(t.privacy) && !t.isAdmin(me))) throw new ApiError(403, "You can't invite people to this team");
			String theirs = t.role(target.id);
			if (Store.isActiveRole(theirs)) throw new ApiError(422, target.fullName() + " is already a member");
			if ("blocked".equals(theirs)) throw new ApiError(422, target.fullName() + " is blocked from this team");
			setTeamRole(t, target.id, "invited");
			store.addActivity(target.id, me, "invite", "team", c.me.fullName() + " invited you to join " + t.name + ".", "teams/" + t.id, 0);
			return obj("member", memberJson(c, target, "invited"));
		}
		if (is(c, "GET", "subteams/*")) {
			Team t = visibleTeam(c, id(c, 0));
			if (t.parentId == 0) throw new ApiError(404, "Subteam not found");
			return obj("subteam", teamJson(c, t));
		}
		return null;
	}

	// ---------------------------------------------------------------- challenges

	double userScore(Challenge ch, int uid, boolean encouraging) {
		double score = 0;
		if (ch == null) return 0;
		if ("none".equals(ch.scoreType) && !encouraging) {
			for (Post p : store.posts.values()) if (p.challengeId == ch.id && p.authorId == uid) score++;
			return score;
		}
		for (PointEvent e : store.points) {
			Post p = store.posts.get(e.postId);
			if (p != null && p.challengeId == ch.id && (encouraging ? e.fromId == uid : e.toId == uid)) score += e.amount;
		}
		return score;
	}

	double slugScore(Challenge ch, String slug, boolean enc) {
		if (slug.startsWith("user-")) { Integer id = Store.parseId(slug.substring(5)); return id == null ? 0 : userScore(ch, id, enc); }
		Team t = store.teamBySlug(slug);
		double s = 0;
		if (t != null) for (int uid : activeIds(t)) s += userScore(ch, uid, enc);
		return s;
	}

	JsonObject participantJson(Ctx c, String slug, Challenge ch, boolean enc, String role) {
		double score = slugScore(ch, slug, enc);
		if (slug.startsWith("user-")) {
			User u = store.users.get(Store.parseId(slug.substring(5)));
			if (u == null) return null;
			String img = url(c, u.profileImageUrl != null ? u.profileImageUrl : "images/missing/profile.jpg");
			return obj("id", u.id, "slug", slug, "type", "member", "name", u.fullName(), "full_name", u.fullName(), "username", u.username,
					"role", role != null ? role : ch != null && ch.creatorId == u.id ? "admin" : "member", "uri", c.base + "users/" + u.id,
					"api_uri", c.base + "users/" + u.id, "internal_uri", internal("users/" + u.id), "icon_url", img, "profile_image_url", img,
					"created_at", iso(u.createdAt), "score", score, "value", score);
		}
		Team t = store.teamBySlug(slug);
		if (t == null) return null;
		String kind = t.parentId > 0 ? "subteams/" : "teams/";
		return obj("id", t.id, "slug", slug, "type", t.parentId > 0 ? "subteam" : "team", "name", t.name, "full_name", t.name,
				"role", role != null ? role : "member", "uri", c.base + kind + t.id, "api_uri", c.base + kind + t.id, "internal_uri", internal(kind + t.id),
				"icon_url", url(c, t.iconUrl != null ? t.iconUrl : "images/missing/team_icon.jpg"),
				"icon", images(c, t.iconUrl, "team_icon", "mini_url", "small_url", "medium_url", "large_url"),
				"created_at", iso(t.createdAt), "score", score, "value", score);
	}

	List<String> memberSlugsByScore(Challenge ch, boolean enc) {
		List<String> l = new ArrayList<>();
		for (int uid : store.challengeMembers(ch)) l.add("user-" + uid);
		return byScore(ch, l, enc);
	}

	List<String> byScore(Challenge ch, List<String> slugs, boolean enc) {
		List<String> l = new ArrayList<>(slugs);
		l.sort(Comparator.comparingDouble(s -> -slugScore(ch, s, enc)));
		return l;
	}

	JsonObject challengeJson(Ctx c, Challenge ch) {
		int me = meId(c);
		String state = ch.state(Store.now());
		Set<Integer> members = store.challengeMembers(ch);
		int posts = 0, myPosts = 0;
		for (Post p : store.posts.values()) if (p.challengeId == ch.id) { posts++; if (p.authorId == me) myPosts++; }
		List<String> ranked = memberSlugsByScore(ch, false);
		JsonArray parts = new JsonArray(), top = new JsonArray(), awards = new JsonArray();
		for (String s : byScore(ch, ch.participants, false)) { JsonObject j = participantJson(c, s, ch, false, null); if (j != null) parts.add(j); }
		for (String s : ranked.subList(0, Math.min(5, ranked.size()))) top.add(participantJson(c, s, ch, false, null));
		if (state.equals("archived") && !ranked.isEmpty()) {
			JsonObject best = participantJson(c, ranked.get(0), ch, false, null);
			awards.add(obj("name", "Top score", "image_url", s(best, "icon_url"), "recipient", obj("name", s(best, "name"), "image_url", s(best, "icon_url"), "score", best.get("score"))));
		}
		Team firstTeam = null;
		for (String s : ch.participants) if (firstTeam == null) firstTeam = store.teamBySlug(s);
		User creator = store.users.get(ch.creatorId);
		String board = "challenges/" + ch.id + "/leaderboards?score_type=" + ("none".equals(ch.scoreType) ? "none" : "overall");
		return obj("id", ch.id, "title", ch.title, "description", ch.description, "description_annotations", annotations(c, ch.description, new JsonArray()),
				"cover", images(c, firstTeam != null ? firstTeam.coverUrl : null, "challenge_cover", "small_url", "small_blurred_url", "medium_url", "medium_blurred_url", "large_url"),
				"state", state, "score_type", ch.scoreType, "visibility", ch.visibility, "start_time", iso(ch.start), "end_time", iso(ch.end),
				"created_at", iso(ch.createdAt), "posts_count", posts, "members", top, "participants", parts,
				"my_participation", members.contains(me) || ch.creatorId == me ? obj("role", ch.creatorId == me ? "admin" : "member",
						"score", (int) userScore(ch, me, false), "posts_count", myPosts, "can_edit", ch.creatorId == me && !state.equals("archived")) : null,
				"awards_given", awards.size() > 0 ? awards : null,
				"summary", obj("icon_url", creator != null ? url(c, creator.profileImageUrl) : null, "internal_uri", internal(board),
						"sentence", members.size() + " participants, " + posts + " posts", "sentence_annotations", new JsonArray()));
	}

	Challenge visibleChallenge(Ctx c, int id) {
		Challenge ch = store.challenges.get(id);
		int me = meId(c);
		if (ch == null) throw new ApiError(404, "Challenge not found");
		boolean inOrg = ch.orgId > 0 && store.orgs.containsKey(ch.orgId) && store.orgs.get(ch.orgId).isActive(me);
		if (ch.creatorId != me && !store.challengeMembers(ch).contains(me) && !"everyone".equals(ch.visibility) && !("organization".equals(ch.visibility) && inOrg) && !c.me.moderator)
			throw new ApiError(404, "Challenge not found");
		return ch;
	}

	void applyChallenge(Ctx c, Challenge ch, JsonObject in, boolean create) {
		Map<String, String> errors = new LinkedHashMap<>();
		String title = s(in, "title");
		if ((create || in.has("title")) && blank(title)) errors.put("title", "can't be blank");
		List<String> parts = null;
		if (in.has("participants") && in.get("participants").isJsonArray()) {
			parts = new ArrayList<>();
			for (JsonElement e : in.getAsJsonArray("participants")) {
				String slug = e.isJsonPrimitive() ? e.getAsString() : e.isJsonObject() ? s(e.getAsJsonObject(), "slug") : null;
				if (slug == null) continue;
				boolean ok = slug.startsWith("user-") ? store.users.containsKey(Store.parseId(slug.substring(5))) : store.teamBySlug(slug) != null;
				Team t = store.teamBySlug(slug);
				if (t != null && !t.isActive(meId(c)) && !(t.parentId > 0 && store.teams.get(t.parentId).isActive(meId(c)))
						&& !(t.orgId > 0 && store.orgs.containsKey(t.orgId) && store.orgs.get(t.orgId).isActive(meId(c)))) ok = false;
				if (!ok) errors.put("participants", "include " + slug + ", which you can't challenge");
				else if (!parts.contains(slug)) parts.add(slug);
			}
		}
		if ((create || parts != null) && (parts == null || parts.isEmpty()) && !errors.containsKey("participants")) errors.put("participants", "can't be blank");
		String st = s(in, "score_type"), vis = s(in, "visibility");
		if (st != null && !List.of("overall", "none").contains(st)) errors.put("score_type", "is not included in the list");
		if (vis != null && !List.of("participants", "organization", "everyone").contains(vis)) errors.put("visibility", "is not included in the list");
		Long start = in.has("start_time") ? parseTime(s(in, "start_time")) : ch.start, end = in.has("end_time") ? parseTime(s(in, "end_time")) : ch.end;
		if (create && start == null) start = Store.now();
		if (start != null && end != null && end <= start) errors.put("end_time", "must be after the start time");
		if (!errors.isEmpty()) throw invalid(errors);
		if (title != null) ch.title = title.trim();
		if (in.has("description")) ch.description = s(in, "description");
		if (parts != null) ch.participants = parts;
		if (st != null) ch.scoreType = st;
		if (vis != null) ch.visibility = vis;
		ch.start = start;
		ch.end = end;
		if ("archived".equals(s(in, "state"))) ch.archived = true;
		for (String s : ch.participants) { Team t = store.teamBySlug(s); if (t != null && t.orgId > 0 && ch.orgId == 0) ch.orgId = t.orgId; }
	}

	JsonObject challengeList(Ctx c, java.util.function.Predicate<Challenge> f) {
		String state = c.q.getOrDefault("state", "").toLowerCase();
		List<Challenge> l = new ArrayList<>();
		for (Challenge ch : store.challenges.values()) if (f.test(ch) && (state.isEmpty() || ch.state(Store.now()).equals(state))) l.add(0, ch);
		return paged(c, "challenges", l, 20, ch -> challengeJson(c, ch));
	}

	boolean involvesTeam(Challenge ch, Team t) {
		for (String s : ch.participants) { Team x = store.teamBySlug(s); if (x != null && (x.id == t.id || x.parentId == t.id)) return true; }
		return false;
	}

	JsonObject routeChallenges(Ctx c) {
		int me = meId(c);
		if (is(c, "GET", "me/challenges")) return challengeList(c, ch -> ch.creatorId == me || store.challengeMembers(ch).contains(me));
		if (is(c, "GET", "teams/*/challenges")) { Team t = visibleTeam(c, id(c, 0)); return challengeList(c, ch -> involvesTeam(ch, t)); }
		if (is(c, "GET", "organizations/*/challenges")) {
			int oid = found(store.orgs.get(id(c, 0)), "Organization").id;
			return challengeList(c, ch -> ch.orgId == oid && (ch.creatorId == me || store.challengeMembers(ch).contains(me) || !"participants".equals(ch.visibility)));
		}
		if (is(c, "GET", "challenges/*")) return obj("challenge", challengeJson(c, visibleChallenge(c, id(c, 0))));
		if (is(c, "POST", "challenges")) {
			Challenge ch = new Challenge();
			applyChallenge(c, ch, o(c.body, "challenge") != null ? o(c.body, "challenge") : new JsonObject(), true);
			ch.id = store.nextId("challenge");
			ch.creatorId = me;
			ch.createdAt = Store.now();
			store.challenges.put(ch.id, ch);
			for (int uid : store.challengeMembers(ch))
				if (uid != me) store.addActivity(uid, me, "create", "challenge", c.me.fullName() + " started the challenge " + ch.title + ".", "challenges/" + ch.id, 0);
			return obj("challenge", challengeJson(c, ch));
		}
		if (is(c, "PUT", "challenges/*") || is(c, "DELETE", "challenges/*")) {
			Challenge ch = visibleChallenge(c, id(c, 0));
			if (ch.creatorId != me) throw new ApiError(403, "Only the challenge's creator can change it");
			if (c.method.equals("DELETE")) { JsonObject j = challengeJson(c, ch); store.challenges.remove(ch.id); return obj("challenge", j); }
			applyChallenge(c, ch, o(c.body, "challenge") != null ? o(c.body, "challenge") : new JsonObject(), false);
			return obj("challenge", challengeJson(c, ch));
		}
		if (is(c, "GET", "challenges/*/posts")) { Challenge ch = visibleChallenge(c, id(c, 0)); return postList(c, p -> p.challengeId == ch.id); }
		if (is(c, "GET", "challenges/*/basic_statistics")) {
			// each statistic ranks all of the challenge's participants (teams, subteams or members); its value is their average
			Challenge ch = visibleChallenge(c, id(c, 0));
			Map<Integer, Integer> postsBy = new LinkedHashMap<>(), pointsTo = new LinkedHashMap<>();
			for (Post p : store.posts.values()) if (p.challengeId == ch.id) postsBy.merge(p.authorId, 1, Integer::sum);
			for (PointEvent e : store.points) { Post p = store.posts.get(e.postId); if (p != null && p.challengeId == ch.id) pointsTo.merge(e.toId, e.amount, Integer::sum); }
			JsonArray stats = new JsonArray();
			String[] labels = {"Posts", "Points", "Participation"};
			for (int k = 0; k < labels.length; k++) {
				Map<String, Double> score = new LinkedHashMap<>();
				for (String slug : ch.participants) {
					Integer uid = slug.startsWith("user-") ? Store.parseId(slug.substring(5)) : null;
					Team t = store.teamBySlug(slug);
					Set<Integer> who = uid != null ? Set.of(uid) : t != null ? activeIds(t) : Set.of();
					double posted = who.stream().filter(postsBy::containsKey).count();
					score.put(slug, k == 0 ? who.stream().mapToInt(u -> postsBy.getOrDefault(u, 0)).sum()
							: k == 1 ? who.stream().mapToInt(u -> pointsTo.getOrDefault(u, 0)).sum() : who.isEmpty() ? 0.0 : 100.0 * posted / who.size());
				}
				List<String> ranked = new ArrayList<>(score.keySet());
				ranked.sort(Comparator.comparingDouble(x -> -score.get(x)));
				JsonArray parts = new JsonArray();
				for (String slug : ranked) {
					JsonObject j = participantJson(c, slug, ch, false, null);
					if (j == null) continue;
					j.addProperty("score", score.get(slug));
					j.addProperty("value", score.get(slug));
					parts.add(j);
				}
				double average = score.values().stream().mapToDouble(Double::doubleValue).average().orElse(0);
				stats.add(obj("label", labels[k], "value_type", k == 2 ? "percent" : "integer", "value", average, "participants", parts));
			}
			return obj("basic_challenge_statistics", stats);
		}
		if (is(c, "GET", "challenges/*/participants") || is(c, "GET", "challenges/*/members")) {
			Challenge ch = visibleChallenge(c, id(c, 0));
			boolean enc = "encouraging".equals(c.q.get("score_type"));
			List<String> slugs = c.seg[2].equals("members") ? memberSlugsByScore(ch, enc) : byScore(ch, ch.participants, enc);
			List<String[]> rows = new ArrayList<>();
			for (String s : slugs) rows.add(new String[] {s, null});
			if ("true".equals(c.q.get("include_suggestions"))) {
				for (Team t : store.teams.values()) if (t.isActive(me) && !slugs.contains(slugOf(t))) rows.add(new String[] {slugOf(t), "suggested"});
				for (int uid : store.followingOf(me)) if (!slugs.contains("user-" + uid)) rows.add(new String[] {"user-" + uid, "suggested"});
			}
			return paged(c, c.seg[2], rows, 20, r -> { JsonObject j = participantJson(c, r[0], ch, enc, r[1]); return j != null ? j : JsonNull.INSTANCE; });
		}
		if (is(c, "GET", "challenge_participants")) {
			String type = c.q.getOrDefault("type", "member");
			Integer teamId = Store.parseId(c.q.getOrDefault("team_id", "")), orgId = Store.parseId(c.q.getOrDefault("organization_id", ""));
			List<Team> teams = new ArrayList<>();
			if (teamId == null && orgId == null) throw new ApiError(422, "team_id or organization_id is required");
			if (teamId == null) found(store.orgs.get(orgId), "Organization");
			if (teamId != null) teams.add(visibleTeam(c, teamId));
			// "several teams" from a team in an organization: that team and the organization's others
			if (teamId != null && type.equals("team") && teams.get(0).orgId > 0) orgId = teams.get(0).orgId;
			if (orgId != null && (teamId == null || type.equals("team")))
				for (Team t : store.teams.values()) if (!teams.contains(t) && t.parentId == 0 && t.orgId == orgId && (!"secret".equals(t.privacy) || t.role(me) != null)) teams.add(t);
			List<String> slugs = new ArrayList<>();
			for (Team t : teams) {
				if (type.equals("member")) for (int uid : activeIds(t)) { if (!slugs.contains("user-" + uid)) slugs.add("user-" + uid); }
				else if (type.equals("team")) slugs.add(slugOf(t));
				else for (Team x : store.teams.values()) if (x.parentId == t.id) slugs.add(slugOf(x));
			}
			if (orgId != null && type.equals("member")) for (Map.Entry<Integer, OrgMember> e : store.orgs.get(orgId).members.entrySet())
				if (Store.isActiveRole(e.getValue().role) && !slugs.contains("user-" + e.getKey())) slugs.add("user-" + e.getKey());
			return paged(c, "participants", slugs, 20, s -> participantJson(c, s, null, false, null));
		}
		return null;
	}

	// ---------------------------------------------------------------- organizations, tiles, rewards, videos

	JsonObject routeOrgs(Ctx c) {
		int me = meId(c);
		if (is(c, "GET", "me/organizations")) {
			List<Organization> l = new ArrayList<>();
			for (Organization o : store.orgs.values()) if (o.isActive(me) || "invited".equals(o.role(me))) l.add(o);
			return paged(c, "organizations", l, 100, o -> orgJson(c, o));
		}
		if (is(c, "GET", "organizations/*")) return obj("organization", orgJson(c, found(store.orgs.get(id(c, 0)), "Organization")));
		if (is(c, "PUT", "organizations/*/membership") || is(c, "DELETE", "organizations/*/membership")) {
			Organization o = found(store.orgs.get(id(c, 0)), "Organization");
			String role = o.role(me);
			if (c.method.equals("PUT")) {
				if ("blocked".equals(role) || "removed".equals(role)) throw new ApiError(403, "You can't join this organization");
				if (!o.isActive(me)) {
					OrgMember m = o.members.getOrDefault(me, new OrgMember());
					m.role = "member";
					m.subscribed = true;
					m.createdAt = Store.now();
					o.members.put(me, m);
				}
			} else {
				if ("owner".equals(role)) throw new ApiError(422, "The owner can't leave the organization");
				if ("invited".equals(role)) o.members.get(me).role = "unknown";
				else if (o.isActive(me)) o.members.get(me).role = "resigned";
				else throw new ApiError(422, "You are not a member of this organization");
			}
			return obj("organization", orgJson(c, o));
		}
		if (is(c, "PUT", "organizations/*/subscription") || is(c, "DELETE", "organizations/*/subscription")) {
			Organization o = found(store.orgs.get(id(c, 0)), "Organization");
			OrgMember m = o.members.get(me);
			if (m == null) { m = new OrgMember(); m.role = "unknown"; m.createdAt = Store.now(); o.members.put(me, m); }
			m.subscribed = c.method.equals("PUT");
			return obj("organization", orgJson(c, o));
		}
		if (is(c, "GET", "organizations/*/members")) {
			Organization o = found(store.orgs.get(id(c, 0)), "Organization");
			List<User> l = usersWhere(u -> o.isActive(u.id));
			l.sort(Comparator.comparingInt((User u) -> -rank(o.role(u.id))));
			return paged(c, "members", l, 20, u -> memberJson(c, u, o.role(u.id)));
		}
		if (is(c, "GET", "tiles") || is(c, "GET", "organizations/*/tiles")) {
			Integer oid = c.seg[0].equals("tiles") ? null : found(store.orgs.get(id(c, 0)), "Organization").id;
			List<Tile> l = new ArrayList<>();
			for (Tile t : store.tiles.values()) if ((oid == null || t.orgId == oid) && tileVisible(c, t)) l.add(0, t);
			if (oid == null) c.me.tilesSeenAt = Store.now();
			return paged(c, "tiles", l, 100, t -> tileJson(c, t));
		}
		if (is(c, "GET", "featured_tile")) {
			Tile best = null;
			for (Tile t : store.tiles.values()) if (tileVisible(c, t) && (best == null || t.highlighted || !best.highlighted)) best = t;
			return obj("tile", tileJson(c, found(best, "Featured tile")));
		}
		if (is(c, "GET", "redeemed_rewards")) {
			List<Reward> l = new ArrayList<>();
			for (Reward r : store.rewards.values()) if (!r.redemptions.getOrDefault(me, List.of()).isEmpty()) l.add(r);
			return paged(c, "rewards", l, 100, r -> rewardJson(c, r));
		}
		if (is(c, "GET", "organizations/*/rewards/*") || is(c, "POST", "organizations/*/rewards/*/redeem")) {
			Reward r = store.rewards.get(id(c, 1));
			if (r == null || r.orgId != id(c, 0)) throw new ApiError(404, "Reward not found");
			if (c.method.equals("POST")) {
				Organization o = store.orgs.get(r.orgId);
				if (r.orgLimited && (o == null || !o.isActive(me))) throw new ApiError(403, "This reward is for members of " + (o != null ? o.name : "the organization"));
				if (store.unredeemed(me) < r.pointValue) throw new ApiError(422, "You don't have enough points to redeem this reward");
				Redemption x = new Redemption();
				x.code = store.randomToken(10).toUpperCase();
				x.redeemedAt = Store.now();
				x.expiresAt = x.redeemedAt + 30 * DAY;
				r.redemptions.computeIfAbsent(me, k -> new ArrayList<>()).add(x);
			}
			return obj("reward", rewardJson(c, r));
		}
		if (is(c, "GET", "organizations/*/videos/*") || is(c, "POST", "organizations/*/videos/*/watch") || is(c, "POST", "organizations/*/videos/*/redeem")) {
			Video v = store.videos.get(id(c, 1));
			if (v == null || v.orgId != id(c, 0)) throw new ApiError(404, "Video not found");
			if (c.seg.length == 5 && c.seg[4].equals("watch")) v.watched.add(me);
			if (c.seg.length == 5 && c.seg[4].equals("redeem")) {
				if (!v.watched.contains(me)) throw new ApiError(422, "Watch the video first");
				if (v.redeemed.contains(me)) throw new ApiError(422, "You already got the points for this video");
				v.redeemed.add(me);
				if (v.pointsAwarded > 0) {
					store.addPointEvent(0, me, v.pointsAwarded, 0);
					store.addActivity(me, 0, "reward", "video", "You earned " + v.pointsAwarded + " points for watching " + v.title + ".",
							"organizations/" + v.orgId + "/videos/" + v.id, v.pointsAwarded);
				}
			}
			return obj("video", videoJson(c, v));
		}
		return null;
	}

	// ---------------------------------------------------------------- offenses

	JsonObject routeModeration(Ctx c) {
		int n = c.seg.length;
		int at = -1;
		for (int k = 0; k < n; k++) if (c.seg[k].equals("offenses") || c.seg[k].equals("offense")) { at = k; break; }
		if (at != 0 && at != 2) return null;
		String prefix = at == 0 ? "" : c.seg[0] + "/" + c.seg[1] + "/";
		if (at == 2 && (!List.of("posts", "comments", "users", "teams", "organizations").contains(c.seg[0]) || Store.parseId(c.seg[1]) == null)) return null;
		List<String> keys = offenses(c, prefix);
		if (c.seg[at].equals("offenses") && n == at + 1 && c.method.equals("GET")) {
			if ("unread".equals(c.q.get("feed"))) keys.removeIf(k -> !undecided(k));
			return paged(c, "offenses", keys, 20, k -> offenseJson(c, k));
		}
		if (!c.seg[at].equals("offense")) return null;
		if (keys.isEmpty()) throw new ApiError(404, "Offense not found");
		String key = c.seg[0].equals("users") && keys.contains("user:" + c.seg[1]) ? "user:" + c.seg[1] : keys.get(0);
		if (n == at + 1 && c.method.equals("GET")) return obj("offense", offenseJson(c, key));
		if (n == at + 2 && c.method.equals("PUT")) {
			String slug = c.seg[at + 1];
			boolean isPost = key.startsWith("post:"), isUser = key.startsWith("user:");
			Post p = postOfKey(key);
			Comment x = isPost || isUser ? null : store.comments.get(Store.parseId(key.substring(key.indexOf(':') + 1)));
			String what = isUser ? "profile" : isPost ? "post" : "comment";
			String label;
			if (isUser ? !slug.equals("warn") && !slug.equals("dismiss") : slug.equals("warn")) throw new ApiError(422, "Unknown action " + slug);
			switch (slug) {
				case "hide": if (isPost) p.hidden = true; else x.hidden = true; label = "hid this " + what; break;
				case "unhide": if (isPost) p.hidden = false; else x.hidden = false; label = "restored this " + what; break;
				case "warn": label = "warned about this " + what; break;
				case "dismiss": label = "dismissed the flags on this " + what; break;
				default: throw new ApiError(422, "Unknown action " + slug);
			}
			ModerationAction a = new ModerationAction();
			a.action = slug;
			a.label = label;
			a.moderatorId = meId(c);
			a.createdAt = Store.now();
			store.moderation.computeIfAbsent(key, k -> new ArrayList<>()).add(a);
			int perp = authorOfKey(key);
			if (!slug.equals("dismiss") && perp != meId(c))
				store.addActivity(perp, meId(c), "moderate", isUser ? "user" : isPost ? "post" : "post_comment", "A moderator " + label.replace("this", "your") + ".",
						isUser ? "users/" + perp : isPost ? "posts/" + p.id : "posts/" + p.id + "/comments/" + x.id, 0);
			return obj("offense", offenseJson(c, key));
		}
		return null;
	}

	// ---------------------------------------------------------------- link previews

	/** Builds a post attachment for a link: fetched (short timeout) for its title, description and image; else from the URL alone. */
	static class Attachments {
		static JsonObject parse(String link) {
			if (blank(link)) throw invalid(Map.of("url", "can't be blank"));
			String u = link.trim();
			if (!u.matches("(?i)https?://.*")) u = "http://" + u;
			java.net.URI uri;
			try { uri = new java.net.URI(u); } catch (Exception e) { throw invalid(Map.of("url", "is invalid")); }
			if (uri.getHost() == null) throw invalid(Map.of("url", "is invalid"));
			String title = uri.getHost(), description = null, image = null, type = "link", videoId = null;
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			java.util.regex.Matcher vm = java.util.regex.Pattern.compile("(?:^|&)v=([A-Za-z0-9_-]+)").matcher(query);
			if (uri.getHost().contains("youtube.") && vm.find()) { type = "video"; videoId = vm.group(1); }
			else if (uri.getHost().equals("youtu.be") && uri.getPath().length() > 1) { type = "video"; videoId = uri.getPath().substring(1); }
			try {
				java.net.HttpURLConnection con = (java.net.HttpURLConnection) uri.toURL().openConnection();
				con.setConnectTimeout(3000);
				con.setReadTimeout(3000);
				if (con.getResponseCode() == 200 && String.valueOf(con.getContentType()).contains("html")) {
					byte[] data;
					try (InputStream in = con.getInputStream()) { data = in.readNBytes(200_000); }
					String html = new String(data, StandardCharsets.UTF_8);
					String t = meta(html, "og:title"), d = meta(html, "og:description"), im = meta(html, "og:image");
					java.util.regex.Matcher tm = java.util.regex.Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
					if (t == null && tm.find()) t = tm.group(1).trim();
					if (d == null) d = meta(html, "description");
					if (t != null) title = t;
					description = d;
					image = im;
					if (String.valueOf(meta(html, "og:type")).startsWith("video")) type = "video";
				} else if (String.valueOf(con.getContentType()).startsWith("image/")) { type = "image"; image = u; }
			} catch (Exception e) { /* unreachable: keep what the URL itself tells */ }
			return obj("url", u, "type", type, "title", title, "description", description, "image_url", image,
					"image", image != null ? arr(image) : new JsonArray(), "video_id", videoId);
		}

		static String meta(String html, String name) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)<meta[^>]+(?:property|name)=[\"']" + java.util.regex.Pattern.quote(name)
					+ "[\"'][^>]*content=[\"']([^\"']*)[\"']").matcher(html);
			return m.find() ? m.group(1).trim() : null;
		}
	}
}
