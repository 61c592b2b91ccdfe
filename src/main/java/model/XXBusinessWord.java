package model;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary entry's meanings, parsed from the decrypted meaning bytes of a Word.
 * Layout (DataInput): int typeCount, then per type a UTF type value followed by its root
 * XMeanCollection. Null or unreadable bytes give null meanings.
 */
public class XXBusinessWord {
    private Map<XWordType, XMeanCollection> meanings;

    public XXBusinessWord(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int typeCount = in.readInt();
            Map<XWordType, XMeanCollection> map = new LinkedHashMap<>();
            for (int i = 0; i < typeCount; i++) {
                XWordType type = new XWordType(in.readUTF());
                map.put(type, XMeanCollection.read(in));
            }
            meanings = map;
        } catch (IOException e) {
            meanings = null;
        }
    }

    public Map<XWordType, XMeanCollection> getMeanings() {
        return meanings;
    }
}
