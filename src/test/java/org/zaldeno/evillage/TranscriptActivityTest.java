/*
 * Drives the transcript reader against the server and catalog that ReaderTests syncs before each
 * test, and stops the shared player after each. Every test opens TranscriptActivity on series 2
 * through intent(...) and waits on the recycler's row texts before acting, because chapters load
 * asynchronously. The tests cover the translation toggle, moving to the next chapter and the
 * reading time stored in HistoryRepo, word lookup, the sentence menu with notes, reports and
 * grammar notes, search inside the book, theme choice under night mode, audio download with a
 * highlight that follows playback, bulk download gated by premium, and retry after a failed load.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.evillage.ReaderTests.*;
import static org.zaldeno.utils.DictTests.layout;
import static org.zaldeno.utils.DictTests.texts;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.UserNoteCatalog;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.utils.FileStorage;

import stubs.billing.StoreBillingService;
import org.talroro.play.PlayListService;
import org.talroro.play.PlaybackService;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;

@RunWith(RobolectricTestRunner.class)
public class TranscriptActivityTest {
    @Before
    public void setUp() throws Exception {
        // Syncing first makes series(2) and chapters(...) resolve to the same rows in every test.
        syncCatalog();
    }

    @After
    public void tearDown() {
        // Stopping the player keeps playback started by one test from reaching the next.
        stopPlayer();
    }

    @Test
    public void showsSentencesByDisplaySettingMovesToNextChapterAndRecordsReadingTime() throws Exception {
        TranscriptSeries s = series(2);
        List<Transcript> chapters = chapters(s);
        // The controller is kept so the same activity can later be paused and stopped, which is
        // what stores the place reached.
        ActivityController<TranscriptActivity> c = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, chapters.get(0))).setup();
        TranscriptActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).contains("Where are you going?"));
        // At first both the sentence and its translation are rows of the list.
        assertTrue(rows(list).contains("کجا می‌روی؟"));

        // the translation button switches to English only
        a.findViewById(R.id.btnToggleTranslation).performClick();
        // Waiting on both parts at once skips the moment during the reload when the list is empty
        // and the translation is absent only because nothing is shown.
        waitFor(() -> !rows(list).contains("کجا می‌روی؟") && rows(list).contains("Where are you going?")); // not while the list reloads
        assertTrue(rows(list).contains("Where are you going?"));

        // the bottom navigator's "next" opens the next chapter; the time read is recorded
        Thread.sleep(1100);
        // The 1100 ms sleep before this tap lets more than a second of reading pass, which the
        // time-spent checks of at least 1000 ms on the chapter and the series rely on.
        rowOf(list, "Short Stories, part 2").findViewById(R.id.linNextChapter).performClick();
        waitFor(() -> rows(list).contains("Hello, how are you today?"));
        assertFalse(rows(list).contains("Where are you going?"));
        // History is written in the background, so the chapter's entry is awaited before its time
        // spent is read.
        waitFor(() -> HistoryRepo.findLatestHistory(chapters.get(0).getId(), Transcript.class.getSimpleName(), History.WHAT.READING, null) != null);
        assertTrue(HistoryRepo.findLatestHistory(chapters.get(0).getId(), Transcript.class.getSimpleName(), History.WHAT.READING, null).getTimeSpent() >= 1000);
        assertTrue(HistoryRepo.findLatestHistory(s.getId(), TranscriptSeries.class.getSimpleName(), History.WHAT.READING, null).getTimeSpent() >= 1000);

        // leaving the screen keeps the place: opening the series again (no chapter named) shows the chapter last read
        Thread.sleep(1100);
        // Pausing and stopping the activity stores the reading history of the second chapter,
        // which the reopened screen uses to pick its chapter.
        c.pause().stop();
        waitFor(() -> HistoryRepo.findLatestHistory(chapters.get(1).getId(), Transcript.class.getSimpleName(), History.WHAT.READING, null) != null);
        // A null chapter lets the activity choose from history, and the assertion below expects
        // the second chapter.
        TranscriptActivity again = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, null)).setup().get();
        RecyclerView list2 = again.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list2).contains("Hello, how are you today?"));
        assertEquals(chapters.get(1).getId(), again.getCurrentTranscript().getId());
    }

    @Test
    public void tappedWordShowsDictionaryEntry() throws Exception {
        TranscriptSeries s = series(2);
        List<Transcript> chapters = chapters(s);
        TranscriptActivity a = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, chapters.get(0))).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).contains("Happy people read more books."));
        // findText finds the row by its leading text, then tapWord taps the single word inside it.
        tapWord(findText(list, "Happy people"), "Happy");
        // the translation panel shows the shipped dictionary's entry
        View window = a.getWindow().getDecorView();
        // Lays the window out on every poll so the panel filled in the background is measured and
        // its text can be found.
        waitFor(() -> { layout(window); return findText(window, "شاد") != null; });
        String shown = texts(window);
        // The whole screen text is the assertion message, so a failure shows what was on screen;
        // the entry must hold the headword, the US pronunciation and both meanings on separate
        // lines.
        assertTrue(shown, Stream.of("happy", "US: /ˈhæpi/", "شاد\nخوشحال").allMatch(shown::contains));
    }

    @Test
    public void paragraphMenuCopiesAddsNoteReportsAndGrammarNoteShows() throws Exception {
        TranscriptSeries s = series(2);
        Transcript t = chapters(s).get(0);
        TranscriptActivity a = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, t)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        String sentence = "I am going to the library.";
        waitFor(() -> rows(list).contains(sentence));
        // The sentence menu is a panel inside the activity, not a dialog, so its visibility is
        // read directly.
        View menu = a.findViewById(R.id.linParamMenuContainer);

        // a long press beside the sentence opens its menu; copy puts the sentence on the clipboard
        rowOf(list, sentence).findViewById(R.id.barRoot).performLongClick();
        idle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // editName holds the sentence the menu was opened for.
        assertEquals(sentence, ((TextView) menu.findViewById(R.id.editName)).getText().toString());
        menu.findViewById(R.id.linCopyEnText).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is read back from the first item of the primary clip.
        assertEquals(sentence, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // add a note: written in the note panel, saved on Back, shown again from the row's note button
        menu.findViewById(R.id.linAddNote).performClick();
        idle();
        View notePanel = a.findViewById(R.id.linNoteContainer);
        assertEquals(View.VISIBLE, notePanel.getVisibility());
        ((EditText) notePanel.findViewById(R.id.dialogpal_message)).setText("Ask about the opening hours");
        // Back saves the note in the background, so the catalog is polled until it holds exactly
        // one note for this transcript.
        a.onBackPressed();
        waitFor(() -> UserNoteCatalog.findByTranscriptIds(t.getId()).size() == 1);
        assertEquals("Ask about the opening hours", UserNoteCatalog.findByTranscriptIds(t.getId()).get(0).getNote());
        // The row's note button shows only once the list has bound the saved note, so it is
        // awaited before the click.
        waitFor(() -> rowOf(list, sentence).findViewById(R.id.userSubNoteBarLeft).findViewById(R.id.btnNote).getVisibility() == View.VISIBLE);
        rowOf(list, sentence).findViewById(R.id.userSubNoteBarLeft).findViewById(R.id.btnNote).performClick();
        idle();
        assertEquals("Ask about the opening hours", ((EditText) notePanel.findViewById(R.id.dialogpal_message)).getText().toString());
        // a note too long to store: Back keeps the panel open with the text
        String tooLong = "a".repeat(4001);
        ((EditText) notePanel.findViewById(R.id.dialogpal_message)).setText(tooLong);
        // A 4001-character note is refused on Back: the panel stays visible with the text in
        // place, and the activity does not finish.
        a.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, notePanel.getVisibility());
        assertEquals(tooLong, ((EditText) notePanel.findViewById(R.id.dialogpal_message)).getText().toString());
        assertFalse(a.isFinishing());
        // the panel's menu deletes the note
        notePanel.findViewById(R.id.btnMoreOptionsForNote).performClick();
        // clickText picks Delete from the panel's popup menu by its localized label.
        clickText(a.getString(R.string.delete));
        waitFor(() -> UserNoteCatalog.findByTranscriptIds(t.getId()).isEmpty());

        // report the sentence: the server receives the message for its id
        waitFor(() -> rows(list).contains(sentence));
        rowOf(list, sentence).findViewById(R.id.barRoot).performLongClick();
        idle();
        menu.findViewById(R.id.linSubReportIssueForThisSub).performClick();
        idle();
        // The report dialog is the latest dialog shown; the text goes in its message field and
        // button1, the positive button, sends it.
        Dialog report = ShadowDialog.getLatestDialog();
        ((TextView) report.findViewById(R.id.dialogpal_message)).setText("Typo in this sentence");
        report.findViewById(android.R.id.button1).performClick();
        // server.store.reports collects every report map the server received; the second check
        // ties the message to the sentence id 10401.
        waitFor(() -> server.store.reports.stream().anyMatch(r -> "Typo in this sentence".equals(r.get("message"))));
        assertTrue(server.store.reports.stream().anyMatch(r -> "Typo in this sentence".equals(r.get("message")) && "10401".equals(r.get("subTranscriptId"))));

        // a sentence with a grammar note shows it from its grammar button
        View grammarRow = rowOf(list, "The weather is nice this morning.");
        // A row has two note bars, each with its own btnNote: the grammar note's sits in
        // grammarNoteBarLeft and the user note's in userSubNoteBarLeft.
        grammarRow.findViewById(R.id.grammarNoteBarLeft).findViewById(R.id.btnNote).performClick();
        idle();
        View grammarPanel = a.findViewById(R.id.linGrammarNoteContainer);
        // The grammar panel opens asynchronously, so its visibility is awaited before its text is
        // read.
        waitFor(() -> grammarPanel.getVisibility() == View.VISIBLE);
        assertEquals("is: the present simple of to be.", ((TextView) grammarPanel.findViewById(R.id.textviewWeb)).getText().toString());
    }

    @Test
    public void searchInsideBookFindsSentenceInAnotherChapter() throws Exception {
        TranscriptSeries s = series(2);
        List<Transcript> chapters = chapters(s);
        TranscriptActivity a = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, chapters.get(0))).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).contains("Where are you going?"));
        // btnMore opens the reader's menu, from which clickText picks the search entry by its
        // label.
        a.findViewById(R.id.btnMore).performClick();
        clickText(a.getString(R.string.search_inside_book));
        View panel = a.findViewById(R.id.lin_subs_text_search_view);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        ((EditText) panel.findViewById(R.id.editFilter)).setText("Hello");
        // btnGo runs the search typed into editFilter.
        panel.findViewById(R.id.btnGo).performClick();
        // the first match after this chapter: the next chapter opens on it
        waitFor(() -> rows(list).contains("Hello, how are you today?"));
        assertEquals(chapters.get(1).getId(), a.getCurrentTranscript().getId());
        // "1/2" is the first of two matches; the next-result button moves to the second, which the
        // wait below expects in the third chapter with the counter at "2/2".
        assertEquals("1/2", ((TextView) panel.findViewById(R.id.textSearchTextCurrentProgress)).getText().toString());
        panel.findViewById(R.id.btnNextSearchResult).performClick();
        waitFor(() -> a.getCurrentTranscript().getId().equals(chapters.get(2).getId()) && rows(list).contains("Hello, how are you today?"));
        assertEquals("2/2", ((TextView) panel.findViewById(R.id.textSearchTextCurrentProgress)).getText().toString());
    }

    @Test
    public void themeInNightModeChangesOnlyWhenNightIsTurnedOff() throws Exception {
        // The mode is stored before the activity is built, so the screen opens with night mode
        // already on.
        UserPrefs.setStoredMode(2); // night mode on
        TranscriptSeries s = series(2);
        TranscriptActivity a = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, chapters(s).get(0))).setup().get();
        waitFor(() -> rows(a.findViewById(R.id.recycler_view)).contains("Where are you going?"));
        a.findViewById(R.id.btnMore).performClick();
        // The night-mode entry of the More menu opens the settings popup in which the themes are
        // chosen.
        clickText(a.getString(R.string.settings_extra_nightmode));
        // the settings popup's pink theme asks first: cancel keeps the theme and night mode
        clickText(a.getString(R.string.theme_pinkish));
        clickText(a.getString(R.string.cancel));
        // Cancel leaves the theme as it was, so the test relies on WHITE being the stored theme at
        // the start.
        assertEquals(UserPrefs.BookTheme.WHITE, UserPrefs.getTheme());
        assertTrue(UserPrefs.isNightModeActive());
        clickText(a.getString(R.string.theme_pinkish));
        // Choosing to turn night mode off is what lets the pink theme take effect, and both
        // settings change together.
        clickText(a.getString(R.string.disable_night));
        assertEquals(UserPrefs.BookTheme.PINK, UserPrefs.getTheme());
        assertFalse(UserPrefs.isNightModeActive());
    }

    @Test
    public void downloadsChapterAudioAndHighlightFollowsPlayback() throws Exception {
        TranscriptSeries s = series(2);
        Transcript t = chapters(s).get(0);
        TranscriptActivity a = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, t)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).contains("Where are you going?"));
        // The download cell must be showing before its download button is tapped.
        View cell = a.findViewById(R.id.cell);
        assertEquals(View.VISIBLE, cell.getVisibility());
        cell.findViewById(R.id.btnDownload).performClick();
        File audio = FileStorage.getTranscriptAudioFile(t);
        // The download counts as complete only when the file's length equals the audio size the
        // transcript declares, so a partial file keeps the wait polling.
        waitFor(() -> audio.exists() && audio.length() == t.getAudioSize());
        // the arrived audio is prepared and the player strip shows; play starts the chapter's audio
        View strip = a.findViewById(R.id.linGotoPaperPage);
        // Once the audio has arrived, the player strip shows and the playlist gets a current item;
        // both are awaited before play is pressed.
        waitFor(() -> strip.getVisibility() == View.VISIBLE && PlayListService.getInstance().getCurrentItem() != null);
        // A download from the reader loads only this chapter into the playlist.
        assertTrue(PlayListService.getInstance().isSingleTranscriptMode());
        strip.findViewById(R.id.btnPlayPause).performClick();
        waitFor(() -> PlaybackService.isPlaying(), 0);
        // the sentence under the player position is highlighted, and the highlight moves on with it
        int playing = a.getResources().getColor(R.color.text_color_playing);
        assertTrue(PlaybackService.getPosition() < 3000);
        // rows(list) is called inside the poll to refresh the bound rows before the text colour is
        // read.
        waitFor(() -> { rows(list); return ((TextView) findText(list, "Where are you going?")).getCurrentTextColor() == playing; }, 0);
        // The position was checked to be under 3000 ms, so this idle is at least 1500 ms: at
        // position 200 it advances 4300 ms, to 4500 ms into the audio, where the second sentence
        // should be highlighted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500 - PlaybackService.getPosition()));
        waitFor(() -> { rows(list); return ((TextView) findText(list, "I am going to the library.")).getCurrentTextColor() == playing; }, 0);
        // The highlight moves rather than spreads: the first sentence must have lost the playing
        // colour.
        assertFalse(((TextView) findText(list, "Where are you going?")).getCurrentTextColor() == playing);
    }

    @Test
    public void downloadAllChaptersAudioNeedsPremium() throws Exception {
        // store() gives the billing service through which the premium purchase is completed later.
        StoreBillingService store = store();
        TranscriptSeries s = series(2);
        List<Transcript> chapters = chapters(s);
        TranscriptActivity a = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, chapters.get(0))).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).contains("Where are you going?"));

        // unpaid: the menu's "download all" asks for the activation, which opens the store
        a.findViewById(R.id.btnMore).performClick();
        clickText(a.getString(R.string.download_all_audio_files_for_this_title));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Without premium, the download-all entry shows the activation prompt instead of
        // downloading.
        assertEquals(a.getString(R.string.activation_needed_for_download_all_audios), ((TextView) prompt.findViewById(R.id.dialogpal_message)).getText().toString());
        // button1 accepts the prompt, which starts the store screen whose intent is passed to
        // buyPremium.
        prompt.findViewById(android.R.id.button1).performClick();
        idle();
        // buyPremium completes the purchase for the started store screen, so the next download-all
        // runs as a paid user.
        buyPremium(store, shadowOf(a).getNextStartedActivity());

        // paid: after the size is confirmed every chapter's audio is downloaded, and the chapter's player shows
        a.findViewById(R.id.btnMore).performClick();
        clickText(a.getString(R.string.download_all_audio_files_for_this_title));
        // Here button1 confirms the download-size dialog, which starts the download of every
        // chapter.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Every chapter's file must reach its declared audio size, not just the open chapter's.
        waitFor(() -> chapters.stream().allMatch(t -> FileStorage.getTranscriptAudioFile(t).length() == t.getAudioSize()));
        waitFor(() -> a.findViewById(R.id.linGotoPaperPage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void chapterThatFailsToLoadOffersRetry() throws Exception {
        TranscriptSeries s = series(2);
        Transcript t = chapters(s).get(1);
        // The server fails before the activity is built, so the first load of the chapter fails.
        server.setFailing(true);
        TranscriptActivity a = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, t)).setup().get();
        View retry = a.findViewById(R.id.linRetry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // While retry shows, the chapter's sentences must not be in the list.
        assertFalse(rows(list).contains("Hello, how are you today?"));
        // the server is back: retry loads the chapter
        server.setFailing(false);
        retry.performClick();
        waitFor(() -> rows(list).contains("Hello, how are you today?"));
        // A successful retry hides the retry panel again.
        assertEquals(View.GONE, retry.getVisibility());
    }
}
