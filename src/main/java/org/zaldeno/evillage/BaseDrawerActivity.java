/*
 * Base activity for screens with a side navigation drawer. setupDrawer builds the DrawerHelper and
 * either wires the open button and list clicks or locks the drawer when a subclass offers no menu
 * button. On each resume the header is refreshed and buildDrawerItems runs on a background thread,
 * after which the UI thread swaps the results into drawerItems and the adapter. Item clicks close
 * the drawer first and then start the screen matched by the item's icon resource. Night-mode
 * buttons in the header and the bonus-data hint go through the shared onClick, and back presses
 * dismiss the popup and drawer before leaving.
 */
package org.zaldeno.evillage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import app.drawer.DrawerMenuAdapter;
import app.drawer.MenuItem2;
import org.zaldeno.anki.AnkiCardRouter;
import org.zaldeno.anki.AnkiFacadeActivity;
import org.zaldeno.ebookpal.activity.AboutFragmentActivity;
import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.activity.SearchWordActivity;
import org.zaldeno.ebookpal.activity.SettingsActivity;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.drawer.DrawerHelper;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.serverBackup.UserDataServerActivity;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public abstract class BaseDrawerActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Popup that subclasses may show; it is dismissed on drawer slide, on pause and by the first
     * back press.
     */
    protected ActionPopup menuPopup;
    /**
     * Created in setupDrawer and null until then, which onResume and onBackPressed check before
     * use.
     */
    protected DrawerHelper drawerHelper;
    /**
     * Assigned only when hasOpenMenuButton is true; with a locked drawer it stays null, and
     * onResume never reaches the adapter code.
     */
    protected ListView drawerList;

    /**
     * Header row added above the items; updateDrawerHeader fills in its name, version and
     * night-mode buttons.
     */
    protected View drawerHeader;
    /**
     * Created on the first fill of drawerItems; later refreshes only notify it, because it holds
     * the same list object.
     */
    private DrawerMenuAdapter drawerAdapter;

    /**
     * Shared between the adapter and the background builder: the builder locks it while computing,
     * and the UI thread clears and refills it, so the adapter sees the new items without being
     * replaced.
     */
    private List<MenuItem2> drawerItems = new ArrayList<>();

    /**
     * Created lazily on the first call to showNightModeMenu and reused afterwards.
     */
    protected ActionPopup nightModePopup;

    /**
     * Three-way night-mode chooser used from Android Q on. The title array and the icon array must
     * stay in the same order: follow system, off, on.
     */
    private void showNightModeMenu(final View anchor) {
        String[] titles = new String[]{
                getString(R.string.night_mode_strategy_follow_system),
                getString(R.string.night_mode_strategy_no),
                getString(R.string.night_mode_strategy_yes)};
        if (nightModePopup == null) {
            // The listener is created only once, so it keeps the anchor passed on the first call
            // and updates that view's icon on every later choice.
            nightModePopup = new ActionPopup(this, new ActionPopup.PopupMenuListener() {
                @Override
                public void onItemSelected(Object source, String menu, int index) {
                    // Sets a fade window animation before storing the new mode, so the change
                    // shows as a fade.
                    getWindow().setWindowAnimations(R.style.anim_fade_animation);
                    // The choice is matched by its displayed title, ignoring case, not by index; a
                    // title matching none of the three leaves the stored mode untouched but still
                    // refreshes the icon.
                    if (menu.equalsIgnoreCase(getString(R.string.night_mode_strategy_follow_system))) {
                        UserPrefs.setStoredMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    } else if (menu.equalsIgnoreCase(getString(R.string.night_mode_strategy_yes))) {
                        UserPrefs.setStoredMode(AppCompatDelegate.MODE_NIGHT_YES);
                    } else if (menu.equalsIgnoreCase(getString(R.string.night_mode_strategy_no))) {
                        UserPrefs.setStoredMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                    applyNightModeIcon((ImageView) anchor);
                }
            });
        }
        Integer[] iconResIds = new Integer[]{
                R.drawable.ic_nightmode_auto_white,
                R.drawable.ic_day_white,
                R.drawable.ic_night_white};
        nightModePopup.show(anchor, null, titles, iconResIds, null, true, false);
    }

    /**
     * Returns true only when it actually closed an open popup, so callers can tell whether the
     * event was consumed.
     */
    protected boolean dismissNightModePopup() {
        if (nightModePopup != null && nightModePopup.isShowing()) {
            nightModePopup.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compared in the item click handler against each item's icon resource, so a subclass returns
     * the drawable id of its own entry, and clicking that entry then does nothing.
     */
    protected abstract int getSelectedItemId();

    /**
     * Called on a background thread from onResume, because it reads card counts and preferences.
     * Each item is identified later by its icon resource, so two items must not share an icon
     * unless they open the same screen.
     */
    protected List<MenuItem2> buildDrawerItems() {
        List<MenuItem2> mis = new ArrayList<>();
        // badge text for the Leitner entry: the first three box counts
        long[] stats = AnkiCardRouter.getCardCounts(null, null);
        String text = "";
        for (int i = 0; i < 3; i++) {
            text += "  " + AppUtils.formatCompactCount(stats[i]);
        }
        text = text.trim();
        mis.add(new MenuItem2(getString(R.string.my_library), R.drawable.ic_my_library_books_grey_white, null, false));
        mis.add(new MenuItem2(getString(R.string.leitner_boxes), R.drawable.ic_send_leitner_grey_white, text, false));
        mis.add(new MenuItem2(getString(R.string.podcast_player), R.drawable.ic_my_library_music_grey_white, null, false));
        mis.add(new MenuItem2(getString(R.string.search_word_in_dic), R.drawable.ic_search_grey_white, null, false));

        // The server backup entry is left out of Google Play builds.
        if (!AppUtils.isGooglePlayBuild()) {
            mis.add(new MenuItem2(getString(R.string.backup_on_server_files), R.drawable.ic_cloud_grey_white, null, false));
        }
        // Both purchase entries share one icon, so either opens InAppActivity; only the label
        // changes when purchase credit is pending.
        if (AppUtils.hasPendingPurchaseCredit()) {
            mis.add(new MenuItem2(getString(R.string.purchase_off_price_now), R.drawable.ic_shopping_cart_grey_white, null, false));
        } else {
            mis.add(new MenuItem2(getString(R.string.purchase_and_activation), R.drawable.ic_shopping_cart_grey_white, null, false));
        }
        // Separator row: its null title makes the click handler ignore it.
        mis.add(new MenuItem2(null, -1, null, true));
        mis.add(new MenuItem2(getString(R.string.settings), R.drawable.ic_settings_grey, null, true));
        // When "p123" is unset the default is the current time, so the privacy policy entry shows.
        // Selecting it stores the current time under "p123", so the entry stays for one day after
        // the last visit and then disappears.
        if (AppUtils.millisSince(UserPrefs.getLongPrefOr("p123", System.currentTimeMillis())) < DateUtils.DAY_IN_MILLIS)
            mis.add(new MenuItem2(getString(R.string.privacy_policy), R.drawable.ic_verified_user_grey, null, true));
        // The how-to-use entry shows only during the first day after first launch.
        if (AppUtils.millisSinceFirstLaunch() < DateUtils.DAY_IN_MILLIS)
            mis.add(new MenuItem2(getString(R.string.how_to_use), R.drawable.ic_help_grey, null, true));
        mis.add(new MenuItem2(getString(R.string.about), R.drawable.ic_about, null, true));
        return mis;
    }


    /**
     * Two-state toggle used before Android Q: only MODE_NIGHT_NO switches to on; any other stored
     * mode, including follow-system, switches to off.
     */
    private void toggleNightMode(View anchor) {
        getWindow().setWindowAnimations(R.style.anim_fade_animation);
        if (UserPrefs.getStoredMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            UserPrefs.setStoredMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            UserPrefs.setStoredMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    protected boolean hasOpenMenuButton() {
        return false;
    }

    /**
     * Must run after setContentView because it looks up views by id; btnOpenMenu, btnMore and
     * linMenuContainer must exist in the layout, while sliding_tabs is optional.
     */
    protected void setupDrawer() {
        if (!(this instanceof DashboardActivityClassic)) {
            findViewById(R.id.linMenuContainer).setBackgroundColor(getResources().getColor(R.color.bg_menu));
        }
        if (findViewById(R.id.sliding_tabs) != null) {
            findViewById(R.id.sliding_tabs).setBackgroundColor(getResources().getColor(R.color.bg_menu));
        }
        // Any drawer movement closes both popups so they do not float over the sliding drawer.
        drawerHelper = new DrawerHelper(this, R.id.drawer, new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                dismissNightModePopup();
                if (menuPopup != null)
                    menuPopup.dismiss();
                super.onDrawerSlide(drawerView, slideOffset);
            }

        });
        // Without a menu button the drawer is locked, and no list, header or click handling is set
        // up.
        if (hasOpenMenuButton()) {
            findViewById(R.id.btnOpenMenu).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opening the menu stores "false" under PREFS_HINT_DRAWER_DASHBOARD.
                    UserPrefs.setPref("PREFS_HINT_DRAWER_DASHBOARD", "false");
                    drawerHelper.toggleDrawer();
                    onMenuOpened();
                }

            });
            drawerList = (ListView) findViewById(R.id.listDrawer);
            findViewById(R.id.btnOpenMenu).setVisibility(View.VISIBLE);

            // The list is passed as parent only for layout params, so the header is not attached
            // here; addHeaderView inserts it at position 0.
            drawerHeader = getLayoutInflater().inflate(R.layout.merge_drawer_header_about_and_dashboard, drawerList, false);
            drawerList.addHeaderView(drawerHeader);
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The header row yields no item and separators have a null title, so both fall
                    // through without closing the drawer.
                    final MenuItem2 item = (MenuItem2) parent.getItemAtPosition(position);
                    if (item != null && item.title != null) {
                        // Navigation waits until the drawer has closed.
                        drawerHelper.closeDrawerThen(new Runnable() {
                            @Override
                            public void run() {
                                // Clicking the entry of the current screen does nothing.
                                if (item.iconRes != getSelectedItemId()) {
                                    if (item.title != null) {
                                        Intent myIntent = null;

                                        // Dispatch is by icon resource; an icon with no case here
                                        // starts nothing.
                                        switch (item.iconRes) {
                                            case R.drawable.ic_my_library_books_grey_white:
                                                myIntent = new Intent(BaseDrawerActivity.this, MyLibraryBooksLeveledActivity.class);
                                                break;
                                            case R.drawable.ic_my_library_music_grey_white:
                                                myIntent = new Intent(BaseDrawerActivity.this, PodcastModeActivity.class);
                                                break;
                                            case R.drawable.ic_settings_grey:
                                                myIntent = new Intent(BaseDrawerActivity.this, SettingsActivity.class);
                                                break;
                                            case R.drawable.ic_shopping_cart_grey_white:
                                                myIntent = new Intent(BaseDrawerActivity.this, InAppActivity.class);
                                                break;
                                            case R.drawable.ic_help_grey:
                                                myIntent = new Intent(BaseDrawerActivity.this, AboutFragmentActivity.class);
                                                myIntent.putExtra("startPage", "how_to_use.html");
                                                break;
                                            case R.drawable.ic_about:
                                                myIntent = new Intent(BaseDrawerActivity.this, AboutFragmentActivity.class);
                                                break;
                                            case R.drawable.ic_verified_user_grey:
                                                myIntent = new Intent(BaseDrawerActivity.this, AboutFragmentActivity.class);
                                                myIntent.putExtra("startPage", "privacy_policy.html");
                                                // Records the visit time that buildDrawerItems
                                                // compares against to keep the privacy entry listed
                                                // for a day.
                                                UserPrefs.setPref("p123", String.valueOf(System.currentTimeMillis()));
                                                break;
                                            case R.drawable.ic_send_leitner_grey_white:
                                                myIntent = new Intent(BaseDrawerActivity.this, AnkiFacadeActivity.class);
                                                break;
                                            case R.drawable.ic_search_grey_white:
                                                // Without any dictionary a dialog is shown instead,
                                                // and myIntent stays null, so nothing starts.
                                                if (!DicServiceFacade.getInstance().hasAnyDic(true)) {
                                                    DialogHelper.showNoDicFound(BaseDrawerActivity.this);
                                                } else
                                                    myIntent = new Intent(BaseDrawerActivity.this, SearchWordActivity.class);
                                                break;
                                            case R.drawable.ic_cloud_grey_white:
                                                myIntent = new Intent(BaseDrawerActivity.this, UserDataServerActivity.class);
                                                break;
                                        }
                                        if (myIntent != null) {

                                            // REORDER_TO_FRONT brings an existing instance of the
                                            // target forward instead of stacking another copy.
                                            myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(myIntent);
                                        }
                                    }
                                }

                            }

                        });
                    }
                }

            });
        } else {
            findViewById(R.id.btnOpenMenu).setVisibility(View.GONE);
            drawerHelper.lockDrawer();
        }
        findViewById(R.id.btnMore).setVisibility(View.GONE);
    }

    protected void onMenuOpened() {
    }

    /**
     * May be called from any thread. isFinishing is checked both before posting and inside the
     * runnable, because the activity can start finishing in between.
     */
    protected void setupBonusHint() {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                TextView textHint = (TextView) findViewById(R.id.textBonusDataHint);
                if (textHint != null) {
                    AppUtils.showFreeUntil(BaseDrawerActivity.this, textHint);
                    // Tapping the hint reaches the textBonusDataHint case in onClick.
                    textHint.setOnClickListener(BaseDrawerActivity.this);
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back first closes the menu popup, then the drawer; only when neither was open does the
        // screen stop an idle download service and leave.
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
            return;
        }
        if (drawerHelper != null && drawerHelper.closeDrawerIfOpen()) {
            return;
        }
        BookDownloadService.stopServiceIfIdle(this);
        // From Android 12, default back handling moves a root activity's task to the back instead
        // of finishing it; calling finish directly destroys the activity on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            finish();
        else
            super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnToggleNightMode:
                toggleNightMode(v);
                break;
            case R.id.btnToggleNightModeV29:
                showNightModeMenu(v);
                break;
            case R.id.linUserAcountInDrawer:
                startActivity(new Intent(this, UserDataServerActivity.class));
                break;
            case R.id.btnGotoPurchase:
                startActivity(new Intent(this, InAppActivity.class));
                break;
            case R.id.textBonusDataHint:
                // Index 1 of the pair must hold epoch milliseconds; a missing or non-numeric entry
                // throws, is caught below, and the tap then shows nothing.
                String[] prefs = UserPrefs.getSplitPrefPair();

                String period;
                String bonusMobile;
                try {
                    period = AppUtils.formatTimeOfDay(Long.parseLong(prefs[1]), false);
                    bonusMobile = AppUtils.formatPersianDate(Long.parseLong(prefs[1]), false);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
                String hint = getString(R.string.bonus_data_is_active_till_) + " " + period + " " + getString(R.string.hour) + " " + bonusMobile + " " + getString(R.string._activated_for_you);
                // The message adds the off-price line when purchase credit is pending. The cancel
                // listener passed here opens the purchase screen.
                DialogHelper.showConfirmDialog(this, null, AppUtils.hasPendingPurchaseCredit() ? (hint + "\n\n" + getString(R.string.you_can_activate_now_off_price)) : (hint + "\n\n" + getString(R.string.you_can_activate_now)), getString(R.string.close), getString(R.string.purchase), null, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        startActivity(new Intent(BaseDrawerActivity.this, InAppActivity.class));
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Closing is delayed by 400 ms and skipped when finishing; the no-argument Handler binds
        // to the calling thread's looper, here the main thread.
        if (!isFinishing() && drawerHelper != null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerHelper.closeDrawerIfOpen();
                }
            }, 400);
        if (menuPopup != null)
            menuPopup.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A locked or not-yet-set-up drawer skips the whole refresh.
            if (drawerHelper != null && !drawerHelper.isDrawerLocked()) {
                updateDrawerHeader(drawerHeader);
                // When the catalog schema is not current, the header is still updated, but the
                // bonus hint and the items are not rebuilt.
                if (!CatalogDatabaseHelper.isSchemaCurrent(this))
                    return;
                setupBonusHint();
                // Items are built off the UI thread; the lock serializes overlapping builds from
                // quick repeated resumes, while the list itself is changed only on the UI thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (drawerItems) {
                            final List<MenuItem2> mis = buildDrawerItems();
                            // No UI update is made once the activity is finishing.
                            if (!isFinishing())
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        drawerItems.clear();
                                        drawerItems.addAll(mis);
                                        if (drawerAdapter == null) {
                                            BaseDrawerActivity.this.drawerAdapter = new DrawerMenuAdapter(BaseDrawerActivity.this, drawerItems, false);
                                            drawerList.setAdapter(BaseDrawerActivity.this.drawerAdapter);
                                        } else {
                                            drawerAdapter.notifyDataSetChanged();
                                        }
                                    }

                                });
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            // Only exceptions thrown on this thread are caught and reported through
            // SyncClient.reportException; the background builder runs outside this try.
            e.printStackTrace();
            SyncClient.reportException(new ImpException3("onresume while settting drawer adapter in basedraweractivity", e));
        }
    }

    protected boolean hasNightModeToggle() {
        return false;
    }


    /**
     * Acts only on an unlocked drawer, which also means drawerHeader was inflated. Both night-mode
     * buttons are hidden first, and then at most one is shown, chosen by Android version.
     */
    protected void updateDrawerHeader(final View drawerHeader) {
        if (!drawerHelper.isDrawerLocked()
        ) {
            TextView textName = (TextView) drawerHeader.findViewById(R.id.textName);
            TextView textVersionNumber = ((TextView) drawerHeader.findViewById(R.id.textVersion));
            textName.setText(getString(R.string.app_name_fa));
            textVersionNumber.setText(AppUtils.getAppVersionLabel(this));
            ImageView nightModeButton = (ImageView) drawerHeader.findViewById(R.id.btnToggleNightMode);
            ImageView nightModeButtonV29 = (ImageView) drawerHeader.findViewById(R.id.btnToggleNightModeV29);
            nightModeButton.setVisibility(View.GONE);
            nightModeButtonV29.setVisibility(View.GONE);
            if (hasNightModeToggle()) {
                // Android Q and later get the three-way menu with follow-system; older versions
                // get the simple toggle.
                if (AppUtils.isAndroidQOrLater()) {
                    nightModeButtonV29.setVisibility(View.VISIBLE);
                    nightModeButtonV29.setOnClickListener(this);
                    applyNightModeIcon(nightModeButtonV29);
                } else {
                    nightModeButton.setVisibility(View.VISIBLE);
                    nightModeButton.setOnClickListener(this);
                }
            }
        }
    }

    private void applyNightModeIcon(ImageView icon) {
        icon.setImageResource(AppUtils.getNightModeIcon(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
