/*
 * Card view that shows the user's level as an arc, today's and total study time, the streak strip
 * and a row of shortcut buttons. While attached it listens to FacadeManager and turns sign-in and
 * level-refresh flags into refreshLevel calls. refreshLevel throttles, may start a background
 * account download, and ends in refreshUi, which posts one of two LevelRefresher runnables on the
 * view's handler to recompute level and times and update the texts. When total time has grown
 * since the last display, the animated refresher first shows the old values with a "+" difference,
 * then reposts the quick refresher to show the new values 1800 ms later. The last shown level, day
 * seconds and total seconds are kept in fields between runs for that comparison.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderel.androidchartsexample.NewStatActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.anki.AnkiFacadeActivity;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.StreakStore;
import org.zaldeno.ebookpal.dal.model.Streak;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SonAccount;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.UserAccount;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.ShowcaseHelper;

/**
 * Handles clicks on its own buttons, facade flag events, and taps on frozen days in the streak
 * strip.
 */
public class UserMainLevelCell extends BaseCardLayout implements View.OnClickListener, FacadeListener, TimeStreakListener {


    private TextView totalLevelText;
    private TextView totalLevelRightLimitText;
    private TextView todayTimeDiffText;
    private TextView totalTimeText;
    private TextView todayTimeText;
    private TextView todayRequiredText;
    private SeekArc levelProgress;
    private UserTimeStreakCell timeStreakCell;
    /**
     * Values from the previous LevelRefresher run; -1 means nothing has been shown yet, which
     * keeps the first run out of the old-to-new animation branch.
     */
    private long lastDaySeconds=-1, lastLevel = -1, lastTotalSeconds=-1;
    /**
     * Created in initViews with the no-argument constructor, so it posts to the looper of the
     * thread that built the view; refreshLevel does nothing while it is null.
     */
    Handler handler;
    /**
     * Static, so the one-second limit on account downloads is shared by every instance of this
     * cell.
     */
    private static long lastAccountFetchMillis;
    private boolean showStatsButton = true, showAnkiButton = true;
    /**
     * Every constructor calls initialize, which inflates the layout, caches the child views and
     * creates the handler.
     */
    public UserMainLevelCell(Context context) {
        super(context);
        initialize(null);
    }

    /**
     * Time of the last accepted refreshLevel call, used for its 500 ms throttle.
     */
    private long lastRefreshMillis = 0;
    private boolean showHintButton = true;

    @Override
    public void onClick(View v) {
        // Each case handles one of the five buttons wired up in initViews.
        switch(v.getId()) {
            case R.id.btnHintStreakComponents:

                try {
                    ViewGroup strip = timeStreakCell.getRootOfCells();

                    // views, titles and descs are parallel lists: entry i of each describes the
                    // same showcase step, so an item added to one must be added to the others at
                    // the same position.
                    List<View> views = new ArrayList<>();
                    List<Integer> titles = new ArrayList<>();
                    List<Integer> descs = new ArrayList<>();
                    views.add(timeStreakCell.findViewById(R.id.textStreakCount));
                    views.add(todayTimeText);
                    // The required-time text is visible only when today has no streak yet, and its
                    // step is added to all three lists under the same check so they stay aligned.
                    if(todayRequiredText.getVisibility()== View.VISIBLE)
                        views.add(todayRequiredText);
                    // Highlights the last child of the streak strip's cell container.
                    views.add(strip.getChildAt(strip.getChildCount()-1));
                    views.add(totalLevelText);
                    views.add(totalTimeText);
                    titles.add(R.string.hint_streak_title);
                    titles.add(R.string.hint_streak_today_time);
                    if(todayRequiredText.getVisibility()== View.VISIBLE)
                    titles.add(R.string.hint_streak_today_required_limit_cell);
                    titles.add(R.string.hint_streak_today_cell);
                    titles.add(R.string.hint_user_level_big_number);
                    titles.add(R.string.hint_user_level_small_fractions_number);
                    descs.add(R.string.hint_streak_title_desc);
                    descs.add(R.string.hint_streak_today_time_desc);
                    if(todayRequiredText.getVisibility()== View.VISIBLE)
                    descs.add(R.string.hint_streak_today_required_limit_cell_desc);
                    descs.add(R.string.hint_streak_today_cell_desc);
                    descs.add(R.string.hint_user_level_big_number_desc);
                    descs.add(R.string.hint_user_level_small_fractions_number_desc);
                    ShowcaseHelper.showShowcase(getContext(), views.toArray(new View[0]), null,
                        titles.toArray(new Integer[0]),descs.toArray(new Integer[0]), null);
                }catch(Throwable e) {
                    e.printStackTrace();
                    SyncClient.reportSilently("showcasing failed for uesr main level "
                    +CrashLogger.stackTraceToString(e, true));
                }

                break;

            case R.id.btnGotoAnkiFromUserLevel:
                getContext().startActivity(new Intent(getContext(), AnkiFacadeActivity.class));
                break;
            case R.id.btnFreezeStreakForToday:

                // Raw preference p85 picks the prompt: when it is false the short question is
                // shown; otherwise the longer explanation of freezing is shown, and its listener
                // sets p85 to false so later taps get the short question.
                if(!UserPrefs.getBoolPrefRaw("p85"))
                    DialogHelper.showConfirmDialog(getContext(), null, getContext().getString(R.string.ask_freeze_today),
                            getContext().getString(R.string.freeze_today_now), getContext().getString(R.string.cancel),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    clearFreezeAndRefresh();
                                }
                            }, null);
                else DialogHelper.showConfirmDialog(getContext(), null,
                        getContext().getString(R.string.what_is_freeze_streak_1)+"\n\n"+
                        getContext().getString(R.string.what_is_freeze_streak_2),
                        getContext().getString(R.string.freeze_today_now), getContext().getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                UserPrefs.setPref("p85", "false");
                                clearFreezeAndRefresh();
                            }
                        }, null);

                break;
            case R.id.btnGotoStats:
                getContext().startActivity(new Intent(getContext(), NewStatActivity.class));
                break;

            case R.id.btnUserAvatar:
                SignInActivity.startUserDataActivity(getContext(), false);
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for facade flags only while attached; onDetachedFromWindow removes the
        // listener again.
        FacadeManager.getInstance().addListener(this);
        // Posts a refresh without account reload or animation once views and refreshers exist;
        // refreshLevel still drops it if another refresh ran within the last 500 ms.
        if(handler != null && levelProgress!=null)
            if(quickRefresher!=null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLevel(false, false);
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        FacadeManager.getInstance().removeListener(this);
        // Removing both refreshers cancels pending runs, including the quick refresher that an
        // animated run posts 1800 ms ahead, so none of them updates a detached view.
        if(handler!=null){
            handler.removeCallbacks(quickRefresher);
            handler.removeCallbacks(fullRefresher);
        }
        super.onDetachedFromWindow();
    }

    public void setShowGotoAnkiButton(boolean showAnkiButton) {
        this.showAnkiButton = showAnkiButton;
    }

    @Override
    public void onGrammarStatusChanged(Grammar grammar, FacadeManager.Flag flag) {
    }

    @Override
    public void onSeriesStatusChanged(TranscriptSeries transcriptSeries, FacadeManager.Flag flag) {
    }

    /**
     * Shows the signed-in account's photo on the avatar button, falling back to the person icon
     * when no account is signed in.
     */
    private void refreshAvatar() {
        SonAccount cachedIfAny = SignInActivity.getSignedInAccount();
        AppUtils.setImageWithFallback(getContext(), null, ((ImageView)findViewById(R.id.btnUserAvatar)),
                cachedIfAny ==null?null:cachedIfAny.getPhotoUrl(), R.drawable.ic_person_white );

    }


    /**
     * Runs on the background thread started by refreshLevel: downloads the account synchronously,
     * then hands a UI refresh back to the cell's handler.
     */
    static class AccountRefreshTask implements Runnable {
        final UserMainLevelCell cell;
        final boolean animate;

        AccountRefreshTask(UserMainLevelCell cell, boolean animate) {

            this.cell = cell;
            this.animate = animate;
        }

        @Override
        public void run() {
            try{

            UserAccount.getUserAccountOrDownloadSync();
            // View.isAttachedToWindow exists only from KitKat on, so older versions always post;
            // on newer ones a cell detached during the download gets no refresh.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT || cell.isAttachedToWindow())
                cell.handler.post(new RefreshPostTask(this));
            }catch(Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the handler's thread and applies the animate choice captured when the task was
         * created.
         */
        static class RefreshPostTask implements Runnable {
            final AccountRefreshTask task;

            RefreshPostTask(AccountRefreshTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.cell.refreshUi(task.animate);
            }
        }
    }

    /**
     * Clearing both refreshers before posting means a burst of calls leaves one pending refresh,
     * of the last kind requested.
     */
    final void refreshUi(boolean animate) {
        try {
            refreshAvatar();
            handler.removeCallbacks(fullRefresher);
            handler.removeCallbacks(quickRefresher);
            handler.post(animate? fullRefresher: quickRefresher);
        }catch(Throwable e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            SyncClient.reportSilently("usermainleve.refresh failed "+e.getMessage()
                    +CrashLogger.stackTraceToString(e, true));
        }
    }

    /**
     * Every LevelRefresher run relies on the view fields cached here being set.
     */
    private void initViews() {
        RelativeLayout.inflate(getContext(), R.layout.inflate_user_main_level_cell, this);
        handler = new Handler();
        levelProgress = (SeekArc) findViewById(R.id.progressUserMainLevel);
        todayTimeText = (TextView)findViewById(R.id.textTodayTime);
        totalLevelText= (TextView)findViewById(R.id.textUserTotalLevel);
        todayTimeDiffText= (TextView)findViewById(R.id.textTodayTimeDiff);
        totalTimeText = (TextView)findViewById(R.id.textTotalTime);
        timeStreakCell= (UserTimeStreakCell)findViewById(R.id.userTimeStreakCell);
        totalLevelRightLimitText = (TextView)findViewById(R.id.textUserTotalLevelRightLimit);
        todayRequiredText = (TextView)findViewById(R.id.textTodayTimeRequiredForStreak);
        findViewById(R.id.btnHintStreakComponents).setOnClickListener(this);
        findViewById(R.id.btnUserAvatar).setOnClickListener(this);
        findViewById(R.id.btnFreezeStreakForToday).setOnClickListener(this);
        findViewById(R.id.btnGotoStats).setOnClickListener(this);
        findViewById(R.id.btnGotoAnkiFromUserLevel).setOnClickListener(this);


    }
    private HistoryStrip.RefreshListener stripListener;
    /**
     * Freezes today in StreakStore, then refreshes with reloadAccount true so the 500 ms throttle
     * is skipped, and with animation.
     */
    private void clearFreezeAndRefresh() {
        StreakStore.freezeToday();
        refreshLevel( true, true);
    }

    protected void initialize(AttributeSet attrs) {
        initViews();

    }

    /**
     * refreshUi posts one of these two; the animated path of fullRefresher later reposts
     * quickRefresher.
     */
    private LevelRefresher fullRefresher = new LevelRefresher(true);
    private LevelRefresher quickRefresher = new LevelRefresher(false);

    /**
     * Recomputes level and times and updates the card; it changes views, so it must run on the
     * view's thread.
     */
    class LevelRefresher implements Runnable {
        boolean animate;
        LevelRefresher(boolean animate){
            this.animate=animate;
        }
        @Override
        public void run() {
            try{
                // A transition begins only when animate is set and the arc is already visible.
                if(levelProgress.getVisibility()== View.VISIBLE)
                if(animate)
                    AppUtils.beginAnimatedTransition((ViewGroup) findViewById(R.id.cardUseMainLevel));
                long now = System.currentTimeMillis();
                // The freeze button is shown only when StreakStore allows freezing the current
                // day.
                if(StreakStore.canFreezeDay(now))
                    findViewById(R.id.btnFreezeStreakForToday).setVisibility(View.VISIBLE);
                else findViewById(R.id.btnFreezeStreakForToday).setVisibility(View.GONE);
                findViewById(R.id.btnUserAvatar).setVisibility(View.VISIBLE);
                levelProgress.setVisibility(View.VISIBLE);
                findViewById(R.id.btnGotoStats).setVisibility(showStatsButton?View.VISIBLE:View.GONE);
                // The Anki button needs both the p120 preference, default false, and
                // showAnkiButton.
                if(UserPrefs.getBoolPref("p120", false))
                    findViewById(R.id.btnGotoAnkiFromUserLevel).setVisibility(showAnkiButton?View.VISIBLE:View.GONE);
                else
                    findViewById(R.id.btnGotoAnkiFromUserLevel).setVisibility( View.GONE);
                findViewById(R.id.btnHintStreakComponents).setVisibility(showHintButton?View.VISIBLE:View.GONE);
                // Total time is the locally pending reading and playing time plus the time the
                // server has stored.
                long totalMillis  = UserAccount.computePendingUserLevelTimeReadAndPlayed(getContext())+UserAccount.getServerStableTimeSpent();
                // Entry 0 is the level and entries 1 and 2 are the lower and upper bounds, in
                // milliseconds, of the interval holding totalMillis.
                long[] userLevelTuple = AppUtils.findIntervalBounds(AppUtils.getBackoffIntervals(), totalMillis);
                long level = -1; if(userLevelTuple!=null) level = userLevelTuple[0];
                //updating texts
                long totalSeconds = totalMillis/1000L;
                long _24todaySeconds = HistoryRepo.timeSpentOnDay(System.currentTimeMillis())/1000L;

                boolean animateTextAfter = false;
                // After a level-up from a level above zero, the arc is reset to 0 so the next
                // progress animation starts from an empty arc.
                if(animate && level > lastLevel && lastLevel>0 ) {
                    levelProgress.setProgress(0);
                }
                // Percent through the current level, e.g. bounds 1000 and 3000 with totalMillis
                // 2000 give 100*1000/2000 = 50; the product is formed in long before the division.
                int progress = (int) (100*(totalMillis - userLevelTuple[1])/(userLevelTuple[2] - userLevelTuple[1]));
                // Animated path when total time grew since the last display: show the previous
                // today and total values with a "+" difference, and let the quick refresher posted
                // below switch to the new values.
                if(animate && totalSeconds>lastTotalSeconds && lastTotalSeconds>=0){
                    // Seconds gained today since the previous display, e.g. 660 now and 600 before
                    // give a difference of 60.
                    long todaySeconds = _24todaySeconds-lastDaySeconds;
                    todayTimeText.setText(AppUtils.formatHms(lastDaySeconds*1000L));
                    todayTimeDiffText.setText(getResources().getString(R.string.plus_sign)+
                            AppUtils.formatDurationShort(getContext(), todaySeconds*1000L));
                    totalTimeText.setText(AppUtils.formatRoundedOneDecimal(lastTotalSeconds));
                    todayTimeDiffText.setVisibility(View.VISIBLE);
                    animateTextAfter = true;
                }else{
                    AppUtils.animateProgress(levelProgress, progress, 400L);
                    // Registers this cell for frozen-day taps from the streak strip.
                    timeStreakCell.setListener(UserMainLevelCell.this);
                    totalLevelText.setText(getContext().getString(R.string.level_en)+" "+level);


                    // With no streak recorded for the current time, the text shows the time
                    // required today, from StreakStore's delay for today's local day index.
                    if( null==StreakStore.findStreakForTime(System.currentTimeMillis()) ) {
                        long delay = StreakStore.getStreakDelay(AppUtils.toLocalDayIndex(System.currentTimeMillis()));
                        todayRequiredText.setText(getResources().getString(R.string.forward_slash)
                                +AppUtils.formatDurationShort(getContext(), (delay))
                        );
                        todayRequiredText.setVisibility(View.VISIBLE);
                    }else {
                        todayRequiredText.setVisibility(View.GONE);
                    }
                    totalLevelRightLimitText.setText(getResources().getString(R.string.forward_slash)+
                            AppUtils.formatRoundedOneDecimal(userLevelTuple[2]/1000));
                    // INVISIBLE rather than GONE keeps the difference text's space, so the layout
                    // doesn't shift when it appears.
                    todayTimeDiffText .setVisibility(View.INVISIBLE);
                    todayTimeText.setText(AppUtils.formatHms(_24todaySeconds*1000L));
                    totalTimeText.setText(AppUtils.formatRoundedOneDecimal(totalSeconds));
                    requestLayout();
                }
                // After the animated path these hold the new values, so the quick refresher posted
                // 1800 ms later sees no growth and takes the direct path that shows them.
                lastLevel=level;

                lastDaySeconds=_24todaySeconds;
                lastTotalSeconds=totalSeconds;
                if(stripListener!=null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stripListener.onChanged(lastDaySeconds*1000);
                        }
                    });
                }
                if(animateTextAfter) {
                    handler.postDelayed(quickRefresher, 1800);
                }
            }catch(Throwable e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }

    }

    @Override
    public boolean isInterestedIn(FacadeManager.Flag flag) {
        // Only sign-in changes and explicit level-refresh requests reach onFlagChanged.
        return flag== FacadeManager.Flag.SIGNIN_CHANGED || flag== FacadeManager.Flag.REFRESH_USER_MAIN_LEVEL;
    }

    public void refreshLevel(boolean reloadAccount, boolean animate) {

        // Calls within 500 ms of the last one are dropped unless reloadAccount is set; nothing
        // runs before initViews has created the handler.
        if((
                !reloadAccount &&
                AppUtils.millisSince(lastRefreshMillis)<500 ) || handler==null)
            return;
        lastRefreshMillis = System.currentTimeMillis();
        // A signed-in user without a cached account triggers a background download at most once
        // per second across all cells; the UI refresh below still runs at once with the data
        // available now.
        if( SignInActivity.getSignedInAccount()!=null && UserAccount.getCachedIfAny() ==null ) {
            if (AppUtils.millisSince(lastAccountFetchMillis)>1000) {
                lastAccountFetchMillis=System.currentTimeMillis();
                new Thread(new AccountRefreshTask(this, animate)).start();
            }
        }

        refreshUi(animate);
    }

    @Override
    public void onFlagChanged(FacadeManager.Flag flag) {
        // REFRESH_USER_MAIN_LEVEL bypasses the throttle; SIGNIN_CHANGED refreshes without
        // animation.
        refreshLevel(flag== FacadeManager.Flag.REFRESH_USER_MAIN_LEVEL, flag!= FacadeManager.Flag.SIGNIN_CHANGED);

    }

    public UserMainLevelCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public void setShowHintComponents(boolean showHintButton) {
        this.showHintButton = showHintButton;
    }

    @Override
    public void onFrozenDayClicked(UserTimeStreakCell.DayStreak item) {
        // Only a tap on today's frozen day offers an undo; frozen past days are ignored.
        if(item!=null && item.frozen){
            //undo freeze if possible
            long dayId = AppUtils.toLocalDayIndex(System.currentTimeMillis());
            // The item's dayIndex is a day number since epoch, like dayId.
            if(item.dayIndex==dayId){
                // we should handle day streak today
                final Streak existingToday = StreakStore.findStreakByDayId(dayId);
                // The dialog appears only when today's stored streak exists and carries a freeze
                // time; its listener deletes that streak and forces an animated refresh.
                if(existingToday!=null && existingToday.getFrozenAt()!=null) {
                    DialogHelper.showConfirmDialog(getContext(), null,
                            getContext().getString(R.string.ask_delete_frozen_today),
                            getContext().getString(R.string.delete), getContext().getString(R.string.cancel),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    StreakStore.deleteStreakByDayId(dayId);
                                    refreshLevel(true, true);
                                }
                            }, null);
                }
            }

        }
    }

    @TargetApi(21)
    public UserMainLevelCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs);
    }

    public UserMainLevelCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    public void setShowStatsButton(boolean showStatsButton) {
        this.showStatsButton = showStatsButton;
    }
}
