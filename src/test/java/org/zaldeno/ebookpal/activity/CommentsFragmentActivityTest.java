/*
 * Tests the comments screen for the three item kinds it takes as an intent extra: a grammar, a
 * transcript and a video transcript, synced first from the ServerStandIn. For the grammar it
 * checks paging of 20 then the rest, the report dialog reached from the first press of the comment
 * button, and that a new comment is sent and listed again from the first page. The other two kinds
 * check a served comment and where a posted one is stored.
 */
package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.VideoTranscriptCatalog;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

/** Comments of a grammar, a transcript and a video transcript: pages of 20, adding one, reporting. */
@RunWith(RobolectricTestRunner.class)
public class CommentsFragmentActivityTest {
    @Test
    public void listsPagesAddsAndReports() throws Exception {
        ServerStandIn server = ServerStandIn.forApp();
        SyncClient.syncNew(true); // grammars, series and video series
        assertTrue(SyncClient.syncTranscripts(new Long[]{101L}));
        assertTrue(SyncClient.syncVideoTranscripts(new Long[]{501L}));

        // a grammar with 25 comments: 20, then the rest when the list reaches its end
        CommentsFragmentActivity a = open("grammar", GrammarDao.findById(203L));
        ListView list = a.findViewById(R.id.listComments);
        // A page holds 20, so the first load of the 25 comments stops here.
        DictTests.waitFor(() -> list.getCount() == 20, 5000);
        // Selecting the last row and laying the list out brings it to its end, which loads the
        // remaining 5.
        list.setSelection(19);
        DictTests.layout(list);
        DictTests.waitFor(() -> list.getCount() == 25, 5000);

        // the first tap warns that issues go to reports: report one
        a.findViewById(R.id.btnComment).performClick();
        DictTests.idle();
        // The negative button of the first-press warning opens the report dialog rather than the
        // comment dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        DictTests.idle();
        Dialog report = ShadowDialog.getLatestDialog();
        ((TextView) report.findViewById(R.id.dialogpal_message)).setText("The second example is wrong.");
        report.findViewById(android.R.id.button1).performClick();
        DictTests.waitFor(() -> server.store.reports.stream().anyMatch(r -> String.valueOf(r.get("message")).contains("The second example is wrong.")), 5000);
        DictTests.waitFor(() -> !report.isShowing(), 5000); // the reply reached the app: the report closes and its answer shows

        // then a comment, listed again at the top
        addComment(a, "Now I see the difference.");
        assertEquals("Now I see the difference.", text(list, 0));
        // After posting, the list is loaded again from the first page, so it holds 20 rows, not
        // 26.
        assertEquals(20, list.getCount()); // listed again from the first page

        // a transcript's and a video transcript's comments
        CommentsFragmentActivity t = open("transcript", TranscriptCatalog.findById(101L));
        ListView tList = t.findViewById(R.id.listComments);
        DictTests.waitFor(() -> tList.getCount() >= 1, 5000);
        assertTrue(DictTests.texts(tList).contains("Very useful, thanks!"));
        CommentsFragmentActivity v = open("videoTranscript", VideoTranscriptCatalog.findById(501L));
        ListView vList = v.findViewById(R.id.listComments);
        addComment(v, "Great video.");
        assertEquals("Great video.", text(vList, 0));
        // The posted comment is stored with the video transcript's id.
        assertTrue(server.store.array("comments.json").toString().contains("\"videoTranscriptId\":501"));
    }

    /**
     * Opens the screen with the item under the extra name that tells which kind of item it is.
     */
    private static CommentsFragmentActivity open(String extra, java.io.Serializable item) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentsFragmentActivity.class).putExtra(extra, item);
        return Robolectric.buildActivity(CommentsFragmentActivity.class, i).setup().get();
    }

    /**
     * Fills the comment dialog with a rating, text and name, sends it, and waits until the dialog
     * closes and the new comment is the first row.
     */
    private static void addComment(CommentsFragmentActivity a, String text) throws Exception {
        ListView list = a.findViewById(R.id.listComments);
        a.findViewById(R.id.btnComment).performClick();
        DictTests.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((RatingBar) d.findViewById(R.id.rate)).setRating(4);
        ((TextView) d.findViewById(R.id.dialogpal_message)).setText(text);
        ((TextView) d.findViewById(R.id.editName)).setText("Test");
        d.findViewById(android.R.id.button1).performClick();
        DictTests.waitFor(() -> !d.isShowing() && list.getCount() > 0 && text.equals(text(list, 0)), 5000);
    }

    /**
     * Builds the row afresh from the adapter, with no view to reuse, and reads its textFa text, so
     * rows off screen can be read too.
     */
    private static String text(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textFa)).getText().toString();
    }
}
