/*
 * Drives the about screen: its five tabs, the buttons of the last page, the help activities it
 * starts, and a hidden panel. A long press on that panel leads through dialogs to a freeze of
 * streak days, which only takes effect when the ServerStandIn accepts the code. Helpers tap tabs,
 * fill the edit dialogs in turn and wait on the server's request log, since replies and dialogs
 * arrive later than the clicks.
 */
package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.ebookpal.dal.catalog.StreakStore;
import org.zaldeno.evillage.HomeTests;
import org.zaldeno.evillage.R;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentActivityTest {
    private AboutFragmentActivity a;

    /**
     * Taps the tab whose title is the i-th of the five strings, checks that the pager moved to
     * page i, and returns that page's fragment view.
     */
    private View page(int i) throws InterruptedException {
        HomeTests.tap(HomeTests.withText(a.findViewById(R.id.tabs), a.getString(new int[]{R.string.how_to_use,
                R.string.resources, R.string.privacy_policy_new, R.string.future_plans, R.string.contact_us}[i])));
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(i, pager.getCurrentItem());
        return ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
    }

    /** Types text into the edit dialog shown now and presses its OK. */
    private static void type(String text) throws InterruptedException {
        // The dialog from the previous step may still be the latest, so this waits until the
        // dialog on screen holds an EditText and is showing before typing.
        DictTests.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialogpal_message) instanceof EditText
                && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialogpal_message)).setText(text);
        HomeTests.confirm();
    }

    @Test
    public void tabsShowPagesAndOptionsRateAndHelp() throws Exception {
        ServerStandIn.forApp();
        a = Robolectric.buildActivity(AboutFragmentActivity.class).setup().get();
        DictTests.layout(a.getWindow().getDecorView());
        // The screen opens on its last page, index 4, which holds the option buttons.
        assertEquals(4, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        HomeTests.waitText(page(0), "How to use");
        HomeTests.waitText(page(1), "About");
        HomeTests.waitText(page(2), "Privacy policy");
        HomeTests.waitText(page(3), "Coming soon");

        // options: rate in the store, the reactivation help page
        View options = page(4);
        options.findViewById(R.id.btnCommentOnMarket).performClick();
        assertEquals(Intent.ACTION_EDIT, HomeTests.nextStarted().getAction());
        options.findViewById(R.id.btnAlreadyBoughtAppHelp).performClick();
        Intent help = HomeTests.nextStarted();
        // The intent the help button started is run as its own activity so that its text can be
        // checked.
        HomeTests.waitText(Robolectric.buildActivity(HelpActivitySpecialTextView.class, help).setup().get().getWindow().getDecorView(),
                "Activate a purchase again");
        // The future books button moves the pager back to page 3, the future plans tab.
        options.findViewById(R.id.btnGotoFutureBooks).performClick();
        assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void helpShowsItsPageInAWebView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("PARAM_HTML", "hoge_guide.html");
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The PARAM_HTML file name is loaded from the html folder of the app's assets.
        assertEquals("file:///android_asset/html/hoge_guide.html", shadowOf((WebView) h.findViewById(R.id.web)).getLastLoadedUrl());
    }

    /** Long-presses the hidden panel, chooses the manual freeze and enters code and days. */
    private void freeze(ServerStandIn server, String code, String days) throws InterruptedException {
        // Counts the earlier canFreeze requests so that the wait below ends only on the request
        // this call makes.
        long asked = server.store.requests.stream().filter(r -> r.endsWith(" canFreeze")).count();
        a = Robolectric.buildActivity(AboutFragmentActivity.class).setup().get();
        a.findViewById(R.id.linUserHiddentPanel).performLongClick();
        DictTests.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        GridView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialogpal_grid);
        // The first item of the dialog's grid is the manual freeze, which then asks for the code
        // and the day count in two edit dialogs.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        type(code);
        type(days);
        DictTests.waitFor(() -> server.store.requests.stream().filter(r -> r.endsWith(" canFreeze")).count() > asked);
        // Gives the reply time to be handled, so that a streak written in answer to a refused code
        // would already show when the caller checks.
        Thread.sleep(200);
    }

    @Test
    public void hiddenPanelFreezesDaysOnlyWhenTheServerAgrees() throws Exception {
        ServerStandIn server = HomeTests.installCatalog();
        long yesterday = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        freeze(server, "WRONG", "2");
        assertNull(StreakStore.findStreakForTime(yesterday));
        freeze(server, "FREEZE-7", "3");
        // Three days are frozen counting back from yesterday: yesterday and the two days before it
        // get a streak, and three days before stays empty.
        DictTests.waitFor(() -> StreakStore.findStreakForTime(yesterday - 2 * DateUtils.DAY_IN_MILLIS) != null);
        assertNotNull(StreakStore.findStreakForTime(yesterday));
        assertNull(StreakStore.findStreakForTime(yesterday - 3 * DateUtils.DAY_IN_MILLIS));
    }
}
