/*
 * Robolectric tests of DialogHelper's dialogs, shown over a bare Activity host. They cover the
 * message and confirm buttons, the list and series picker with its filter, edit-value limits,
 * progress updates, and the report dialog with a failing and then a working server. The helpers
 * shown, press and text drive each dialog through the main looper. picked gathers what the
 * callbacks hand back, and ServerStandIn records the reports that were sent.
 */
package org.zaldeno.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zaldeno.ebookpal.activity.DicListActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.activity.MessageActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.stubs.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    /**
     * Used only by the report test, to switch failure on and off and to read the reports it
     * received.
     */
    private ServerStandIn server;
    /**
     * A plain Activity is enough as a host; dialogs attach to it, and the activities it starts are
     * read from its shadow.
     */
    private Activity host;
    /**
     * Collects callback values in call order. JUnit makes a new test instance per method, so the
     * list starts empty each time.
     */
    private final List<Object> picked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ServerStandIn.forApp();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    private static Dialog shown() {
        // One idle runs whatever was posted to show the dialog. The latest dialog Robolectric
        // recorded is returned, so this must be called after each show.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Idling after the click lets posted dismiss or start work run before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void messageAndConfirmReturnThePressedButton() {
        // These extras make MessageActivity show the text and, on its positive button, start the
        // screen named by target.
        Intent push = new Intent(host, MessageActivity.class).putExtra("message", "Premium is 20% off").putExtra("target", "InAppActivity");
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, push).setup().get();
        Dialog message = shown();
        assertEquals("Premium is 20% off", text(message, R.id.dialogpal_message));
        // Back does not close this dialog; it stays showing until a button is pressed.
        message.onBackPressed();
        assertTrue(message.isShowing());
        press(message, android.R.id.button1);
        assertFalse(message.isShowing());
        assertEquals(InAppActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After the positive button starts InAppActivity, the message screen finishes itself.
        assertTrue(screen.isFinishing());

        DialogHelper.showNoDicFound(host);
        Dialog confirm = shown();
        assertEquals(host.getString(R.string.no_installed_dic_found_full_prompt), text(confirm, R.id.dialogpal_message));
        // The negative button (button2) closes without starting anything. The positive button
        // (button1) starts DicListActivity.
        press(confirm, android.R.id.button2);
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
        DialogHelper.showNoDicFound(host);
        press(shown(), android.R.id.button1);
        assertEquals(DicListActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    private static TranscriptSeries series(long id, String title, String titleFa, String author) {
        TranscriptSeries s = new TranscriptSeries();
        s.setId(id);
        s.setTitle(title);
        s.setTitleFa(titleFa);
        s.setAuthor(author);
        s.setLevel("B1");
        s.setBritish(false);
        return s;
    }

    @Test
    public void listsReturnThePickedRowAndTheFilterNarrowsTheSeries() throws Exception {
        DialogHelper.showListDialog(host, new String[]{"Copy", "Share", "Report"}, (parent, view, position, id) -> picked.add(position), null, true, true);
        Dialog list = shown();
        GridView grid = list.findViewById(R.id.dialogpal_grid);
        // Clicking row 2 of the three labels passes position 2 to the listener, and the dialog
        // closes after the pick.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertEquals(Arrays.asList((Object) 2), picked);
        assertFalse(list.isShowing());

        List<TranscriptSeries> all = Arrays.asList(series(1, "Animal Farm", null, "George Orwell"),
                series(2, "The Little Prince", "شازدهٔ کوچولو", "Saint-Exupéry"), series(3, "Tales", "قِصه‌ها", null));
        picked.clear();
        DialogHelper.showSeriesPicker(host, null, all, (item, dialog, visible) -> picked.add(item), false, -1, null);
        Dialog picker = shown();
        RecyclerView rows = picker.findViewById(R.id.dialogpal_grid);
        EditText filter = picker.findViewById(R.id.editFilter);
        assertEquals(3, rows.getAdapter().getItemCount());
        // A leading space and upper case still match the author "George Orwell", which leaves only
        // row 1.
        filter.setText(" ORWELL");
        // waitFor polls because the filtered rows reach the adapter asynchronously.
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        filter.setText("قصه");  // matches the title written with vowel marks
        waitFor(() -> rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null
                && "قِصه‌ها".equals(((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text1fa)).getText().toString()));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The listener receives the very object from the list passed in (assertSame), not a copy.
        assertSame(all.get(2), picked.get(0));
        // The first clear press empties the filter and restores all three rows; a second press on
        // the empty filter closes the dialog.
        press(picker, R.id.btnClearFilter);
        assertEquals("", filter.getText().toString());
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        press(picker, R.id.btnClearFilter);
        assertFalse(picker.isShowing());
    }

    @Test
    public void editValueRefusesEmptyOrLongTextAndProgressFollowsUpdates() {
        DialogHelper.showEditValueDialog(host, "Old", null, "Save", false, new Placeholder() {
            @Override public void reset() { picked.add("reset"); }
            @Override public void reject(String text) { picked.add(text); }
        });
        Dialog edit = shown();
        EditText field = edit.findViewById(R.id.dialogpal_message);
        assertEquals("Old", field.getText().toString());
        // Whitespace-only input is refused as too short, and 121 characters are refused as too
        // long. The dialog stays open after both.
        field.setText("   ");
        press(edit, android.R.id.button1);
        assertEquals(host.getString(R.string.short_text), ShadowToast.getTextOfLatestToast());
        // A new char[121] is all '\0', and replacing each with 'a' gives a string of 121 letters.
        field.setText(new String(new char[121]).replace('\0', 'a'));
        press(edit, android.R.id.button1);
        assertEquals(host.getString(R.string.long_text), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        // The accepted value reaches reject(String) trimmed, as picked.get(0) shows below, and the
        // dialog closes.
        field.setText(" Verbs ");
        press(edit, android.R.id.button1);
        assertFalse(edit.isShowing());
        // This Placeholder overrides only reset, which the negative button triggers.
        DialogHelper.showEditValueDialog(host, null, null, "Save", false, new Placeholder() {
            @Override public void reset() { picked.add("reset"); }
        });
        Dialog cancelled = shown();
        press(cancelled, android.R.id.button2);
        assertFalse(cancelled.isShowing());
        assertEquals("Verbs", picked.get(0));
        assertTrue(picked.contains("reset"));

        DialogHelper.showProgressDialog(host, "Backup", "Writing cards", true, true, null, null);
        // The value is set before shown() idles the looper, and the bar still reads 40 afterwards.
        DialogHelper.updateProgressValue(host, 40);
        Dialog progress = shown();
        ProgressBar bar = progress.findViewById(android.R.id.progress);
        assertEquals(40, bar.getProgress());
        assertEquals("Backup", text(progress, R.id.dialogpal_title));
        // The second message line stays hidden while no second text has been given.
        assertEquals(View.GONE, progress.findViewById(R.id.dialogpal_message2).getVisibility());
        // A progress value of -1 switches the bar to indeterminate, and the second line becomes
        // visible with its text.
        DialogHelper.updateProgressDialog(host, null, "Uploading", "2 of 3", -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bar.isIndeterminate());
        assertEquals("Uploading", text(progress, R.id.dialogpal_message));
        assertEquals("2 of 3", text(progress, R.id.dialogpal_message2));
        press(progress, android.R.id.button2);
        assertFalse(progress.isShowing());
    }

    @Test
    public void reportReachesTheServerAndAFailureKeepsTheDialog() throws Exception {
        DialogHelper.showReportDialog(host, null, null, null);
        Dialog report = shown();
        // Sending with an empty message is refused with the short-text toast.
        press(report, android.R.id.button1);
        assertEquals(host.getString(R.string.short_text), ShadowToast.getTextOfLatestToast());

        server.setFailing(true);
        ((TextView) report.findViewById(R.id.dialogpal_message)).setText("The audio of lesson 3 stops");
        ((TextView) report.findViewById(R.id.editEmail)).setText("me@example.org");
        press(report, android.R.id.button1);
        // Sending runs off the main thread, so the toast is polled for. After a failure the dialog
        // stays open and the send button is enabled again for a retry.
        waitFor(() -> host.getString(R.string.error_connecting).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(report.isShowing());
        assertTrue(report.findViewById(android.R.id.button1).isEnabled());

        server.setFailing(false);
        // Reports received before this point are skipped by starting the scan at the current size.
        int before = server.store.reports.size();
        press(report, android.R.id.button1);
        waitFor(() -> !report.isShowing());
        Map<String, String> sent = null;
        for (Map<String, String> r : server.store.reports.subList(before, server.store.reports.size())) {
            // The last new report whose dispatch is reportTranscript is taken as the one sent.
            if ("reportTranscript".equals(r.get("dispatch"))) sent = r;
        }
        // Only the end of the sent message is compared with the typed text.
        assertTrue(sent.get("message"), sent.get("message").endsWith("The audio of lesson 3 stops"));
        DialogHelper.showReportDialog(host, null, null, null);
        // A new report dialog opens with the email from the last send already filled in.
        assertEquals("me@example.org", text(shown(), R.id.editEmail));
    }
}
