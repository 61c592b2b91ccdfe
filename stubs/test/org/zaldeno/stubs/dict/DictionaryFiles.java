package org.zaldeno.stubs.dict;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;

/**
 * Server stand-in (dict area): builds the dictionary files from the plain data under
 * stubs/data/dict, in the byte layouts the app reads.
 * - A meaning blob is what model.XXBusinessWord parses (int typeCount; per type a UTF type and its
 *   root mean collection: byte hasNumber [int], byte hasValue [UTF], int exampleCount + UTF each,
 *   int subCount + subs), encrypted with the app's PbeAesCipher.
 * - A data file is the blobs one after another; the downloaded ones (dics/kfa, dics/oxford) are
 *   padded with zeros to the exact size DicServiceFacade expects, or the app rejects them.
 * - An index (CatalogDatabaseHelper.installIndexes) is int version, int count, then per word a UTF
 *   word, long start and int length of its blob in the data file.
 * - pronounces: int version, int count, per word UTF word, byte 1 + UTF us (or byte 0), same for uk.
 * - iregular_verbs: int count, then present, past and past participle as UTF.
 * servedDic(name) gives the downloaded files; main(projectRoot) writes the shipped res/raw files.
 */
public class DictionaryFiles {
    /** The sizes DicServiceFacade.getGoogleDic / getOxfordDic check the downloaded files against. */
    public static final long KFA_SIZE = 18275460L;
    public static final long OXFORD_SIZE = 16242612L;

    private static final Map<String, byte[]> served = new HashMap<>();

    /** One built dictionary: the data file and its index. */
    public static class Built {
        public final byte[] data;
        public final byte[] index;

        Built(byte[] data, byte[] index) {
            this.data = data;
            this.index = index;
        }
    }

    /**
     * The downloaded dictionary "kfa" or "oxford" (as served at /dics/NAME and edownload.php?dic=NAME),
     * or null for another name.
     */
    public static synchronized byte[] servedDic(String name) throws IOException {
        if (!served.containsKey(name)) {
            byte[] file = null;
            if ("kfa".equals(name)) {
                file = padded(build(read("kfa.json")).data, KFA_SIZE);
            } else if ("oxford".equals(name)) {
                file = padded(build(read("oxford.json")).data, OXFORD_SIZE);
            }
            served.put(name, file);
        }
        return served.get(name);
    }

    static JsonArray read(String name) throws IOException {
        InputStream in = DictionaryFiles.class.getResourceAsStream("/stubs/dict/" + name);
        String text;
        if (in != null) {
            try {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } else {
            text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        }
        return JsonParser.parseString(text).getAsJsonArray();
    }

    private static File dataDir = new File("stubs/data/dict");

    public static Built build(JsonArray words) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream idx = new DataOutputStream(index);
        idx.writeInt(1);
        idx.writeInt(words.size());
        for (JsonElement e : words) {
            JsonObject w = e.getAsJsonObject();
            byte[] blob = PbeAesCipher.encrypt(meaningBytes(w.getAsJsonObject("meanings")));
            if (blob == null) {
                throw new IOException("PbeAesCipher could not encrypt " + w.get("word"));
            }
            idx.writeUTF(w.get("word").getAsString());
            idx.writeLong(data.size());
            idx.writeInt(blob.length);
            data.write(blob);
        }
        idx.flush();
        return new Built(data.toByteArray(), index.toByteArray());
    }

    static byte[] meaningBytes(JsonObject meanings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(meanings.size());
        for (Map.Entry<String, JsonElement> type : meanings.entrySet()) {
            out.writeUTF(type.getKey());
            // the root collection of a type: no number, no value, no examples, its meanings as subs
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(0);
            writeMeanings(out, type.getValue().getAsJsonArray());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeMeanings(DataOutputStream out, JsonArray meanings) throws IOException {
        out.writeInt(meanings.size());
        for (JsonElement m : meanings) {
            if (m.isJsonPrimitive()) {
                out.writeByte(0);
                out.writeByte(1);
                out.writeUTF(m.getAsString());
                out.writeInt(0);
                out.writeInt(0);
                continue;
            }
            JsonObject o = m.getAsJsonObject();
            if (o.has("number")) {
                out.writeByte(1);
                out.writeInt(o.get("number").getAsInt());
            } else {
                out.writeByte(0);
            }
            if (o.has("value")) {
                out.writeByte(1);
                out.writeUTF(o.get("value").getAsString());
            } else {
                out.writeByte(0);
            }
            JsonArray examples = o.has("examples") ? o.getAsJsonArray("examples") : new JsonArray();
            out.writeInt(examples.size());
            for (JsonElement x : examples) {
                out.writeUTF(x.getAsString());
            }
            writeMeanings(out, o.has("subs") ? o.getAsJsonArray("subs") : new JsonArray());
        }
    }

    static byte[] padded(byte[] data, long size) {
        byte[] file = new byte[(int) size];
        System.arraycopy(data, 0, file, 0, data.length);
        return file;
    }

    public static byte[] pronounces(JsonArray words) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(words.size());
        for (JsonElement e : words) {
            JsonObject w = e.getAsJsonObject();
            out.writeUTF(w.get("word").getAsString());
            for (String accent : new String[]{"us", "uk"}) {
                JsonElement p = w.get(accent);
                if (p == null || p.isJsonNull()) {
                    out.writeByte(0);
                } else {
                    out.writeByte(1);
                    out.writeUTF(p.getAsString());
                }
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    public static byte[] irregularVerbs(JsonArray verbs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(verbs.size());
        for (JsonElement e : verbs) {
            JsonArray v = e.getAsJsonArray();
            for (int i = 0; i < 3; i++) {
                out.writeUTF(v.get(i).getAsString());
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Writes the shipped raw files into PROJECT_ROOT/src/main/res/raw. The cipher is the app's, so
     * this runs on the test class path, e.g. from a test or with
     * java -cp target/test-classes:target/classes:... org.zaldeno.stubs.dict.DictionaryFiles .
     */
    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : ".");
        dataDir = new File(root, "stubs/data/dict");
        File raw = new File(root, "src/main/res/raw");
        raw.mkdirs();
        write(new File(raw, "kfa_index"), build(read("kfa.json")).index);
        write(new File(raw, "oxford_index"), build(read("oxford.json")).index);
        Built light = build(read("kfa_light.json"));
        write(new File(raw, "kfa_light_index"), light.index);
        write(new File(raw, "kfa_light"), light.data);
        write(new File(raw, "pronounces"), pronounces(read("pronounces.json")));
        write(new File(raw, "iregular_verbs"), irregularVerbs(read("irregular_verbs.json")));
    }

    private static void write(File f, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
