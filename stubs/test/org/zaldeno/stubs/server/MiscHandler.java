/*
 * Serves three fixed-path pages first (config, status, future plans) and otherwise routes by
 * dispatch, reading seed data from the server's StubStore. Two pieces of state live here: the
 * registered map of installs to push tokens, which registerPush writes, and a SecureRandom behind
 * keyFragments. Because of that random source, getSecurityConfig and registerPush each return a
 * new random key string on every call. getHistory merges the seeded reader counts with the store's
 * recorded views into a top-five list.
 */
package org.zaldeno.stubs.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server stand-in for the app's own services: miscFacadeEnc.php (server messages, security seed,
 * registration, version check, bonus, streak freeze codes, most read series), app-config.php (the
 * config), app-status.php (status messages) and the future plans page.
 */
public class MiscHandler implements Handler {
	private final ServerStandIn server;
	private final SecureRandom random = new SecureRandom();
	/** installId -> push token of registered installs. */
	public final Map<String, String> registered = new LinkedHashMap<>();

	public MiscHandler(ServerStandIn server) {
		this.server = server;
	}

	@Override
	public Reply handle(Request r) {
		StubStore store = server.store;
		if (r.path.equals("/app-config.php")) {
			return Reply.json(server.withBase(store.json("config.json").toString()));
		} else if (r.path.equals("/app-status.php")) {
			return Reply.json(store.array("status.json"));
		} else if (r.path.equals("/futurePlans.php")) {
			return Reply.text(store.text("future_plans.html"));
		}
		String d = r.dispatch();
		// The path checks come first, so those three pages answer whatever dispatch is sent; any
		// other request needs a dispatch.
		if (d == null) {
			return null;
		}
		switch (d) {
			case "getServerMessages":
				return Reply.json(store.array("messages.json"));
			case "getSecurityConfig":
				return Reply.response(0, "OK", keyFragments());
			case "registerPush":
				synchronized (registered) {
					registered.put(r.get("installId"), r.get("token"));
				}
				return Reply.response(0, "OK", keyFragments());
			case "checkVersion": {
				long min = StubStore.number(store.object("config.json"), "minNonBlockedVersion");
				// An absent appVersion is read as 0, so it fails unless minNonBlockedVersion is 0
				// or less.
				return r.getLong("appVersion", 0) >= min ? Reply.ok() : Reply.response(121, "update required", null);
			}
			case "validateBonus": {
				String bonus = store.bonuses.get(r.get("installId"));
				return bonus != null ? Reply.response(0, "OK", bonus) : Reply.response(105, "no bonus", null);
			}
			case "canFreeze": {
				JsonObject codes = store.object("freeze_codes.json");
				String code = r.get("code");
				// A code allows up to the day count stored under it. With a code worth 7, days 7
				// passes and days 8 gives 111. A missing days parameter counts as 0 and passes for
				// any known code with a non-negative count.
				boolean ok = code != null && codes.has(code) && r.getLong("days", 0) <= codes.get(code).getAsLong();
				return ok ? Reply.ok() : Reply.response(111, "invalid code", null);
			}
			case "getHistory":
				return Reply.json(mostReads());
			case "ping":
				return Reply.ok();
			default:
				return null;
		}
	}

	/**
	 * 16 numbers 0..127 joined by "-", the form UserPrefs.deriveSyncKey reads.
	 */
	private String keyFragments() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			if (i > 0) {
				sb.append('-');
			}
			sb.append(random.nextInt(128));
		}
		return sb.toString();
	}

	/**
	 * The most read series: the readers in the data plus the views received, top five.
	 */
	private Map<String, Object> mostReads() {
		StubStore store = server.store;
		Map<Long, Long> readers = new LinkedHashMap<>();
		JsonObject seed = store.object("readers.json");
		for (String key : seed.keySet()) {
			readers.put(Long.parseLong(key), seed.get(key).getAsLong());
		}
		synchronized (store.views) {
			for (Map.Entry<String, Integer> e : store.views.entrySet()) {
				if (e.getKey().startsWith("TranscriptSeries:")) {
					long id = Long.parseLong(e.getKey().substring("TranscriptSeries:".length()));
					// Views are keyed as TranscriptSeries:ID. Each one adds to that series' seeded
					// count, or starts a new entry from 0.
					readers.put(id, readers.getOrDefault(id, 0L) + e.getValue());
				}
			}
		}
		List<Map.Entry<Long, Long>> sorted = new ArrayList<>(readers.entrySet());
		sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		List<Map<String, Object>> list = new ArrayList<>();
		long users = 0;
		for (Map.Entry<Long, Long> e : sorted) {
			// usersCount sums every series, not just the five listed. timeSpent treats the count
			// as minutes, in milliseconds, so 3 readers give 180000.
			users += e.getValue();
			if (list.size() < 5) {
				Map<String, Object> h = new LinkedHashMap<>();
				h.put("itemId", e.getKey());
				h.put("className", "TranscriptSeries");
				h.put("what", "READING");
				h.put("timeSpent", e.getValue() * 60000L);
				h.put("progress", e.getValue());
				list.add(h);
			}
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("mostReads", list);
		m.put("usersCount", users);
		return m;
	}
}
