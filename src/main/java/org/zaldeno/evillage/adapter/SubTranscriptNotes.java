/*
 * Loads the user's notes for a fixed set of sub-transcript ids and serves them by id to code that
 * renders each SubTranscript. The constructor picks a transcript id, gathers the sub-transcript
 * ids and calls reload. reload refills the map on the calling thread, then starts a background
 * thread that writes the transcript id into loaded notes that have none and saves them through
 * UserNoteCatalog. getNote is a plain map lookup, so it returns null for a sub-transcript with no
 * note or one whose id was not passed in.
 */
package org.zaldeno.evillage.adapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldeno.ebookpal.dal.catalog.UserNoteCatalog;
import org.zaldeno.ebookpal.dal.model.UserSubTranscriptNote;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.VideoTranscript;

public class SubTranscriptNotes {
    /**
     * Keyed by sub-transcript id; if two notes share one id, the later one in the catalog result
     * replaces the earlier.
     */
    Map<Long, UserSubTranscriptNote> notesBySubTranscriptId = new HashMap<>();
    private final Long[] subTranscriptIds;
    private Long transcriptId;

    public void reload(){
        long t = System.currentTimeMillis();
        notesBySubTranscriptId.clear();

        final List<UserSubTranscriptNote> notes = UserNoteCatalog.findBySubTranscriptIds(subTranscriptIds);

        for(UserSubTranscriptNote n : notes){
            notesBySubTranscriptId.put(n.getSubTranscriptId(), n);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                attachTranscriptIds(notes);
                notes.clear();
            }
        }).start();
    }

    private void attachTranscriptIds(List<UserSubTranscriptNote> notes) {
        try {
            for(UserSubTranscriptNote userSubTranscriptNote : notes) {
                if(userSubTranscriptNote.getTranscriptId() == null ) {
                    userSubTranscriptNote.setTranscriptId(transcriptId);
                    UserNoteCatalog.update(userSubTranscriptNote);
                }else {
                    // The pass ends at the first note that already has a transcript id, so notes
                    // after it in the list are not touched in this pass.
                    break;
                }
            }
        }catch (Throwable e){e.printStackTrace();}
    }

    public UserSubTranscriptNote getNote(SubTranscript subTranscript) {
        return notesBySubTranscriptId.get(subTranscript.getId());
    }
    /**
     * transcriptId comes from the transcript, or from the video transcript when there is none.
     */
    public SubTranscriptNotes(Transcript transcript, VideoTranscript videoTranscript, List<SubTranscript> subTranscripts) {
        if(transcript != null){
            transcriptId = transcript.getId();
        }else if(videoTranscript!= null){
            transcriptId = videoTranscript.getId();
        }
        subTranscriptIds = new Long[subTranscripts.size()];
        int i = 0;
        for(SubTranscript s : subTranscripts){
            subTranscriptIds[i] = s.getId();
            i++;
        }
        reload();
    }

    public static SubTranscriptNotes create(Transcript transcript, VideoTranscript videoTranscript, List<SubTranscript> result) {
        return new SubTranscriptNotes(transcript,videoTranscript, result);
    }
}
