/*
 * Runs first-launch setup behind a seven-page guide pager that advances itself every 10 seconds.
 * onCreate first sends the user to PermissionRequestActivity when permissions are missing;
 * otherwise it starts a background thread that runs performInstall. That method syncs the security
 * config, checks the app version if no database version exists yet, installs or repairs the
 * catalog schema, fetches a server message, registers for push and runs the initial series sync.
 * On success the dashboard opens; on failure the UI thread shows an update dialog if the version
 * was rejected, or else a toast and a retry button. The compatible and syncDone fields carry
 * results across retries, and every progress update is posted to the UI thread because the install
 * steps run off it.
 */
package org.zaldeno.hermes.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.guide.GuideFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.sql.SQLException;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.activity.HelpActivity;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.dal.catalog.IllegalLocaleForDBException;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.CounterPrefs;
import org.zaldeno.ebookpal.util.Switchable;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.DashboardActivityClassic;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.InstallException;
import org.zaldeno.hermes.activity.permissions.PermissionRequestActivity;
import org.zaldeno.hermes.json.model.SonServerMessage;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.StepPagerStrip;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class GuideActivity extends AppBaseActivity implements Switchable {

    private IcsPagerAdapter pagerAdapter;

    private Handler handler;



    /**
     * Three states: null before a version check or when the check gave no answer, false when the
     * server rejected this version, true once it is known to be compatible.
     */
    private Boolean compatible = null;


    /**
     * Parallel to guideTitles; both hold seven entries and the adapter reads both at the same
     * position.
     */
    private static final int[] guideImages = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_2_1, R.drawable.guide_2_2, R.drawable.guide_3, R.drawable.guide_4, R.drawable.guide_5};

    private StepPagerStrip stepStrip;

    private ViewPager viewPager;


    private static final int[] guideTitles = {R.string.guide_1, R.string.guide_2, R.string.guide_2_1, R.string.guide_2_2, R.string.guide_3, R.string.guide_4, R.string.guide_5};

    /**
     * Wraps from the last page to the first: with seven pages, item 6 gives next 7, which is above
     * 6, so it becomes 0. It re-posts itself each time, and onDestroy removes it.
     */
    Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                int next = viewPager.getCurrentItem() + 1;
                if (next > viewPager.getAdapter().getCount() - 1) {
                    next = 0;
                }
                viewPager.setCurrentItem(next);
                scheduleAutoAdvance();
            }
        }
    };

    /**
     * Each call starts a new thread, so the retry button below runs the whole install sequence
     * again from the top.
     */
    private void startInstallCheck() {

        Thread tprocess;

        tprocess = new Thread(new Runnable() {
            @Override
            public void run() {
                if (performInstall()) {
                    onInstallReady();
                } else {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The update dialog appears only when the version check returned
                                // false; null, or any failure after the check, takes the retry
                                // path instead.
                                if (compatible != null && !compatible) {
                                    DialogHelper.showConfirmDialog(GuideActivity.this,
                                            getString(R.string.error),
                                            getString(R.string.update_required),
                                            getString(R.string.update), getString(R.string.exit), new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // Dismissing opens the store page and cancelling
                                                    // only closes the screen; both paths finish the
                                                    // activity.
                                                    AppUtils.openMarketPage(GuideActivity.this, getPackageName());
                                                    finish();
                                                }
                                            }, new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {

                                                    finish();
                                                }
                                            });
                                } else {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(GuideActivity.this, R.string.error_connecting, Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    // showRetryButton hides the spinner and status text; the click
                                    // listener can be set here directly because this block already
                                    // runs on the UI thread.
                                    showRetryButton();
                                    findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            startInstallCheck();
                                        }
                                    });
                                }
                            }
                        });
                    }

                }
            }
        });

        tprocess.start();

    }

    private boolean runInitialSync() {

        // Both conditions are needed: with the done flag set but no published series in the
        // catalog, the sync runs again.
        if (UserPrefs.getBoolPrefRaw("PREFS_INITIAL_SYNC_DONE") && TranscriptSeriesRepository.countPublished() != 0) {
            return true;
        }



        showProgressRes(R.string.downloading_serieses);
        AppLogger.logInfo("init sync started...");

        SyncClient.ConfigHolder.refreshConfig(true, false);

        try {

            // Set inside the try so the finally block always clears it, including when the sync
            // throws.
            SyncClient.setSyncRunning(true);

            // syncDone is a field, so a sync that succeeded on an earlier attempt is not repeated
            // when the user retries.
            if (!syncDone) {

                showProgressRes(R.string.downloading_serieses);

                if (SyncClient.ConfigHolder.getConfig().getInstallCached()) {

                    SyncClient.installSass(this);

                }


                syncDone = SyncClient.syncTranscriptSerieses(false);


            }

            // When the activity is finishing, nothing is recorded and the method falls through to
            // return false, even after a successful sync.
            if (!isFinishing()) {
                if (syncDone) {
                    // The done flag and all four sync timestamps are written together, so later
                    // checks see the new and update syncs as both just completed.
                    UserPrefs.setPref("PREFS_INITIAL_SYNC_DONE", "true");
                    UserPrefs.setLongPref("PREFS_LAST_SYNC_NEW_SUCCESS", System.currentTimeMillis());
                    UserPrefs.setLongPref("PREFS_LAST_SYNC_NEW_ATTEMP", System.currentTimeMillis());
                    UserPrefs.setLongPref("PREFS_LAST_SYNC_UPDATE_SUCCESS", System.currentTimeMillis());
                    UserPrefs.setLongPref("PREFS_LAST_SYNC_UPDATE_ATTEMPT", System.currentTimeMillis());
                    return true;
                } else {
                    return false;
                }
            }


        } catch (Throwable e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(new InstallException(SyncClient.buildUserAgentInfo(), e));



        } finally {
            SyncClient.setSyncRunning(false);
        }
        return false;
    }

    private boolean checkInstallPrerequisites() {

        // An existing sync key means registration already happened; only without one does push
        // registration run, and its result decides whether the install can go on.
        if (UserPrefs.deriveSyncKey() != null) {
            return true;
        } else {

            showProgressRes(R.string.downloading_iv);


            return SyncClient.registerPush();

        }
    }

    boolean syncDone;

    private void onInstallReady() {

        goToDashboard();


    }

    private Boolean checkCompatibility() {

        // Once the version has been confirmed compatible, later calls return true without
        // contacting the server; a false or null result is checked again next time.
        if (compatible == null || !compatible) {

            showProgressRes(R.string.downloading_iv);


            // The server answer is stored as it is and may be null, which performInstall treats as
            // compatible.
            compatible = SyncClient.checkVersion();
            return compatible;

        } else {
            return true;
        }

    }

    // True while the catalog database, the key or the initial sync is still missing.
    public static boolean isInstallNeeded() {
        // Uses App.me as the context because the method is static and has no activity to pass.
        return UserPrefs.deriveSyncKey() == null || !UserPrefs.getBoolPrefRaw("PREFS_INITIAL_SYNC_DONE")
                || !CatalogDatabaseHelper.isSchemaCurrent(App.me);
    }

    /**
     * Reverses showProgressText: the spinner is hidden, the status text is removed from the
     * layout, and only the retry button stays.
     */
    private void showRetryButton() {

        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progress_center).setVisibility(View.INVISIBLE);
                    findViewById(R.id.textNotif1).setVisibility(View.GONE);

                    findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Runs on its own thread so that install does not wait for it; isFinishing is checked before
     * the fetch, after it and again on the UI thread, because the fetch can block and the screen
     * may close meanwhile.
     */
    private void loadServerMessage() {
        Thread tprocess;
        tprocess = new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                final SonServerMessage[] messages = SyncClient.getServerMessages(180000L);
                if (isFinishing()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isFinishing()) {
                                return;
                            }

                            TextView textServerMsg = (TextView) findViewById(R.id.textGuideServerMsgIfAny);
                            // The view is hidden first, so a null or empty result, or a first
                            // message with an empty install-page text, leaves it hidden; only the
                            // first message is ever shown.
                            textServerMsg.setVisibility(View.GONE);

                            if (messages != null && messages.length > 0) {

                                if (!TextUtils.isEmpty(messages[0].getInstallPageMessage())) {
                                    textServerMsg.setVisibility(View.VISIBLE);
                                    textServerMsg.setText(messages[0].getInstallPageMessage());
                                }
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });


            }
        });
        tprocess.start();

    }

    /**
     * Runs on the thread from startInstallCheck and returns true only when every step succeeds.
     * Steps that fail show their own dialog or leave the result to the caller.
     */
    public boolean performInstall() {

        SyncClient.syncSecurityConfig(1000 * 60L);


        // The version check runs only when no database version exists yet; otherwise the app
        // counts as compatible without asking the server.
        if (!CatalogDatabaseHelper.hasDatabaseVersion()) {
            Boolean versionOk = checkCompatibility();
            if (versionOk == null) {
                compatible = true;
            } else if (!versionOk) {
                return false;
            }
        } else {
            compatible = true;
        }

        if (!CatalogDatabaseHelper.isSchemaCurrent(GuideActivity.this)) {




            AppLogger.logInfo("installing database...");
            showProgressRes(R.string.installing_data);


            // The pending flag is removed only after the schema is confirmed current, so an
            // install cut off midway leaves it set.
            UserPrefs.setPref("pending", "true");
            try {
                // The schema is checked again after opening, and if it is still not current the
                // database is recreated once and checked a third time before the install counts as
                // failed.
                CatalogDatabaseHelper.openWithListener(GuideActivity.this, this);
                //double check manually...
                if (!CatalogDatabaseHelper.isSchemaCurrent(GuideActivity.this)) {
                    CatalogDatabaseHelper.forceRecreate(GuideActivity.this, this);

                    if (!CatalogDatabaseHelper.isSchemaCurrent(GuideActivity.this)) {

                        FirebaseCrashlytics.getInstance().recordException(new InstallException("db install failed."));
                        // This throw is caught by the SQLException handler below, so a failed
                        // manual check ends in the disk-full message and a finished activity.
                        throw new SQLException("Install has failed via checking manually after emergency.");

                    } else {
                        UserPrefs.removePref("pending");
                    }

                } else {
                    UserPrefs.removePref("pending");
                }
            } catch (SQLException e) {
                e.printStackTrace();

                // With the clean-install flag set, a failed install drops the partial database so
                // the next attempt starts from nothing.
                if (UserPrefs.getBoolPrefRaw("PREFS_CLEAN_INSTALL")) {
                    CatalogDatabaseHelper.dropDatabase(GuideActivity.this);
                }
                FirebaseCrashlytics.getInstance().recordException(new InstallException(SyncClient.buildUserAgentInfo(), e));

                e.printStackTrace();

                DialogHelper.showMessageDialog(GuideActivity.this, getString(R.string.error), getString(R.string.disk_is_full_for_install), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        GuideActivity.this.finish();
                    }
                });
                return false;
            } catch (Throwable e) {
                e.printStackTrace();
                if (UserPrefs.getBoolPrefRaw("PREFS_CLEAN_INSTALL")) {
                    CatalogDatabaseHelper.dropDatabase(GuideActivity.this);
                }
                FirebaseCrashlytics.getInstance().recordException(new InstallException(SyncClient.buildUserAgentInfo(), e));

                // The locale error gets its own dialog: OK finishes the activity, and the second
                // button opens a help page instead of finishing.
                if (e instanceof IllegalLocaleForDBException) {

                    DialogHelper.showConfirmDialog(GuideActivity.this,
                            getString(R.string.error),
                            getString(R.string.db_install_failed_due_to_turkish_locale), getString(R.string.ok), getString(R.string.technical_details), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                    finish();
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    HelpActivity.start(GuideActivity.this, "turkish_ormlite_problem.html");
                                }
                            });
                } else {
                    DialogHelper.showMessageDialog(GuideActivity.this,
                            getString(R.string.error),
                            getString(R.string.db_install_failed), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });

                }

                return false;
            } finally {
                CounterPrefs.incrementCounter("COUNTER_EXECTIONS");
                AppLogger.logInfo("database install done.");
            }
        }




        // Started here without waiting, so the server message can appear while push registration
        // and the sync are still running.
        loadServerMessage();


        // Push registration or key lookup comes first; the initial sync runs only when it
        // succeeds, and its result becomes this method's result.
        if (checkInstallPrerequisites()) {
            if (runInitialSync()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void goToDashboard() {
        // The new-install counter is sent only when the clean-install flag is set.
        if (UserPrefs.getBoolPrefRaw("PREFS_CLEAN_INSTALL")) {
            SyncClient.sendCounter("new_install");
        }

        showProgressRes(R.string.finishing_installation);
        startActivity(new Intent(this, DashboardActivityClassic.class));
        // Finishing removes this screen from the back stack, so back from the dashboard does not
        // return to it.
        finish();


    }

    private void scheduleAutoAdvance() {

        if (!isFinishing()) {
            handler.postDelayed(autoAdvanceTask, 10000);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView and before handler is created, which is why onDestroy has
        // to check handler for null.
        if (PermissionRequestActivity.hasMissingPermissions(this)) {
            PermissionRequestActivity.launch(this);
            finish();
            return;
        }

        setContentView(R.layout.guide_activity);
        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new IcsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        stepStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepStrip.setPageCount(guideImages.length);

        stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int index) {
                index = Math.min(pagerAdapter.getCount() - 1, index);

                if (viewPager.getCurrentItem() != index) {
                    viewPager.setCurrentItem(index);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                stepStrip.setCurrentPage(position);

            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        viewPager.setCurrentItem(0);

        // Must exist before scheduleAutoAdvance, which posts to it right away.
        handler = new Handler();
        scheduleAutoAdvance();



        // The progress area is made visible before the install thread starts reporting to it.
        AppUtils.setVisibilityAnimated(findViewById(R.id.linProgress), View.VISIBLE, true);

        startInstallCheck();


    }

    @Override
    protected void onDestroy() {
        // The auto-advance re-posts itself, so it is removed with the screen.
        if (handler != null)
            handler.removeCallbacks(autoAdvanceTask);
        super.onDestroy();
    }

    /**
     * Back is ignored, so the screen closes only through the paths that call finish.
     */
    @Override
    public void onBackPressed() {

        return;

    }

    /**
     * Posted to the UI thread because most callers run on the install thread; every progress
     * update also hides the retry button.
     */
    private void showProgressText(final String progressText) {

        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.btnRetry).setVisibility(View.GONE);

                    findViewById(R.id.progress_center).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.textNotif1)).setText(progressText);
                    findViewById(R.id.textNotif1).setVisibility(View.VISIBLE);
                }
            });

        }

    }

    private void showProgressRes(int resId) {
        showProgressText(this.getString(resId));

    }

    /**
     * The database helper receives this activity as its listener during install, so stage reports
     * land here, but handleProgressStep is empty and they change nothing on screen.
     */
    @Override
    public void setState(int stage) {
        handleProgressStep(stage);
    }

    private void handleProgressStep(int resId) {

    }

    @Override
    public boolean isOn() {
        // Always reports false.
        return false;
    }

    public class IcsPagerAdapter extends FragmentStatePagerAdapter {
        public IcsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the image and title that share its index.
            return GuideFragment.newInstance(guideImages[position], guideTitles[position]);
        }
    }

}
