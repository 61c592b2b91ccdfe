/*
 * Shows a row of day cells for the last streakDays days, ending today, and a header with the
 * current streak count. Each constructor inflates the layout and creates the Handler. setListener
 * then posts StreakRefresher, which reads StreakStore and HistoryRepo to build one DayStreak per
 * day. It then posts a second runnable that writes those values into the child cells and the
 * header. While attached to a window, the cell is registered with FacadeManager for
 * HISTORY_STATUS_CHANGED only.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.StreakStore;
import org.zaldeno.ebookpal.dal.model.Streak;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

/**
 * Card view whose per-day cells get a tick, a snowflake or no icon, and an alpha that reflects
 * progress toward that day's goal.
 */
public class UserTimeStreakCell extends BaseCardLayout implements FacadeListener {
    public UserTimeStreakCell(Context context) {
        super(context);
        initAttributes(null);
    }

    public ViewGroup getRootOfCells() {
        return (ViewGroup) findViewById(R.id.placeholderStreaks);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here is undone in onDetachedFromWindow, so a detached cell stays out of the
        // FacadeManager listener list.
        FacadeManager.getInstance().addListener(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        FacadeManager.getInstance().removeListener(this);
        super.onDetachedFromWindow();

    }

    protected void initAttributes(AttributeSet attrs) {
        inflateLayout();
    }

    private void inflateLayout() {
        RelativeLayout.inflate(getContext(), R.layout.inflate_user_time_streak, this);
        // Created with the no-argument constructor, so it posts to the Looper of the thread that
        // builds the view; setListener relies on it already existing.
        handler = new Handler();
    }

    public UserTimeStreakCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    /**
     * Number of days shown, and also how many children of placeholderStreaks are read on each
     * refresh.
     */
    private int streakDays = 7;
    private Handler handler;
    private TimeStreakListener listener;

    public void setListener(TimeStreakListener listener) {
        this.listener = listener;
        // Each call starts a fresh refresh, so setting a listener also re-reads the streak data.
        handler.post(new StreakRefresher());
    }

    class StreakRefresher implements Runnable {

        public StreakRefresher() {
        }

        @Override
        public void run() {

            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Rewinds to the oldest day shown; with 7 days that is today minus 6, and the loop
            // then steps forward one day at a time until it reaches today.
            cal.add(Calendar.DAY_OF_YEAR, -(streakDays - 1));
            final List<UserTimeStreakCell.DayStreak> days = new ArrayList<>();
            for (int i = 0; i < streakDays; i++) {
                boolean today = false;
                if ((i == streakDays - 1)) today = true;
                Streak s = StreakStore.findStreakForTime(cal.getTimeInMillis());
                boolean achieved = today ? (s != null) : (s != null);
                // A day counts as achieved whenever any Streak is stored for it; it is also frozen
                // when that Streak carries a frozenAt value.
                boolean frozen = (s != null && s.getFrozenAt() != null);

                long day = AppUtils.toLocalDayIndex(cal.getTimeInMillis());
                int opacity;
                if (achieved) {
                    opacity = 255;
                } else {
                    // alpha grows with the share of the daily goal already spent
                    long delay = StreakStore.getStreakDelay(day);
                    // Spent time as a share of that day's delay, scaled to 0..255, plus a floor of
                    // 28 so an untouched day stays faintly visible; e.g. 30 of 60 units gives
                    // (int)(0.5*255)+28 = 127+28 = 155.
                    opacity = (int) (((float) HistoryRepo.timeSpentOnDay(cal.getTimeInMillis()) / delay) * 255) + 28;
                    opacity = Math.min(opacity, 255);
                }
                DayStreak ds = new DayStreak(day, achieved, frozen, opacity);
                days.add(ds);
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
            // View updates are deferred to a separate message on the same handler, after the days
            // list has been built for all days.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup root = getRootOfCells();
                    // Assumes the placeholder has at least streakDays children; cells are matched
                    // to days by index, with the oldest day first.
                    for (int i = 0; i < streakDays; i++) {
                        final View cell = root.getChildAt(i);
                        cell.setVisibility(VISIBLE);
                        View front = cell.findViewById(R.id.front);
                        ImageView imgTick = (ImageView) front.findViewById(R.id.imgCellStreakReachedTick);
                        final DayStreak day = days.get(i);

                        try {
                            // Cells are reused across refreshes, so a listener left from an
                            // earlier frozen state is removed before the new state is applied.
                            cell.setOnClickListener(null);
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                        // Frozen is checked first, so a frozen day shows the snowflake rather than
                        // the tick even though it also counts as done.
                        if (day.frozen) {
                            imgTick.setVisibility(VISIBLE);
                            imgTick.setImageResource(R.drawable.ic_snowflake_grey);
                            if (listener != null) {
                                cell.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (listener != null) listener.onFrozenDayClicked(day);
                                    }
                                });
                            }
                        } else if (day.done) {
                            imgTick.setVisibility(VISIBLE);
                            imgTick.setImageResource(R.drawable.ic_done_grey);
                        } else {
                            imgTick.setVisibility(GONE);
                        }


                        front.setBackgroundResource(R.drawable.bg_streak_white);

                        // Converts the 0..255 opacity to a view alpha; the 155 from the earlier
                        // example becomes about 0.61.
                        front.setAlpha(day.opacity / 255f);
                    }
                    updateHeader();
                    // The container is animated in only once, on the first refresh that finds it
                    // hidden.
                    if (findViewById(R.id.linUsreStreakCellsAndCount).getVisibility() != VISIBLE) {
                        AppUtils.setVisibilityAnimated(findViewById(R.id.linUsreStreakCellsAndCount), VISIBLE, true);
                    }
                }

                private void updateHeader() {

                    // The count is read for the current time at the moment the views are updated,
                    // not at the time the days list was built.
                    int streak = StreakStore.getCurrentStreak(System.currentTimeMillis());
                    ((TextView) findViewById(R.id.textStreakCount)).setText(streak + getContext().getResources().getString(R.string.minus) + getContext().getString(R.string.day_en_full));
                    ((TextView) findViewById(R.id.textStreakTitle)).setText(getContext().getString(R.string.streak_en));
                }
            });


        }
    }

    /**
     * Snapshot of one day's state, built off the view and handed to the UI runnable and to
     * onFrozenDayClicked.
     */
    class DayStreak {
        public long dayIndex;
        boolean done, frozen;
        int opacity;

        public DayStreak(long dayNo, boolean done,boolean frozen, int opacity) {
            this.dayIndex = dayNo;
            this.done = done;
            this.frozen = frozen;
            this.opacity = opacity;
        }
    }

    public UserTimeStreakCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserTimeStreakCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    @Override
    public boolean isInterestedIn(FacadeManager.Flag what) {
        // Only history changes are of interest; the callbacks below leave the view as it is.
        return what == FacadeManager.Flag.HISTORY_STATUS_CHANGED;
    }

    @Override
    public void onFlagChanged(FacadeManager.Flag what) {

    }

    @Override
    public void onSeriesStatusChanged(TranscriptSeries s, FacadeManager.Flag f) {

    }

    @Override
    public void onGrammarStatusChanged(Grammar g, FacadeManager.Flag f) {

    }



}
