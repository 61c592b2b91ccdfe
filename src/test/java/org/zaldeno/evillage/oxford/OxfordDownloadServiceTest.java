/*
 * Walks the Oxford audio pack from the pronunciation settings dialog to a finished download.
 * Without premium, the settings button shows a purchase prompt whose positive button opens
 * InAppActivity. After DictTests.buyPremium the same button starts the monitoring activity. The
 * test then creates OxfordDownloadService itself, registers its binder for the monitor to bind to,
 * and hands it the start intent the monitor sends, because Robolectric only records started
 * services and does not run them. It ends when the status reads done and the US file of each of
 * eleven words has content.
 */
package org.zaldeno.evillage.oxford;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.activity.SearchWordActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;
import org.zaldeno.utils.FileStorage;

/**
 * The Oxford audio pack: from the pronunciation settings, unpaid gets the activation prompt; with
 * premium the monitoring screen drives OxfordDownloadService through the word lists.
 */
@RunWith(RobolectricTestRunner.class)
public class OxfordDownloadServiceTest {
    @Test
    public void unpaidIsPromptedPremiumDownloadsThePack() throws Exception {
        ServerStandIn server = ServerStandIn.forApp();
        Application app = RuntimeEnvironment.getApplication();
        SearchWordActivity a = Robolectric.buildActivity(SearchWordActivity.class).setup().get();
        OxfordPronounceAudio.showSettingsDialog(a, null); // the translation panel's settings button
        DictTests.idle();
        // Keeps a reference to the settings dialog, whose button is clicked again after the
        // purchase.
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btnGotoResumeOxfordAudioDownload).performClick();
        DictTests.idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.purchase_required_for_downloading_oxford_audio_pack),
                ((TextView) prompt.findViewById(R.id.dialogpal_message)).getText().toString());
        // The prompt starts nothing until its button is pressed.
        assertNull(shadowOf(a).getNextStartedActivity());
        prompt.findViewById(android.R.id.button1).performClick();
        assertEquals(InAppActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        DictTests.buyPremium(a);
        // The same dialog, now with premium: the click starts the monitor straight away.
        settings.findViewById(R.id.btnGotoResumeOxfordAudioDownload).performClick();
        Intent monitor = shadowOf(a).getNextStartedActivity();
        assertEquals(OxfordDownloadAudioMonitoringActivity.class.getName(), monitor.getComponent().getClassName());

        OxfordDownloadService service = Robolectric.buildService(OxfordDownloadService.class).create().get();
        // Gives this binder to any bind request for the service, so the monitor connects to the
        // very instance the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OxfordDownloadService.class), service.onBind(null));
        OxfordDownloadAudioMonitoringActivity m = Robolectric.buildActivity(OxfordDownloadAudioMonitoringActivity.class, monitor).setup().get();
        // Lets the bind and the monitor's first update run before the checkboxes are set.
        DictTests.idle();
        ((CheckBox) m.findViewById(R.id.checkUs)).setChecked(true);
        ((CheckBox) m.findViewById(R.id.checkUk)).setChecked(false);
        m.findViewById(R.id.btnStartDownload).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // Skips earlier service starts in the queue until it reaches the one that carries the
        // accents extra. If the queue runs out, the call returns null and hasExtra throws.
        while (!start.hasExtra("accents")) {
            start = shadowOf(app).getNextStartedService();
        }
        // Delivers the download request by hand, with start id 1.
        service.onStartCommand(start, 0, 1);
        TextView status = m.findViewById(R.id.textDownloadStatus);
        // Waits up to 10000 for the status to show the done string.
        DictTests.waitFor(() -> status.getText().toString().equals(m.getString(R.string.done)), 10000);
        // Only the US accent was chosen, so each word needs its __us.pn file; a missing file also
        // has length 0.
        for (String word : new String[]{"book", "go", "give", "run", "happy", "apple", "house", "water", "study", "take", "word"}) {
            assertTrue(word, new File(FileStorage.getPronunciationsWordsDir(), word + "__us.pn").length() > 0);
        }
        // The words came in through the batch call.
        assertTrue(server.store.requests.contains("/oxford/oxford_facade.php get_pronuns_batch"));
        assertEquals(100, ((android.widget.ProgressBar) m.findViewById(R.id.progressDownload)).getProgress());
    }
}
