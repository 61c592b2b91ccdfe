package org.zaldeno.stubs.dict;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zaldeno.stubs.server.Handler;
import org.zaldeno.stubs.server.Reply;
import org.zaldeno.stubs.server.Request;

/**
 * Server stand-in (dict area): the Oxford pronunciation service at /oxford/oxford_facade.php, for
 * the words in stubs/data/dict/oxford_audio.json.
 * - dispatch get_pronun (word, accent "us"|"gb"): one SonOxfordPronounce {word, accent, audio (the
 *   audio file in Base64), phonetic, ver}; 404 for a word it does not know.
 * - dispatch get_pronuns_batch (words, accents: comma lists in the same order): a JSON list of the
 *   known ones.
 * The audio is a short WAV tone made here (the phonetic text comes from the data file).
 */
public class OxfordHandler implements Handler {
    private final Map<String, JsonObject> words = new LinkedHashMap<>();
    /** Every (word, accent) served, "word__accent", oldest first. */
    public final List<String> served = new ArrayList<>();

    public OxfordHandler() {
        JsonArray list;
        try {
            list = DictionaryFiles.read("oxford_audio.json");
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            words.put(o.get("word").getAsString().toLowerCase(), o);
        }
    }

    @Override
    public Reply handle(Request request) throws Exception {
        String dispatch = request.dispatch();
        if ("get_pronun".equals(dispatch)) {
            Map<String, Object> p = pronounce(request.get("word"), request.get("accent"));
            return p == null ? Reply.status(404) : Reply.json(p);
        }
        if ("get_pronuns_batch".equals(dispatch)) {
            String[] ws = request.get("words") == null ? new String[0] : request.get("words").split(",");
            String[] as = request.get("accents") == null ? new String[0] : request.get("accents").split(",");
            List<Map<String, Object>> result = new ArrayList<>();
            for (int i = 0; i < ws.length && i < as.length; i++) {
                Map<String, Object> p = pronounce(ws[i], as[i]);
                if (p != null) {
                    result.add(p);
                }
            }
            return Reply.json(result);
        }
        return null;
    }

    private synchronized Map<String, Object> pronounce(String word, String accent) throws IOException {
        if (word == null || accent == null) {
            return null;
        }
        JsonObject entry = words.get(word.trim().toLowerCase());
        if (entry == null || !entry.has(accent) || entry.get(accent).isJsonNull()) {
            return null;
        }
        served.add(word + "__" + accent);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("word", word);
        p.put("accent", accent);
        p.put("audio", Base64.getEncoder().encodeToString(tone("us".equals(accent) ? 440 : 330)));
        p.put("phonetic", entry.get(accent).getAsString());
        p.put("ver", 1);
        return p;
    }

    /** A quarter second of a sine tone as a 16-bit mono 8 kHz WAV file. */
    static byte[] tone(int hz) throws IOException {
        int rate = 8000;
        int samples = rate / 4;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        for (int i = 0; i < samples; i++) {
            short v = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000);
            out.writeShort(Short.reverseBytes(v));
        }
        out.flush();
        return bytes.toByteArray();
    }
}
