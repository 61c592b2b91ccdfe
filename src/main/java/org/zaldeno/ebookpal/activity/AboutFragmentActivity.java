/*
 * Shows the About screen: a header with the app name and version label, a five-tab pager, and two
 * hidden long-press entry points. setupPager builds the tabs from HTML pages, a future-plans page
 * and an options page. It opens on the last tab unless the startPage extra names one of two HTML
 * files. A long press on the icon opens a list of maintenance and sync actions, and each list
 * position runs one switch case, mostly on a new thread. A long press on the user panel hands off
 * to HiddenPanelLongClickListener, which continues through the other classes of this package. Both
 * long presses read and write lastHiddenPanelClickMillis, so each one also throttles the other.
 */
package org.zaldeno.ebookpal.activity;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.io.File;
import java.util.Date;

import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.QuizStore;
import org.zaldeno.ebookpal.dal.catalog.StreakStore;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

public class AboutFragmentActivity extends AppBaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Counts consecutive quick taps on the icon; any tap more than 1200 ms after the previous one
     * resets it to 0, and reaching 5 also resets it.
     */
    private int clickCount;
    private ViewPager pager;

    /**
     * Time of the previous icon tap, compared against 1200 ms in the tap handler.
     */
    private long lastIconClickMillis = 0;
    /**
     * Package-private because HiddenPanelLongClickListener also reads and sets it. The icon long
     * press needs 10000 ms since this stamp and the panel long press needs 4000 ms, and whichever
     * one opens its list resets the stamp, so it briefly blocks both.
     */
    long lastHiddenPanelClickMillis = 0;

    /**
     * Must run after setContentView because it looks up the pager and tab strip views; it assigns
     * pager, which showFuturePlansPage relies on.
     */
    private void setupPager() {
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setVisibility(View.VISIBLE);
        pager.setOffscreenPageLimit(4);
        final FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            // Tab order here must match the positions in getItem() and the page numbers used by the
            // startPage extra and showFuturePlansPage.
            String[] titles = {getString(R.string.how_to_use),
                    getString(R.string.resources),
                    getString(R.string.privacy_policy_new),
                    getString(R.string.future_plans),
                    getString(R.string.contact_us)};

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Fragment getItem(final int position) {
                // getCount returns five titles, so positions are 0 to 4; the trailing null is only
                // reached for a position outside that range.
                switch (position) {
                    case 0:
                        return HtmlFragment.newInstance("how_to_use.html");
                    case 1:
                        // The Resources tab picks one of two HTML files from the current config's
                        // getFavorAhmadi flag, which is read when the adapter creates this page.
                        return HtmlFragment
                                .newInstance(SyncClient.ConfigHolder.getConfig().getFavorAhmadi().booleanValue() ? "about_favor.html"
                                        : "about.html");
                    case 2:
                        return HtmlFragment.newInstance("privacy_policy.html");
                    case 3:
                        return FuturePlansFragment.newInstance();
                    case 4:
                        return AboutOptionsFragment.newInstance();
                }
                return null;
            }

            @Override
            public CharSequence getPageTitle(final int position) {

                return titles[position];
            }
        };

        pager.setAdapter(adapter);
        // This second limit replaces the 4 set above, so two pages on each side of the current tab
        // are kept alive.
        pager.setOffscreenPageLimit(2);
        // Opens on the last tab (index 4, the options page) unless the startPage extra below
        // changes it.
        pager.setCurrentItem(adapter.getCount() - 1);
        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pagerSlidingTabStrip.setViewPager(pager);
        pagerSlidingTabStrip.setVisibility(View.VISIBLE);
        pagerSlidingTabStrip.setTypeface(UserPrefs.getIranSansTypeface(false), 0);

        // Only two file names are recognised, compared ignoring case: how_to_use.html selects tab
        // 0 and privacy_policy.html selects tab 2. Any other value keeps the last tab.
        if (getIntent().hasExtra("startPage")) {
            String start = getIntent().getStringExtra("startPage");
            if (start.equalsIgnoreCase("how_to_use.html"))
                pager.setCurrentItem(0);
            else if (start.equalsIgnoreCase("privacy_policy.html"))
                pager.setCurrentItem(2);
        }
    }

    /**
     * Index 3 is the FuturePlansFragment tab; pager is only set once onCreate has run setupPager.
     */
    public void showFuturePlansPage() {
        pager.setCurrentItem(3);
    }

    @Override
    public void onClick(final View view) {
        view.getId();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.about_fragment_activity);
        TextView textName = (TextView) findViewById(R.id.textName);
        TextView textVersion = (TextView) findViewById(R.id.textVersion);
        TextView textBonusDataHint = (TextView) findViewById(R.id.textBonusDataHint);
        textName.setText(getString(R.string.app_name_fa) + " ");
        textVersion.setText(AppUtils.getAppVersionLabel(this));

        // The hint view may not be in this layout, so it is hidden only when found.
        if (textBonusDataHint != null)
            textBonusDataHint.setVisibility(View.GONE);

        findViewById(R.id.linTop).setVisibility(View.VISIBLE);
        findViewById(R.id.linTop).setBackgroundColor(
                getResources().getColor(R.color.bg_menu));
        setupPager();
        View imgIcon = findViewById(R.id.imgIcon);
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // five quick taps on the icon open the hidden menu
                if (AppUtils.millisSince(lastIconClickMillis) > 1200)
                    clickCount = 0;
                else
                    clickCount++;

                // The stamp is updated on every tap, so the 1200 ms gap is measured tap to tap. A
                // tap after a longer gap sets the count to 0, and five more quick taps raise it to
                // 5, so showHiddenMenu runs on the sixth tap of the run.
                lastIconClickMillis = System.currentTimeMillis();
                if (clickCount >= 5) {
                    clickCount = 0;
                    showHiddenMenu();
                }
            }
        });

        // If the layout has no linUserHiddentPanel, findViewById returns null; the resulting
        // exception is caught and printed, so onCreate still attaches the icon long-press listener
        // below.
        try {

            findViewById(R.id.linUserHiddentPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.linUserHiddentPanel).setOnLongClickListener(
                    new HiddenPanelLongClickListener(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        imgIcon.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The screen width is logged on every long press, before the device check.
                AppLogger.logInfo("screen width: "+AppUtils.getScreenWidthDp(AboutFragmentActivity.this) +"dp");
                // debug menu is only available on these test devices
                if (!SyncClient.deviceModel().equalsIgnoreCase("HMD GLOBAL Nokia 3.2") && !SyncClient.deviceModel()
                        .equalsIgnoreCase("HUAWEI VNS-L21"))
                    return false;
                // Shared throttle: the press is ignored if either hidden list opened within the
                // last 10000 ms.
                if (AppUtils.millisSince(lastHiddenPanelClickMillis) < 10000)
                    return false;
                lastHiddenPanelClickMillis = System.currentTimeMillis();
                // Labels are matched to switch cases by their index in this array, so inserting or
                // reordering a label changes which action runs; the 17 entries map to cases 0 to
                // 16.
                DialogHelper.showListDialog(
                        AboutFragmentActivity.this,
                        new String[]{getString(R.string.clear_cache),
                                getString(R.string.create_sync_series_guide_file), getString(R.string.force_sync_new), "Delete all transcripts",
                                getString(R.string.force_sync_config), getString(R.string.enable_debug_reporting), getString(R.string.delete_purchases), getString(R.string.reinstall), "Remove bd",
                                "Test latest grammar", "Clear history + streaks", "Delete Grammars + Quizes", "Sync streams", "del grammar120 + update gramamr id 100", "update tr #4642", "ssl?", "last sync success?"}, new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> theView, View selectedItem, int position, long l) {
                                // Cases match by value, not by the order they are written, so
                                // listing case 3 (delete all transcripts) before case 1 changes
                                // nothing.
                                switch (position) {
                                    case 0:
                                        (new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // The file deletions run off the UI thread: first
                                                // the thumbnails folder, then the folder of a
                                                // freshly created temp file, then the SyncClient
                                                // caches.
                                                FileStorage.deleteFiles(new File(FileStorage.getThumbsDir(AboutFragmentActivity.this)));
                                                FileStorage.deleteFiles(FileStorage.createTempFile().getParentFile());
                                                // Index 1 of the returned array is shown in MB by
                                                // dividing it by 1048576 (2^20); for example 5242880
                                                // shows as 5.0MB.
                                                final long sz = SyncClient.clearCaches()[1];
                                                (new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // cleanUp runs on yet another thread, so the toast
                                                        // below does not wait for it.
                                                        SyncClient.cleanUp();
                                                    }
                                                })).start();
                                                // The toast is skipped once the activity is
                                                // finishing, and it is posted to the UI thread
                                                // because a Toast needs a looper thread.
                                                if (!isFinishing()) {
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {

                                                            Toast.makeText(AboutFragmentActivity.this,
                                                                    "Cleared cache size " + (sz / 1048576f) + "MB", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        })).start();
                                        break;
                                    case 3:
                                        (new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                TranscriptCatalog.deleteAll();
                                            }
                                        })).start();
                                        break;
                                    case 1:
                                        (new Thread(new Runnable() {

                                            @Override
                                            public void run() {

                                                // The series are deleted and then fetched again in
                                                // that order on one thread, so the sync starts from
                                                // an empty series store.
                                                TranscriptSeriesRepository.deleteAll();
                                                SyncClient.syncTranscriptSerieses(true);
                                            }
                                        })).start();

                                        break;
                                    case 2:
                                        (new Thread(new Runnable() {

                                            @Override
                                            public void run() {

                                                SyncClient.syncNew(true);
                                            }
                                        })).start();

                                        break;
                                    case 4:
                                        // Unlike the sync cases, this one runs directly on the UI
                                        // thread.
                                        SyncClient.ConfigHolder.refreshConfig(true, true);
                                        break;
                                    case 5:
                                        SyncClient.enableDebugReporting((long) 20);
                                        break;
                                    case 6:
                                        // The confirmation toast follows at once because this call
                                        // runs on the UI thread.
                                        PremiumSkus.clearAllPurchases();
                                        Toast.makeText(AboutFragmentActivity.this, "Deleted.", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 7:
                                        // clearApplicationUserData exists only from API 19
                                        // (KitKat), so on older devices this item does nothing.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                                                    .clearApplicationUserData();
                                        }
                                        break;
                                    case 8:
                                        UserPrefs.removePref("p101");
                                        break;
                                    case 9:
                                        (new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Grammars are synced first on the same thread, so
                                                // the lookup of the _test grammar that follows sees
                                                // whatever that sync stored.
                                                SyncClient.syncGrammars();
                                                AppUtils.openGrammarActivity(AboutFragmentActivity.this, GrammarDao.findByIdentifier("_test"), null, true);
                                            }
                                        })).start();
                                        break;
                                    case 10:
                                        // Both deletes run on the UI thread.
                                        HistoryRepo.deleteAll();
                                        StreakStore.deleteAllStreaks();
                                        break;
                                    case 11:
                                        GrammarDao.deleteAll();
                                        QuizStore.deleteAll();
                                        break;
                                    case 12:
                                        (new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SyncClient.syncSeriesNewest();
                                            } })).start();
                                        break;
                                    case 13:
                                        // This delete runs on the UI thread before the thread
                                        // starts, so the syncs below always run after id 957 has
                                        // been removed.
                                        GrammarDao.deleteById(957L);
                                        (new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SyncClient.syncGrammars();
                                                // A full grammar sync runs first and then a sync of
                                                // id 958 alone, in that order on one background
                                                // thread.
                                                SyncClient.syncGrammarsByIds(new Long[]{958L});
                                            } })).start();
                                        break;
                                    case 14:
                                        (new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SyncClient.syncTranscripts(new Long[]{4642L});
                                            } })).start();
                                        break;
                                    case 15:
                                        // The base URL is toasted 2000 ms later through a Handler
                                        // on the UI thread's looper, not right after
                                        // checkConnection returns.
                                        SyncClient.checkConnection(0L);
                                        (new Handler()).postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(AboutFragmentActivity.this, ServerUrls.getBaseUrl(), Toast.LENGTH_LONG).show();
                                                    }
                                                }, 2000);
                                        break;

                                    case 16:
                                        // A stored value of 0 displays as the epoch moment rather
                                        // than a recent date.
                                        Toast.makeText(AboutFragmentActivity.this, new Date(UserPrefs.getLongPrefOrZero("PREFS_LAST_SYNC_NEW_SUCCESS")).toString(), Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        }, null, true, true);
                // Returns false even after showing the list, so the long press is reported as not
                // consumed.
                return false;
            }

        });
    }

    private void showHiddenMenu() {
    }

}
