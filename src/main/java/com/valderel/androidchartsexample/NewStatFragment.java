/*
 * Builds a statistics screen of reading and playback time: overview tiles for recent days, two
 * horizontally scrolling line charts, a pie chart of the top series, a strip of series most read
 * by others, and a user-level progress widget. onViewCreated finds the views, sizes the charts and
 * starts every loader. The overview tiles and the most-read strip are built on the main thread.
 * The line charts and the pie chart query HistoryRepo on new threads and hand results to the main
 * thread through runOnUiThread2, and each side re-checks isViewReady because the view can be
 * destroyed while a query runs. Touch events from the scroll view and the root are passed on to
 * the host activity when it is a NewStatActivity.
 */
package com.valderel.androidchartsexample;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.triggertrap.seekarc.SeekArc;

import im.valderel.androidcharts.LineView;
import im.valderel.androidcharts.PieView;
import im.valderel.androidcharts.PieSlice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.SeriesCellWithStat;
import org.zaldeno.evillage.comp.UserMainLevelCell;
import org.zaldeno.hermes.json.model.SonHistoryWrapper;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.UserAccount;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

/**
 * Registered as the click listener for the chart share button and the level help button, both
 * routed through onClick.
 */
public class NewStatFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds the overview tiles that loadOverviewRects rebuilds. scheduleChartScroll hides it until
     * layout and then scrolls it to its end.
     */
    private ViewGroup overviewContainer;

    private LineView readLineView;
    private LineView playLineView;
    private PieView pieView;
    private HorizontalScrollView mostFavScroll;
    /**
     * Created in onViewCreated before any loader or scheduleChartScroll posts to it, so it is
     * bound to the main thread's looper.
     */
    private Handler handler;

    /**
     * Number of days shown both in the overview tiles and in each line chart. It also sets the
     * minimum chart width: 14 days × 72 dp gives 1008 dp.
     */
    static int dayCount = 14;
    static int dayWidthDp = 72;

    /**
     * Passes each event to the host activity's onTouchEvent and then returns false, so the scroll
     * view still receives the event and keeps scrolling normally.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if( !isViewReady() ) return false;
            if( getActivity() instanceof NewStatActivity ) getActivity().onTouchEvent(event);

            return false;
        }
    };

    /**
     * Fetches the user account off the main thread. If the view is still alive and an account came
     * back, it re-binds the level widget on the UI thread. A null account leaves the level as it
     * was already bound.
     */
    private void loadAccountAndRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(true);
                final UserAccount acc = UserAccount.getUserAccountOrDownloadSync();
                setProgressVisible(false);
                if( !isViewReady() || acc == null ) return ;

                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        // Checked a second time because the fragment can be detached between
                        // posting this runnable and running it.
                        if( !isViewReady() ) return ;

                        refreshUserLevel();
                    }
                });
            }
        }).start();


    }

    /**
     * Binds against this fragment's own view with the hint and the animations enabled.
     */
    public void refreshUserLevel() {
        if( !isViewReady()) return;
        bindUserLevel(getActivity(), getView(), true, true);
    }

    /**
     * Both branches re-bind the level at once from local data. When signed in, it also re-fetches
     * the account and binds a second time once the account arrives.
     */
    public void reload() {
        if( !isViewReady() ) return;

        if( SignInActivity.isSignedIn() ) {
            refreshUserLevel();
            loadAccountAndRefresh();
        } else {
            refreshUserLevel();
        }


        // Reset scroll to top.
        ((ScrollView) (getView().findViewById(R.id.scrollview))).smoothScrollTo(0, 0);
    }

    /**
     * Hides the charts and the overview row until they have a real width, then reveals them
     * scrolled to their right end, where the newest day sits. This avoids showing them at the
     * wrong scroll position first.
     */
    private void scheduleChartScroll() {
        if( !isViewReady() ) return;

        readLineView.setVisibility(View.INVISIBLE);
        playLineView.setVisibility(View.INVISIBLE);
        overviewContainer.setVisibility(View.INVISIBLE);

        // Below Lollipop, loadOverviewRects builds nothing, so the whole overview card is removed
        // rather than left empty.
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ) {
            getView().findViewById(R.id.cardOverView).setVisibility(View.GONE);
        }



        // Retry every 10 millis until the chart has been laid out (width > 0), then show and scroll to the end.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if( !isViewReady() ) return;
                // Only the read chart's width is checked, as the sign that layout has happened for
                // all three views. If layout never gives it a width, the runnable keeps re-posting
                // every 10 ms until isViewReady turns false.
                if( readLineView.getWidth() > 0 ) {

                    readLineView.setVisibility(View.VISIBLE);
                    playLineView.setVisibility(View.VISIBLE);
                    overviewContainer.setVisibility(View.VISIBLE);

                    // Passing the full content width as the offset lets the horizontal scroll
                    // views clamp it to their largest scroll position, which lands on the right
                    // edge.
                    getView().findViewById(R.id.hscrollLineViewRead).scrollTo(readLineView.getWidth(), 0);
                    getView().findViewById(R.id.hscrollLineViewPlay).scrollTo(playLineView.getWidth(), 0);
                    getView().findViewById(R.id.scrollviewOverview).scrollTo(overviewContainer.getWidth(), 0);
                } else {
                    AppLogger.logInfo("postponing scroll h...");
                    handler.postDelayed(this, 10L);
                }
            }
        }, 10L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.new_stat_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setRetainInstance(false);

        // Must exist before the loaders, loadMostReadSeries and scheduleChartScroll run, since all
        // of them post to it.
        handler = new Handler();

        super.onViewCreated(view, savedInstanceState);

        overviewContainer = (ViewGroup) getView().findViewById(R.id.placeholderStatOverview);

        readLineView = (LineView) getView().findViewById(R.id.lineViewReadDurration);
        playLineView = (LineView) getView().findViewById(R.id.lineViewPlaybackDuration);

        // The width is the larger of the screen width and dayCount × 72 dp. A short chart still
        // fills the screen, and a longer one scrolls inside its horizontal scroll view.
        readLineView.getLayoutParams().width = Math.max(AppUtils.getScreenWidth(), dayCount * AppUtils.dpToPx((float) dayWidthDp));
        readLineView.requestLayout();
        playLineView.getLayoutParams().width = Math.max(AppUtils.getScreenWidth(), dayCount * AppUtils.dpToPx((float) dayWidthDp));
        playLineView.requestLayout();

        pieView = (PieView) getView().findViewById(R.id.pieMostFavMyBooks);

        mostFavScroll = (HorizontalScrollView) getView().findViewById(R.id.hscrollViewMostFabByAllUsers) ;


        // The embedded level cell has its stats and Anki buttons turned off, because this screen
        // already shows stats.
        UserMainLevelCell ew = (UserMainLevelCell) getView().findViewById(R.id.userMainLevelCell);
        ew.setShowStatsButton(false);
        ew.setShowGotoAnkiButton(false);
        ew.refreshLevel(false, false);

        refreshUserLevel();

        // The overview tiles and the most-read strip are built synchronously here. The read, play
        // and pie loaders return at once and fill their views later from their own threads.
        loadOverviewRects();
        loadReadChart();
        loadPlayChart();
        loadPieChart();
        loadMostReadSeries();

        getView().findViewById(R.id.btnShareLineChartMostRead).setOnClickListener(this);
        getView().findViewById(R.id.btnHelpUserLevelCalc).setOnClickListener(this);

        // for receiving touch events
        getView().findViewById(R.id.scrollview).setOnTouchListener(touchListener);
        getView().findViewById(R.id.fragmentRoot).setOnTouchListener(touchListener);

        // Called last so it hides views that already exist and carry their final layout widths.
        scheduleChartScroll();
    }

    /**
     * Sums the first numOfDays entries, where index 0 is today. A count larger than the list is
     * capped at the list size, so on a 14-entry list a count of 30 adds 14 values. A null list
     * gives 0.
     */
    private long sumLastDays(List<Long> vals, int numOfDays) {
        if( vals == null ) return 0;

        long minMillis = 1000;
        long sum = 0;
        // Sum values truncated to whole seconds
        for( int i = 0 ; i < Math.min(numOfDays, vals.size()) ; i++ ) {
            // Drops the sub-second part of each value: 65,432 ms becomes 65 × 1000 = 65,000 ms.
            sum += ((vals.get(i) / minMillis) * 1000);
        }
        return sum;
    }

    /**
     * Builds the overview tiles from dayCount daily totals, adding a 7-day total, a 30-day total
     * and a final tile with today's change against yesterday. Below Lollipop it does nothing; see
     * scheduleChartScroll.
     */
    private void loadOverviewRects() {
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ) return;

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        List<Long> vals = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The loop walks backwards from now, so vals[0] is today and vals[1] is yesterday. Both
        // are read again below.
        for( int i = 0 ; i < dayCount ; i++) {

            vals.add(HistoryRepo.timeSpentOnDay(today.getTimeInMillis()));
            if( i == 0 ) {
                labels.add(getString(R.string.today));
            } else if( i == 1 ) {
                labels.add(getString(R.string.yesterday));
            } else {
                labels.add(AppUtils.formatPersianDate(today.getTimeInMillis(), true));
            }
            today.add(Calendar.DAY_OF_YEAR, -1);
        }

        Integer todayProgressPercent = null;
        // Compare today progress with yesterday's progress
        if( vals.get(1) != 0 ) {
            // The percent change from yesterday to today. With yesterday at 60 minutes and today
            // at 90, the result is (90 − 60) × 100 / 60 = 50. If today is zero, the result is
            // −100. When yesterday is zero the value stays null and the tile shows "not
            // available".
            todayProgressPercent = (int) (((vals.get(0) - vals.get(1)) * 100L) / (vals.get(1)));

            // Clamp extreme values to +/-1000%
            final int EXTREME_LIMIT_PERCENT = 1000;
            // If today is 12 times yesterday, the raw value of 1100 is clamped to 1000.
            if (todayProgressPercent > EXTREME_LIMIT_PERCENT) todayProgressPercent = EXTREME_LIMIT_PERCENT;
            else if (todayProgressPercent < -EXTREME_LIMIT_PERCENT) todayProgressPercent = -EXTREME_LIMIT_PERCENT;
        }


        // Both sums are taken before the aggregates are inserted into vals, so neither total
        // includes the other.
        long last7days = sumLastDays(vals, 7);
        long last30days = sumLastDays(vals, 30);

        // Inserting at index 0 and then index 1 leaves the order [7 days, 30 days, today,
        // yesterday, …]. The labels get the same inserts, so vals and labels stay aligned.
        vals.add(0, last7days);
        labels.add(0, getString(R.string.seven_days));

        vals.add(1, last30days);
        labels.add(1, getString(R.string.thirty_days));

        overviewContainer.removeAllViews();
        // Iterating from the last index means the oldest day is added first and the 7-day tile
        // ends up last before the percent tile. The row then ends with the aggregates, where
        // scheduleChartScroll scrolls to.
        for( int i = vals.size() -1 ; i >= 0 ; i--) {
            View v = getLayoutInflater().inflate(R.layout.inflate_stat_overview_rects, overviewContainer, false);
            ((TextView)v.findViewById(R.id.textLabel)).setText(labels.get(i));
            TextView textTime = v.findViewById(R.id.textTime);
            // A zero total is shown as "-" rather than as a zero duration.
            if( vals.get(i) > 0 ) {

                textTime.setText(AppUtils.formatHms(vals.get(i)));
            } else {
                textTime.setText("-");
            }
            // The first three items use the bold typeface
            if (i <= 2) {
                textTime.setTypeface(UserPrefs.getTypefaceForWeight(true));
            } else {
                textTime.setTypeface(UserPrefs.getTypefaceForWeight(false));
            }

            overviewContainer.addView(v);
        }

        // Add today's percent overall progress
        View overviewTodayPercentRect = getLayoutInflater().inflate(R.layout.inflate_stat_overview_rects_0, overviewContainer, false);

        ImageView imgProgressUpOrDown = overviewTodayPercentRect.findViewById(R.id.imgProgressUpOrDown);
        View textBookProgressPercentSign = overviewTodayPercentRect.findViewById(R.id.textBookProgressPercentSign);
        // There are four cases. With no yesterday data, only "not available" is shown. A negative
        // change gets a down arrow. Zero keeps the percent sign and makes the arrow INVISIBLE so
        // it still takes up space. A positive change gets a plus prefix and an up arrow.
        if( todayProgressPercent == null ) {
            ((TextView)overviewTodayPercentRect.findViewById(R.id.textOverview)).setText(R.string.not_available_short);
            textBookProgressPercentSign.setVisibility(View.GONE);
            imgProgressUpOrDown.setVisibility(View.GONE);
        } else if( todayProgressPercent < 0 ) {
            ((TextView)overviewTodayPercentRect.findViewById(R.id.textOverview)).setText(String.valueOf(todayProgressPercent));
            textBookProgressPercentSign.setVisibility(View.VISIBLE);
            imgProgressUpOrDown.setVisibility(View.VISIBLE);
            imgProgressUpOrDown.setImageResource(R.drawable.ic_arrow_downward_white);
        } else if( todayProgressPercent == 0 ) {
            ((TextView)overviewTodayPercentRect.findViewById(R.id.textOverview)).setText(String.valueOf(todayProgressPercent));
            textBookProgressPercentSign.setVisibility(View.VISIBLE);
            imgProgressUpOrDown.setVisibility(View.INVISIBLE);
        } else {
            ((TextView)overviewTodayPercentRect.findViewById(R.id.textOverview)).setText(getString(R.string.plus_sign) + todayProgressPercent);
            textBookProgressPercentSign.setVisibility(View.VISIBLE);
            imgProgressUpOrDown.setVisibility(View.VISIBLE);
            imgProgressUpOrDown.setImageResource(R.drawable.ic_arrow_upward_white);
        }




        // Added after the loop, so this tile is the last child of the row.
        overviewContainer.addView(overviewTodayPercentRect);
    }

    /**
     * Static so it can bind any view tree that has the same ids. The total time is the pending
     * local time plus the server's stable time. The hint text view and the help button may be
     * missing, because both are null-checked; the other views are looked up without a check.
     */
    public static void bindUserLevel(Context ctx,
                                     View vg,
                                     boolean showhint,
                                     boolean animateChanges) {
        long totalTime = UserAccount.computePendingUserLevelTimeReadAndPlayed(ctx) + UserAccount.getServerStableTimeSpent();
        TextView userLevel = vg.findViewById(R.id.textUserTotalLevel);
        TextView userLevelLeft = vg.findViewById(R.id.textUserTotalLevelLeftLimit);
        TextView userLevelRight = vg.findViewById(R.id.textUserTotalLevelRightLimit);
        TextView textUserTotalTime = vg.findViewById(R.id.textUserTotalTime);
        TextView textHintHowLevelIsCalc = vg.findViewById(R.id.textHintHowLevelIsCalc);

        final View progress = vg.findViewById(R.id.progressUserTotal);

        textUserTotalTime.setText(AppUtils.formatDurationLong(ctx, totalTime));

        // levels[0] is the level, levels[1] and levels[2] are its lower and upper time limits
        long levels[] = AppUtils.findIntervalBounds(AppUtils.getBackoffIntervals(), totalTime);
        boolean lvlChange = false;
        if( levels != null ) {
            String lvlText = ctx.getString(R.string.level_en) + " " + levels[0] ;
            // Counts as a level change whenever the new text differs from what is shown, ignoring
            // case. A freshly inflated view whose text differs from the new level therefore counts
            // as changed.
            lvlChange = !(lvlText.equalsIgnoreCase(userLevel.getText().toString()));
            userLevel.setText(lvlText);
            // A lower limit of zero, as for the first level, is left blank instead of being
            // formatted.
            if( levels[1] > 0 ) userLevelLeft.setText(AppUtils.formatDurationLong(ctx, levels[1]));
            else userLevelLeft.setText("");
            userLevelRight.setText(AppUtils.formatDurationLong(ctx, levels[2]));
        }

        // The percent progress within the current level, worked out in long before the cast. With
        // limits of 1 h and 2 h and a total of 1.5 h, (5,400,000 − 3,600,000) × 100 / 3,600,000 =
        // 50.
        final int prog = (int) ((totalTime - levels[1]) * 100 / (levels[2] - levels[1]));
        int color = AppUtils.getUserLevelColor(ctx, levels[0]);
        if( progress instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) progress;

            // Skipped when nothing changed. On a level change the bar is reset to 0 first, so the
            // animation fills up from empty within the new level.
            if( pb.getProgress() != prog || lvlChange ) {
                if (lvlChange) pb.setProgress(0);

                if( animateChanges ) {
                    // A new Handler is bound to the calling thread's looper. The progress
                    // animation starts after 600 ms and runs for 500 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.animateProgress(progress, prog, 500L);
                        }
                    }, 600L);
                } else {
                    pb.setProgress(prog);
                }
            }

            // Change color
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                pb.setProgressTintList(ColorStateList.valueOf(color));
                userLevel.setTextColor(color);
            }
        } else if( progress instanceof SeekArc ) {
            SeekArc seekArc = (SeekArc) progress;

            // Follows the same rule as the ProgressBar branch, with a 500 ms delay and a 400 ms
            // animation. Here the color is applied on every API level.
            if( seekArc.getProgress() != prog || lvlChange ) {
                if (lvlChange) seekArc.setProgress(0);
                if( animateChanges ) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.animateProgress(progress, prog, 400L);
                        }
                    }, 500L);
                } else {
                    seekArc.setProgress(prog);
                }
            }


            seekArc.setProgressColor(color);

            userLevel.setTextColor(color);
        }

        if( lvlChange ) {
            // Hidden now and faded in on a later pass of the looper, so only a real level change
            // produces the fade.
            userLevel.setVisibility(View.INVISIBLE);
            // Only animate level if there is actually a change in level
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.fadeInOrOut(ctx, userLevel, true);
                }
            });
        }

        View whichtogglebutton = vg.findViewById(R.id.btnHelpUserLevelCalc);

        if( whichtogglebutton != null ) {
            // The "p34" preference makes the inline hint show only once. It appears when asked for
            // and the preference reads true, and the preference is then written as "false". Later
            // binds hide the hint and show the help button instead.
            if( showhint && textHintHowLevelIsCalc != null && UserPrefs.getBoolPrefRaw("p34") ) {
                whichtogglebutton.setVisibility(View.INVISIBLE);
                UserPrefs.setPref("p34", "false");

                textHintHowLevelIsCalc.setVisibility(View.VISIBLE);
                textHintHowLevelIsCalc.setText(
                        ctx.getString(R.string.hint_how_user_level_is_calculated1) + "\n" +
                                ctx.getString(R.string.hint_how_user_level_is_calculated2)
                );
            } else {
                if( textHintHowLevelIsCalc != null ) textHintHowLevelIsCalc.setVisibility(View.GONE);
                whichtogglebutton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the main thread and calls SyncClient.getHistory(true) directly. The card is hidden
     * when there is no history or its most-read list is empty.
     */
    private void loadMostReadSeries() {
        if( !isViewReady() ) return;

        final SonHistoryWrapper sonHistoryWrapper = SyncClient.getHistory(true);

        if( sonHistoryWrapper != null && sonHistoryWrapper.getMostReads() != null && sonHistoryWrapper.getMostReads().size() > 0 ) {
            getView().findViewById(R.id.cardViewMostFav).setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout ll = (LinearLayout) getView().findViewById(R.id.linPlaceHolder);
            ll.removeAllViews();

            // The scroll view stays hidden while its cells are rebuilt.
            mostFavScroll.setVisibility(View.INVISIBLE);

            // Items are added starting from the last one
            for( int i = sonHistoryWrapper.getMostReads().size() - 1 ; i >= 0  ; i-- ) {
                TranscriptSeries series = TranscriptSeriesRepository.findById(sonHistoryWrapper.getMostReads().get(i).getItemId());
                // Entries whose series is not found locally are skipped, so the strip can hold
                // fewer cells than there are entries.
                if( series != null ) {
                    View view = inflater.inflate(R.layout.merge_serieswith_stat_item, ll, false);
                    ((SeriesCellWithStat) view.findViewById(R.id.seriesMostReadByOthers)).bind(series, sonHistoryWrapper.getMostReads().get(i));
                    ll.addView(view);
                }
            }

            AppUtils.scrollToEndDelayed(handler, mostFavScroll);
        } else {
            getView().findViewById(R.id.cardViewMostFav).setVisibility(View.GONE);
        }
    }

    /**
     * Shows up to four series with the most time spent, as pie slices with a matching legend.
     * Index i in histories, seriesIds, seriesList and the legend rows always refers to the same
     * item.
     */
    private void loadPieChart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if( !NewStatFragment.this.isViewReady() ) return;

                final ArrayList<PieSlice> pieData = new ArrayList<>();
                // Five colors are defined, but with topItems limited to 4 only indices 0 to 3 are
                // read.
                final int[] colors = new int[5];
                colors[0] = Color.parseColor("#AA66CC");
                colors[1] = Color.parseColor("#33B5E5");
                colors[2] = Color.parseColor("#99CC00");
                colors[3] = Color.parseColor("#FFBB33");
                colors[4] = Color.parseColor("#FF4444");

                final List<History> histories = HistoryRepo.topItems(TranscriptSeries.class.getSimpleName(), 4L);
                final Long[] seriesIds = new Long[histories.size()];
                final List<TranscriptSeries> seriesList = new ArrayList<>();

                int indexLabel = 0;
                for( History h : histories ) {
                    TranscriptSeries ts = TranscriptSeriesRepository.findById(h.getItemId());
                    seriesIds[indexLabel++] = ts != null ? ts.getId() : -1L;

                    // A series missing from the repository is replaced by an empty
                    // TranscriptSeries so the indices stay aligned. Both loops below treat it as
                    // absent because its id is null.
                    seriesList.add(ts == null ? new TranscriptSeries() : ts);
                }
                long temptotaltime = 0;

                // The total counts only the series that were found, so the slices shown add up to
                // 100%. For example, 30, 20 and 10 minutes, with a missing 40, become 50%, 33.3%
                // and 16.7%.
                for( int i = 0 ; i < histories.size() ; i++ ) {
                    if( seriesList.get(i).getId() == null ) continue;
                    temptotaltime += histories.get(i).getTimeSpent();
                }
                final long totalTimeSpent = temptotaltime;

                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {

                        if( !NewStatFragment.this.isViewReady() ) return;

                        // The "no data" text depends only on whether any history exists. If
                        // histories exist but none of their series were found, the text is hidden
                        // and the pie gets no slices.
                        if( histories.size() == 0 ) {
                            getView().findViewById(R.id.textNoPieData).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.textNoPieData).setVisibility(View.GONE);
                        }

                        for( int i = 0 ; i < histories.size() ; i++ ) {
                            if( seriesList.get(i).getId() == null ) continue;
                            // Dividing in float keeps fractional percentages that long division
                            // would cut off.
                            PieSlice pieDatum = new PieSlice(
                                    (float) histories.get(i).getTimeSpent() / totalTimeSpent * 100.0f
                            );
                            pieDatum.setColor(colors[i]);
                            pieData.add(pieDatum);
                        }

                        // Legend rows for the pie slices
                        final View[] labels = {
                                getView().findViewById(R.id.label1),
                                getView().findViewById(R.id.label2),
                                getView().findViewById(R.id.label3),
                                getView().findViewById(R.id.label4)
                        };

                        pieView.setPercentLabelColor(Color.WHITE);
                        pieView.setShowPercentLabel(true);
                        pieView.setData(pieData);


                        for (int i = 0 ; i < seriesIds.length ; i++ ) {

                            final TranscriptSeries ts = seriesList.get(i);
                            if( ts.getId() == null ) {
                                labels[i].setVisibility(View.GONE);
                            } else {
                                labels[i].setVisibility(View.VISIBLE);

                                ((TextView)labels[i].findViewById(R.id.textLabel)).setText(AppUtils.getDisplayTitle(ts));

                                ((TextView)labels[i].findViewById(R.id.textDuration)).setText(
                                        AppUtils.formatHms(histories.get(i).getTimeSpent())
                                );

                                // Uses the same color index as the slice, so each legend row
                                // matches its slice.
                                labels[i].findViewById(R.id.indicatorLabel).setBackgroundColor(colors[i]);
                            }
                        }
                    }
                });



            }
        }).start();



    }

    /**
     * Charts the seconds spent reading on each of the last dayCount days, oldest first with today
     * last. This is the opposite order from the overview tiles. It runs off the main thread and
     * hands the finished data to readLineView.
     */
    private void loadReadChart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if( !NewStatFragment.this.isViewReady() ) return;

                int dateCount = dayCount;
                final List<Long> dates = new ArrayList<>();
                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());
                // Going back dayCount − 1 days and then stepping forward dayCount times makes the
                // last entry today.
                today.add(Calendar.DAY_OF_YEAR, -(dateCount - 1));


                final ArrayList<String> labels = new ArrayList<>();

                for(int i = 0 ; i < dateCount ; ++i) {
                    dates.add(AppUtils.getStartOfDay(today.getTimeInMillis()));
                    if( i == (dateCount - 1) ) {
                        labels.add(getString(R.string.stat_time_today));
                    } else if( i == dateCount - 2 ) {
                        labels.add(getString(R.string.stat_time_1_days_ago));
                    } else {
                        labels.add(AppUtils.formatPersianDate(today.getTimeInMillis(), true));
                    }
                    today.add(Calendar.DAY_OF_YEAR, 1);
                }

                final ArrayList<Float> values = new ArrayList<>();
                for( int i = 0 ; i < dates.size() ; i++ ) {
                    // Whole seconds spent reading on that day
                    values.add( (float) (HistoryRepo.sumTimeSpent(AppUtils.toLocalDayIndex(AppUtils.getEndOfDay(dates.get(i))), History.WHAT.READING, null) / 1000L));
                }

                // LineView takes a list of series, and this chart has exactly one.
                final ArrayList<ArrayList<Float>> valList = new ArrayList<>();
                valList.add(values);



                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        if( !NewStatFragment.this.isViewReady() ) return;

                        int[] COLORS = {
                                getResources().getColor(R.color.colored), getResources().getColor(R.color.bg_menu_lighter),
                                getResources().getColor(R.color.bg_menu), getResources().getColor(R.color.bg_menu_light)};
                        readLineView.setColorArray(COLORS);
                        readLineView.setDrawDotLine(true);
                        readLineView.setShowPopup(1);
                        readLineView.setData(labels, valList);
                    }
                });
            }
        }).start();

    }

    /**
     * Same as loadReadChart, but it sums PLAYING time and fills playLineView with its own color
     * set.
     */
    private void loadPlayChart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if( !NewStatFragment.this.isViewReady() ) return;

                int dateCount = dayCount;
                List<Long> dates = new ArrayList<>();
                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());
                today.add(Calendar.DAY_OF_YEAR, -(dateCount - 1));


                final ArrayList<String> labels = new ArrayList<>();

                for(int i = 0 ; i < dateCount ; ++i) {
                    dates.add(AppUtils.getStartOfDay(today.getTimeInMillis()));
                    if( i == (dateCount - 1) ) {
                        labels.add(getString(R.string.stat_time_today));
                    } else if( i == dateCount - 2 ) {
                        labels.add(getString(R.string.stat_time_1_days_ago));
                    } else {
                        labels.add(AppUtils.formatPersianDate(today.getTimeInMillis(), true));
                    }
                    today.add(Calendar.DAY_OF_YEAR, 1);
                }

                final ArrayList<Float> values = new ArrayList<>();
                for( int i = 0 ; i < dates.size() ; i++ ) {
                    // Whole seconds spent playing on that day
                    values.add( (float) (HistoryRepo.sumTimeSpent(AppUtils.toLocalDayIndex(AppUtils.getEndOfDay(dates.get(i))), History.WHAT.PLAYING, null) / 1000L));
                }

                final ArrayList<ArrayList<Float>> valList = new ArrayList<>();
                valList.add(values);


                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        if( !NewStatFragment.this.isViewReady() ) return;

                        int[] COLORS = {
                                getResources().getColor(R.color.colored_grammar), getResources().getColor(R.color.bg_menu_dark),
                                getResources().getColor(R.color.bg_menu), getResources().getColor(R.color.bg_menu_light)};
                        playLineView.setColorArray(COLORS);
                        playLineView.setDrawDotLine(true);
                        playLineView.setShowPopup(1);
                        playLineView.setData(labels, valList);
                    }
                });
            }
        }).start();


    }

    /**
     * Captures the study chart card from its drawing cache and writes it to a temp file as JPEG.
     * It then offers the file through a share chooser. Any failure is caught and reported to the
     * user with a toast.
     */
    private void shareScreenshot() {
        try {
            final View view = getView().findViewById(R.id.cardLineChartStudy);
            view.setDrawingCacheEnabled(true);
            Bitmap bitmap = view.getDrawingCache();

            File newFile = FileStorage.createTempFile();
            // Use a higher JPEG quality on small screens
            int quality = AppUtils.getScreenWidth() < AppUtils.dpToPx(500) ? 70 : 55;
            FileOutputStream fOut = new FileOutputStream(newFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
            } finally {
                fOut.close();
            }

            AppLogger.logInfo("screenshot file size is " + newFile.length());

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + newFile.getAbsolutePath()));
            startActivity(Intent.createChooser(share, "share file with"));
        } catch (Throwable  ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), "An error occurred, retry later.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnShareLineChartMostRead:
                // Hide the share button before taking screenshot
                getView().findViewById(R.id.btnShareLineChartMostRead).setVisibility(View.GONE);
                // Posting puts the capture in a later main-thread message, after this click has
                // been handled and the button has been set to GONE.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        shareScreenshot();
                        // Re-show after taking screenshot
                        AppUtils.fadeInOrOut(getActivity(), getView().findViewById(R.id.btnShareLineChartMostRead), true);
                    }
                });



                break;

            case R.id.btnHelpUserLevelCalc:
                // Shows the same two hint strings as the inline hint in bindUserLevel, separated
                // by a blank line instead of a single line break.
                DialogHelper.showAlert(getActivity(),
                        null,
                                getString(R.string.hint_how_user_level_is_calculated1) + "\n\n" +
                                getString(R.string.hint_how_user_level_is_calculated2));
                break;
        }
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // Forwards the event to the host activity the same way touchListener does, then returns
        // the base class result.
        if( isViewReady() && getActivity() instanceof NewStatActivity ) getActivity().onTouchEvent(event);

        return super.handleTouchEvent(event);
    }


}
