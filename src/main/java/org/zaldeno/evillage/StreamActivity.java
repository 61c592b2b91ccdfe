/*
 * Shows stream transcripts in a fragment, chosen through a top navigation bar of categories.
 * onCreate closes the screen when there are no stream series. It builds the navigation at once
 * when the catalog holds more than 100 transcripts for those series; otherwise it first downloads
 * the series streams on a worker thread, with a retry prompt on failure. setupNavigation picks the
 * first category from the "p112" preference, saves each later choice there and swaps in a matching
 * StreamFragment. On back, premium users may trigger a background sync of the newest series.
 */
package org.zaldeno.evillage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.comp.TopNavigationBar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class StreamActivity extends BaseDrawerActivity implements View.OnClickListener {
    private TopNavigationBar navigationBar;

    private void loadStreams() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                // Called from the worker thread; the override below posts the visibility change to
                // the UI thread.
                setProgressVisible(true);
                // The stream id cache is cleared before the series are read again.
                TranscriptSeriesRepository.clearStreamIdCache();
                List<TranscriptSeries> seriesList = TranscriptSeriesRepository.findStreamSeries();
                boolean synced = SyncClient.downloadSeriesStreams(seriesList);
                if (!isFinishing()) {
                    setProgressVisible(false);
                    // Only a successful download builds the navigation. A failure offers a retry
                    // that reruns this whole load.
                    if (synced) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupNavigation();
                            }
                        });
                    } else {
                        NotificationUtils.showRetry(StreamActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                loadStreams();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void setupTitle() {
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setVisibility(View.VISIBLE);
        textTitle.setText(R.string.stream_fa);
        textTitle.setText(R.string.stream_fa);
        findViewById(R.id.btnArchiveds).setVisibility(View.GONE);
    }

    private void showStreamFragment(String title) {
        final StreamFragment streamFragment = StreamFragment.newInstance(0, title);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing the fragment in linContainer drops the previous category's fragment, so only
        // one is shown at a time.
        transaction.replace(R.id.linContainer, streamFragment);
        transaction.commit();
    }

    protected void setupNavigation() {
        // The "all streams" title is added at index 0 and the archive title at the end. The icons
        // set at index 0 and at the last index line up with those two entries.
        final List<String> titles = AppUtils.filterNonEmpty(TranscriptCatalog.findCategories(), true);
        titles.add(0, StreamFragment.getAllStreamsTitle(this));
        titles.add(StreamFragment.getArchiveTitle(this));
        List<Integer> icons = new ArrayList<Integer>();
        for (String title : titles) {
            // Every entry starts with -1. Only the first and last entries get real drawables
            // below.
            icons.add(-1);
        }
        icons.set(0, R.drawable.ic_view_stream_white);
        icons.set(icons.size() - 1, R.drawable.ic_archive_white);

        String default_ = UserPrefs.getPref("p112");
        List<Transcript> transcripts = TranscriptCatalog.findUnflaggedLimited(null, 1L);
        boolean newest = false;
        if (transcripts != null && transcripts.size() > 0) {
            Transcript transcript = transcripts.get(0);
            // The timestamp is multiplied by 1000, so it is treated as seconds.
            long time = AppUtils.millisSince(transcript.getTimeStamp() * 1000l);
            long week = DateUtils.WEEK_IN_MILLIS;
            if (time < week) {
                // A transcript from the last week switches to "all streams" only while it has no
                // reading history. A newest transcript older than a week always switches to "all
                // streams", and that choice overwrites "p112".
                newest = !HistoryRepo.hasReading(transcript.getId(), Transcript.class.getSimpleName());
            } else {
                newest = true;
            }
            if (newest) {
                default_ = StreamFragment.getAllStreamsTitle(this);
                UserPrefs.setPref("p112", default_);
            }
        }
        // Without a stored choice and with no override, "all streams" is used.
        if (default_ == null) {
            default_ = StreamFragment.getAllStreamsTitle(StreamActivity.this);
        }
        navigationBar.populate(titles.toArray(new String[0]), icons, true, default_);
        showStreamFragment(default_);
        navigationBar.setListener(new TopNavigationBar.SelectionListener() {
            @Override
            public void onItemSelected(String label) {
                UserPrefs.setPref("p112", label);
                showStreamFragment(label);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (PremiumSkus.hasPremium()) {
            // Both preferences default to the current time, so a missing value counts as just set
            // and no sync starts.
            long lastUpdate = UserPrefs.getLongPrefOr("p131", System.currentTimeMillis());
            // The sync runs only after more than a week since "p131", more than a day since first
            // launch, and more than a day since "p132".
            if (AppUtils.absoluteDifference(lastUpdate, System.currentTimeMillis()) > DateUtils.WEEK_IN_MILLIS && AppUtils.millisSinceFirstLaunch() > DateUtils.DAY_IN_MILLIS) {
                AppLogger.logInfo("streams not synced OK in a week, checking retry");
                long lastRetry = UserPrefs.getLongPrefOr("p132", System.currentTimeMillis());
                if (AppUtils.absoluteDifference(lastRetry, System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS) {
                    AppLogger.logInfo("streams not tried in a day, syncing now...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SyncClient.syncSeriesNewest();
                        }
                    }).start();
                }

            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stream_activity);
        setupDrawer();
        navigationBar = (TopNavigationBar) findViewById(R.id.booksBar);
        List<TranscriptSeries> series = TranscriptSeriesRepository.findStreamSeries();
        if (series.size() == 0) {
            AppLogger.logInfo("no stream series! returning.");
            finish();
            return;
        }
        Long[] ids = new Long[series.size()];
        int i = 0;
        for (TranscriptSeries s : series) {
            ids[i] = s.getId();
            i++;
        }
        // More than 100 transcripts for these series skips the download, so the navigation is
        // built straight from the catalog.
        long count = TranscriptCatalog.countForSeries(ids);
        if (count > 100) {
            setupNavigation();
        } else {
            loadStreams();
        }
        BookDownloadService.stopServiceIfIdle(this);
        setupTitle();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * Passes the stream flag and archive request as extras. It starts for a result only when a
     * request code is given.
     */
    public static void start(Activity from, int streamFlag, boolean archive, Integer requestCode) {
        Intent i = new Intent(from, StreamActivity.class);
        i.putExtra("streamFlag", streamFlag);
        i.putExtra("archivedRequested", archive);
        if (requestCode == null)
            from.startActivity(i);
        else
            from.startActivityForResult(i, requestCode);
    }


    @Override
    protected void setProgressVisible(final boolean visible) {
        // Safe to call from worker threads because the change is posted to the UI thread. It does
        // nothing once the activity is finishing.
        if (!isFinishing())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
    }

    @Override
    protected int getSelectedItemId() {
        return R.drawable.ic_view_stream_grey;
    }
}
