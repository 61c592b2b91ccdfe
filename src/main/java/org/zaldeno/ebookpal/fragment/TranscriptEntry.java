/*
 * Pairs a SubTranscript with its index and a highlighted flag in public fields, set directly or
 * through the constructor.
 */
package org.zaldeno.ebookpal.fragment;

import org.zaldeno.hermes.json.model.SubTranscript;

public class TranscriptEntry {
    public Integer index;
    public SubTranscript transcript;
    public boolean highlighted;

    public TranscriptEntry(Integer index, SubTranscript transcript, boolean highlighted) {
        this.index = index;
        this.transcript = transcript;
        this.highlighted = highlighted;
    }

    public TranscriptEntry() {
    }
}
