/*
 * Robolectric test for the screen listing a series' downloaded audio files. It downloads the first
 * two chapter audios of series 2, checks that both are listed with their sizes, deletes one
 * through its row button and confirmation dialog, then uses "delete all" and checks the
 * empty-state hint. Each click is followed by idle() so the dialog is showing before its positive
 * button is pressed.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.zaldeno.evillage.ReaderTests.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;

@RunWith(RobolectricTestRunner.class)
public class ManageAudioFilesForSeriesActivityTest {
    @Before
    public void setUp() throws Exception {
        syncCatalog();
    }

    @Test
    public void listsAndDeletesTheSeriesAudioFiles() throws Exception {
        TranscriptSeries s = series(2);
        List<Transcript> chapters = chapters(s);
        File first = downloadAudio(chapters.get(0));
        File second = downloadAudio(chapters.get(1));
        ManageAudioFilesForSeriesActivity a = Robolectric.buildActivity(ManageAudioFilesForSeriesActivity.class, intent(ManageAudioFilesForSeriesActivity.class, s, null)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).size() > 0);
        // Each file contributes two texts, its name and its size, in chapter order.
        assertEquals(Arrays.asList(first.getName(), "4KB", second.getName(), "4KB"), rows(list));

        // deleting one file: the first time it asks, with what deleting means
        rowOf(list, first.getName()).findViewById(R.id.btnDeleteAudioFile).performClick();
        idle();
        // android.R.id.button1 is the dialog's positive button, so this confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(first.exists());
        // The deleted file's row leaves the list, and only the second file remains.
        assertEquals(Arrays.asList(second.getName(), "4KB"), rows(list));

        // "delete all" empties the series folder
        a.findViewById(R.id.btnDeleteAllAudios).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The hint appears only once deleting all has finished, so the file checks wait for it.
        // After that the list itself is hidden with GONE.
        waitFor(() -> a.findViewById(R.id.textHintNoAudioDownloadedForThisTr).getVisibility() == View.VISIBLE);
        assertFalse(second.exists());
        assertEquals(View.GONE, list.getVisibility());
    }
}
