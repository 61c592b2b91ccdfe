/*
 * Runs the main dashboard screen: startup checks, a four-page ViewPager kept in step with a bottom
 * bar, and badge counts for new content. onCreate first checks permissions, then calls
 * canProceedAtStartup. Only when that passes is ready set, the Handler created and the views
 * wired, and the later lifecycle methods check ready before touching them. Work is split between
 * the main-thread Handler, short-lived background threads that post results back through
 * runOnUiThread or the Handler, and delayed posts that re-check isFinishing. onResume and onPause
 * pair the sync receiver and the FacadeManager listener, and onBackPressed brings the user back to
 * the home page before running exit housekeeping.
 */
package org.zaldeno.evillage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.comp.ExoPlayerPool;
import org.zaldeno.ebookpal.comp.bottombar.BottomBarView;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.StreakStore;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.service.TtsService;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.comp.ProgressListener;
import org.zaldeno.evillage.facade.FacadeFragment;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.evillage.facade.FacadeManager.Flag;
import org.zaldeno.evillage.facade.GrammarFacadeFragment;
import org.zaldeno.evillage.oxford.OxfordPronounceAudio;
import org.zaldeno.evillage.social.helper.SocialDispatcher;
import org.zaldeno.hermes.activity.GuideActivity;
import org.zaldeno.hermes.activity.permissions.PermissionRequestActivity;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SonServerMessage;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.UserAccount;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.BillingChecker;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.talroro.play.PlaybackService;

public class DashboardActivityClassic extends BaseDrawerActivity implements View.OnClickListener {

    /**
     * Start time of the last account download; refreshAccount uses it to start at most one
     * download per second.
     */
    private long lastAccountFetchTime=0;
    private ViewPager viewPager;
    /**
     * False until the first ready onResume, so the first resume and any page selections before it
     * skip refreshUserLevel.
     */
    private boolean resumedOnce = false;
    /**
     * -1 means no count has been read yet, so the first count only seeds the field and never
     * triggers a reload. After that, a rise such as 3 to 5 makes the facade fragment reload.
     */
    private long lastBookCount = -1L;
    /**
     * Same -1 seed rule as lastBookCount, applied to the words, conversation, series and ielts
     * types.
     */
    private long lastLibraryCount = -1L;

    /**
     * Shadow under the title bar; updateTitleAlpha fades it with the scroll offset of the current
     * page.
     */
    private View titleShadow;

    private BottomBarView bottomBar;
    /**
     * Result of canProceedAtStartup in onCreate. When false the handler and views are never set
     * up, so onPause, onResume, onActivityResult, the back-press housekeeping and the sync
     * receiver all check it first.
     */
    private boolean ready;

    /**
     * Main-thread handler; null until onCreate passes the startup checks.
     */
    private Handler handler;
    /**
     * Waits one second, then lets StreakStore freeze yesterday's streak, passing it the handler to
     * post on.
     */
    private void scheduleStreakAutoFreeze() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StreakStore.autoFreezeYesterday(handler);
            }
        }, 1000);



    }



    /**
     * Returns true only when no blocking startup state is found; otherwise it shows a dialog or
     * starts the guide and returns false. Checks run in order: a failed DB upgrade, then a
     * "pending" preference (split by whether the catalog DB was busy recently), then whether the
     * guide install is needed. The dismiss handlers reset the state they found and call this
     * method again, so fixing one state can lead straight to the next check's dialog.
     */
    private boolean canProceedAtStartup() {


        if (UserPrefs.getBoolPrefRaw("DB_UPGRADE_FAILED")) {
            DialogHelper.showConfirmDialog(this, getString(R.string.error), getString(R.string.notify_failed_need_reinstall),
                    getString(R.string.reinstall_date), getString(R.string.continue_), new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dropping the database and clearing both flags makes the next pass
                            // skip this branch and redo the initial sync.
                            CatalogDatabaseHelper.dropDatabase(DashboardActivityClassic.this);
                            UserPrefs.setPref("DB_UPGRADE_FAILED", String.valueOf(false));
                            UserPrefs.setPref("PREFS_INITIAL_SYNC_DONE", String.valueOf(false));
                            canProceedAtStartup();
                        }
                    }, null);

            return false;
        }




        if (UserPrefs.getPref("pending") != null) {
            // A recently busy DB leads to a retry-later message and closes the screen, leaving the
            // database untouched.
            if (CatalogDatabaseHelper.isBusyRecently()) {
                DialogHelper.showMessageDialog(this, getString(R.string.error), getString(R.string.already_installing_retry_later), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                DialogHelper.showMessageDialog(this, getString(R.string.error), getString(R.string.pending_db), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Removing the "pending" preference keeps the re-check below from landing
                        // in this branch again.
                        CatalogDatabaseHelper.dropDatabase(DashboardActivityClassic.this);
                        UserPrefs.removePref("pending");
                        canProceedAtStartup();
                    }
                });
            }
            return false;
        }
        else if (GuideActivity.isInstallNeeded()) {



            AppLogger.logInfo("going to guide");

            // The guide replaces the dashboard, and finishing keeps back from returning to a
            // screen that was never set up.
            startActivity(new Intent(this, GuideActivity.class));
            finish();
            return false;
        }

        return true;
    }


    /**
     * Starts three separate batches of work: a 500 ms main-thread post, a background thread that
     * sleeps between steps, and a 2700 ms main-thread post for purchases and server messages. Each
     * batch checks isFinishing before its main steps, so a closed screen stops the chain.
     */
    private void startBackgroundTasks() {



        handler.postDelayed(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // Directories are created before the count updates and the one-time dialog run.
                FileStorage.createDirectories(DashboardActivityClassic.this);

                updateLibraryCount();

                updateBookCount();


                showOneTimeDialog();
            }
        }, 500);


        // run less important tasks in background as a bulk
        new Thread(new Runnable() {


            @Override
            public void run() {

                try {
                    // The sleeps space the network calls out: 2.5 s, then 0.5 s, 1.6 s and 0.5 s.
                    // The last count refresh therefore starts about 5.1 s after launch, plus the
                    // time the calls take.
                    Thread.sleep(2500);
                } catch (Throwable e) {
                    e.printStackTrace();
                }


                SyncClient.validateBonus(false);
                BillingChecker.checkSubscriptionsAsync();


                // 30 * 60 * 1000 = 1,800,000 ms, so the account is refreshed only once the app has
                // been installed for over half an hour.
                if (AppUtils.millisSinceFirstLaunch() > 30 * 60 * 1000) {
                    SyncClient.maybeRefreshAccount();
                }


                // The config is force-refreshed only for a non-premium user who has a pending
                // purchase credit and a config older than 2 hours. Otherwise the normal refresh is
                // requested.
                if (!PremiumSkus.hasPremium() && AppUtils.hasPendingPurchaseCredit() && AppUtils.isConfigOlderThanHours((SyncClient.ConfigHolder.getConfig()), 2)) {
                    SyncClient.ConfigHolder.refreshConfig(true, true);
                } else {
                    SyncClient.ConfigHolder.refreshConfig(false, true);
                }


                try {
                    Thread.sleep(500);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (isFinishing()) {
                    return;
                }


                SyncClient.checkAndSync();

                try {
                    Thread.sleep(1600);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (isFinishing()) {
                    return;
                }



                // The argument is 28,800,000 ms (8 hours) in emergency mode and 14,400,000 ms (4
                // hours) otherwise.
                SyncClient.syncSecurityConfig(SyncClient.isEmergencyMode() ? 8 * 1000 * 60 * 60L : 4 * 1000 * 60 * 60L);


                try {
                    Thread.sleep(500);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (isFinishing()) {
                    return;
                }

                // Counts are read again after the sync above, so items fetched by it can raise the
                // badges and trigger a reload.
                updateLibraryCount();
                updateBookCount();


            }
        }).start();


        // schedule checking purchases
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {


                if (isFinishing()) {
                    return;
                }


                // The market purchase check runs only for non-premium users, and only when the
                // config neither asks for lower pressure nor turns off background purchase checks.
                if (!PremiumSkus.hasPremium()) {

                    if (!SyncClient.ConfigHolder.getConfig().getLowerPressure()) {

                        if (SyncClient.ConfigHolder.getConfig().getBgPurchaseCheck()) {

                            // Posting again queues the check behind whatever the main thread is
                            // already handling.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    if (isFinishing()) {
                                        return;
                                    }

                                    new BillingChecker().checkMarketPurchases(DashboardActivityClassic.this);

                                }
                            });


                        }
                    }
                }




                // Server messages load whatever the premium state.
                loadServerMessages();

            }
        }, 2700);





    }



    /**
     * tells the child fragments to dismiss any open popup
     */
    private void dismissChildPopups() {
        // Only BaseFragment children have dismissOpenPopup; other fragments and null entries are
        // skipped.
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();

        if (allFragments != null) {
            for (Fragment f : allFragments) {
                if (f != null && f instanceof BaseFragment) {
                    ((BaseFragment) f).dismissOpenPopup();
                }
            }

        }
    }



    private void hideAskButton() {


        findViewById(R.id.linAskButton).setVisibility(View.GONE);

    }

    /**
     * Loads server messages on a background thread, then shows or hides the message button row on
     * the main thread. A null or empty result hides the row; otherwise the count is shown and this
     * activity becomes the button's click listener.
     */
    private void loadServerMessages() {


        new Thread(new Runnable() {

            @Override
            public void run() {


                try {
                    // The window is one of two values, 2,400,000 or 3,300,000, chosen by
                    // PremiumSkus.valueForPremium. Emergency mode doubles it, so 2,400,000 becomes
                    // 4,800,000.
                    long validateSec=PremiumSkus.valueForPremium((2400 * 1000), (2400 + 900)*1000L);

                    if (SyncClient.isEmergencyMode()) {
                        validateSec*=2;
                    }

                    SonServerMessage[] serverMessages = getServerMessagesOrNull(validateSec);

                    // fall back to a longer validity window if nothing was returned
                    if (serverMessages == null && !isFinishing()) {
                        // The fallback widens the window by 900,000, so 2,400,000 becomes
                        // 3,300,000 and an older cached set can still be shown.
                        serverMessages = SyncClient.getCachedServerMessages(validateSec + 900000L);
                    }

                    final SonServerMessage[] msgs = serverMessages;


                    if (!isFinishing()) {
                        // run in main thread
                        runOnUiThread(new Runnable() {

                            public void run() {

                                View linServerMessages = findViewById(R.id.linServerMessages);

                                View btnServerMsg = linServerMessages.findViewById(R.id.btnServerMessage);


                                if (msgs == null || msgs.length == 0) {
                                    linServerMessages.setVisibility(View.GONE);
                                } else {

                                    TextView txtServerMessages = (TextView) linServerMessages.findViewById(R.id.textNewCountServerMessages);

                                    linServerMessages.setVisibility(View.VISIBLE);
                                    txtServerMessages.setVisibility(View.VISIBLE);

                                    txtServerMessages.setText(msgs.length + "");
                                    btnServerMsg.setOnClickListener(DashboardActivityClassic.this);
                                }
                            }
                        });
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static SonServerMessage[] getServerMessagesOrNull(long validateSec) {
        return SyncClient.getServerMessages(validateSec);
    }


    /**
     * Counts new transcript series after a one-second pause and sets the stream button badge on
     * the main thread.
     */
    private void updateStreamBadge() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isFinishing()) {
                    return;
                }

                int c = TranscriptSeriesRepository.countNewItems(null);

                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {


                            TextView txtCount = (TextView) findViewById(R.id.linStreamButton).findViewById(R.id.textNewCount);

                            String sCount = "" + c;


                            // Badge text: 0 or less hides the badge, 1 to 9 shows the number, and
                            // anything above, such as 12, shows "9+".
                            if (c <= 0) {
                                sCount = null;
                            } else if (c > 9) {
                                sCount = "9+";
                            }

                            if (sCount == null) {
                                txtCount.setVisibility(View.GONE);
                            } else {
                                txtCount.setVisibility(View.VISIBLE);
                                txtCount.setText(sCount);
                            }
                        }
                    });
                }
            }
        }).start();


    }





    /**
     * Position 0 holds the grammar page because setupPager lays pages out in reverse.
     */
    private boolean isOnFirstPage() {
        return (viewPager != null && viewPager.getAdapter() != null && viewPager.getCurrentItem() == 0);
    }





    /**
     * Counts new unread book series in the background and asks the facade fragment to reload when
     * the count rose since the last read. It then sets bottom bar dot 2, the online books tab, to
     * the count, or to 0 when the count is not eligible for notification.
     */
    private void updateBookCount() {


        new Thread(new Runnable() {

            @Override
            public void run() {
                final long count = TranscriptSeriesRepository.countNewItemsWithoutHistory(true,
                        new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.book}
                );

                if (count > lastBookCount && lastBookCount != -1L) {

                    runOnUiThread(new Runnable() {

                        public void run() {

                            List<Fragment> fs = getSupportFragmentManager().getFragments();

                            if (fs != null) {


                                for (Fragment f : fs) {
                                    // Only the first FacadeFragment found is reloaded; the return
                                    // ends the loop after it.
                                    if (f != null && f instanceof FacadeFragment) {

                                        ((FacadeFragment) f).reloadBooksAndSeries();
                                        return;
                                    }
                                }

                            }

                        }

                    });

                }

                // Stored before the eligibility check so the dot shows this latest count.
                lastBookCount = count;


                final boolean isEligibleForNotification = TranscriptSeriesRepository.isEligibleForNotification(DashboardActivityClassic.this,
                        lastBookCount, new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.book}
                );

                if (!isFinishing()) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Posted through the handler so the bottom bar is touched only on the
                            // main thread.
                            bottomBar.setDotValue(2, isEligibleForNotification ? lastBookCount : 0);
                        }
                    });
                }

            }
        }).start();

    }

    /**
     * Same flow as updateBookCount, for the words, conversation, series and ielts types, feeding
     * dot 1, the series tab.
     */
    private void updateLibraryCount() {


        new Thread(new Runnable() {

            @Override
            public void run() {
                final long count = TranscriptSeriesRepository.countNewItemsWithoutHistory(true,
                        new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.words,
                        SeriesesFragment.SeriesType.conversation,
                        SeriesesFragment.SeriesType.series,
                        SeriesesFragment.SeriesType.ielts}
                );

                if (count > lastLibraryCount && lastLibraryCount != -1L) {

                    runOnUiThread(new Runnable() {

                        public void run() {

                            List<Fragment> fs = getSupportFragmentManager().getFragments();

                            if (fs != null) {


                                for (Fragment f : fs) {
                                    if (f != null && f instanceof FacadeFragment) {

                                        ((FacadeFragment) f).reloadBooksAndSeries();
                                        return;
                                    }
                                }

                            }


                        }
                    });
                }

                lastLibraryCount = count;


                final boolean isEligibleForNotification = TranscriptSeriesRepository.isEligibleForNotification(DashboardActivityClassic.this,
                        lastLibraryCount, new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.words,
                        SeriesesFragment.SeriesType.conversation,
                        SeriesesFragment.SeriesType.series,
                        SeriesesFragment.SeriesType.ielts}
                );


                if (!isFinishing()) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            bottomBar.setDotValue(1, isEligibleForNotification ? lastLibraryCount : 0);
                        }
                    });
                }


            }
        }).start();

    }

    /**
     * Tells FacadeManager listeners to refresh the main user level 350 ms later, unless the screen
     * is finishing by then.
     */
    private void refreshUserLevel() {
        handler.postDelayed(new Runnable() {
            public void run() {

                if (isFinishing()) {
                    return;
                }

                FacadeManager.getInstance().notifyFlagChanged(Flag.REFRESH_USER_MAIN_LEVEL);
            }
        }, 350);
    }

    /**
     * Sets up the four pages. The offscreen limit of 3 keeps all four pages alive, and the adapter
     * behaviour resumes only the visible fragment.
     */
    private void setupPager() {


        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager(), androidx.fragment.app.FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            @Override
            public Fragment getItem(int position) {

                Fragment f = null;

                // pages are laid out in reverse order
                int index = getCount() - position - 1;

                // With getCount() at 4, index = 4 - position - 1. Position 0 gives index 3
                // (grammar facade), 1 gives 2 (series facade), 2 gives 1 (books facade) and 3
                // gives 0 (my library list), matching the bottom bar order of grammar, series,
                // online books, home.
                switch (index) {


                    case 3:
                        f = org.zaldeno.evillage.facade.GrammarFacadeFragment.newInstance(position, true);
                        break;
                    case 2:
                        f = FacadeFragment.newInstance(position, FacadeFragment.SERIES_CONTENT_TYPE, true);
                        break;
                    case 1:
                        f = FacadeFragment.newInstance(position, FacadeFragment.BOOKS_CONTENT_TYPE, true);

                        break;
                    case 0:
                        f = SeriesesFragment.newInstance(position, SeriesesFragment.Type.MY_LIBRARY, null, null, false);

                        break;

                    default:
                        break;

                }


                return f;
            }

            @Override
            public int getCount() {
                return 4;
            }

        });
    }


    /**
     * Shows the bonus-activated hint once, and only when a split pref pair exists. The "p102" flag
     * is cleared before the dialog is shown.
     */
    private void showOneTimeDialog() {


        try {
            if (UserPrefs.getSplitPrefPair() != null) {
                if (UserPrefs.getBoolPref("p102", true)) {

                    UserPrefs.setPref("p102", String.valueOf(false));

                    DialogHelper.showBonusActivatedHint(DashboardActivityClassic.this);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onMenuOpened() {


        // Opening the drawer closes any popup left open by a child fragment.
        dismissChildPopups();
    }

    /**
     * will fetch user account info in background if signed in and nothing is cached
     */
    protected void refreshAccount() {


        // No download runs when the user is signed out, or when a cached account already exists.
        if (SignInActivity.getSignedInAccount() == null) {
            // user not logged in
            return;
        } else {
            if (UserAccount.getCachedIfAny() != null) {
                // logged in and we have user in cache, no need to refresh now
                return;
            }
        }


        // Allows one download start per second. The time is stamped before the thread starts, so a
        // quick second call is dropped.
        if (AppUtils.millisSince(lastAccountFetchTime) > 1000) {
            lastAccountFetchTime = System.currentTimeMillis();


            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserAccount.getUserAccountOrDownloadSync();
                }
            }).start();
        }
    }

    /**
     * Empties the title text but keeps the view visible.
     */
    protected void clearTitle() {
        ((TextView) findViewById(R.id.textTitle)).setText("");

        ((TextView) findViewById(R.id.textTitle)).setVisibility(View.VISIBLE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive after a failed startup are ignored; request 155 triggers an account
        // refresh.
        if (ready) {
            switch (requestCode) {
                case 155:

                    refreshAccount();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Each step that handles the press returns early: the night mode popup, an open drawer, an
     * active fragment, then leaving any non-home page by jumping to page 3. Only a press on the
     * home page with nothing open runs the teardown and closes the screen.
     */
    @Override
    public void onBackPressed() {


        if (dismissNightModePopup()) {
            return;
        }

        if (drawerHelper != null && drawerHelper.closeDrawerIfOpen()) {
            // user just closed drawer
            return;
        } else {

            if (BaseFragment.isAnyFragmentActive(getSupportFragmentManager())) {
                return;
            }
        }

        if (viewPager != null && viewPager.getAdapter() != null) {
            if (viewPager.getCurrentItem() != 3) {

                viewPager.setCurrentItem(3);

                return;
            }
        }

        // From here the screen is closing, so the shared facade, pronunciation audio and social
        // helpers are released.
        FacadeManager.clearInstance();

        OxfordPronounceAudio.release();
        SocialDispatcher.destroy();




        if (ready) {


            // "p33" records when the user left through the back button.
            UserPrefs.setPref("p33", String.valueOf(System.currentTimeMillis()));


            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {


                        // "p120" stores whether more than five Anki cards exist.
                        UserPrefs.setPref("p120", String.valueOf(AnkiCardHelper.getCardCount() > 5));


                        // after backbutton, before closing app
                        SyncClient.maybeRefreshAccount();


                        // Cleanup runs when the last cleanup is over 11 days old (950,400,000 ms)
                        // and the first launch was over 3 days ago (259,200,000 ms). Otherwise
                        // user files are uploaded once the last successful upload is older than
                        // the config interval plus one day.
                        if (AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LAST_CLEANUP")) > (11 * 24 * 3600 * 1000L)
                                && AppUtils.millisSinceFirstLaunch() > 3 * 24 * 3600 * 1000L) {

                            // The time is saved before the work, so a failure partway through does
                            // not make the next exit repeat the cleanup.
                            UserPrefs.setPref("PREFS_LAST_CLEANUP", String.valueOf(System.currentTimeMillis()));

                            OxfordPronounceAudio.enforceDiskLimit();

                            org.zaldeno.ebookpal.dal.catalog.HistoryRepo.cleanupOldTranscripts();

                            FileStorage.deleteOldTempFiles();


                            // Up to 20 unread series across six types are fetched.
                            List<TranscriptSeries> unreadSeries = TranscriptSeriesRepository.findNewItemsWithoutHistory(null,
                                    new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.words,
                                            SeriesesFragment.SeriesType.series, SeriesesFragment.SeriesType.ielts,
                                            SeriesesFragment.SeriesType.grammar_book, SeriesesFragment.SeriesType.book,
                                            SeriesesFragment.SeriesType.conversation}, 20L
                            );

                            // getTimeStamp is in seconds and is multiplied by 1000. A series is
                            // marked read only when both that time and its update time are over 3
                            // days old.
                            for (TranscriptSeries s : unreadSeries) {


                                // only mark old ones as read
                                if (AppUtils.millisSince(s.getTimeStamp() * 1000L) > (3 * 24 * 3600 * 1000L) && AppUtils.millisSince(s.updateTimeStamp) > (3 * 24 * 3600 * 1000L)) {
                                    AppLogger.logInfo("marking as read..." + s.getTitle() + "...");
                                    HistoryRepo.addSeriesHistory(s);
                                }
                            }
                        } else if ((AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LAST_UPLOAD_USER_FILE_SUCCESS")) > SyncClient.ConfigHolder.getConfig().getUserFileAutoUploadIntervalMilli() + (1000 * 3600 * 24L))) {

                            // upload user files if needed
                            SyncClient.uploadUserFiles(false);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }


        // Playback is shut down only when nothing is playing, so audio that is playing keeps
        // running after the screen closes.
        if (!PlaybackService.isPlaying()) {
            PlaybackService.shutdownService(this);
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {




            // On the grammar page the search lists grammars; on any other page it lists all
            // series. Both lists are read on a background thread, and an empty result shows an
            // error alert instead of a picker.
            case R.id.btnTitleSearch:
                if (isOnFirstPage()) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Long.MAX_VALUE is passed as the limit so no grammar is left out of
                            // the picker.
                            List<Grammar> all = GrammarDao.findUnflagged(Long.MAX_VALUE);

                            if (all == null || all.size() == 0) {

                                DialogHelper.showAlert(DashboardActivityClassic.this, getString(R.string.error), getString(R.string.no_grammars_yet_for_searching));

                                return;
                            }


                            DialogHelper.showGrammarPicker(DashboardActivityClassic.this, null, all, new DialogHelper.ItemSelectListener() {

                                @Override
                                public void onItemSelected(Object item, Dialog d, int selectedIndex) {

                                    // The keyboard is hidden before the selected grammar opens;
                                    // the series branch below does the same.
                                    AppUtils.hideKeyboard(DashboardActivityClassic.this,
                                            getWindow().getDecorView());


                                    AppUtils.openGrammarActivity(DashboardActivityClassic.this, (Grammar) item, null, false);


                                }
                            }, true, -1, null);
                        }
                    }).start();
                } else {


                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            List<TranscriptSeries> all = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE,
                                    Long.MAX_VALUE,
                                    null, null, null, null
                            );

                            if (all == null || all.size() == 0) {

                                DialogHelper.showAlert(DashboardActivityClassic.this, getString(R.string.error), getString(R.string.no_series_found_you_should_reinstall_app));

                                return;
                            }


                            DialogHelper.showSeriesPicker(DashboardActivityClassic.this, null, all, new DialogHelper.ItemSelectListener() {

                                @Override
                                public void onItemSelected(Object item, Dialog d, int selectedIndex) {

                                    AppUtils.hideKeyboard(DashboardActivityClassic.this,
                                            getWindow().getDecorView());


                                    AppUtils.openSeriesActivity(DashboardActivityClassic.this, (TranscriptSeries) item);

                                }
                            }, true, -1, null);
                        }
                    }).start();
                }
                break;


            case R.id.btnClearAll:

                // Clearing applies only at position 3, the home page, where setupPager puts the my
                // library SeriesesFragment.
                BaseFragment f = BaseFragment.findFragmentByPosition(getSupportFragmentManager(), viewPager.getCurrentItem());

                if (viewPager.getCurrentItem() == 3 && f instanceof SeriesesFragment) {

                    ((SeriesesFragment) f).clearAllItems();

                }

                break;

            case R.id.btnGotoOnlineLibrary:

                // Index 2 is the online books tab.
                bottomBar.setSelectedIndex(2);
                break;

            case R.id.btnServerMessage:
                startActivity(new Intent(this, ServerMessagesActivity.class));

                break;

            case R.id.btnStream:

                StreamActivity.start(this, 3, false, null);


                break;



            default:
                // Unhandled ids go to the base drawer activity.
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Runs before super.onCreate, ahead of any base class setup.
        PbeAesCipher.initialize(1);


        UserPrefs.setLongPref("PREFS_LATEST_SPLASH_LAUNCH_TIME", Long.valueOf(System.currentTimeMillis()));

        AppUtils.createNotificationChannels(this);

        super.onCreate(savedInstanceState);




        // Missing permissions hand off to the permission screen and close this one before any
        // layout is set.
        if (PermissionRequestActivity.hasMissingPermissions(this)) {
            PermissionRequestActivity.launch(this);

            finish();
            return;
        }


        setContentView(R.layout.dash_activity_classic_1);



        // canProceedAtStartup may show a dialog or start the guide. When it returns false, the
        // rest of setup is skipped and ready stays false.
        ready = canProceedAtStartup();

        if (!ready) {
            return;
        }


        // Created only after the startup checks pass. startBackgroundTasks and scheduleStreakAutoFreeze
        // post to it.
        handler = new Handler();

        bottomBar = ((BottomBarView) findViewById(R.id.navBar));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        titleShadow = findViewById(R.id.shadowDashboardTitle);


        // Background work starts before the listeners and the pager adapter are set; its first
        // main-thread post runs 500 ms later.
        startBackgroundTasks();



        View stream = findViewById(R.id.linStreamButton);

        stream.setVisibility(View.VISIBLE);
        stream.findViewById(R.id.btnStream).setOnClickListener(this);

        findViewById(R.id.btnClearAll).setOnClickListener(this);


        findViewById(R.id.btnTitleSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.btnTitleSearch).setOnClickListener(this);



        // On each page change this closes popups, refreshes both badge counts and syncs the bottom
        // bar. It also refreshes the user level on the home page, lets the new page's fragment
        // load or refresh, and shows the clear button only on the home page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {


                dismissNightModePopup();
                dismissChildPopups();



                updateLibraryCount();

                updateBookCount();


                // The check avoids re-selecting the tab when the bottom bar already shows this
                // position.
                if (position != bottomBar.getSelectedIndex()) {
                    bottomBar.setSelectedIndex(position);
                }

                if (resumedOnce) {
                    if (!isFinishing() && (viewPager != null) && position == 3) {
                        refreshUserLevel();
                    }
                }

                BaseFragment f = BaseFragment.findFragmentByPosition(getSupportFragmentManager(), position);

                if (f != null) {
                    if (f instanceof FacadeFragment) {
                        ((FacadeFragment) f).loadStripsWhenVisible(true);
                    } else if (f instanceof org.zaldeno.evillage.facade.GrammarFacadeFragment) {
                        ((org.zaldeno.evillage.facade.GrammarFacadeFragment) f).refreshIfNeeded();
                    }

                    // The scroll position is saved for any BaseFragment found, whatever its type.
                    f.saveScrollPosition();
                }

                switch (position) {
                    // Only the home page at position 3 shows the clear-all button.
                    case 3:

                        findViewById(R.id.btnClearAll).setVisibility(View.VISIBLE);

                        break;
                    case 2:
                        findViewById(R.id.btnClearAll).setVisibility(View.GONE);

                        break;

                    case 1:
                        findViewById(R.id.btnClearAll).setVisibility(View.GONE);

                        break;

                    case 0:
                        findViewById(R.id.btnClearAll).setVisibility(View.GONE);

                        break;

                    default:
                        break;
                }



            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        setupPager();

        int width = AppUtils.getScreenWidthDp(this);

        // Labels need at least 340 dp; below 320 dp the shorter series label is picked further
        // down.
        boolean displayText = (width >= 340);

        // text is shown only during the first minutes after the first launch
        if (AppUtils.millisSinceFirstLaunch() >= (1 * 4 * 60 * 1000)) {
            // 1 * 4 * 60 * 1000 = 240,000 ms, so labels show only during the first four minutes
            // after the first launch.
            displayText = false;
        }

        bottomBar.setDisplayText(displayText);





        Integer strategy = SyncClient.ConfigHolder.getConfig().getHomeTabStrategy();

        // The background highlight is on when the home tab strategy from config is 0 or when
        // labels are shown.
        bottomBar.setDisplayBgHighlight(strategy == 0 || displayText);

        // Icons, selected icons and labels follow pager position order: grammar, series, online
        // books, home.
        bottomBar.setItemsFromArrays(new int[]{R.drawable.round_flash_on_white_r, R.drawable.round_question_answer_white_r, R.drawable.round_library_books_white_r, R.drawable.round_home_white_r},
                new int[]{R.drawable.round_flash_on_white_r, R.drawable.round_question_answer_white_r, R.drawable.round_library_books_white_r, R.drawable.round_home_white_r}
                ,
                new int[]{R.string.grammar_snapshot, (width >= 320 ? R.string.series_and_daily_stuff : R.string.series_and_daily_stuff_shorter), R.string.online_books, R.string.home});

        // Opens on the home page without animation, and the clear button is made visible directly
        // to match the home page state.
        viewPager.setCurrentItem(3, false);
        findViewById(R.id.btnClearAll).setVisibility(View.VISIBLE);

        // The bar reports the tapped index. Tapping the current tab calls onPageHidden on its
        // fragment; tapping any other tab switches the pager without animation.
        bottomBar.setListener(new ProgressListener() {

            @Override
            public void onProgress(int progress) {
                if (isFinishing()) {
                    return;
                }

                try {
                    if (progress == viewPager.getCurrentItem()) {

                        BaseFragment f = BaseFragment.findFragmentByPosition(getSupportFragmentManager(), progress);


                        if (f != null) {
                            f.onPageHidden();
                        }

                    } else {
                        viewPager.setCurrentItem(progress, false);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        });




        findViewById(R.id.btnOpenMenu).setBackgroundResource(R.drawable.selector_cardview);


        findViewById(R.id.btnGotoPurchase).setOnClickListener(this);
        findViewById(R.id.linAskButton);


        try {
            // An out-of-memory error while building the drawer is logged and closes the screen.
            setupDrawer();
        } catch (OutOfMemoryError err) {
            AppLogger.log(err.getMessage(), err);

            err.printStackTrace();
            finish();
            return;
        }


        setProgressVisible(false);


        clearTitle();


        int occurrence = UserPrefs.getIntPref("TTS_TIME_TO_INIT_TOOK_LONG_TIME_COUNTER");


        // The TTS alert shows once: at a count of exactly 2 it is raised to 3, so later launches
        // fail the check. The store review prompt can appear only when the alert is not shown.
        if (occurrence == 2) {




            UserPrefs.setIntPref("TTS_TIME_TO_INIT_TOOK_LONG_TIME_COUNTER", Integer.valueOf(occurrence + 1));

            DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.error_init_tts_took_time_already_dsiabled));

        } else {

            // The review prompt needs the pref flag, the config switch, and more than 600 minutes
            // (36,000,000 ms) since the update timestamp. The flag is cleared first, so the prompt
            // appears at most once.
            if (UserPrefs.getBoolPrefRaw("PREFS_ASK_TO_COMMENT_IN_MARKET") && SyncClient.ConfigHolder.getConfig().getAskToCommentInMarket() && AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_UPDATED_TIMESTAMP")) > 600 * 60 * 1000L) {

                UserPrefs.setPref("PREFS_ASK_TO_COMMENT_IN_MARKET", String.valueOf(false));

                DialogHelper.showConfirmDialog(this,
                        getString(R.string.comment_in_market),
                        getString(R.string.ask_comment_in_market_1) + "\n\n" + getString(R.string.ask_comment_in_market_2),
                        getString(R.string.add_comment_in_) + " " + AppUtils.getStoreNameFa(),
                        getString(R.string.later),
                        new DialogInterface.OnDismissListener() {


                            @Override
                            public void onDismiss(DialogInterface dialog) {


                                AppUtils.openStoreReview(DashboardActivityClassic.this);

                            }

                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {


                            }
                        });
            }

        }


        // if external intent to open series exists
        if (getIntent() != null && getIntent().hasExtra("external_seriesId")) {

            // The series id from the launching intent is looked up locally, with -1 as the
            // default. If it is not in the catalog yet, a toast is shown and a sync for new items
            // starts in the background.
            TranscriptSeries s = TranscriptSeriesRepository.findById(getIntent().getLongExtra("external_seriesId", -1L));

            if (s != null) {

                Intent intent = new Intent(this, TranscriptActivity.class);
                intent.putExtra("transcriptSeries", s);

                AppUtils.startActivityNoTransition(this, intent, null);


            } else {
                Toast.makeText(this, R.string.waiting_for_sync, Toast.LENGTH_SHORT).show();

                new Thread(new Runnable() {

                    public void run() {
                        SyncClient.syncNew(false);
                    }
                }).start();

            }

        }

        // Both choices finish the activity. The early return skips scheduleStreakAutoFreeze, but
        // background tasks have already been started above.
        if (AppUtils.isAppVersionBlocked()) {
            DialogHelper.showConfirmDialog(this,
                    getString(R.string.error),
                    getString(R.string.update_required),
                    getString(R.string.update),
                    getString(R.string.exit),

                    new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            AppUtils.openMarketPage(DashboardActivityClassic.this, getPackageName());
                            finish();
                        }
                    },

                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {


                            finish();

                        }
                    });

            return;
        }




        // Reached only when the app version is not blocked.
        scheduleStreakAutoFreeze();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Nulling the pager makes later callbacks that check viewPager != null leave it alone.
        viewPager = null;
        TtsService.shutdownAll();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return it instead of the launch
        // intent.
        setIntent(intent);
        clearTitle();
    }



    @Override
    protected void onPause() {
        super.onPause();

        // Removes what onResume registered when ready, keeping receiver and listener registration
        // paired.
        if (ready) {

            dismissChildPopups();


            dismissNightModePopup();

            AppUtils.unregisterLocalReceivers(this, new BroadcastReceiver[]{syncReceiver});
            FacadeManager.getInstance().removeListener(facadeListener);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The light status bar setting is on unless night mode is active.
        AppUtils.setLightStatusBar(getWindow().getDecorView(), this, !UserPrefs.isNightModeActive());


        if (ready) {
            // The ExoPlayer pool is paused or stopped here only when the config allows ExoPlayer
            // playback in the background.
            if (SyncClient.ConfigHolder.getConfig().getAllowPlayExoInBg()) {
                ExoPlayerPool.pauseOrStop(false);
            }
            try {


                // One receiver handles three actions: new grammar, new books and account
                // refreshed. A failure while registering is printed and the resume continues.
                AppUtils.registerLocalReceiver(this, syncReceiver, new IntentFilter("org.zaldeno.evillage.sync.ACTION_NEW_GRAMMAR_GOT"));
                AppUtils.registerLocalReceiver(this, syncReceiver, new IntentFilter("org.zaldeno.evillage.sync.ACTION_NEW_BOOKS_GOT"));
                AppUtils.registerLocalReceiver(this, syncReceiver, new IntentFilter("org.zaldeno.UserAccount.ACTION_REFRESHED"));

            } catch (Throwable e) {
                e.printStackTrace();
            }


            // The first ready resume only sets resumedOnce; later resumes on the home page refresh
            // the user level.
            if (resumedOnce) {

                if (!isFinishing() && (viewPager != null && viewPager.getAdapter() != null) && (viewPager.getCurrentItem() == 3)) {
                    refreshUserLevel();
                }
            } else {
                resumedOnce = true;
            }

            updateStreamBadge();


            hideAskButton();

            FacadeManager.getInstance().addListener(facadeListener);

        }

    }




    /**
     * Reacts to local sync broadcasts only while the screen is ready and not finishing. New books
     * refresh both badge counts; the other actions change nothing here.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!(ready && !isFinishing())) {
                return;
            }

            // only react once the app has been installed for more than a day
            if (AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP")) > (1 * 24 * 60 * 60 * 1000L)) {


                if (intent.getAction().equals("org.zaldeno.evillage.sync.ACTION_NEW_BOOKS_GOT")) {


                    updateLibraryCount();
                    updateBookCount();


                } else if (intent.getAction().equals("org.zaldeno.evillage.sync.ACTION_NEW_GRAMMAR_GOT")) {



                }
            }

         }

    };

    /**
     * Shows a short message on the dashboard when a series is added to or removed from my library.
     */
    private FacadeListener facadeListener = new FacadeListener() {

        // Kept across calls so that events arriving within 100 ms of each other can be dropped.
        private long lastCheckTime = 0L;

        @Override
        public void onSeriesStatusChanged(TranscriptSeries s, Flag flag) {
            try {
                // ignore events arriving within 100 ms of the previous one
                if (AppUtils.millisSince(lastCheckTime) < 100) {
                    return;
                }


                if (isFinishing()) {
                    return;
                }
                // Stamped only after the finishing check, so events on a closing screen do not
                // reset the window.
                lastCheckTime = System.currentTimeMillis();

                if (Flag.MY_LIBRARY.equals(flag)) {


                    long counter = UserPrefs.getLongPrefOr("p116", 0L);

                    // show the hint at most 6 times
                    if (counter >= 6) {
                        return;
                    }

                    UserPrefs.setPref("p116", String.valueOf(counter + 1L));

                    String msgTxt = null;


                    // With USER_FLAG_MY_LIBRARY the "added" text is shown. Otherwise the "removed" text is
                    // shown, unless USER_FLAG_ARCHIVED is set, in which case nothing is shown.
                    if (TranscriptSeriesRepository.hasFlag(s, TranscriptSeries.USER_FLAG_MY_LIBRARY)) {
                        msgTxt = getString(R.string.added_to_my_lib);
                    } else {
                        if (!TranscriptSeriesRepository.hasFlag(s, TranscriptSeries.USER_FLAG_ARCHIVED)) {
                            msgTxt = getString(R.string.removed_from_my_lib);
                        }

                    }


                    if (msgTxt != null) {
                        // The message is shown in the dashboard's own toast view through the
                        // handler, with 2000 as the duration argument.
                        TextView toastText = (TextView) findViewById(R.id.mytoastDashboard);

                        NotificationUtils.showToastOnHandler(handler, toastText, msgTxt, 2000);
                    }


                }


            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onGrammarStatusChanged(Grammar g, Flag flag) {



            // no need to observe
            return;
        }

        @Override
        public boolean isInterestedIn(Flag flag) {
            // interested in showing toast only for my library
            return Flag.MY_LIBRARY == flag;
        }

        @Override
        public void onFlagChanged(Flag flag) {
            // not interested
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /*
         * Dispatch touch events to the fragments
         */
        BaseFragment.dispatchTouchToChildren(getSupportFragmentManager(), event);
        return super.onTouchEvent(event);
    }

    /**
     * Takes a page index and that page's scroll offset; only the current page changes the shadow.
     * Below 10 dp the shadow hides; otherwise alpha = min(0.6, offset / 300 dp). At 3 px per dp,
     * an offset of 450 px gives 450 / 900 = 0.5, while 600 px is capped at 0.6.
     */
    public void updateTitleAlpha(int alphaIndex, int offset) {

        if (isFinishing()) {
            return;
        }


        if (viewPager != null && viewPager.getAdapter() != null) {
            if (viewPager.getCurrentItem() == alphaIndex) {


                if (offset < AppUtils.dpToPx(10)) {
                    titleShadow.setVisibility(View.GONE);
                } else {

                    titleShadow.setVisibility(View.VISIBLE);

                    // shadow alpha grows with the scroll offset, capped at 0.6
                    float alpha = Math.min(0.6f, offset / (float) AppUtils.dpToPx(300));

                    titleShadow.setAlpha(alpha);

                }
            }
        }
    }

    @Override
    protected void setProgressVisible(final boolean visible) {
        // Posted to the UI thread so background threads can call it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }




    public void onContentRefreshed() {

    }

    @Override
    protected int getSelectedItemId() {

        return R.drawable.ic_evillage;

    }

    @Override
    protected boolean hasOpenMenuButton() {
        return true;
    }

    @Override
    protected boolean hasNightModeToggle() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

    }

}
