package org.zaldeno.evillage.comp;

import android.view.View;

import org.zaldeno.ebookpal.fragment.TranscriptEntry;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;

/**
 * Callbacks a transcript row and its sub-views use to report taps (words, play, notes, grammar,
 * recording, chapter navigation, settings), and to read shared state such as the sentence now
 * playing, its row, the chapter index and count, and the reading progress.
 */
public interface TranscriptRowListener {
    void onGrammarViewClicked(View view, String grammarIdentifier, String grammarTitle);

    void onRowLongClicked(View view, SubTranscript subTranscript, int position);

    void onRowWordClicked(String word, int position);

    void onPlayFromRow(SubTranscript tsv);

    void onNoteClicked(SubTranscript tsv, int position);

    void onRecordClicked(SubTranscript tsv, View clicked);

    void onGrammarClicked(SubTranscript tsv, String grammarIdentifier, String grammarTitle);


    void onPlayRowClicked(SubTranscript tsv, boolean single);

    void onNextChapterClicked(Transcript transcript);

    void onSeekRequested(Transcript transcript, float seconds);

    void onAutoScrollChanged(boolean autoScroll);

    TranscriptEntry getCurrentPlayingEntry();

    void onChapterStep(int offset);

    void onGrammarNoteClicked(SubTranscript tsv, int position);

    Transcript getTranscriptAt(int index);

    void onParagraphMenuRequested(SubTranscript tsv, int position);

    int getReadingProgressPercent();

    Integer getPlayingRowPosition();

    int[] getChapterIndexAndCount();

    void onPlayerSettingsClicked();

    boolean isSinglePlayActive();

    void onScrollToTopClicked();
}
