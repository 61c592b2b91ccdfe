package org.zaldeno.evillage.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.zaldeno.anki.AnkiCardRouter;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.comp.ParagraphFinder;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptWordCatalog;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.OnlineWordSampleActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DictTests;

/**
 * A tap on a word of a sample screen (opened from a reader, whose chapter is held) looks it up and
 * shows the translation panel in both styles, speaks it, and adds it to Leitner or the kept words.
 */
@RunWith(RobolectricTestRunner.class)
public class WordTapPanelTest {
    @Before
    public void setUp() throws Exception {
        ServerStandIn.forApp();
        DictTests.installDic("kfa");
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    @Test
    public void tapShowsPanelSpeaksAndSaves() throws Exception {
        UserPrefs.setPref("PREFS_AUTO_PRONOUNCE2", "1"); // the user turned on American auto pronounce
        ActivityController<OnlineWordSampleActivity> c = open();
        OnlineWordSampleActivity a = c.get();
        TextToSpeech us = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(us).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        DictTests.buyPremium(a);
        c.pause().stop().destroy();
        // pager style (the default)
        c = open();
        a = c.get();
        tapBook(a);
        BaseLookupActivity pager = a;
        DictTests.waitFor(() -> pager.pagerPanel.isVisible() && DictTests.texts(pager.panelContainer).contains("کتاب"), 5000);
        assertTrue(shadowOf(us).getSpokenTextList().contains("book"));
        a.panelContainer.findViewById(R.id.btnLeitner).performClick();
        DictTests.idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        DictTests.idle();
        assertFalse(AnkiCardRouter.findCardsByWord("book").isEmpty());

        // the other style: the panel is a TView; its word row keeps the word for the held chapter
        UserPrefs.setPref("PREFS_TRANSLATION_PANEL_STYLE2", "TRANSLATION_PANEL_STYLE_MODERN");
        Transcript chapter = heldChapter();
        c.pause().stop().destroy();
        a = open().get();
        tapBook(a);
        BaseLookupActivity classic = a;
        DictTests.waitFor(() -> classic.classicPanel.isShowing() && DictTests.texts(classic.translationView).contains("کتاب"), 5000);
        List<ImageButton> buttons = new ArrayList<>();
        collect(classic.translationView, buttons);
        buttons.get(0).performClick(); // save, then send to Leitner
        assertEquals("book", TranscriptWordCatalog.findWords(chapter, true).get(0).getWord());
    }

    private static ActivityController<OnlineWordSampleActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineWordSampleActivity.class).putExtra("word", "book");
        return Robolectric.buildActivity(OnlineWordSampleActivity.class, intent).setup();
    }

    /**
     * Taps "book" in the first server sample: what STextView sends for that tap (Robolectric's
     * legacy text measuring cannot place a touch on a word of a spanned text).
     */
    private static void tapBook(OnlineWordSampleActivity a) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        DictTests.waitFor(() -> list.getAdapter().getItemCount() > 1 && list.getAdapter().getItemViewType(1) == 2, 5000);
        DictTests.layout(list);
        String text = ((STextView) list.getChildAt(1).findViewById(R.id.textEn)).getText().toString();
        int start = text.indexOf("book");
        ParagraphFinder.getInstance().setSelection(start, start + 4);
        ParagraphFinder.setText(text);
        AppUtils.sendLocalBroadcast(a, new Intent("PARAM_PAGE").putExtra("PARAM_SELECTED_WORD", "book")
                .putExtra("PARAM_STRING", text.substring(start)));
        DictTests.idle();
    }

    /** A chapter open in the reader, as TranscriptActivity holds it. */
    private static Transcript heldChapter() {
        assertTrue(SyncClient.syncTranscriptSerieses(true));
        TranscriptSeries s = TranscriptSeriesRepository.findById(2L);
        List<TranscriptSeries> list = new ArrayList<>();
        list.add(s);
        SyncClient.downloadTranscriptSeries(list, (Long) null);
        Transcript t = TranscriptCatalog.findPublishedPage(s.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true).get(0);
        App.TranscriptHolder.transcript = t;
        return t;
    }

    private static void collect(View v, List<ImageButton> out) {
        if (v instanceof ImageButton && v.getVisibility() == View.VISIBLE) {
            out.add((ImageButton) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
