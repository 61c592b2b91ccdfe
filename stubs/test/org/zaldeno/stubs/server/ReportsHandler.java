/*
 * Adds each report request's fields to the store's report list and counts counters and views; a
 * view of a known item type also adds one to that item's views under the store lock, and any other
 * dispatch gives null.
 */
package org.zaldeno.stubs.server;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server stand-in for reporting_facade.php (errors, reports, counters, views, transcript and
 * sub reports) and inapp_facade_enc.php (purchase reports): records what arrives in StubStore.
 * A view also raises the item's view count.
 */
public class ReportsHandler implements Handler {
	private final ServerStandIn server;

	public ReportsHandler(ServerStandIn server) {
		this.server = server;
	}

	@Override
	public Reply handle(Request r) {
		StubStore store = server.store;
		String d = r.dispatch();
		if (d == null) {
			return null;
		}
		switch (d) {
			case "reportException":
			case "report":
			case "reportTranscript":
			case "reportIssue":
			case "requestGrammar":
			case "reportSku": {
				Map<String, String> report = new LinkedHashMap<>(r.params);
				store.reports.add(report);
				return Reply.ok();
			}
			case "counter":
				store.count(store.counters, r.get("name"));
				return Reply.ok();
			case "view": {
				String type = r.get("itemType");
				long id = r.getLong("itemId", -1);
				store.count(store.views, type + ":" + id);
				String collection = collectionOf(type);
				if (collection != null) {
					synchronized (store) {
						JsonObject item = store.find(collection, id);
						if (item != null) {
							item.addProperty("views", StubStore.number(item, "views") + 1);
						}
					}
				}
				return Reply.ok();
			}
			default:
				return null;
		}
	}

	static String collectionOf(String itemType) {
		switch (itemType) {
			case "TranscriptSeries": return "serieses.json";
			case "Transcript": return "transcripts.json";
			case "Grammar": return "grammars.json";
			case "Quiz": return "quizzes.json";
			case "WordOfDay": return "words_of_day.json";
			case "VideoSeries": return "video_serieses.json";
			case "VideoTranscript": return "video_transcripts.json";
			default: return null;
		}
	}
}
