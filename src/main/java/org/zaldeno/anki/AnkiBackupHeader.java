package org.zaldeno.anki;

import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * What a backup file holds, read from its start: format version, card count, backup time and up
 * to five words for a preview.
 */
public class AnkiBackupHeader {

    public int version;
    public File file;
    public int wordCount;
    public long timestamp;
    public List<String> words;

    public AnkiBackupHeader(int version, File file, int wordCount, long timestamp, List<String> words) {
        this.version = version;
        this.file = file;
        this.wordCount = wordCount;
        this.timestamp = timestamp;
        this.words = words;
    }

    @Override
    public String toString() {
        return words != null ? TextUtils.join(", ", words) : "";
    }
}
