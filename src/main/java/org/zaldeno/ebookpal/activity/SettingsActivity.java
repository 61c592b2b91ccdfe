/*
 * Shows the reader's settings screen and writes each choice straight into UserPrefs. Checkboxes
 * store "true"/"false" strings when toggled. Spinners get their adapter once and are re-synced
 * from the stored pref through short handler posts. List choices go through the managed-dialog
 * path (showDialog, onCreateDialog, onPrepareDialog), which stores the picked value and then
 * refreshes the matching label. settingsChanged records changes to font, text size, line spacing
 * and two-column mode, and onBackPressed turns it into RESULT_OK. Cache size is read and cleared
 * on background threads, with UI updates posted back. An optional "highlight" extra names a view
 * to tint and scroll to once the window has focus.
 */
package org.zaldeno.ebookpal.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.spinner.ItemArrayAdapter;
import app.spinner.TintedSpinnerAdapter;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.StreakStore;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

public class SettingsActivity extends BaseActivity {

    /**
     * Ids passed to showDialog and compared in onCreateDialog and onPrepareDialog; only their
     * distinctness matters inside this class, and they are a separate namespace from the request
     * code 23 used with DicListActivity.
     */
    private static final int DIALOG_FONT = 14;
    private static final int DIALOG_PANEL_POSITION = 16;
    private static final int DIALOG_TRANSLATION_STYLE = 22;
    private static final int DIALOG_AUTO_PRONOUNCE = 26;
    private static final int DIALOG_PLAYER_JUMP_AMOUNT = 27;


    /**
     * Set by the two-column toggle, a font pick, a non-zero text size step and a line spacing
     * change; onBackPressed reads it to decide whether to return RESULT_OK.
     */
    private boolean settingsChanged = false;
    private boolean fontChanged;

    private CheckBox confirmExitCheck;
    private TextView fontView;
    private View decFontButton;
    private TextView panelPositionView;
    private View incFontButton;
    private View incSpacingButton;
    private View decSpacingButton;
    private TextView translationStyleView;
    private CheckBox animateCheck;
    private TextView lineSpacingView;
    private CheckBox freeOrientationCheck;
    private CheckBox copyOnSelectionCheck;
    private Button cacheButton;
    private Button pronounceButton;
    private Button playerJumpButton;
    private TextView dicsView;

    private CheckBox nakedListCheck;

    private TextView highlightHint;
    private Spinner highlightSpinner;
    private TextView audioStorageHint;
    private Spinner audioStorageSpinner;

    private CheckBox openLastBookCheck;
    private Spinner streakPolicySpinner;

    private Spinner masterModeSpinner;
    private CheckBox showOxfordCheck;
    private CheckBox googleTranslateCheck;

    private CheckBox twoColumnCheck;
    /**
     * Created in onCreate on the main thread, so its posts run on the UI thread; used for the 10
     * ms spinner re-syncs and the highlight scroll.
     */
    private Handler handler;


    /**
     * Reads cache sizes off the main thread, then on the UI thread shows the size on cacheButton
     * and binds the clear-cache confirmation to it. After clearing, it calls itself again, which
     * re-reads the size and re-binds the same listener.
     */
    private void loadCacheUsage() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Only the second entry of the array from getCacheSizes is shown; it is formatted
                // before switching threads, so the UI runnable only sets text.
                final String cacheSize = AppUtils.formatFileSize(SyncClient.getCacheSizes()[1], false);
                // Skips the UI post if the activity is already closing, so the button is not
                // touched after finish.
                if (isFinishing())
                    return;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        cacheButton.setText(cacheSize);
                        // The click handler is attached only after the first size read completes,
                        // so until then this method has bound nothing to the button.
                        cacheButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String msg = getString(R.string.ask_clear_cache_1) + " " + getString(R.string.ask_clear_cache_2);
                                DialogHelper.showConfirmDialog(SettingsActivity.this, null, msg, getString(R.string.delete_files), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // The deletions run on a new thread because they touch the
                                        // file system; the toast and the label refresh are posted
                                        // back only if the activity is still alive.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Thumbnails under the preferred-external thumbs
                                                // directory are cleared first, then the SyncClient
                                                // caches, both on this background thread.
                                                FileStorage.deleteOlderFiles(new File(FileStorage.getThumbsDirPreferExternal(SettingsActivity.this)), Long.MAX_VALUE, Long.MAX_VALUE);
                                                SyncClient.clearCaches();
                                                if (isFinishing())
                                                    return;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Calling loadCacheUsage again re-measures, so the
                                                        // button shows the post-clear size rather than a
                                                        // computed guess.
                                                        loadCacheUsage();
                                                        Toast.makeText(SettingsActivity.this, getString(R.string.cleared_cache), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }).start();

                                    }
                                }, null);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Maps the stored accent pref to a label: "2" gives UK English, "1" gives US English, and any
     * other value, including "0", gives disabled. These are the same three strings the
     * auto-pronounce dialog writes.
     */
    private void updatePronounceLabel() {
        if (UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("2")) {
            pronounceButton.setText(R.string.uk_en);
        } else if (UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("1")) {
            pronounceButton.setText(R.string.us_en);
        } else
            pronounceButton.setText(R.string.disabled);

    }

    /**
     * Builds the active-dictionary label by joining names with "+". Google counts only when it is
     * enabled and installed. Full Oxford takes precedence over Oxford light, and the light entry
     * is checked only for enabled. For example, with Google active and full Oxford not installed
     * but light enabled, the result is the Google name, then "+", then the light name.
     */
    private void updateDicsLabel() {
        DicServiceFacade.Dic gDic = DicServiceFacade.getInstance().getGoogleDic();
        DicServiceFacade.Dic oDic = DicServiceFacade.getInstance().getOxfordDic();
        DicServiceFacade.Dic olDic = DicServiceFacade.getInstance().getOxfordLightDic();
        String activeDic = "";
        if (gDic.enabled && gDic.installed)
            activeDic = activeDic + getString(R.string.google_dic);
        if (oDic.installed && oDic.enabled) {
            if (activeDic.length() > 0)
                activeDic = activeDic + "+";
            activeDic = activeDic + getString(R.string.oxford_dic);
        } else if (olDic.enabled) {
            if (activeDic.length() > 0)
                activeDic = activeDic + "+";
            activeDic = activeDic + getString(R.string.oxford_dic_light);
        }
        // If nothing matched, the string stays empty and the no-active-dictionary text is shown
        // instead.
        activeDic = activeDic.trim();
        if (activeDic.length() == 0)
            dicsView.setText(R.string.no_active_dic);
        else
            dicsView.setText(activeDic);

    }

    /**
     * Creates the adapter and listener only on the first call; later calls, including the one from
     * the listener itself, skip straight to re-selecting the stored style and refreshing the hint.
     */
    private void setupHighlightSpinner() {
        //setup spinner
        if (highlightSpinner.getAdapter() == null) {
            highlightSpinner.setAdapter(new HighlightStyleAdapter(this));
            highlightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // SpinnerItem.value is held as an Object, so the cast assumes
                    // HighlightStyleAdapter supplies String values here.
                    UserPrefs.setPref("HIGHLIGHT_LEITNER_STYLE", (String) ((SpinnerItem) adapterView.getItemAtPosition(i)).value);
                    // Re-entering does not rebuild anything because the adapter is now set; it
                    // only queues the selection and hint sync for the new pref.
                    setupHighlightSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        //select the stored style
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int selected = 0;
                String hint = "";
                String highlightPref = UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE");
                // "0" selects row 0 with the foreground hint, "1" selects row 1 with the
                // background hint, and any other value selects row 2 with the disabled hint. For
                // example, "1" shows the background text plus the line about learned words, joined
                // by a newline.
                switch (highlightPref) {
                    case "0":
                        selected = 0;
                        hint = getString(R.string.hint_highlight_style_foreground) + "\n" + getString(R.string.hint_highlight_style_not_applied_to_learned);
                        break;
                    case "1":
                        selected = 1;
                        hint = getString(R.string.hint_highlight_style_background) + "\n" + getString(R.string.hint_highlight_style_not_applied_to_learned);
                        break;
                    default:
                        selected = 2;
                        hint = getString(R.string.hint_highlight_style_disabled);
                        break;
                }
                highlightSpinner.setSelection(selected);
                highlightHint.setText(hint);
            }
        }, 10);

    }

    /**
     * Shows the stored "p35" value followed by a space and the localized seconds word, so a stored
     * 10 reads as 10 plus that word.
     */
    private void updateJumpAmountLabel() {
        String seconds = UserPrefs.getPref("p35");
        playerJumpButton.setText(seconds + " " + getString(R.string.second));

    }

    private void updateLineSpacingLabel() {
        int spacing = UserPrefs.getLineSpacingPref();
        lineSpacingView.setText(String.valueOf(spacing));

    }

    /**
     * On first call builds the hint text with an icon and creates the two-row spinner. Row 0
     * stores false (dual mode) and row 1 stores true (triple mode) as the "p83" string. Each call
     * then posts a selection sync from the boolean pref.
     */
    private void setupMasterModeSpinner() {
        //setup hintText
        if (masterModeSpinner.getAdapter() == null) {
            String part1 = getString(R.string.master_en_fa_display_mode_desc_1);
            String part2 = " " + getString(R.string.master_en_fa_display_mode_desc_2) + " ";
            String part3 = getString(R.string.master_en_fa_display_mode_desc_3);
            String fullText = part1 + part2 + part3;
            SpannableStringBuilder sb = new SpannableStringBuilder(fullText);
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_translate_grey_white);
            // The span starts just after part2's leading space and ends just before its trailing
            // space, so the icon replaces only the middle text. For example, part1 of length 10
            // and part2 " X " of length 3 give the span [11, 12), which covers X.
            sb.setSpan(imageSpan, part1.length() + 1, part1.length() + part2.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView textHint = (TextView) findViewById(R.id.textHintEnFaTextMasterMode);
            textHint.setText(sb, TextView.BufferType.SPANNABLE);
            //setup spinner
            List<SpinnerItem> items = new ArrayList<SpinnerItem>();
            items.add(new SpinnerItem(false, getString(R.string.master_text_display_mode_dual_mode)));
            items.add(new SpinnerItem(true, getString(R.string.master_text_display_mode_tripple_mode)));
            masterModeSpinner.setAdapter(new TintedSpinnerAdapter(this, items.toArray(new SpinnerItem[0]), getResources().getColor(R.color.colored)));
            masterModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The stored value is the Boolean from the SpinnerItem, turned into "true" or
                    // "false" by String.valueOf.
                    boolean value = ((Boolean) ((SpinnerItem) adapterView.getItemAtPosition(i)).value).booleanValue();
                    UserPrefs.setPref("p83", String.valueOf(value));
                    setupMasterModeSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        //select default
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = 0;
                // true selects row 1 (triple) and false keeps row 0 (dual), mirroring the item
                // order built above.
                boolean value = UserPrefs.getBoolPrefRaw("p83");
                if (value == true)
                    position = 1;
                masterModeSpinner.setSelection(position);
            }
        }, 10);
    }

    /**
     * "1" means left, "2" means right and "3" means bottom. Any other value leaves the label text
     * as it was, since no branch matches.
     */
    private void updatePanelPositionLabel() {
        String position = UserPrefs.getPref("PREFS_TRANSLATION_PANEL_POSTION_IN_LANDSCAPE");
        if (position.equals("1"))
            panelPositionView.setText(R.string.left_of_page);
        else if (position.equals("2"))
            panelPositionView.setText(R.string.right_of_page);
        else if (position.equals("3"))
            panelPositionView.setText(R.string.bottom_of_page);
    }

    /**
     * Builds one spinner row per audio directory from FileStorage, storing the chosen directory's
     * absolute path. The post-setup sync selects the row whose path equals the "p61" pref, which
     * falls back to FileStorage.getAudioDir().
     */
    private void setupAudioStorageSpinner() {

        // create if needed
        if (audioStorageSpinner.getAdapter() == null) {
            List<File> dirs = FileStorage.getAudioDirs(this);
            List<SpinnerItem> items = new ArrayList<SpinnerItem>();
            int i = 0;
            for (File dir : dirs) {

                // Row 0 is titled external storage, row 1 memory card, and later rows get their
                // index appended. For example, i = 2 gives the memory card text followed by " 2",
                // and i = 3 gives " 3".
                String title = i == 0 ? getString(R.string.external_storage)
                        : getString(R.string.memory_card) + ((i > 1) ? " " + i : "");
                items.add(new SpinnerItem(dir, title));
                i++;
            }
            audioStorageSpinner.setAdapter(new TintedSpinnerAdapter(this, items.toArray(new SpinnerItem[0]), getResources().getColor(R.color.colored)));

            audioStorageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The preferred path is written through FileStorage rather than directly to
                    // UserPrefs; the re-sync below then reads it back from "p61".
                    FileStorage.setPreferredAudioDir(((File) ((SpinnerItem) adapterView.getItemAtPosition(i)).value).getAbsolutePath());
                    setupAudioStorageSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        // select preferred
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String pref = UserPrefs.getPrefOrDefault("p61", FileStorage.getAudioDir());
                String notificaton = getString(R.string.warn_removable_audio_storage);
                ItemArrayAdapter adapter = (ItemArrayAdapter) audioStorageSpinner.getAdapter();
                // Row 0 is selected first, so a stored path that matches no listed directory
                // leaves the first directory shown.
                audioStorageSpinner.setSelection(0);
                for (int i = 0; i < adapter.getCount(); i++) {

                    // Paths are compared as exact strings from getAbsolutePath, so a differently
                    // written path for the same folder does not match.
                    if (pref.equals(((File) ((SpinnerItem) adapter.getItem(i)).value).getAbsolutePath())) {
                        audioStorageSpinner.setSelection(i);
                        break;
                    }
                }

                if (notificaton != null) {
                    audioStorageHint.setVisibility(View.VISIBLE);
                    audioStorageHint.setText(notificaton);
                } else {
                    audioStorageHint.setVisibility(View.GONE);
                }
            }
        }, 10);
    }

    /**
     * Offers three streak policies stored as the int pref "p78" (VALUE_ONE, VALUE_TWO,
     * VALUE_THREE, in row order). Each change also asks StreakStore to recompute the streak.
     */
    private void setupStreakPolicySpinner() {
        // create if needed
        if (streakPolicySpinner.getAdapter() == null) {
            List<SpinnerItem> items = new ArrayList<SpinnerItem>();
            items.add(new SpinnerItem(UserPrefs.VALUE_ONE, getString(R.string.streak_policy_lite)));
            items.add(new SpinnerItem(UserPrefs.VALUE_TWO, getString(R.string.streak_policy_normal)));
            items.add(new SpinnerItem(UserPrefs.VALUE_THREE, getString(R.string.streak_policy_hard)));
            streakPolicySpinner.setAdapter(new TintedSpinnerAdapter(this, items.toArray(new SpinnerItem[0]), getResources().getColor(R.color.colored)));

            streakPolicySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The Integer value is unboxed into setIntPref; the three values come from the
                    // UserPrefs constants added above.
                    UserPrefs.setIntPref("p78", (Integer) ((SpinnerItem) adapterView.getItemAtPosition(i)).value);
                    setupStreakPolicySpinner();
                    // The refresh runs after the new pref is stored, so the recomputation sees the
                    // chosen policy.
                    StreakStore.refreshStreak(SettingsActivity.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        // select preferred
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int pref = UserPrefs.getIntPref("p78");

                // Row 0 is the fallback, so a stored int that matches none of the three constants
                // shows the first policy.
                streakPolicySpinner.setSelection(0);
                if (pref == UserPrefs.VALUE_ONE)
                    streakPolicySpinner.setSelection(0);
                else if (pref == UserPrefs.VALUE_TWO)
                    streakPolicySpinner.setSelection(1);
                else if (pref == UserPrefs.VALUE_THREE)
                    streakPolicySpinner.setSelection(2);

            }
        }, 10);
    }


    /**
     * Only the classic pager style shows the panel position row; every other stored value is
     * labelled modern and hides that row.
     */
    private void updateTranslationStyleLabel() {
        String style = UserPrefs.getPref("PREFS_TRANSLATION_PANEL_STYLE2");
        if (style.equals("TRANSLATION_PANEL_STYLE_CLASSIC_PAGER")) {
            translationStyleView.setText(R.string.trasnlation_panel_style_classic);
            findViewById(R.id.linPanelPosition).setVisibility(View.VISIBLE);
        } else {
            translationStyleView.setText(R.string.trasnlation_panel_style_moern);
            findViewById(R.id.linPanelPosition).setVisibility(View.GONE);
        }
    }

    /**
     * Request code 23 is used for DicListActivity, both from the dictionaries button and from the
     * Oxford error dialog. The label is refreshed whatever resultCode comes back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23) {
            updateDicsLabel();
        }
    }

    /**
     * When a layout-affecting setting changed, the screen finishes with RESULT_OK so a caller that
     * used startActivityForResult can react. Otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (settingsChanged) {
            setResult(RESULT_OK);
            finish();
        } else
            super.onBackPressed();
    }


    /**
     * Finds all views first, because the spinner setups and the label updates below read these
     * fields. Then, for each checkbox, it wires a listener and restores the stored state.
     */
    @Override
    public void onCreate(Bundle instance) {

        super.onCreate(instance);
        // Must be created before the setup calls below, because each of them posts through
        // handler.
        handler = new Handler();
        setContentView(R.layout.settings_activity);
        findViewById(R.id.linTitleMenu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.settings));

        showOxfordCheck = (CheckBox) findViewById(R.id.checkShowOxfordForCustomAnkiCards);
        twoColumnCheck = (CheckBox) findViewById(R.id.checkTwoColumn);
        copyOnSelectionCheck = (CheckBox) findViewById(R.id.checkCopyOnSelcetion);
        confirmExitCheck = (CheckBox) findViewById(R.id.checkConfirmExit);
        animateCheck = (CheckBox) findViewById(R.id.checkAnimate);
        freeOrientationCheck = (CheckBox) findViewById(R.id.checkFreeOrientation);
        nakedListCheck = (CheckBox) findViewById(R.id.checkNakedList);
        openLastBookCheck = (CheckBox) findViewById(R.id.checkDirectlyOpenLastBook);
        googleTranslateCheck = (CheckBox) findViewById(R.id.checkOnlineGoogleTranslate);

        fontView = (TextView) findViewById(R.id.btnFont);
        dicsView = (TextView) findViewById(R.id.btnDics);
        incFontButton = findViewById(R.id.btnIncFont);
        decFontButton = findViewById(R.id.btnDecFont);
        incSpacingButton = findViewById(R.id.btnIncSpacing);
        playerJumpButton = (Button) findViewById(R.id.btnPlayerJumpAmount);
        pronounceButton = (Button) findViewById(R.id.btnAutoPronounceAccent);
        decSpacingButton = findViewById(R.id.btnDecSpacing);
        cacheButton = (Button) findViewById(R.id.btnCacheUsage);
        TextView panelPositionText = (TextView) findViewById(R.id.textPanelPosition);
        panelPositionView = (TextView) findViewById(R.id.btnPanelPosition);
        lineSpacingView = (TextView) findViewById(R.id.btnLineSpacing);
        translationStyleView = (TextView) findViewById(R.id.btnTrasnlationStyle);
        highlightHint = (TextView) findViewById(R.id.textHintHighlight);
        highlightSpinner = (Spinner) findViewById(R.id.spinnerHighlight);
        audioStorageSpinner = (Spinner) findViewById(R.id.spinnerStoragesForAudio);
        masterModeSpinner = (Spinner) findViewById(R.id.spinnerEnFaTextMasterMode);
        streakPolicySpinner = (Spinner) findViewById(R.id.spinnerStreakPolicy);
        audioStorageHint = (TextView) findViewById(R.id.textHintStoragesForAudio);
        // Each of these builds its adapter now and queues a 10 ms selection sync from the stored
        // prefs.
        setupHighlightSpinner();
        setupAudioStorageSpinner();
        setupStreakPolicySpinner();
        setupMasterModeSpinner();


        // The listener is attached before setChecked below, so restoring a stored true fires it
        // once on create. That writes the same pref again and may show the Oxford error dialog
        // immediately.
        showOxfordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The pref is stored even if Oxford is unusable; the dialog only offers to open
                // the dictionary list, whose return refreshes the label through request code 23.
                UserPrefs.setPref("PREFS_SHOW_OXFORD_FOR_ANKI_CUSTOM_MEANING", String.valueOf(isChecked));
                DicServiceFacade.Dic oDic = DicServiceFacade.getInstance().getOxfordDic();
                if (isChecked) {
                    //check whether oxford dic is installed and enabled
                    String error = null;
                    // Not installed is reported before not enabled, so a dictionary that is
                    // neither installed nor enabled shows only the not-installed message.
                    if (!oDic.installed)
                        error = getString(R.string.oxford_not_installed);
                    else if (!oDic.enabled)
                        error = getString(R.string.oxford_not_enabled);
                    if (error != null)
                        DialogHelper.showConfirmDialog(SettingsActivity.this, getString(R.string.error), error, getString(R.string.dics), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Intent intent = new Intent(SettingsActivity.this, DicListActivity.class);
                                startActivityForResult(intent, 23);
                            }
                        }, null);
                }
            }
        });
        String oxfordPref = UserPrefs.getPref("PREFS_SHOW_OXFORD_FOR_ANKI_CUSTOM_MEANING");
        showOxfordCheck.setChecked(oxfordPref.equals("true"));

        confirmExitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPrefs.setPref("CONFIRM_EXIT", String.valueOf(isChecked));
            }
        });
        String prefs = UserPrefs.getPref("CONFIRM_EXIT");
        confirmExitCheck.setChecked(prefs.equals("true"));

        // Attached before setChecked, so restoring a stored true fires this once and sets
        // settingsChanged on create.
        twoColumnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPrefs.setPref("PREFS_TWO_COL", String.valueOf(isChecked));
                settingsChanged = true;
            }
        });
        String pref = UserPrefs.getPref("PREFS_TWO_COL");
        twoColumnCheck.setChecked(pref.equals("true"));
        // The two-column row is hidden, but its state is still restored and its listener still
        // bound.
        findViewById(R.id.linTwoColumn).setVisibility(View.GONE);

        animateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPrefs.setPref("PREFS_ANIMATE_T_PANEL", String.valueOf(isChecked));
            }
        });
        String aPref = UserPrefs.getPref("PREFS_ANIMATE_T_PANEL");
        animateCheck.setChecked(aPref.equals("true"));

        copyOnSelectionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    UserPrefs.setPref("PREFS_COPY_ON_SELECTION", "true");
                else
                    UserPrefs.setPref("PREFS_COPY_ON_SELECTION", "false");

            }
        });
        String cosPref = UserPrefs.getPref("PREFS_COPY_ON_SELECTION");
        copyOnSelectionCheck.setChecked(cosPref.equals("true"));

        // For these two checkboxes the state is set before the listener is attached, so restoring
        // them writes nothing.
        String oplPref = UserPrefs.getPref("PREFS_DIRECTLY_OPEN_LAST_BOOK");
        openLastBookCheck.setChecked(oplPref.equals("true"));
        openLastBookCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    UserPrefs.setPref("PREFS_DIRECTLY_OPEN_LAST_BOOK", "true");
                else
                    UserPrefs.setPref("PREFS_DIRECTLY_OPEN_LAST_BOOK", "false");

            }
        });
        String gtPref = UserPrefs.getPref("PREFS_ONLINE_GOOGLE_TRNALSATE_ENABLED");
        googleTranslateCheck.setChecked(gtPref.equals("true"));
        googleTranslateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    UserPrefs.setPref("PREFS_ONLINE_GOOGLE_TRNALSATE_ENABLED", "true");
                else
                    UserPrefs.setPref("PREFS_ONLINE_GOOGLE_TRNALSATE_ENABLED", "false");

            }
        });

        freeOrientationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    UserPrefs.setPref("PREFS_FREE_ORIENTATION", "true");
                else
                    UserPrefs.setPref("PREFS_FREE_ORIENTATION", "false");
            }
        });
        String frPref = UserPrefs.getPref("PREFS_FREE_ORIENTATION");
        freeOrientationCheck.setChecked(frPref.equals("true"));

        nakedListCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    UserPrefs.setPref("PREFS_NAKED_LIST", "true");
                else
                    UserPrefs.setPref("PREFS_NAKED_LIST", "false");
            }
        });
        String nlPref = UserPrefs.getPref("PREFS_NAKED_LIST");
        nakedListCheck.setChecked(nlPref.equals("true"));

        fontView.setTypeface(UserPrefs.getCurrentTypeface(false));
        // A zero delta does not mark settingsChanged; it still writes the clamped size back and
        // applies it to the font preview.
        changeTextSize(0); //clamp the stored text size to the allowed range
        String fontFamily = UserPrefs.getCurrentFontFamily();
        fontView.setText(fontFamily);
        fontView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The managed-dialog path calls onCreateDialog once per id and onPrepareDialog
                // before every show.
                showDialog(DIALOG_FONT);
                fontChanged = true;
            }
        });

        incFontButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Text size moves in steps of 2 and is clamped by changeTextSize; each non-zero
                // step marks settingsChanged.
                changeTextSize(2);
            }
        });

        decFontButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeTextSize(-2);
            }
        });

        panelPositionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_PANEL_POSITION);
            }
        });

        pronounceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_AUTO_PRONOUNCE);
            }
        });
        playerJumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_PLAYER_JUMP_AMOUNT);
            }
        });


        updatePanelPositionLabel();
        updateLineSpacingLabel();
        updatePanelPositionLabel();
        updateTranslationStyleLabel();
        updatePronounceLabel();
        updateJumpAmountLabel();

        // Shared by both spacing buttons; it stores the value as a string pref, refreshes the
        // label and marks settingsChanged.
        StepRepeatTouchListener.OnValueChangedListener spacingListener = new StepRepeatTouchListener.OnValueChangedListener() {

            @Override
            public void onValueChanged(int newValue) {
                UserPrefs.setPref("PREFS_LINE_SPACING", String.valueOf(newValue));
                updateLineSpacingLabel();
                settingsChanged = true;
            }
        };

        // The increment and decrement listeners differ only in the sign of the step argument, 1
        // versus -1.
        incSpacingButton.setOnTouchListener(new StepRepeatTouchListener(SettingsActivity.this, lineSpacingView, 1, 0, AppUtils.dpToPx(25), false, spacingListener));

        decSpacingButton.setOnTouchListener(new StepRepeatTouchListener(SettingsActivity.this, lineSpacingView, -1, 0, AppUtils.dpToPx(25), false, spacingListener));

        translationStyleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_TRANSLATION_STYLE);
            }
        });

        // The line spacing row is hidden, although its buttons and listeners are still set up
        // above.
        findViewById(R.id.linLineSpacing).setVisibility(View.GONE);

        dicsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, DicListActivity.class);
                startActivityForResult(intent, 23);
            }
        });
        loadCacheUsage();
        updateDicsLabel();
        //highlight

        if (getIntent().hasExtra("highlight")) {
            final View target = findViewById(getIntent().getExtras().getInt("highlight"));
            if (target != null && target.getVisibility() == View.VISIBLE)
                target.setBackgroundColor(getResources().getColor(R.color.highlight_settings_parent_in_focus));
            else
                return;


            // Polls windowFocused every 20 ms. On each pass before focus it queues a scroll 20 ms
            // later, so scrolls keep being requested until focus arrives, and the ones that run
            // after layout put the target 10 dp below the top.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!windowFocused) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // An interrupt stops the polling without scrolling.
                            e.printStackTrace();
                            return;
                        }
                        if (!isFinishing())
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing())
                                        return;
                                    findViewById(R.id.scrollview).scrollTo(0, target.getTop() - AppUtils.dpToPx(10));
                                }
                            }, 20);
                    }
                }
            }).start();

        }


    }

    /**
     * All five list dialogs share one shape: a Dialog themed through dialogpal_theme, with a
     * transparent window background and the dialog_list_anything layout. Unknown ids go to the
     * default handling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        if (id == DIALOG_FONT || id == DIALOG_PANEL_POSITION || id == DIALOG_TRANSLATION_STYLE || id == DIALOG_AUTO_PRONOUNCE || id == DIALOG_PLAYER_JUMP_AMOUNT) {

            Context ct = new ContextThemeWrapper(this, R.style.dialogpal_theme);
            Dialog dialog = new Dialog(ct);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.setContentView(R.layout.dialog_list_anything);
            return dialog;
        }
        return super.onCreateDialog(id);
    }


    /**
     * Runs before every show, so each time it replaces the list adapter and click handler. Each
     * branch stores the picked value, refreshes its label and dismisses the dialog, and
     * dismissDialog keeps it managed for reuse.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.list_anything);
        if (id == DIALOG_FONT) {
            // The list holds font file names from UserPrefs.getFontList; the click stores the file
            // name itself as "p76", then refreshes the preview typeface and family label.
            list.setAdapter(new FontPreviewAdapter(this, UserPrefs.getFontList(), UserPrefs.getPref("p76")));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    UserPrefs.setPref("p76", (String) parent.getAdapter().getItem(position));
                    fontView.setTypeface(UserPrefs.getCurrentTypeface(false));
                    String fontFamily = UserPrefs.getCurrentFontFamily();
                    fontView.setText(fontFamily);
                    dismissDialog(DIALOG_FONT);
                    settingsChanged = true;
                }
            });

        } else if (id == DIALOG_PANEL_POSITION) {
            // false selects the row_list_anything_fa row layout in ListAnythingAdapter.
            list.setAdapter(new ListAnythingAdapter(SettingsActivity.this, getResources().getStringArray(R.array.panel_position_titles), "-1", false));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Row 0 stores "3" (bottom), row 1 stores "1" (left) and any later row stores
                    // "2" (right); updatePanelPositionLabel decodes these. This choice does not
                    // set settingsChanged.
                    String pref = null;
                    if (position == 0)
                        pref = "3";
                    else if (position == 1)
                        pref = "1";
                    else
                        pref = "2";
                    UserPrefs.setPref("PREFS_TRANSLATION_PANEL_POSTION_IN_LANDSCAPE", pref);
                    updatePanelPositionLabel();

                    dismissDialog(DIALOG_PANEL_POSITION);

                }
            });

        } else if (id == DIALOG_TRANSLATION_STYLE) {
            list.setAdapter(new ListAnythingAdapter(SettingsActivity.this, new String[]{
                    getString(R.string.trasnlation_panel_style_classic),
                    getString(R.string.trasnlation_panel_style_moern)}, "-1", false));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Row 0 stores the classic pager style and any other row stores modern,
                    // matching the two titles above and the check in updateTranslationStyleLabel.
                    if (position == 0)
                        UserPrefs.setPref("PREFS_TRANSLATION_PANEL_STYLE2",
                                "TRANSLATION_PANEL_STYLE_CLASSIC_PAGER");
                    else
                        UserPrefs.setPref("PREFS_TRANSLATION_PANEL_STYLE2",
                                "TRANSLATION_PANEL_STYLE_MODERN");

                    updateTranslationStyleLabel();

                    dismissDialog(DIALOG_TRANSLATION_STYLE);

                }
            });

        } else if (id == DIALOG_AUTO_PRONOUNCE) {
            list.setAdapter(new ListAnythingAdapter(SettingsActivity.this, new String[]{
                    getString(R.string.disabled),
                    getString(R.string.us_en),
                    getString(R.string.uk_en)}, "-1", false));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // The row index maps directly to "0", "1" or "2", which are the values
                    // updatePronounceLabel decodes.
                    UserPrefs.setPref("PREFS_AUTO_PRONOUNCE2",
                            position == 0 ? "0" : position == 1 ? "1" : "2");
                    updatePronounceLabel();
                    dismissDialog(DIALOG_AUTO_PRONOUNCE);

                }
            });

        } else if (id == DIALOG_PLAYER_JUMP_AMOUNT) {
            // Offers 5 and 10 seconds; the choice is stored as an int under "p35", which
            // updateJumpAmountLabel reads back.
            String[] items = new String[]{5 + " " + getString(R.string.second), 10 + " " + getString(R.string.second)};
            list.setAdapter(new ListAnythingAdapter(SettingsActivity.this, items, "-1", false));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    UserPrefs.setIntPref("p35", position == 0 ? 5 : 10);
                    updateJumpAmountLabel();
                    dismissDialog(DIALOG_PLAYER_JUMP_AMOUNT);

                }
            });

        }
    }

    /**
     * Set to true on the first focus change callback, whatever hasFocus is; the highlight thread
     * polls it to know when scrolling can start.
     */
    private boolean windowFocused = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = true;
    }


    /**
     * Adds delta to the stored size, clamps it to the integer resources min_text_size and
     * max_text_size, stores it as a string and applies it to the font preview in sp. For example,
     * with a max of 32, a stored 32 plus 2 gives 34, which is clamped back to 32.
     */
    private void changeTextSize(int delta) {
        if (delta != 0)
            settingsChanged = true;
        int textSize = UserPrefs.getTextSize();
        int minTextSize = getResources().getInteger(R.integer.min_text_size);
        int maxTextSize = getResources().getInteger(R.integer.max_text_size);

        int size = textSize + delta;
        if (size < minTextSize)
            size = minTextSize;
        if (size > maxTextSize)
            size = maxTextSize;
        UserPrefs.setPref("PREFS_TEXT_SIZE", String.valueOf(size));
        fontView.setTextSize(size);
    }


    /**
     * Starts the screen without requesting a result, passing the id of the view to tint and scroll
     * to; a caller started this way does not receive the RESULT_OK from onBackPressed.
     */
    public static void launch(Context context, int hightlightViewId) {
        Intent secondaryIntent = new Intent(context, SettingsActivity.class);
        secondaryIntent.putExtra("highlight", hightlightViewId);
        context.startActivity(secondaryIntent);
    }

    /**
     * Row views are inflated in getView, so the resource id passed to super is -1. One layout is
     * chosen per adapter by standardRow, so recycled rows always have the expected layout.
     */
    class ListAnythingAdapter extends ArrayAdapter<String> {
        private boolean standardRow;//true: standard row, false: the _fa row

        public ListAnythingAdapter(Context context, String[] items, String str, boolean standardRow) {
            super(context, -1, items);
            this.standardRow = standardRow;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (standardRow)
                    convertView = getLayoutInflater().inflate(R.layout.row_list_anything, parent, false);
                else
                    convertView = getLayoutInflater().inflate(R.layout.row_list_anything_fa, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setText(getItem(position));
            return convertView;
        }
    }

    /**
     * Shows each font name with its extension removed and rendered in its own typeface. For
     * example, "serif.ttf" is shown as "serif", and only the text before the first dot is kept.
     */
    class FontPreviewAdapter extends ArrayAdapter<String> {
        //14	Select Font
        public FontPreviewAdapter(Context context, String[] fonts, String currentFont) {
            super(context, -1, fonts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.row_list_anything, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            String font = getItem(position);
            int extPos = font.indexOf(".");
            if (extPos != -1)
                textView.setText(font.substring(0, extPos));
            else
                textView.setText(font);


            // Row 0 is drawn with the system default typeface; every other row loads "fonts/en/"
            // plus its file name from the app assets on each getView call.
            if (position == 0)
                textView.setTypeface(Typeface.DEFAULT);
            else
                textView.setTypeface(Typeface.createFromAsset(App.me.getAssets(), "fonts/en/" + font));

            return convertView;
        }
    }

}
