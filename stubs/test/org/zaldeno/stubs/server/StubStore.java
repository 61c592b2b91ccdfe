package org.zaldeno.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server stand-in: the server's data and state. Content is read once from the plain JSON files
 * under stubs/data/server (on the test class path as /stubs/server/...) and kept in memory, where
 * requests and tests may change it; what the app sends (reports, counters, views, comments,
 * uploads) is recorded here.
 */
public class StubStore {
	private static final String ROOT = "/stubs/server/";
	private final Map<String, JsonElement> cache = new HashMap<>();

	/** Every request seen, as "path dispatch", oldest first (copy-on-write: tests stream it while the app's threads add). */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Reports sent (dispatch and fields). */
	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();
	/** Counter name -> times received. */
	public final Map<String, Integer> counters = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** "Type:id" -> views received. */
	public final Map<String, Integer> views = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** Uploaded files: "gmailHash/field" -> bytes. */
	public final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<String, byte[]>());
	/** Per-user data (library flags) by gmailHash. */
	public final Map<String, String> userData = Collections.synchronizedMap(new HashMap<String, String>());
	/** Bonus ("title||expiry") per installId; empty unless a test grants one. */
	public final Map<String, String> bonuses = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * The parsed JSON of a data file, e.g. "serieses.json"; null when there is no such file.
	 */
	public synchronized JsonElement json(String name) {
		if (!cache.containsKey(name)) {
			String text = text(name);
			cache.put(name, text == null ? null : JsonParser.parseString(text));
		}
		return cache.get(name);
	}

	public JsonArray array(String name) {
		JsonElement e = json(name);
		return e != null ? e.getAsJsonArray() : new JsonArray();
	}

	public JsonObject object(String name) {
		JsonElement e = json(name);
		return e != null ? e.getAsJsonObject() : null;
	}

	/**
	 * Raw text of a data file, or null.
	 */
	public String text(String name) {
		try (InputStream in = StubStore.class.getResourceAsStream(ROOT + name)) {
			return in == null ? null : new String(Request.readAll(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The item of a collection with that id, or null.
	 */
	public synchronized JsonObject find(String collection, long id) {
		for (JsonElement e : array(collection)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has("id") && !o.get("id").isJsonNull() && o.get("id").getAsLong() == id) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Marks an item changed now, as an edit on the server would; the next sync brings it.
	 */
	public synchronized void touch(String collection, long id, String field, String value) {
		JsonObject o = find(collection, id);
		if (field != null) {
			o.addProperty(field, value);
		}
		o.addProperty("updateTimeStamp", System.currentTimeMillis());
	}

	public synchronized void add(String collection, JsonObject item) {
		array(collection).add(item);
	}

	/**
	 * The items of a collection the request asks for, by the list fields of the protocol:
	 * ids (with stamps: only items changed after the client's stamp), since (updateTimeStamp
	 * later than it, ms), seriesIds (with seriesField), sinceTime (timeStamp later, s), newest
	 * first when limited, then offset and limit.
	 */
	public synchronized List<JsonObject> filter(String collection, Request r, String seriesField) {
		List<Long> ids = longs(r.get("ids"));
		List<Long> stamps = longs(r.get("stamps"));
		List<Long> seriesIds = longs(r.get("seriesIds"));
		long since = r.getLong("since", -1);
		long sinceTime = r.getLong("sinceTime", -1);
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : array(collection)) {
			JsonObject o = e.getAsJsonObject();
			long id = o.get("id").getAsLong();
			long updated = number(o, "updateTimeStamp");
			if (ids != null) {
				int i = ids.indexOf(id);
				if (i < 0 || (stamps != null && i < stamps.size() && updated <= stamps.get(i))) {
					continue;
				}
			}
			if (since >= 0 && updated <= since) {
				continue;
			}
			if (seriesIds != null && (seriesField == null || !seriesIds.contains(number(o, seriesField)))) {
				continue;
			}
			if (sinceTime >= 0 && number(o, "timeStamp") <= sinceTime) {
				continue;
			}
			out.add(o);
		}
		long limit = r.getLong("limit", -1);
		long offset = r.getLong("offset", 0);
		if (limit >= 0) {
			out.sort((a, b) -> Long.compare(number(b, "timeStamp"), number(a, "timeStamp")));
		}
		int from = (int) Math.min(offset, out.size());
		int to = limit >= 0 ? (int) Math.min(out.size(), from + limit) : out.size();
		return new ArrayList<>(out.subList(from, to));
	}

	static long number(JsonObject o, String field) {
		JsonElement e = o.get(field);
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	static List<Long> longs(String csv) {
		if (csv == null || csv.trim().isEmpty()) {
			return null;
		}
		List<Long> list = new ArrayList<>();
		for (String s : csv.split(",")) {
			list.add(s.trim().isEmpty() || s.trim().equals("null") ? 0L : Long.parseLong(s.trim()));
		}
		return list;
	}

	public void count(Map<String, Integer> map, String key) {
		synchronized (map) {
			map.put(key, map.getOrDefault(key, 0) + 1);
		}
	}

	/**
	 * {"strips": items}, the list shape of every Son* wrapper.
	 */
	public static Map<String, Object> strips(Object items) {
		Map<String, Object> m = new HashMap<>();
		m.put("strips", items);
		return m;
	}
}
