/*
 * Maps each known dispatch to a reply built from the server's StubStore. The list dispatches run
 * the request through store.filter on one collection, naming a parent field for transcripts and
 * video transcripts, and strip the results. getInstallPackage returns three whole collections
 * unfiltered. getGrammarHtml joins a grammar record with its HTML file and encrypts the HTML with
 * PhpStringCipher.
 */
package org.zaldeno.stubs.server;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zaldeno.ebookpal.util.crypto.PhpStringCipher;

/**
 * Server stand-in for the content catalog: efacade.php (series, transcripts, quizzes, video
 * series and transcripts, words of the day, the install package) and grammar_services.php
 * (grammars and their HTML).
 */
public class ContentHandler implements Handler {
	private final ServerStandIn server;

	public ContentHandler(ServerStandIn server) {
		this.server = server;
	}

	@Override
	public Reply handle(Request r) {
		StubStore store = server.store;
		String d = r.dispatch();
		// A request with no dispatch, like an unknown one below, gives null so the caller treats
		// it as not handled.
		if (d == null) {
			return null;
		}
		switch (d) {
			case "getSerieses":
				return Reply.json(StubStore.strips(store.filter("serieses.json", r, null)));
			case "getTranscripts":
				return Reply.json(StubStore.strips(store.filter("transcripts.json", r, "transcriptSeriesId")));
			case "getQuizzes":
				return Reply.json(StubStore.strips(store.filter("quizzes.json", r, null)));
			case "getVideoSerieses":
				return Reply.json(StubStore.strips(store.filter("video_serieses.json", r, null)));
			case "getVideoTranscripts":
				return Reply.json(StubStore.strips(store.filter("video_transcripts.json", r, "videoSeriesId")));
			case "getWordsOfDay":
				return Reply.json(StubStore.strips(store.filter("words_of_day.json", r, null)));
			case "getGrammars":
				return Reply.json(StubStore.strips(store.filter("grammars.json", r, null)));
			case "getInstallPackage": {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("serieses", store.array("serieses.json"));
				m.put("transcripts", store.array("transcripts.json"));
				m.put("grammars", store.array("grammars.json"));
				return Reply.json(m);
			}
			case "getGrammarHtml": {
				// A missing grammarId is read as -1. The reply is 404 unless both the catalog
				// record and its HTML file are found.
				long id = r.getLong("grammarId", -1);
				JsonObject grammar = store.find("grammars.json", id);
				String html = store.text("grammars/" + id + ".html");
				if (grammar == null || html == null) {
					return Reply.status(404);
				}
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("html", PhpStringCipher.encrypt(html));
				// The version stamp comes from the grammar record, not from the HTML file.
				m.put("htmlVersionTimestamp", StubStore.number(grammar, "htmlVersionTimestamp"));
				return Reply.json(m);
			}
			default:
				return null;
		}
	}
}
