/*
 * Stand-in for Etsy's OAuth 2.0 (with PKCE):
 *   GET  /oauth/connect          (https://www.etsy.com/oauth/connect)        the page where a seller grants access: shows
 *                                 one authorization code per seeded user, bound to the request's code_challenge
 *   POST /v3/public/oauth/token  (https://api.etsy.com/v3/public/oauth/token) grant_type authorization_code,
 *                                 refresh_token or token_exchange -> access_token (valid 3600 s) and refresh_token
 * EtsyApi asks userOfToken for the user behind a bearer token.
 */
package stub;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import stub.EtsyStubs.Reply;
import stub.EtsyStubs.Request;

public class EtsyOAuth {
	public static final int ACCESS_TOKEN_SECONDS = 3600;
	public static final int CODE_SECONDS = 600;

	private final EtsyStore store;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Code> codes = new HashMap<>();
	private final Map<String, Token> access_tokens = new HashMap<>();
	private final Map<String, Long> refresh_tokens = new HashMap<>();

	private static class Code {
		long user_id;
		String challenge;
		String redirect_uri;
		long expires_ms;
		boolean used;
	}

	private static class Token {
		long user_id;
		long expires_ms;
	}

	public EtsyOAuth(EtsyStore store) {
		this.store = store;
	}

	/** the user an access token was issued to, or null (unknown or expired) */
	public synchronized Long userOfToken(String token) {
		if (token == null) {
			return null;
		}
		Token t = access_tokens.get(token);
		if (t == null || System.currentTimeMillis() > t.expires_ms) {
			return null;
		}
		return t.user_id;
	}

	private String randomText(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static String s256(String verifier) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply page(int status, String title, String body) {
		String text = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>\n<body>\n<h1>"
				+ html(title) + "</h1>\n" + body + "</body></html>\n";
		return new Reply(status, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Etsy asks the seller to sign in and approve, then redirects once to redirect_uri with one
	 * code and the state. This page instead lists a new code and allow link for every seeded user
	 * at once. Here client_id and redirect_uri only need to be non-empty, while Etsy matches them
	 * against the app's keystring and registered callback URLs.
	 */
	public synchronized Reply connect(Request r) {
		if (!r.method.equals("GET")) {
			return Reply.error(405, "method " + r.method + " is not allowed here");
		}
		Map<String, String> q = r.query;
		String problem = null;
		if (!"code".equals(q.get("response_type"))) {
			problem = "response_type must be code";
		} else if (q.getOrDefault("client_id", "").isEmpty()) {
			problem = "client_id is required";
		} else if (q.getOrDefault("redirect_uri", "").isEmpty()) {
			problem = "redirect_uri is required";
		} else if (q.getOrDefault("scope", "").isEmpty()) {
			problem = "scope is required";
		} else if (q.getOrDefault("code_challenge", "").isEmpty()) {
			problem = "code_challenge is required";
		} else if (!"S256".equals(q.get("code_challenge_method"))) {
			problem = "code_challenge_method must be S256";
		}
		if (problem != null) {
			return page(400, "Etsy (stand-in): invalid request", "<p>" + html(problem) + "</p>\n");
		}
		StringBuilder body = new StringBuilder();
		body.append("<p>The app <b>").append(html(q.get("client_id"))).append("</b> asks for access (").append(html(q.get("scope")))
				.append(").</p>\n<p>Copy the authorization code of the shop to connect:</p>\n<ul>\n");
		for (EtsyStore.User u : store.users.values()) {
			Code c = new Code();
			c.user_id = u.user_id;
			c.challenge = q.get("code_challenge");
			c.redirect_uri = q.get("redirect_uri");
			c.expires_ms = System.currentTimeMillis() + CODE_SECONDS * 1000L;
			String code = randomText(32);
			codes.put(code, c);
			EtsyStore.Shop s = store.shops.get(u.shop_id);
			String redirect = c.redirect_uri + (c.redirect_uri.contains("?") ? "&" : "?") + "code=" + code + "&state=" + q.getOrDefault("state", "");
			body.append("<li>").append(html(s.shop_name)).append(" (shop ").append(s.shop_id).append(", user ").append(u.user_id)
					.append("): <code id=\"code-").append(s.shop_id).append("\">").append(code).append("</code> <a href=\"")
					.append(html(redirect)).append("\">allow</a></li>\n");
		}
		body.append("</ul>\n<p>Each code works once, for ").append(CODE_SECONDS / 60).append(" minutes.</p>\n");
		return page(200, "Etsy (stand-in): grant access", body.toString());
	}

	private JsonObject issue(long user_id) {
		Token t = new Token();
		t.user_id = user_id;
		t.expires_ms = System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000L;
		String access = user_id + "." + randomText(36);
		String refresh = user_id + "." + randomText(36);
		access_tokens.put(access, t);
		refresh_tokens.put(refresh, user_id);
		JsonObject o = new JsonObject();
		o.addProperty("access_token", access);
		o.addProperty("token_type", "Bearer");
		o.addProperty("expires_in", ACCESS_TOKEN_SECONDS);
		o.addProperty("refresh_token", refresh);
		System.out.println("stub: tokens issued for user " + user_id);
		return o;
	}

	private static Reply refused(String description) {
		JsonObject o = new JsonObject();
		o.addProperty("error", "invalid_grant");
		o.addProperty("error_description", description);
		return Reply.json(400, o);
	}

	public synchronized Reply token(Request r) {
		if (!r.method.equals("POST")) {
			return Reply.error(405, "method " + r.method + " is not allowed here");
		}
		Map<String, String> p = r.form();
		String grant = p.getOrDefault("grant_type", "");
		// Any non-empty client_id passes here, while Etsy requires the app's keystring.
		if (p.getOrDefault("client_id", "").isEmpty()) {
			return refused("client_id is required");
		}
		if (grant.equals("authorization_code")) {
			Code c = codes.get(p.getOrDefault("code", ""));
			if (c == null || c.used || System.currentTimeMillis() > c.expires_ms) {
				return refused("code is unknown, used or expired");
			}
			if (c.redirect_uri != null && !c.redirect_uri.equals(p.get("redirect_uri"))) {
				return refused("redirect_uri differs from the one of the connect request");
			}
			if (!c.challenge.equals(s256(p.getOrDefault("code_verifier", "")))) {
				return refused("code_verifier does not match the code_challenge");
			}
			c.used = true;
			return Reply.json(200, issue(c.user_id));
		}
		if (grant.equals("refresh_token")) {
			// Refresh tokens never expire here, while Etsy's last 90 days.
			Long user_id = refresh_tokens.get(p.getOrDefault("refresh_token", ""));
			if (user_id == null) {
				return refused("refresh_token is unknown");
			}
			return Reply.json(200, issue(user_id));
		}
		if (grant.equals("token_exchange")) {
			// Etsy checks the legacy token and answers for the user it belongs to; here any
			// non-blank text passes.
			if (p.getOrDefault("legacy_token", "").trim().isEmpty()) {
				return refused("legacy_token is required");
			}
			// a stored OAuth 1 token of the program's shop: taken as one of the first seeded user
			return Reply.json(200, issue(store.users.values().iterator().next().user_id));
		}
		return refused("grant_type '" + grant + "' is not supported");
	}
}
