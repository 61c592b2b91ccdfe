/*
 * Runs the main Leitner-box screen: a group selector, counts of new, restudy, review and done
 * cards, a collapsible reminder strip, and entry points to study, search, add, export, backup and
 * an overflow menu. Most clicks go through one onClick method that switches on view ids, while the
 * overflow menu routes each choice by comparing its label text with the same strings used to build
 * the menu. loadCards fetches card counts on a single-thread executor and then binds them to the
 * views on the UI thread. onResume and several card-changing actions call loadCards again.
 * groupComplexView holds the current box, which every study intent carries as the "box" extra, and
 * a shared Handler schedules the strip's auto-collapse.
 */
package org.zaldeno.anki;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.activity.HelpActivity;
import org.zaldeno.ebookpal.activity.LeitnerBackupListActivity;
import org.zaldeno.ebookpal.util.OverlayHelper;
import org.zaldeno.ebookpal.util.Switchable;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.serverBackup.UserDataServerActivity;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.Placeholder;
import org.zaldeno.utils.ServiceError;

/**
 * Serves as its own View.OnClickListener, so each view registered with "this" in onCreate is
 * dispatched by id in the single onClick below.
 */
public class AnkiFacadeActivity extends AppBaseActivity implements View.OnClickListener{
    /**
     * A single worker thread runs loadCards tasks one at a time, in the order they were submitted,
     * so two quick reloads never run their count queries at the same time.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Created lazily on the first showMenu call and reused after that; hidePopupMenu checks for
     * null because no menu exists until More is first tapped.
     */
    private ActionPopup popupMenu;
    /**
     * The top summary strip: it is the shared-element view that study transitions use under the
     * "tag1" name, and it is also a click target that starts a review of the current box.
     */
    private ViewGroup topLayout;


    @Override
    public void onClick(View v) {
        // Every click first closes an open overflow menu, so tapping any other control also
        // dismisses it.
        hidePopupMenu();
        if (v.getId()==R.id.btnTitleSearch) {
            // Search lists the cards from AnkiCardRouter.getAllCards; the chosen card is wrapped
            // in a one-element list, so the study screen opens with just that card.
            AnkiCardHelper.showSelectCardDialog(AnkiFacadeActivity.this, null, AnkiCardRouter.getAllCards(), true, true, 0, new DialogHelper.ItemSelectListener() {
                @Override
                public void onItemSelected(Object selectedItem, Dialog dialog, int pos) {
                    AnkiCard item = (AnkiCard) selectedItem;
                    ArrayList<AnkiCard> items = new ArrayList<>();
                    items.add(item);
                    Intent intent = AnkiCardHelper.createStudyIntent(AnkiFacadeActivity.this, items);
                    startActivity(intent);
                    // The study screen slides in from the bottom; 0 as the exit animation means
                    // this screen has no animation of its own.
                    overridePendingTransition(R.anim.slide_in_bottom, 0);
                }
            }, null);
        } else if (v.getId()== R.id.btnTitleSettings){
            AnkiCardHelper.showAnkiSettingsDialog(this, null);
        } else if (v.getId()==R.id.btnFloatingAddCard) {
            // Adding a card takes two dialogs: first the word is typed into an edit-value dialog,
            // then the text delivered to reject is passed to the full add-card dialog.
            DialogHelper.showEditValueDialog(this, "", getString(R.string.word_en), getString(R.string.continue_), false, new Placeholder() {
                @Override
                public void reject(String str) {
                    AnkiCardHelper.showAddCardDialog(AnkiFacadeActivity.this, str, null, null, null, new Runnable() {
                        @Override
                        public void run() {
                            // After a card is added, the group selection is restored and the
                            // counts are reloaded with forceCheckingForDelayedCards true, which
                            // blocks the delay offer in loadCards and allows the remote-group
                            // hint.
                            groupComplexView.restoreLastSelection();
                            loadCards(true);
                        }
                    }, null);
                }
            });
        } else if (v.getId()==R.id.imgAboutLeitner || v.getId()== R.id.textHintAnkiCardTypesInFacadeStrip){
            HelpActivity.startWithTitle(this, "anki.html", getString(R.string.leitner_boxes));
        } else if (v.getId() == R.id.cardSelectorWeeksCardsReview) {
            // The weekly review passes a due-date cutoff of now plus 7 * DAY_IN_MILLIS, so when
            // opened at time T the cutoff is T + 604,800,000 ms.
            Intent intent = new Intent(this, AnkiStudyActivity.class);
            intent.putExtra("box", groupComplexView.getCurrentGroup());
            intent.putExtra("dueDateForCards", System.currentTimeMillis() + 7*DateUtils.DAY_IN_MILLIS);
            AppUtils.startActivityWithSharedElement(this, intent, topLayout, "tag1");
        } else if (v.getId() == R.id.cardSelectorRandomCardsReview) {
            Intent intent = new Intent(this, AnkiStudyActivity.class);
            intent.putExtra("box", groupComplexView.getCurrentGroup());
            intent.putExtra("randomCount", 0);
            AppUtils.startActivityWithSharedElement(this, intent, topLayout, "tag1");
        } else if (v.getId()==R.id.btnAnkiExportExcel) {
            // On Android 11 (API level R) and later, onCreate hides this button, and this branch
            // only shows an explanation instead of opening the export screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                DialogHelper.showAlert(this, null, getString(R.string.excel_not_available_due_file_permission));
            } else {
                startActivity(new Intent(this, AnkiExcelExportActivity.class));
            }
        } else if (v.getId()==R.id.btnLeinterBackupList){
            // When the backup listing is null or empty, the user goes to the server backup screen
            // instead of an empty local list.
            File[] files = FileStorage.listLeitnerBackups();
            if (files==null || files.length==0)
                startActivity(new Intent(this, UserDataServerActivity.class));
            else
                AppUtils.startActivityNoTransition(this, new Intent(this, LeitnerBackupListActivity.class), v);
        } else if (v.getId()== R.id.btnMore) {
            // The labels built here are matched as text in showMenu's listener (ignoring case), so
            // a label changed here must be built the same way there, or its choice silently does
            // nothing.
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(getString(R.string.transfer_cards_between_boxes));
            arrayList.add(getString(R.string.set_notif_timer));
            arrayList.add(getString(R.string.delay_or_advance_cards));
            arrayList.add(getString(R.string.reset_anki_completely));
            arrayList.add(getString(R.string.clear_anki_completely));
            // Remote entries appear only if the bookworm package is installed: with integration
            // on, the menu offers import and disintegrate; with it off, only integrate. The help
            // entry always comes last.
            if (AppUtils.isPackageInstalled(this, AnkiCardRouter.bookworm.getPackageName())) {
                if (AnkiCardRouter.bookworm.isIntegrationEnabled()) {
                    arrayList.add(getString(R.string.import_cards_from_remote_package_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(this) + getString(R.string.quote_mark_fa_end));
                    arrayList.add(getString(R.string.disintegrate_with_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(this) + getString(R.string.quote_mark_fa_end));
                } else
                    arrayList.add(getString(R.string.integrate_with_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(this) + getString(R.string.quote_mark_fa_end));
            }
            arrayList.add(getString(R.string.anki_help));
            showMenu(v, arrayList.toArray(new String[]{}));
        } else if (v.getId()== R.id.linTimerNotif) {
            // Tapping the strip expands it only while it is collapsed (its text is GONE); once
            // expanded, the text view's own click opens the scheduler.
            if (findViewById(R.id.linTimerNotif).findViewById(R.id.textTimerNotif).getVisibility() == View.GONE)
                updateTimerNotif(false);
        } else if (v.getId()== R.id.btnMinimizeNotifStrip) {
            updateTimerNotif(true);
        } else if (v.getId()== R.id.textTimerNotif) {
            startActivity(new Intent(this, AnkiSchedulerActivity.class));
        }
    }

    /**
     * Has three outcomes: an error if the bookworm package is missing, a store offer if its
     * version is not compatible, and otherwise a confirm dialog followed by an import in the
     * background.
     */
    private void importRemoteCards() {
        if (!AppUtils.isPackageInstalled(this, AnkiCardRouter.bookworm.getPackageName())) {
            DialogHelper.showAlert(this, getString(R.string.error), AnkiCardRouter.bookworm.getAppTitle(this) + " " + getString(R.string._not_installed));
        } else if (!AnkiCardRouter.bookworm.isVersionCompatible()) {
            // Here the first button label is Back, paired with a no-op dismiss listener, and the
            // Download label is paired with the cancel listener, which opens the store page for
            // the package.
            DialogHelper.showConfirmDialog(this, getString(R.string.error), getString(R.string.version_fa) + " " + AnkiCardRouter.bookworm.getAppTitle(this) + " " +
                            getString(R.string.you__is_not_uptodate), getString(R.string.back), getString(R.string.download)+ " " + AnkiCardRouter.bookworm.getAppTitle(this), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // do nothing
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppUtils.openMarketPage(AnkiFacadeActivity.this, AnkiCardRouter.bookworm.getPackageName());
                }
            });
        } else {
            // The message states that all remote cards will be imported and, after a blank line,
            // that the remote copies are not deleted.
            String message = getString(R.string.all_the_cards_of_) + " " + AnkiCardRouter.bookworm.getAppTitle(this) + " " + getString(R.string._will_be_imported);
            message += "\n\n" + getString(R.string.remote_cards_wont_be_deleted);
            DialogHelper.showConfirmDialog(this, "", message, getString(R.string.continue_), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The progress dialog is shown on the UI thread before the worker starts. The
                    // import runs on a new plain thread rather than the executor, so it can run
                    // alongside a loadCards task.
                    DialogHelper.showProgressDialog(AnkiFacadeActivity.this, "", getString(R.string.importing), true, false, null, null);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ServiceError result = AnkiCardRouter.importCards(AnkiFacadeActivity.this, new Switchable() {
                                @Override
                                public void setState(int value) {
                                    // Called from the import thread with progress values, which
                                    // are forwarded to the open progress dialog.
                                    DialogHelper.updateProgressValue(AnkiFacadeActivity.this, value);
                                }
                                @Override
                                public boolean isOn() {
                                    return false;
                                }
                            });
                            // Dismissal is requested from the worker thread right after
                            // importCards returns, before the result toast is posted to the UI
                            // thread.
                            DialogHelper.dismissCurrentDialogDelayed(AnkiFacadeActivity.this);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast shows the ServiceError text for every outcome, but
                                    // only an OK result restores the group selection.
                                    Toast.makeText(AnkiFacadeActivity.this,result.toString(), Toast.LENGTH_SHORT).show();
                                    if (result.equals(ServiceError.OK))
                                        groupComplexView.restoreLastSelection();
                                }
                            });
                        }
                    }).start();
                }
            }, null);
        }
    }

    /**
     * Created in onCreate on the main thread, so Runnables posted to it run there; it is used only
     * to schedule timerNotifHider.
     */
    private Handler handler;
    private AnkiGroupComplexView groupComplexView;

    /**
     * Its visibility is decided in loadCards, and its click starts a review of the current box.
     */
    private TextView  startTodayReview;
    // Collapses the timer strip again if it is still expanded
    private Runnable timerNotifHider = new Runnable() {
        @Override
        public void run() {
            // Acts only while the activity is not finishing and both the strip and its text are
            // visible, so a strip the user already collapsed or one that was hidden is left alone.
            if (!isFinishing() && findViewById(R.id.linTimerNotif).getVisibility()== View.VISIBLE && findViewById(R.id.linTimerNotif).findViewById(R.id.textTimerNotif).getVisibility()==View.VISIBLE)
                updateTimerNotif(true);
        }
    };

    /**
     * Reads the integration preference once: turning integration on requires a compatible bookworm
     * version, while turning it off skips that check and goes straight to the confirm dialog.
     */
    private void showIntegrationDialog() {
        boolean integrated = UserPrefs.getBoolPrefRaw("PREFS_ENABLE_INTEGRATED_ANKI");
        if (!integrated && !AnkiCardRouter.bookworm.isVersionCompatible()) {
            DialogHelper.showConfirmDialog(this, getString(R.string.error), getString(R.string.version_fa) + " " + AnkiCardRouter.bookworm.getAppTitle(this) + " " +
                    getString(R.string.you__is_not_uptodate), getString(R.string.back), getString(R.string.download)+ " " + AnkiCardRouter.bookworm.getAppTitle(this), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // do nothing
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppUtils.openMarketPage(AnkiFacadeActivity.this, AnkiCardRouter.bookworm.getPackageName());
                }
            });
        } else {
            String message;
            // The message depends on the current state: when integrated, it warns that remote
            // cards will stop showing; otherwise it says they will show and asks the user to keep
            // both apps up to date.
            if (integrated)
                message = getString(R.string.card_from_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(this) + getString(R.string.quote_mark_fa_end) + " " +
                        getString(R.string._wont_be_shown_here);
            else
                message = getString(R.string.card_from_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(this) + getString(R.string.quote_mark_fa_end) + " " +
                        getString(R.string._will_be_shown_here) + "\n\n" + getString(R.string.keep_two_apps_up_to_date);
            // On confirm, the preference is read again and flipped, rather than reusing the
            // captured value, and then the selection is restored and the counts reloaded so the
            // boxes reflect the new state.
            DialogHelper.showConfirmDialog(this, "", message, getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // toggle preference
                    UserPrefs.setPref("PREFS_ENABLE_INTEGRATED_ANKI", String.valueOf(!UserPrefs.getBoolPrefRaw("PREFS_ENABLE_INTEGRATED_ANKI")));
                    groupComplexView.restoreLastSelection();
                    loadCards(true);
                }
            }, null);
        }
    }

    /**
     * collapsed true shows only the strip header; false also shows the time text and minimize
     * button and schedules an auto-collapse.
     */
    private void updateTimerNotif(boolean collapsed) {
        // Removes any pending auto-collapse first, so at most one timerNotifHider is queued and an
        // earlier timer cannot collapse a strip that was just expanded.
        handler.removeCallbacks(timerNotifHider);
        List<AnkiScheduleItem> items = AnkiScheduleStore.listItems();
        // With no schedule items, the whole strip is hidden. With one item, it shows that item's
        // day name and time; for 570 minutes from midnight that is 570/60 = 9 and 570%60 = 30,
        // each passed through formatTwoDigits. A weekly schedule shows "every day" with the first
        // item's time, and any other set shows only the item count.
        if (items.size()>0) {
            findViewById(R.id.linTimerNotif).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.textTimerNotif)).setText(items.size()==1 ?
                    AppUtils.getPersianDayName(this, items.get(0).getPersianDayIndex(), false) + " " + AppUtils.formatTwoDigits(items.get(0).getMinFromMidnight()/60) +":" + AppUtils.formatTwoDigits(items.get(0).getMinFromMidnight()%60)
                    : (AnkiCardHelper.isWeeklySchedule(items) ? getString(R.string.every_day) + " " +  getString(R.string.hour)  +" " + AppUtils.formatTwoDigits(items.get(0).getMinFromMidnight()/60) +":" + AppUtils.formatTwoDigits(items.get(0).getMinFromMidnight()%60) : items.size() + " " + getString(R.string.anki_schedule_items_defined)));
            AppUtils.beginAnimatedTransition((ViewGroup) findViewById(R.id.linTimerNotif));
            if (collapsed) {
                findViewById(R.id.btnMinimizeNotifStrip).setVisibility(View.GONE);
                findViewById(R.id.textTimerNotif).setVisibility(View.GONE);
                findViewById(R.id.btnDeleteAnkiNotifFromCenter).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.textTimerNotif).setVisibility(View.VISIBLE);
                findViewById(R.id.btnMinimizeNotifStrip).setVisibility(View.VISIBLE);
                findViewById(R.id.btnDeleteAnkiNotifFromCenter).setVisibility(View.VISIBLE);
                // An expanded strip collapses itself after 3000 ms through timerNotifHider, unless
                // another updateTimerNotif call removes that callback first.
                handler.postDelayed(timerNotifHider, 3000);
            }
            findViewById(R.id.btnDeleteAnkiNotifFromCenter).setVisibility(View.GONE);
        } else
            findViewById(R.id.linTimerNotif).setVisibility(View.GONE);

    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Notifications are scheduled on every creation, before the layout is set.
        AnkiCardHelper.scheduleAnkiNotifications(this);
        setContentView(R.layout.anki_facade_activity);
        // The autoStartReviewForAll extra opens a study session for all boxes at once; the rest of
        // onCreate still runs, so this screen sits underneath the session.
        if (getIntent().hasExtra("autoStartReviewForAll")) {
            Intent intent = new Intent(this, AnkiStudyActivity.class);
            intent.putExtra("box", AnkiCardBox.ALL);
            startActivity(intent);
        }
        // The handler must exist before the updateTimerNotif call at the end of onCreate and
        // before onResume, since both use it.
        handler = new Handler();
        startTodayReview =(TextView) findViewById(R.id.textStartTodayReview);
        findViewById(R.id.btnMinimizeNotifStrip).setOnClickListener(this);
        findViewById(R.id.cardSelectorRandomCardsReview).setOnClickListener(this);
        findViewById(R.id.cardSelectorWeeksCardsReview).setOnClickListener(this);
        findViewById(R.id.textHintAnkiCardTypesInFacadeStrip).setOnClickListener(this);
        findViewById(R.id.btnTitleSettings).setOnClickListener(this);
        findViewById(R.id.btnTitleSearch).setOnClickListener(this);
        findViewById(R.id.textTimerNotif).setOnClickListener(this);
        findViewById(R.id.btnTitleSearch).setVisibility(View.VISIBLE);
        // The hint about card types is shown only after shouldShowHint reports that more than two
        // days have passed since the first launch.
        if (shouldShowHint()){
            findViewById(R.id.textHintAnkiCardTypesInFacadeStrip).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.textHintAnkiCardTypesInFacadeStrip).setVisibility(View.GONE);
        }

        findViewById(R.id.linRoot).setBackgroundColor(getResources().getColor(R.color.bg_menu));
        findViewById(R.id.linMenuContainer).setBackgroundColor(getResources().getColor(R.color.bg_menu));
        // Returns false so the touch still goes through normal handling; only ACTION_DOWN is used,
        // to close the popup.
        findViewById(R.id.myRoot).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hidePopupMenu();
                }
                return false;
            }
        });
        // The scroll view needs its own listener because it takes touches that would otherwise not
        // reach the root listener; returning false keeps scrolling working.
        findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hidePopupMenu();
                }
                return false;
            }
        });
        Spinner spinner = (Spinner) findViewById(R.id.spinnerTimes);

        findViewById(R.id.linTitleMenu).setVisibility(View.VISIBLE);
        findViewById(R.id.btnTitleSettings).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.textTitle)).setText(R.string.leitner_boxes);
        findViewById(R.id.btnLeinterBackupList).setOnClickListener(this);
        findViewById(R.id.btnFloatingAddCard).setOnClickListener(this);
        findViewById(R.id.btnAnkiExportExcel).setOnClickListener(this);
        findViewById(R.id.linTimerNotif).setOnClickListener(this);
        findViewById(R.id.btnLeinterBackupList).setVisibility(View.VISIBLE);
        // API level R is Android 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // file manager access permission is needed for this to work in Android 11
            findViewById(R.id.btnAnkiExportExcel).setVisibility(View.GONE);
        } else
            findViewById(R.id.btnAnkiExportExcel).setVisibility(View.VISIBLE);
        topLayout = findViewById(R.id.linTop);
        // One listener is shared by the top strip and the today-review text; it reads the current
        // group at click time and passes no due-date or random-count extra.
        View.OnClickListener quizAllClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AnkiFacadeActivity.this, AnkiStudyActivity.class);
                intent.putExtra("box", groupComplexView.getCurrentGroup());
                AppUtils.startActivityWithSharedElement(AnkiFacadeActivity.this, intent, topLayout, "tag1");
            }
        };
        topLayout.setOnClickListener(quizAllClickListener);
        startTodayReview.setOnClickListener(quizAllClickListener);
        groupComplexView = findViewById(R.id.ankiGroupComplex);
        // Changing the box always reloads with forceCheckingForDelayedCards true, so switching
        // groups never triggers the delay offer but can show the remote-group hint.
        groupComplexView.setListener(new AnkiGroupComplexView.GroupSelectionListener() {
            @Override
            public void onGroupSelected(AnkiCardBox selectedGroup) {
                loadCards(true);
            }
        });
        findViewById(R.id.btnMore).setVisibility(View.VISIBLE);
        findViewById(R.id.btnMore).setOnClickListener(this);
        // The strip starts collapsed; onResume collapses it again each time the screen returns.
        updateTimerNotif(true);
    }

    /**
     * Protected so a subclass can change the rule. It is true only after 2 * DAY_IN_MILLIS =
     * 172,800,000 ms, so at 47 hours after the first launch it is still false.
     */
    protected boolean shouldShowHint() {
        return AppUtils.millisSinceFirstLaunch() > 2*DateUtils.DAY_IN_MILLIS;
    }

    @Override
    protected void onPause() {
        super.onPause();
        hidePopupMenu();
    }

    @Override
    protected void onDestroy() {
        // shutdown stops new submissions but lets queued loadCards tasks finish; those tasks check
        // isFinishing before touching the UI.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming reloads with forceCheckingForDelayedCards false, the case in which loadCards
        // may offer to delay cards, and clears the pending notification since the user is now on
        // the screen.
        groupComplexView.restoreLastSelection();
        loadCards(false);
        updateTimerNotif(true);
        AnkiCardHelper.cancelAnkiNotification(this);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach this method; ACTION_DOWN closes the popup
        // before the default handling runs.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            hidePopupMenu();
        }
        return super.onTouchEvent(event);
    }



    @Override
    public void onBackPressed() {
        // Each back press does one thing: close the overlay, else close the popup menu, else leave
        // the screen.
        if (OverlayHelper.isRunning())
            OverlayHelper.dismissNow();
        else if (hidePopupMenu())
            return;
        else
            super.onBackPressed();
    }

    /**
     * Returns true only when it actually closed a visible menu, which lets onBackPressed consume
     * the press.
     */
    public boolean hidePopupMenu() {
        if (popupMenu!=null && popupMenu.isShowing()) {
            popupMenu.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Runs on the executor. It queries counts twice for the current group, once with a null due
     * argument and once with Long.MAX_VALUE. The first array drives the today-review text, the top
     * strip and the delay offer; the second drives the four cells and the empty state. Indexes 0
     * to 3 correspond to the new, restudy, review and done cells.
     */
    private void loadCards(boolean forceCheckingForDelayedCards) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // setProgressVisible posts to the UI thread itself, so it can be called from this
                // worker thread.
                setProgressVisible(true);
                final long[] CardNumbers = AnkiCardRouter.getCardCounts(groupComplexView.getCurrentGroup(), null);
                final long[] totalCardNumbers = AnkiCardRouter.getCardCounts(groupComplexView.getCurrentGroup(), Long.MAX_VALUE);
                // If the activity is finishing, no views are bound, but the progress call after
                // this block still runs and performs its own isFinishing check.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The empty state depends on the sum of all four totals; for example,
                            // totals of {0, 0, 0, 0} show the how-it-works text instead of the
                            // boxes.
                            updateEmptyState(totalCardNumbers[0] + totalCardNumbers[1] + totalCardNumbers[2] + totalCardNumbers[3] > 0);


                            // The today-review text shows only when something is due and no more
                            // than 24 hours have passed since the first launch; after that first
                            // day it stays hidden whatever the counts are.
                            if (CardNumbers[0] + CardNumbers[1] + CardNumbers[2] + CardNumbers[3] == 0 || AppUtils.millisSinceFirstLaunch() > 24*DateUtils.HOUR_IN_MILLIS)
                                startTodayReview.setVisibility(View.GONE);
                            else
                                startTodayReview.setVisibility(View.VISIBLE);

                            // Each cell gets a new listener that opens the list screen with "type"
                            // set to the cell's index as a short, 0 to 3, and with the group read
                            // at click time rather than at bind time.
                            LinearLayout cell = findViewById(R.id.ankiCellNewCards);
                            AnkiCardHelper.bindCountCell(cell, totalCardNumbers[0], getString(R.string.anki_new_cards), null, getResources().getColor(R.color.anki_bg_theme_new_cards));
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(AnkiFacadeActivity.this, AnkiNewOrFinishedActivity.class);
                                    intent.putExtra("type", (short) 0);
                                    intent.putExtra("box", groupComplexView.getCurrentGroup());
                                    startActivity(intent);
                                }
                            };
                            cell.findViewById(R.id.cardSelectorShort).setOnClickListener(onClickListener);

                            cell = findViewById(R.id.ankiCellRestudyCards);
                            AnkiCardHelper.bindCountCell(cell, totalCardNumbers[1], getString(R.string.anki_restudy_cards), null, getResources().getColor(R.color.anki_bg_theme_restudy));
                            onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(AnkiFacadeActivity.this, AnkiNewOrFinishedActivity.class);
                                    intent.putExtra("type", (short) 1);
                                    intent.putExtra("box", groupComplexView.getCurrentGroup());
                                    startActivity(intent);
                                }
                            };
                            cell.findViewById(R.id.cardSelectorShort).setOnClickListener(onClickListener);

                            cell = findViewById(R.id.ankiCellReviewCards);
                            AnkiCardHelper.bindCountCell(cell, totalCardNumbers[2], getString(R.string.anki_review_cards), null, getResources().getColor(R.color.anki_bg_theme_review));
                            onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(AnkiFacadeActivity.this, AnkiNewOrFinishedActivity.class);
                                    intent.putExtra("type", (short) 2);
                                    intent.putExtra("box", groupComplexView.getCurrentGroup());
                                    startActivity(intent);
                                }
                            };
                            cell.findViewById(R.id.cardSelectorShort).setOnClickListener(onClickListener);

                            cell = findViewById(R.id.ankiCellDoneCards);
                            AnkiCardHelper.bindCountCell(cell, totalCardNumbers[3], getString(R.string.anki_done_cards), null, getResources().getColor(R.color.anki_bg_theme_done));
                            onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(AnkiFacadeActivity.this, AnkiNewOrFinishedActivity.class);
                                    intent.putExtra("type", (short) 3);
                                    intent.putExtra("box", groupComplexView.getCurrentGroup());
                                    startActivity(intent);
                                }
                            };
                            cell.findViewById(R.id.cardSelectorShort).setOnClickListener(onClickListener);

                            // The top strip receives only the first three due counts; the done
                            // count is not passed to it.
                            AnkiCardHelper.bindCardCounts(findViewById(R.id.linTop), CardNumbers[0], CardNumbers[1], CardNumbers[2], false, -1, true);
                            // Offer to delay the cards if the facade was last closed more than five days ago.
                            String pref = UserPrefs.getPref("PREFS_LAST_TIME_ANKI_FACADE_ACTIVITY_CLOSED");
                            // Without a stored time, the current time is used, so the elapsed time
                            // is about zero and the delay offer cannot fire on the first load.
                            if (pref==null)
                                pref = String.valueOf(System.currentTimeMillis());
                            long lastTimeUserClosedAnkiFacadeActivity = Long.parseLong(pref);
                            long passedLazyUserCheckMinDaysMillis = AppUtils.millisSince(lastTimeUserClosedAnkiFacadeActivity);
                            // The offer needs P12 on, a non-forced load, more than 10 restudy plus
                            // review cards, and more than 432,000,000 ms (five days) since the
                            // stored time. For example, 6 + 5 = 11 cards and 518,400,000 ms
                            // elapsed pass, and the dialog shows 518,400,000 / 86,400,000 = 6
                            // days.
                            if (UserPrefs.getBoolPrefRaw("P12") && (!forceCheckingForDelayedCards) && CardNumbers[1] + CardNumbers[2] > 10 && pref!=null
                                    && passedLazyUserCheckMinDaysMillis  > 432000000L) {
                                // P12 is cleared before the dialog is shown, so the offer appears
                                // once until something sets P12 again.
                                UserPrefs.setPref("P12", String.valueOf(false));
                                DialogHelper.showConfirmDialog(AnkiFacadeActivity.this, "", getString(R.string.ask_lazy_user_to_delay_anki_cards_1) + " " +
                                                (passedLazyUserCheckMinDaysMillis/86400000) + " " + getString(R.string._ask_lazy_user_to_delay_anki_cards2),
                                        getString(R.string.delay_cards), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        showDelayCardsDialog();
                                    }
                                }, null);
                            } else if (forceCheckingForDelayedCards && UserPrefs.getBoolPrefRaw("PREFS_HINT_WHEN_REMOTE_GROUP_IS_SELECTED")
                                    && groupComplexView.getCurrentGroup().getPackageName()!=null && !getPackageName().equals(groupComplexView.getCurrentGroup().getPackageName())) {
                                UserPrefs.setPref("PREFS_HINT_WHEN_REMOTE_GROUP_IS_SELECTED", String.valueOf(false));
                                DialogHelper.showAlert(AnkiFacadeActivity.this, "",
                                        getString(R.string.hint_remote_anki_group_selected_1) + " " + AppUtils.wrapInQuotes(AnkiFacadeActivity.this, AnkiCardRouter.bookworm.getAppTitle(AnkiFacadeActivity.this))
                                                + " " + getString(R.string.hint_remote_anki_group_selected_2));
                            }
                            // The time is rewritten at the end of every load that binds views, so
                            // the five-day gap measures time since the last load on this screen.
                            UserPrefs.setPref("PREFS_LAST_TIME_ANKI_FACADE_ACTIVITY_CLOSED", String.valueOf(System.currentTimeMillis()));
                        }
                    });
                }
                setProgressVisible(false);
            }});
    }

    /**
     * After a delay or advance is sent, counts are reloaded on the UI thread with
     * forceCheckingForDelayedCards true, so the delay offer cannot reappear right away; cancelling
     * changes nothing.
     */
    private void showDelayCardsDialog() {
        AnkiCardHelper.showDelayOrAdvanceDialog(this, new DialogHelper.ReportCallback() {
            @Override
            public void onSent() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadCards(true);
                    }
                });
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * First hides all three center panels, then shows either the box panel or the explanation
     * text; linAllLongBoxesInCenter stays hidden in both cases.
     */
    public void updateEmptyState(boolean hasCards) {
        findViewById(R.id.linHowAnkiWorks).setVisibility(View.GONE);
        findViewById(R.id.linAllBoxesInCenter).setVisibility(View.GONE);
        findViewById(R.id.linAllLongBoxesInCenter).setVisibility(View.GONE);
        if (hasCards) {
            findViewById(R.id.linAllBoxesInCenter).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linHowAnkiWorks).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.textHowAnkiWorks)).setText(getString(R.string.add_cards_to_anki_to_review) + "\n\n" + getString(R.string.add_cards_from_books_by_clicking_them) + "\n\n" + getString(R.string.anki_cards_will_be_auto_shown_to_you));
        }
    }

    /**
     * The popup and its listener are built once. The item labels are passed on every call, so the
     * menu reflects the current integration state, and a call while the menu is showing closes it
     * instead of showing it again.
     */
    private void showMenu(View  v, final String[] ITEMS ) {
        if (popupMenu ==null)
            popupMenu = new ActionPopup(this, new ActionPopup.PopupMenuListener() {
                @Override
                public void onItemSelected(Object object, String display, int position) {
                    // Choices are identified by their display text, so each comparison must
                    // rebuild its label exactly as onClick did, including the quote marks and the
                    // app title.
                    if (display.equalsIgnoreCase(getString(R.string.anki_help))) {
                        HelpActivity.startWithTitle(AnkiFacadeActivity.this, "anki.html", getString(R.string.leitner_boxes));
                    } else if (display.equalsIgnoreCase(getString(R.string.transfer_cards_between_boxes))) {
                        startActivity(new Intent(AnkiFacadeActivity.this, AnkiTransferCardsActivity.class));
                    } else if (display.equalsIgnoreCase(getString(R.string.set_notif_timer))) {
                        startActivity(new Intent(AnkiFacadeActivity.this, AnkiSchedulerActivity.class));
                    } else if (display.equalsIgnoreCase(getString(R.string.import_cards_from_remote_package_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(AnkiFacadeActivity.this) + getString(R.string.quote_mark_fa_end))) {
                        importRemoteCards();
                    } else if (display.equalsIgnoreCase(getString(R.string.integrate_with_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(AnkiFacadeActivity.this) + getString(R.string.quote_mark_fa_end))
                            || display.equalsIgnoreCase(getString(R.string.disintegrate_with_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(AnkiFacadeActivity.this) + getString(R.string.quote_mark_fa_end))) {
                        showIntegrationDialog();
                    } else if (display.equalsIgnoreCase(getString(R.string.delay_or_advance_cards))){
                        showDelayCardsDialog();
                    } else if (display.equalsIgnoreCase(getString(R.string.about_anki))) {
                        HelpActivity.start(AnkiFacadeActivity.this, "anki.html");
                    } else if (display.equalsIgnoreCase(getString(R.string.clear_anki_completely))) {
                        // The confirm text adds a note that the bookworm cards won't be removed
                        // when AnkiCardRouter.countAll(false) is above zero. On confirm, every
                        // card is deleted through a new AnkiCardCatalog, then the selection is
                        // restored and the counts reloaded.
                        DialogHelper.showConfirmDialog(AnkiFacadeActivity.this, getString(R.string.delete), getString(R.string.ask_delte_all_leitner) + ((AnkiCardRouter.countAll(false) > 0) ? "\n\n" + getString(R.string.leitner_cards_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(AnkiFacadeActivity.this) + getString(R.string.quote_mark_fa_end) + " " + getString(R.string._wont_be_removed) : ""), getString(R.string.delete), getString(R.string.cancel),
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        new AnkiCardCatalog().deleteAll();
                                        groupComplexView.restoreLastSelection();
                                        loadCards(true);
                                    }
                                }, null);

                    } else if (display.equalsIgnoreCase(getString(R.string.reset_anki_completely))) {
                        // Reset follows the same pattern as clear: the note that remote cards
                        // won't be reset appears only when countAll(false) is above zero, and
                        // confirming calls resetAllCards and then reloads.
                        DialogHelper.showConfirmDialog(AnkiFacadeActivity.this, null, getString(R.string.ask_reset_all_leitner) + ((AnkiCardRouter.countAll(false) > 0) ? "\n\n" + getString(R.string.leitner_cards_) + " " + getString(R.string.quote_mark_fa_start) + AnkiCardRouter.bookworm.getAppTitle(AnkiFacadeActivity.this) + getString(R.string.quote_mark_fa_end) + " " + getString(R.string._wont_be_reset) : ""), getString(R.string.ok), getString(R.string.cancel),
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        new AnkiCardCatalog().resetAllCards();
                                        groupComplexView.restoreLastSelection();
                                        loadCards(true);
                                    }
                                }, null);
                    }
                }
            });
        if (popupMenu.isShowing())
            popupMenu.dismiss();
        else {
            popupMenu.show(v, null, ITEMS, null, null, false, false);
        }
    }

    /**
     * Can be called from any thread, since the visibility change is posted to the UI thread;
     * nothing is posted once the activity is finishing.
     */
    @Override
    protected void setProgressVisible(final boolean visible) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnkiFacadeActivity.this.findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
