package org.zaldeno.evillage.comp;

import android.view.View;

import org.zaldeno.ebookpal.fragment.TranscriptEntry;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;

/**
 * Callbacks a transcript row and its sub-views use to report word, row, flag, text and selection
 * changes, and to read shared state such as the current index, position, selected range and
 * reading preferences.
 */
public interface TranscriptRowListener {
    void onRowAction(View view, String word, String action);

    void onRowViewAction(View view, SubTranscript subTranscript, int position);

    void onNamedPosition(String name, int position);

    void onRowSelected(SubTranscript tsv);

    void onRowPositionChanged(SubTranscript tsv, int newPos);

    void onRowViewClicked(SubTranscript tsv, View at);

    void onRowTextsChanged(SubTranscript tsv, String en, String fa);


    void onRowFlagChanged(SubTranscript tsv, boolean isFlag);

    void onTranscriptSelected(Transcript embedData);

    void onTranscriptScaled(Transcript embedData, float scale);

    void onFlagChanged(boolean flag);

    TranscriptEntry getReadingPreferences();

    void onIndexChanged(int currentIndex);

    void onRowIndexChanged(SubTranscript tsv, int currentIndex);

    Transcript getTranscriptAt(int index);

    void onRowSlotChanged(SubTranscript tsv, int slot);

    int getCurrentIndex();

    Integer getCurrentPosition();

    int[] getSelectedRange();

    void onRefreshRequested();

    boolean isActive();

    void onUpdateRequested();
}
