/*
 * Decrypts each request's fields with an AES key unwrapped by RSA and a fixed IV, records them in
 * received, and answers by dispatch from in-memory users, posts, likes and follows. sign_in finds
 * or creates the user and issues a session; a revoked session gets code 2, and a missing or
 * unrecognised one gets code 1. Other actions read or change these sets and return per-caller
 * views, whose counts are recomputed from the likes, follows and replies. Post lists come five at
 * a time below maxId, and handle and the user, post, follow and expiry methods all synchronize on
 * this object.
 */
package org.zaldeno.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Server stand-in for the social network, social/social_facade.php, and its voice files
 * (/evData/social/userAudios/NAME). Every field of a request is AES-encrypted with a key of the
 * request, and that key comes RSA-encrypted with the server's public key in "__aes_key_encrypted"
 * (the app's Encryptor); this stand-in has its own key pair, whose public half ServerStandIn.forApp
 * puts in the app's server setting. Users, posts, likes and follows start from
 * stubs/data/server/social.json and are kept in memory; a session is "jwt-", the user id and a
 * serial number, and a revoked one is answered "expired".
 * Replies are SonSocial* objects: "responseCode" 0 for success, 1 without a session.
 */
public class SocialHandler implements Handler {
	/** The AES initial vector the app uses (Encryptor). */
	private static final byte[] IV = {12, 13, 31, 20, 6, 7, 8, 23, 88, 99, 9, 11, 50, 50, 51, 66};
	private static final int PAGE = 5;
	private final ServerStandIn server;
	private final KeyPair keys;
	private final Map<Long, JsonObject> users = new LinkedHashMap<>();
	private final List<JsonObject> posts = new ArrayList<>();
	private final Set<String> likes = new HashSet<>();
	/** "follower:followed" */
	private final Set<String> follows = new HashSet<>();
	/** Decrypted fields of every request, oldest first. */
	public final List<Map<String, String>> received = new java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>();
	private final Set<String> revoked = new HashSet<>();
	private long nextId = 100;

	public SocialHandler(ServerStandIn server) {
		this.server = server;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		JsonObject data = server.store.object("social.json");
		for (JsonElement e : data.getAsJsonArray("users")) {
			users.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
		}
		for (JsonElement e : data.getAsJsonArray("posts")) {
			posts.add(e.getAsJsonObject());
		}
		for (JsonElement e : data.getAsJsonArray("follows")) {
			follows.add(e.getAsString());
		}
	}

	/** The public half of the server key, X.509 DER in Base64, as the app's setting holds it. */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** A user by e-mail, or null. */
	public synchronized JsonObject user(String email) {
		for (JsonObject u : users.values()) {
			if (email.equals(str(u, "email"))) {
				return u;
			}
		}
		return null;
	}

	/** Ends the sessions the user has now, as when the server expires them. */
	public synchronized void expireSessions(String email) {
		long id = user(email).get("id").getAsLong();
		for (long n = 0; n < nextId; n++) {
			revoked.add("jwt-" + id + "-" + n);
		}
	}

	/** Whether the first user (by e-mail) follows the second. */
	public synchronized boolean follows(String follower, String followed) {
		return follows.contains(user(follower).get("id").getAsLong() + ":" + user(followed).get("id").getAsLong());
	}

	/** The newest post with that text, or null. */
	public synchronized JsonObject post(String text) {
		for (int i = posts.size() - 1; i >= 0; i--) {
			if (text.equals(str(posts.get(i), "text"))) {
				return posts.get(i);
			}
		}
		return null;
	}

	@Override
	public synchronized Reply handle(Request r) throws Exception {
		if (r.path.startsWith("/evData/social/userAudios/")) {
			String name = r.path.substring("/evData/social/userAudios/".length());
			byte[] data = server.store.uploads.get("social/" + name);
			return Reply.bytes("audio/mp4", data != null ? data : new byte[2048]);
		}
		Map<String, String> p = decrypt(r.params);
		received.add(p);
		String jwt = p.get("jwt");
		JsonObject me = jwt != null && jwt.startsWith("jwt-") ? users.get(Long.parseLong(jwt.split("-")[1])) : null;
		String d = p.get("dispatch");
		if ("sign_in".equals(d)) {
			return signIn(p.get("googleJwt"));
		}
		if (d == null) {
			return null;
		}
		if (revoked.contains(jwt)) {
			return Reply.json(code(2));
		}
		if (me == null) {
			return Reply.json(code(1));
		}
		long myId = me.get("id").getAsLong();
		Map<String, Object> reply = code(0);
		switch (d) {
			case "get_user": {
				JsonObject u = p.get("socialUserId") != null ? users.get(Long.parseLong(p.get("socialUserId"))) : me;
				reply.put("socialUser", userView(u, myId));
				return Reply.json(reply);
			}
			case "get_posts":
				return Reply.json(posts(p, myId));
			case "get_users":
				return Reply.json(users(p, myId));
			case "like_or_unlike": {
				JsonObject post = find(Long.parseLong(p.get("socialPostId")));
				String key = myId + ":" + post.get("id").getAsLong();
				if (Boolean.parseBoolean(p.get("likeIt"))) {
					likes.add(key);
				} else {
					likes.remove(key);
				}
				reply.put("socialPost", postView(post, myId));
				return Reply.json(reply);
			}
			case "follow_or_unfollow": {
				JsonObject u = users.get(Long.parseLong(p.get("socialUserId")));
				String key = myId + ":" + u.get("id").getAsLong();
				if (Boolean.parseBoolean(p.get("followHer"))) {
					follows.add(key);
				} else {
					follows.remove(key);
				}
				reply.put("socialUser", userView(u, myId));
				return Reply.json(reply);
			}
			case "send_social_post": {
				JsonObject post = new JsonObject();
				post.addProperty("id", nextId++);
				post.addProperty("socialUserId", myId);
				post.addProperty("createdAt", System.currentTimeMillis());
				post.addProperty("text", p.get("text"));
				if (p.get("commentingOnId") != null) {
					post.addProperty("commentedOnSocialPostId", Long.parseLong(p.get("commentingOnId")));
				}
				if (r.files.containsKey("postImage")) {
					String name = "img" + post.get("id") + ".jpg";
					server.store.uploads.put("social/" + name, r.files.get("postImage"));
					post.addProperty("imageName", name);
					post.addProperty("imageW", 400);
					post.addProperty("imageH", 300);
				}
				if (r.files.containsKey("postAudio")) {
					String name = "aud" + post.get("id") + ".m4a";
					server.store.uploads.put("social/" + name, r.files.get("postAudio"));
					post.addProperty("audioName", name);
					post.addProperty("audioSize", r.files.get("postAudio").length);
				}
				posts.add(post);
				return Reply.json(reply);
			}
			case "update_social_user_profile": {
				if (p.get("displayName") != null) {
					me.addProperty("displayName", p.get("displayName"));
				}
				me.addProperty("exposeEmail", Boolean.parseBoolean(p.get("exposeEmail")));
				if (r.files.containsKey("userPhoto")) {
					String name = "avatar" + myId + "-" + nextId++ + ".jpg";
					server.store.uploads.put("social/" + name, r.files.get("userPhoto"));
					me.addProperty("photoName", name);
				} else if (Boolean.parseBoolean(p.get("deleteCustomAvatar"))) {
					me.remove("photoName");
				}
				reply.put("socialUser", userView(me, myId));
				return Reply.json(reply);
			}
			case "delete_social_post":
				posts.remove(find(Long.parseLong(p.get("socialPostId"))));
				return Reply.json(reply);
			case "report_social": {
				Map<String, String> report = new LinkedHashMap<>(p);
				report.put("reporter", String.valueOf(myId));
				server.store.reports.add(report);
				return Reply.json(reply);
			}
			default:
				return null;
		}
	}

	/**
	 * A Google ID token is a JWT whose middle part holds the account (sub, email, name, picture);
	 * this stand-in reads it without checking Google's signature. The user is made on first sign-in.
	 */
	private Reply signIn(String googleJwt) {
		String[] parts = googleJwt == null ? new String[0] : googleJwt.split("\\.");
		if (parts.length < 2) {
			return Reply.json(code(9));
		}
		JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject u = user(claims.get("email").getAsString());
		if (u == null) {
			u = new JsonObject();
			u.addProperty("id", nextId++);
			u.addProperty("sub", str(claims, "sub"));
			u.addProperty("email", str(claims, "email"));
			u.addProperty("googleDisplayName", str(claims, "name"));
			u.addProperty("googlePhotoUrl", str(claims, "picture"));
			u.addProperty("joinedAt", System.currentTimeMillis());
			users.put(u.get("id").getAsLong(), u);
		}
		Map<String, Object> reply = code(0);
		reply.put("socialUser", userView(u, u.get("id").getAsLong()));
		reply.put("jwt", "jwt-" + u.get("id").getAsLong() + "-" + nextId++);
		return Reply.json(reply);
	}

	/**
	 * Types: my_wall (everyone's posts, with follow suggestions on the first page), my_posts (one
	 * user's), replies (to socialPostId), search_top (text containing searchTerm). Newest first,
	 * PAGE at a time below maxId; maxId -1 after the last page.
	 */
	private Map<String, Object> posts(Map<String, String> p, long myId) {
		String type = p.get("type");
		String term = p.get("searchTerm");
		long maxId = p.get("maxId") != null ? Long.parseLong(p.get("maxId")) : Long.MAX_VALUE;
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject post : posts) {
			Long replyTo = post.has("commentedOnSocialPostId") ? post.get("commentedOnSocialPostId").getAsLong() : null;
			boolean match;
			switch (type) {
				case "replies":
					match = replyTo != null && replyTo == Long.parseLong(p.get("socialPostId"));
					break;
				case "my_posts":
					match = replyTo == null && post.get("socialUserId").getAsLong() == Long.parseLong(p.get("socialUserId"));
					break;
				case "search_top":
					match = term != null && str(post, "text") != null && str(post, "text").toLowerCase().contains(term.toLowerCase());
					break;
				default:
					match = replyTo == null;
			}
			if (match && post.get("id").getAsLong() < maxId) {
				found.add(post);
			}
		}
		if (!"replies".equals(type)) {
			found.sort((a, b) -> Long.compare(b.get("createdAt").getAsLong(), a.get("createdAt").getAsLong()));
		}
		List<Object> page = new ArrayList<>();
		long lastId = -1;
		for (int i = 0; i < Math.min(PAGE, found.size()); i++) {
			page.add(postView(found.get(i), myId));
			lastId = found.get(i).get("id").getAsLong();
		}
		Map<String, Object> list = code(0);
		list.put("socialPosts", page);
		list.put("maxId", found.size() > PAGE ? lastId : -1L);
		Map<String, Object> facade = code(0);
		facade.put("sonSocialPostList", list);
		if ("my_wall".equals(type) && p.get("maxId") == null) {
			List<Object> suggestions = new ArrayList<>();
			for (JsonObject u : users.values()) {
				if (u.get("id").getAsLong() != myId && !follows.contains(myId + ":" + u.get("id").getAsLong())) {
					suggestions.add(userView(u, myId));
				}
			}
			Map<String, Object> s = code(0);
			s.put("socialUsers", suggestions);
			s.put("maxId", -1L);
			facade.put("followSuggestions", s);
		}
		return facade;
	}

	/** Types: following and followers (of socialUserId), search_users (name or e-mail containing searchTerm). */
	private Map<String, Object> users(Map<String, String> p, long myId) {
		String type = p.get("type");
		long of = p.get("socialUserId") != null ? Long.parseLong(p.get("socialUserId")) : myId;
		String term = p.get("searchTerm") != null ? p.get("searchTerm").toLowerCase() : null;
		List<Object> found = new ArrayList<>();
		for (JsonObject u : users.values()) {
			long id = u.get("id").getAsLong();
			boolean match;
			switch (type) {
				case "following":
					match = follows.contains(of + ":" + id);
					break;
				case "followers":
					match = follows.contains(id + ":" + of);
					break;
				default:
					match = term != null && (String.valueOf(str(u, "displayName")).toLowerCase().contains(term)
							|| String.valueOf(str(u, "googleDisplayName")).toLowerCase().contains(term));
			}
			if (match) {
				found.add(userView(u, myId));
			}
		}
		Map<String, Object> list = code(0);
		list.put("socialUsers", found);
		list.put("maxId", -1L);
		return list;
	}

	/** A user as the caller sees it: counts and whether the caller follows her. */
	private JsonObject userView(JsonObject u, long myId) {
		JsonObject v = u.deepCopy();
		long id = u.get("id").getAsLong();
		long followers = 0, following = 0;
		for (String f : follows) {
			followers += f.endsWith(":" + id) ? 1 : 0;
			following += f.startsWith(id + ":") ? 1 : 0;
		}
		v.addProperty("followersCount", followers);
		v.addProperty("followingCount", following);
		v.addProperty("followedByMe", follows.contains(myId + ":" + id));
		return v;
	}

	/** A post as the caller sees it: author's names, counts and whether the caller likes it. */
	private JsonObject postView(JsonObject post, long myId) {
		JsonObject v = post.deepCopy();
		long id = post.get("id").getAsLong();
		JsonObject author = users.get(post.get("socialUserId").getAsLong());
		v.addProperty("socialUserDisplayName", str(author, "displayName"));
		v.addProperty("socialUserGoogleDisplayName", str(author, "googleDisplayName"));
		v.addProperty("socialUserPhotoName", str(author, "photoName"));
		v.addProperty("socialUserGooglePhotoUrl", str(author, "googlePhotoUrl"));
		long likeCount = StubStore.number(post, "likesCount");
		for (String l : likes) {
			likeCount += l.endsWith(":" + id) ? 1 : 0;
		}
		long replies = 0;
		for (JsonObject p : posts) {
			replies += p.has("commentedOnSocialPostId") && p.get("commentedOnSocialPostId").getAsLong() == id ? 1 : 0;
		}
		v.addProperty("likesCount", likeCount);
		v.addProperty("commentsCount", replies);
		v.addProperty("likedByMe", likes.contains(myId + ":" + id));
		return v;
	}

	private JsonObject find(long postId) {
		for (JsonObject post : posts) {
			if (post.get("id").getAsLong() == postId) {
				return post;
			}
		}
		return null;
	}

	private Map<String, String> decrypt(Map<String, String> params) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		byte[] aesKey = rsa.doFinal(Base64.getMimeDecoder().decode(params.get("__aes_key_encrypted")));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(IV));
		Map<String, String> out = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (!e.getKey().equals("__aes_key_encrypted") && e.getValue() != null && !e.getValue().equals("null")) {
				out.put(e.getKey(), new String(aes.doFinal(Base64.getMimeDecoder().decode(e.getValue())), StandardCharsets.UTF_8));
			}
		}
		return out;
	}

	private static Map<String, Object> code(int responseCode) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("responseCode", responseCode);
		return m;
	}

	private static String str(JsonObject o, String field) {
		return o == null || !o.has(field) || o.get(field).isJsonNull() ? null : o.get(field).getAsString();
	}
}
