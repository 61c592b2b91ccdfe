/*
 * Answers sub_facade.php dispatches from the in-memory StubStore: handle picks a case by dispatch,
 * giving null for a missing or unknown one and a 404 when the data file or grammar is absent. Sub
 * files are keyed t, v or w plus the id by itemKey, and samples scans the subs of each transcript
 * and video transcript, keeping at most 20 that match. The encrypted method copies each sub,
 * encrypting en by the file's version (left plain when ver is 0) through encryptVersioned, and fa,
 * st and et through PhpStringCipher.
 */
package org.zaldeno.stubs.server;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zaldeno.ebookpal.util.crypto.PhpStringCipher;
import org.zaldeno.utils.AppUtils;

/**
 * Server stand-in for sub_facade.php: the sub-transcripts of transcripts, video transcripts and
 * words of the day, samples by word and by grammar, vocab and quiz questions. Sub texts are
 * stored plain under stubs/data/server/subs and encrypted here per request.
 */
public class TextsHandler implements Handler {
	private static final int MAX_SAMPLES = 20;
	private final ServerStandIn server;

	public TextsHandler(ServerStandIn server) {
		this.server = server;
	}

	@Override
	public Reply handle(Request r) throws Exception {
		StubStore store = server.store;
		String d = r.dispatch();
		if (d == null) {
			return null;
		}
		switch (d) {
			case "getSubTranscripts": {
				JsonObject subs = store.object("subs/" + itemKey(r) + ".json");
				if (subs == null) {
					return Reply.status(404);
				}
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("subsVersionTimestamp", StubStore.number(subs, "subsVersionTimestamp"));
				m.put("strips", encrypted(subs, null));
				return Reply.json(m);
			}
			case "getSubTranscriptsByName": {
				String word = r.get("word");
				return Reply.json(StubStore.strips(samples(word == null ? new String[0] : new String[]{word})));
			}
			case "getGrammarSubTranscripts": {
				JsonObject grammar = store.find("grammars.json", r.getLong("grammarId", -1));
				if (grammar == null) {
					return Reply.status(404);
				}
				List<String> words = new ArrayList<>();
				if (grammar.has("sampleWords")) {
					for (JsonElement e : grammar.getAsJsonArray("sampleWords")) {
						words.add(e.getAsString());
					}
				}
				return Reply.json(StubStore.strips(samples(words.toArray(new String[0]))));
			}
			case "getVocab": {
				JsonObject vocab = store.object("vocab/" + itemKey(r) + ".json");
				return vocab != null ? Reply.json(vocab) : Reply.status(404);
			}
			case "getQuestions": {
				JsonObject questions = store.object("questions/q" + r.getLong("quizId", -1) + ".json");
				return questions != null ? Reply.json(questions) : Reply.status(404);
			}
			default:
				return null;
		}
	}

	private static String itemKey(Request r) {
		if (r.get("transcriptId") != null) {
			return "t" + r.getLong("transcriptId", -1);
		} else if (r.get("videoTranscriptId") != null) {
			return "v" + r.getLong("videoTranscriptId", -1);
		} else {
			return "w" + r.getLong("wordOfDayId", -1);
		}
	}

	/**
	 * Subs of all transcripts and video transcripts whose English text holds one of the phrases
	 * (as whole words, any case), at most MAX_SAMPLES.
	 */
	private List<JsonObject> samples(String[] phrases) throws Exception {
		StubStore store = server.store;
		List<String> keys = new ArrayList<>();
		for (JsonElement e : store.array("transcripts.json")) {
			keys.add("t" + e.getAsJsonObject().get("id").getAsLong());
		}
		for (JsonElement e : store.array("video_transcripts.json")) {
			keys.add("v" + e.getAsJsonObject().get("id").getAsLong());
		}
		List<JsonObject> out = new ArrayList<>();
		for (String key : keys) {
			JsonObject subs = store.object("subs/" + key + ".json");
			if (subs == null) {
				continue;
			}
			for (JsonObject sub : encrypted(subs, phrases)) {
				if (out.size() < MAX_SAMPLES) {
					out.add(sub);
				}
			}
		}
		return out;
	}

	/**
	 * Copies of the file's subs (only those matching one of the phrases, when given) with the
	 * texts encrypted as the app reads them.
	 */
	private static List<JsonObject> encrypted(JsonObject subs, String[] phrases) throws Exception {
		int ver = subs.has("ver") ? subs.get("ver").getAsInt() : 0;
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : subs.getAsJsonArray("strips")) {
			JsonObject plain = e.getAsJsonObject();
			String en = plain.get("en").getAsString();
			if (phrases != null && !matches(en, phrases)) {
				continue;
			}
			JsonObject sub = plain.deepCopy();
			sub.addProperty("ver", ver);
			sub.addProperty("en", ver == 0 ? en : encryptVersioned(en, ver));
			for (String field : new String[]{"fa", "st", "et"}) {
				if (plain.has(field) && !plain.get(field).isJsonNull()) {
					sub.addProperty(field, PhpStringCipher.encrypt(plain.get(field).getAsString()));
				}
			}
			out.add(sub);
		}
		return out;
	}

	private static boolean matches(String text, String[] phrases) {
		String lower = " " + text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9' ]", " ") + " ";
		for (String p : phrases) {
			if (!p.trim().isEmpty() && lower.contains(" " + p.toLowerCase(Locale.ROOT).trim() + " ")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The inverse of VersionedDecryptorA.decryptVersioned: AES/CBC with the subs key and the IV of
	 * that version, read from the app's own tables at run time.
	 */
	static String encryptVersioned(String text, int ver) throws Exception {
		String ivTable;
		switch (ver) {
			case 1: ivTable = AppUtils.EncodedTables.encodedTable6; break;
			case 2: ivTable = AppUtils.EncodedTables.encodedTable7; break;
			case 3: ivTable = AppUtils.EncodedTables.encodedTable8; break;
			case 4: ivTable = AppUtils.EncodedTables.encodedTable9; break;
			case 5: ivTable = AppUtils.EncodedTables.encodedTable10; break;
			case 6: ivTable = AppUtils.EncodedTables.encodedTable11; break;
			default: throw new IllegalArgumentException("no subs version " + ver);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AppUtils.decryptBytes(AppUtils.EncodedTables.encodedTable12), "AES"),
				new IvParameterSpec(AppUtils.decryptBytes(ivTable)));
		return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}
}
