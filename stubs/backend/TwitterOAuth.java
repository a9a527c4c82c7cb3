// Stand-in for Twitter's OAuth 1.0a endpoints (request_token, authorize/authenticate, access_token)
// and the two REST calls the app makes through twitter4j (account/verify_credentials, users/show).
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import backend.Store.TwitterIdentity;

/**
 * Signatures are not checked. The identity that "signs in" on the authorize page comes from the
 * query parameter screen_name (either a bare screen name or "<id>;<screen name>;<first>;<last>"),
 * else from the system property backend.twitter.user ("<id>;<screen name>;<first>;<last>"); with
 * neither, the page answers 403.
 */
class TwitterOAuth {
	private final Store store;
	/** request token -> {secret, callback, verifier, identity id} */
	private final Map<String, String[]> requestTokens = new HashMap<>();
	/** access token -> {secret, identity id} */
	private final Map<String, String[]> accessTokens = new HashMap<>();

	TwitterOAuth(Store store) { this.store = store; }

	/** The identity bound to an access token handed out by access_token, if the secret matches. */
	TwitterIdentity identityFor(String token, String secret) {
		synchronized (store) {
			String[] t = token == null ? null : accessTokens.get(token);
			if (t == null || (secret != null && !secret.equals(t[0]))) return null;
			return store.twitterIdentities.get(t[1]);
		}
	}

	void handle(HttpExchange ex, String path) throws IOException {
		try {
			Map<String, String> p = BackendServer.parseQuery(ex.getRequestURI().getRawQuery());
			String body = new String(BackendServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) p.putAll(BackendServer.parseQuery(body));
			p.putAll(oauthHeader(ex.getRequestHeaders().getFirst("Authorization")));
			synchronized (store) {
				switch (path) {
					case "oauth/request_token": {
						String token = store.randomToken(24), secret = store.randomToken(32);
						// A missing oauth_callback is stored as null and later handled like oob,
						// whereas Twitter's request_token endpoint requires the callback
						// parameter.
						requestTokens.put(token, new String[] {secret, p.get("oauth_callback"), null, null});
						form(ex, 200, "oauth_token=" + enc(token) + "&oauth_token_secret=" + enc(secret) + "&oauth_callback_confirmed=true");
						return;
					}
					case "oauth/authorize":
					case "oauth/authenticate": {
						String token = p.get("oauth_token");
						String[] rt = token == null ? null : requestTokens.get(token);
						if (rt == null) { html(ex, 401, "<p>Unknown or expired request token.</p>"); return; }
						TwitterIdentity id = chooseIdentity(p.get("screen_name"));
						if (id == null) { html(ex, 403, "<p>No Twitter identity: pass screen_name or set backend.twitter.user.</p>"); return; }
						rt[2] = store.randomToken(20);
						rt[3] = id.id;
						String cb = rt[1];
						if (cb == null || cb.isEmpty() || cb.equals("oob")) { html(ex, 200, "<p>Signed in as @" + id.screenName + ". Verifier: <code>" + rt[2] + "</code></p>"); return; }
						String target = cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(rt[2]);
						ex.getResponseHeaders().set("Location", target);
						html(ex, 302, "<p>Signed in as @" + id.screenName + ". <a href=\"" + target + "\">Continue</a></p>");
						return;
					}
					case "oauth/access_token": {
						String token = p.get("oauth_token");
						String[] rt = token == null ? null : requestTokens.get(token);
						if (rt == null || rt[2] == null || !rt[2].equals(p.get("oauth_verifier"))) { form(ex, 401, "error=invalid_request_token_or_verifier"); return; }
						requestTokens.remove(token);
						TwitterIdentity id = store.twitterIdentities.get(rt[3]);
						String at = id.id + "-" + store.randomToken(32), secret = store.randomToken(40);
						accessTokens.put(at, new String[] {secret, id.id});
						form(ex, 200, "oauth_token=" + enc(at) + "&oauth_token_secret=" + enc(secret) + "&user_id=" + enc(id.id) + "&screen_name=" + enc(id.screenName));
						return;
					}
					case "1.1/account/verify_credentials.json":
					case "1.1/users/show.json": {
						String[] at = p.get("oauth_token") == null ? null : accessTokens.get(p.get("oauth_token"));
						if (at == null) { json(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}"); return; }
						TwitterIdentity id = store.twitterIdentities.get(at[1]);
						if (path.endsWith("show.json")) {
							id = null;
							for (TwitterIdentity t : store.twitterIdentities.values())
								if (t.id.equals(p.get("user_id")) || t.screenName.equalsIgnoreCase(String.valueOf(p.get("screen_name")))) id = t;
							if (id == null) { json(ex, 404, "{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}"); return; }
						}
						// Only five user fields are sent, whereas Twitter's user object carries
						// many more, such as follower counts and profile data.
						JsonObject u = new JsonObject();
						// The numeric id is the id string with its non-digits stripped, or 0 if
						// none are left, so id and id_str can differ here; on Twitter both always
						// hold the same user id.
						u.addProperty("id", Long.parseLong(id.id.replaceAll("\\D", "").isEmpty() ? "0" : id.id.replaceAll("\\D", "")));
						u.addProperty("id_str", id.id);
						u.addProperty("name", (id.firstName + " " + id.lastName).trim());
						u.addProperty("screen_name", id.screenName);
						// Always false here, whereas Twitter reports whether the account's tweets
						// are protected.
						u.addProperty("protected", false);
						json(ex, 200, u.toString());
						return;
					}
					default:
						json(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
				}
			}
		} finally {
			ex.close();
		}
	}

	private TwitterIdentity chooseIdentity(String screenName) {
		String spec = screenName != null && !screenName.isEmpty() ? screenName : System.getProperty("backend.twitter.user");
		if (spec == null || spec.trim().isEmpty()) return null;
		String[] f = spec.split(";", -1);
		TwitterIdentity id = new TwitterIdentity();
		if (f.length >= 2) {
			id.id = f[0].trim(); id.screenName = f[1].trim();
			id.firstName = f.length > 2 ? f[2] : ""; id.lastName = f.length > 3 ? f[3] : "";
		} else {
			for (TwitterIdentity t : store.twitterIdentities.values()) if (t.screenName.equalsIgnoreCase(spec.trim())) return t;
			id.screenName = spec.trim();
			id.id = String.valueOf(1000 + (id.screenName.toLowerCase().hashCode() & 0x7fffffff));
			id.firstName = id.screenName; id.lastName = "";
		}
		store.twitterIdentities.put(id.id, id);
		return id;
	}

	/** Parameters of an "Authorization: OAuth k="v", ..." header, percent-decoded. */
	static Map<String, String> oauthHeader(String h) {
		Map<String, String> m = new HashMap<>();
		if (h == null || !h.startsWith("OAuth ")) return m;
		for (String part : h.substring(6).split(",")) {
			int eq = part.indexOf('=');
			if (eq < 0) continue;
			String v = part.substring(eq + 1).trim();
			if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
			m.put(part.substring(0, eq).trim(), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

	private static void form(HttpExchange ex, int status, String body) throws IOException { BackendServer.send(ex, status, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8)); }

	private static void html(HttpExchange ex, int status, String body) throws IOException {
		BackendServer.send(ex, status, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, int status, String body) throws IOException { BackendServer.send(ex, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)); }
}
