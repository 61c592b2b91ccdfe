/*
 * Answers two dispatches against the comments.json collection of the server's StubStore.
 * getComments keeps the confirmed comments of the one item the request names, sorts them newest
 * first and returns one page. addComment checks the text, builds a record with a new id and stores
 * it already confirmed, so the next getComments lists it.
 */
package org.zaldeno.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Server stand-in for comment_facade_enc.php: comments of a transcript, video transcript or
 * grammar, newest first and paged; new comments are stored and shown at once (errorCode 6).
 */
public class CommentsHandler implements Handler {
	private static final String[] ITEM_FIELDS = {"transcriptId", "videoTranscriptId", "grammarId"};
	private final ServerStandIn server;
	/**
	 * Ids for new comments start here and grow by one for each add. The counter belongs to this
	 * handler instance and is only touched under synchronized.
	 */
	private long nextId = 1000;

	public CommentsHandler(ServerStandIn server) {
		this.server = server;
	}

	@Override
	public Reply handle(Request r) {
		StubStore store = server.store;
		if ("getComments".equals(r.dispatch())) {
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : store.array("comments.json")) {
				JsonObject c = e.getAsJsonObject();
				if (isForItem(c, r) && c.has("confirmed") && c.get("confirmed").getAsBoolean()) {
					list.add(c);
				}
			}
			list.sort((a, b) -> Long.compare(StubStore.number(b, "timeStamp"), StubStore.number(a, "timeStamp")));
			// Offset and limit are clamped to the list. With 7 comments, offset 5 and the default
			// limit 20 give from 5 and to 7, so two rows; offset 9 gives from 7 and an empty page.
			int from = (int) Math.min(r.getLong("offset", 0), list.size());
			int to = (int) Math.min(list.size(), from + r.getLong("limit", 20));
			return Reply.json(StubStore.strips(list.subList(from, to)));
		} else if ("addComment".equals(r.dispatch())) {
			String text = r.get("comment");
			if (text == null || text.trim().isEmpty()) {
				return Reply.response(111, "empty comment", null);
			}
			JsonObject c = new JsonObject();
			synchronized (this) {
				c.addProperty("id", nextId++);
			}
			for (String f : ITEM_FIELDS) {
				if (r.get(f) != null) {
					c.addProperty(f, r.getLong(f, 0));
				}
			}
			c.addProperty("nickname", r.get("nickname"));
			c.addProperty("comment", text);
			c.addProperty("rate", r.getLong("rate", 0));
			c.addProperty("deviceIdentifier", r.get("installId"));
			c.addProperty("confirmed", true);
			c.addProperty("timeStamp", System.currentTimeMillis() / 1000);
			store.add("comments.json", c);
			// 6: added and shown at once (the app then lists the comments again; 0 only closes the dialog)
			return Reply.response(6, "Your comment was added.", null);
		}
		return null;
	}

	/**
	 * Only the first item field present in the request is compared, in the order transcriptId,
	 * videoTranscriptId, grammarId. A request with none of them matches nothing, so getComments
	 * returns an empty list.
	 */
	private static boolean isForItem(JsonObject c, Request r) {
		for (String f : ITEM_FIELDS) {
			if (r.get(f) != null) {
				return StubStore.number(c, f) == r.getLong(f, -1);
			}
		}
		return false;
	}
}
