/*
 * Holds a transcript and a sub-transcript together in final fields, set once by the constructor.
 * Either may be null, since the constructor does not check them.
 */
package org.zaldeno.evillage;

import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;

public class TranscriptPair {
    private final Transcript transcript;
    private final SubTranscript subTranscript;

    public TranscriptPair(final Transcript transcript, final SubTranscript subTranscript){
        this.transcript = transcript;
        this.subTranscript = subTranscript;
    }

    public SubTranscript getSubTranscript() {
        return subTranscript;
    }

    public Transcript getTranscript() {
        return transcript;
    }
}
