/*
 * Shows a bottom- or side-docked panel that pages through dictionary entries for a looked-up word.
 * show() groups the given words and builds a fragment pager with a leading related-cards study
 * page followed by one page per word group. It then places the panel from the landscape-position
 * preference and reveals it, optionally with a slide-in. The search, online-samples, Leitner and
 * keep buttons read the current page's word through getCurrentWordIndex() and wordGroups, so they
 * depend on show() having run. hide() either slides the panel out or hides it at once and clears
 * the adapter; animatePanel and animationStartTime are static and shared by every panel instance.
 */
package org.zaldeno.ebookpal.comp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.BasePlayerActivity2;
import org.zaldeno.ebookpal.activity.RelatedCardsFragment;
import org.zaldeno.ebookpal.activity.SearchWordActivity;
import org.zaldeno.ebookpal.activity.SettingsActivity;
import org.zaldeno.ebookpal.dal.catalog.TranscriptWordCatalog;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.fragment.LazyWordListFragment;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.OnlineWordSampleActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.TranscriptActivity;
import org.zaldeno.evillage.oxford.OxfordPronounceAudio;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.ShowcaseHelper;

public class TranslationPanel {

    private ViewPager pager;

    private Animation slideInBottomAnim;
    private Animation slideInLeftAnim;
    private Animation slideInRightAnim;
    private Animation slideOutDownAnim;
    private Animation slideOutLeftAnim;
    private Animation slideOutRightAnim;
    private ImageButton keepButton;
    private final ImageButton onlineSamplesButton;
    private final ImageButton settingsButton;
    private ImageButton slideButton;
    private ImageButton closeButton;
    private ImageButton searchButton;
    private ImageButton leitnerButton;
    View panelView;
    PanelCallback listener;
    Activity activity;
    /**
     * Page count reported by the pager adapter; show() resets it to 0 before notifying the old
     * adapter, then sets it to the group count plus the study page.
     */
    private int pageCount = 0;
    private boolean readOnly = false;
    private FragmentManager fragmentManager;

    /**
     * True while the panel uses the preference-driven placement from createLayoutParams(); the
     * slide button toggles it and show() resets it to true.
     */
    private boolean panelDocked = true;

    /**
     * Set while an animated hide is in progress; show() clears it to cancel a pending hide, and
     * hideListener checks it before hiding the view and dropping the adapter.
     */
    private boolean slidingOut = false;

    /**
     * Loads the six slide animations, binds the toolbar buttons found in panelView, and wires
     * their click handlers and the animation listeners.
     */
    private TranslationPanel(Activity activity, View panelView, boolean readOnly) {
        this.activity = activity;
        this.readOnly = readOnly;
        slideInBottomAnim = AnimationUtils.loadAnimation(panelView.getContext(), R.anim.slide_in_bottom);
        slideInLeftAnim = AnimationUtils.loadAnimation(panelView.getContext(), R.anim.slide_in_left);
        slideInRightAnim = AnimationUtils.loadAnimation(panelView.getContext(), R.anim.slide_in_right);

        slideOutDownAnim = AnimationUtils.loadAnimation(panelView.getContext(), R.anim.slide_out_down);
        slideOutLeftAnim = AnimationUtils.loadAnimation(panelView.getContext(), R.anim.slide_out_left);
        slideOutRightAnim = AnimationUtils.loadAnimation(panelView.getContext(), R.anim.slide_out_right);

        this.panelView = panelView;

        pager = (ViewPager) this.panelView.findViewById(R.id.translationPager);

        keepButton = (ImageButton) this.panelView.findViewById(R.id.btnKeepInBookHistory);
        onlineSamplesButton = (ImageButton) this.panelView.findViewById(R.id.btnOnlineSamples);
        settingsButton = (ImageButton) this.panelView.findViewById(R.id.btnTranslationPanelSettings);
        slideButton = (ImageButton) this.panelView.findViewById(R.id.btnSlide);
        closeButton = (ImageButton) this.panelView.findViewById(R.id.btnClose);
        searchButton = (ImageButton) this.panelView.findViewById(R.id.btnSearch);
        leitnerButton = (ImageButton) this.panelView.findViewById(R.id.btnLeitner);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide(true);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OxfordPronounceAudio.showSettingsDialog(view.getContext(), null);
            }
        });
        // The settings button is shown only on API level 11 (Honeycomb) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.GONE);
        }

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Any failure while reading the word or starting the search screen is only logged,
                // and the click then does nothing.
                try {
                    String word = wordGroups.get(getCurrentWordIndex()).get(0).getWord();

                    Intent intent = new Intent(view.getContext(), SearchWordActivity.class);
                    intent.putExtra("PARAM_WORD", word);
                    AppUtils.startActivityNoTransition(view.getContext(), intent, view);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });

        onlineSamplesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An index of -1 means the study page is selected, and that page has no word.
                if (getCurrentWordIndex() == -1) {
                    return;
                }
                String word = wordGroups.get(getCurrentWordIndex()).get(0).getWord();

                Intent intent = new Intent(activity, OnlineWordSampleActivity.class);
                intent.putExtra("word", word);
                activity.startActivity(intent);
                // The samples screen slides up from the bottom, with no exit animation for the
                // current screen.
                activity.overridePendingTransition(R.anim.slide_in_bottom, 0);
            }
        });

        leitnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (getCurrentWordIndex() == -1) {
                        return;
                    }
                    String word = wordGroups.get(getCurrentWordIndex()).get(0).getWord();

                    // Opens the Anki add-card dialog with the word, the paragraph it was selected
                    // in and the current series titles, and hands the dialog the runnable below.
                    AnkiCardHelper.showAddCardDialog(TranslationPanel.this.panelView.getContext(),
                            word, null, ParagraphFinder
                                    .getInstance().getSelectedParagraph(word),
                            AppUtils.getTitles(BasePlayerActivity2.currentSeries), new Runnable() {

                                @Override
                                public void run() {
                                    // Re-runs the word lookup, then reloads the related-cards
                                    // study page.
                                    STextView.lookUp(activity, word);
                                    if (TranslationPanel.this.hasStudyPage()) {
                                        refreshFragment();
                                    }
                                    // show the leitner highlighting hint only some time after the first launch
                                    if (AppUtils.millisSinceFirstLaunch() > 14400000L) {
                                        if (TranslationPanel.this.activity != null && TranslationPanel.this.activity instanceof TranscriptActivity) {
                                            // The hint appears only once, because its flag is
                                            // cleared before the dialog opens; it is also skipped
                                            // when the highlight style preference is -1.
                                            if (UserPrefs.getBoolPrefRaw("HINT_HIGHLIGHT_LEITNER") && !UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE").equalsIgnoreCase("-1")) {
                                                UserPrefs.setPref("HINT_HIGHLIGHT_LEITNER", "false");
                                                DialogHelper.showConfirmDialog(TranslationPanel.this.activity, null,
                                                        TranslationPanel.this.activity.getString(R.string.hint_how_highlighting_works_for_leitner1) + "\n\n" + TranslationPanel.this.activity
                                                                .getString(R.string.hint_how_highlighting_works_for_leitner2),
                                                        TranslationPanel.this.activity.getString(R.string.ok), TranslationPanel.this.activity.getString(R.string.settings),
                                                        new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                            }
                                                        },
                                                        new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                // Cancelling the dialog opens settings at the
                                                                // highlight style section.
                                                                SettingsActivity.launch(TranslationPanel.this.activity, R.id.linHighlightStyle);
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                }
                            }, null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });

        keepButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A negative index (the study page) leaves result null, so no toast appears, but
                // the listener is still notified.
                int index = getCurrentWordIndex();
                TranscriptWordCatalog.AddWordResult result = null;
                try {
                    if (index >= 0) {
                        String word = wordGroups.get(index).get(0).getWord();
                        // Prefers the transcript set through setTranscript() and falls back to the
                        // app-wide holder; the addWord result decides which toast is shown.
                        Transcript transcript = TranslationPanel.this.transcript == null ? App.TranscriptHolder.transcript : TranslationPanel.this.transcript;
                        result = TranscriptWordCatalog.addWord(transcript, word, ParagraphFinder
                                .getInstance().getSelectedParagraph(word), true);
                    }
                    if (result == TranscriptWordCatalog.AddWordResult.ADDED) {
                        Toast.makeText(TranslationPanel.this.panelView.getContext(),
                                R.string.added, Toast.LENGTH_SHORT).show();
                    } else if (result == TranscriptWordCatalog.AddWordResult.ALREADY_ADDED) {
                        Toast.makeText(TranslationPanel.this.panelView.getContext(),
                                R.string.already_added, Toast.LENGTH_SHORT).show();
                    } else if (result == TranscriptWordCatalog.AddWordResult.SAMPLE_UPDATED) {
                        Toast.makeText(TranslationPanel.this.panelView.getContext(),
                                R.string.sample_updated, Toast.LENGTH_SHORT).show();
                    } else if (result == TranscriptWordCatalog.AddWordResult.ERROR) {
                        Toast.makeText(TranslationPanel.this.panelView.getContext(),
                                R.string.error, Toast.LENGTH_SHORT).show();
                    }
                    // onDismiss2 runs after every keep click that does not throw, whether or not a
                    // word was added.
                    if (listener != null) {
                        listener.onDismiss2();
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        });

        slideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Posted to the view's message queue, so the layout change runs after the current
                // click has been processed.
                panelView.post(new Runnable() {
                    @Override
                    public void run() {
                        panelDocked = !panelDocked;
                        if (!panelDocked) {
                            // Undocked, the panel fills its parent except for a 60 dp top margin.
                            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            rlp.topMargin = AppUtils.dpToPx(60.0F);
                            panelView.setLayoutParams(rlp);
                        } else {
                            // Docked again, the preference-based placement is restored.
                            updateLayout();
                        }
                    }
                });
            }
        });

        Animation.AnimationListener showShowcaseListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The Leitner showcase is offered only once a full day has passed since the first
                // launch; the last argument is the key for this showcase.
                if (AppUtils.millisSinceFirstLaunch() > DateUtils.DAY_IN_MILLIS) {
                    ShowcaseHelper.showShowcase(activity, new int[]{
                                    R.id.btnLeitner},
                            new int[]{R.string.empty_string},
                            new int[]{
                                    R.string.st_add_to_leitner}, "MShowcaseHelper.p3");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        Animation.AnimationListener hideListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Records when a slide-out began, so hide() can ignore repeated calls that arrive
                // within 400 ms.
                animationStartTime = System.currentTimeMillis();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // -1 marks that no slide-out is in progress.
                animationStartTime = -1;
                // If show() ran during the slide-out, it cleared slidingOut, and the panel stays
                // up.
                if (!slidingOut) {
                    return;
                }
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!slidingOut) {
                            return;
                        }
                        slidingOut = false;
                        panelView.setVisibility(View.GONE);
                        pager.setAdapter(null);
                    }
                }, 1);
                try {
                    // The view is also hidden right away; failures here are only logged.
                    panelView.setVisibility(View.GONE);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        // The three slide-out animations share hideListener, and the three slide-in animations
        // below share the showcase listener.
        slideOutDownAnim.setAnimationListener(hideListener);
        slideOutLeftAnim.setAnimationListener(hideListener);
        slideOutRightAnim.setAnimationListener(hideListener);

        slideInBottomAnim.setAnimationListener(showShowcaseListener);
        slideInLeftAnim.setAnimationListener(showShowcaseListener);
        slideInRightAnim.setAnimationListener(showShowcaseListener);

    }

    /**
     * Portrait, or position value 3, gives a full-width strip translationHeight pixels tall at the
     * bottom. In landscape, 1 and 2 give a column getPanelWidth() dp wide, converted to pixels, on
     * the left or right below a 60 dp top margin. Any other landscape value matches no branch and
     * leaves rlp null.
     */
    private RelativeLayout.LayoutParams createLayoutParams() {
        float density = panelView.getContext().getResources().getDisplayMetrics().density;
        String panelPosition = UserPrefs.getPref("PREFS_TRANSLATION_PANEL_POSTION_IN_LANDSCAPE");
        RelativeLayout.LayoutParams rlp = null;

        if (AppUtils.isScreenPortrait() || panelPosition.equals("3")) {

            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) translationHeight);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        } else if (panelPosition.equals("1")) {
            rlp = new RelativeLayout.LayoutParams((int) (getPanelWidth() * density), RelativeLayout.LayoutParams.MATCH_PARENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.topMargin = AppUtils.dpToPx(60.0F);
        } else if (panelPosition.equals("2")) {
            rlp = new RelativeLayout.LayoutParams((int) (getPanelWidth() * density), RelativeLayout.LayoutParams.MATCH_PARENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.topMargin = AppUtils.dpToPx(60.0F);
        }

        return rlp;
    }

    /**
     * Chooses the slide-in that matches the placement from createLayoutParams(), and returns null
     * when no position matches.
     */
    private Animation getSlideInAnimation() {
        String panelPosition = UserPrefs.getPref("PREFS_TRANSLATION_PANEL_POSTION_IN_LANDSCAPE");
        if (AppUtils.isScreenPortrait() || panelPosition.equals("3")) {
            return slideInBottomAnim;
        } else if (panelPosition.equals("1")) {
            return slideInLeftAnim;
        } else if (panelPosition.equals("2")) {
            return slideInRightAnim;
        }

        return null;
    }

    /**
     * Chooses the slide-out with the same position rules as getSlideInAnimation().
     */
    private Animation getSlideOutAnimation() {
        String panelPosition = UserPrefs.getPref("PREFS_TRANSLATION_PANEL_POSTION_IN_LANDSCAPE");
        if (AppUtils.isScreenPortrait() || panelPosition.equals("3")) {
            return slideOutDownAnim;
        } else if (panelPosition.equals("1")) {
            return slideOutLeftAnim;
        } else if (panelPosition.equals("2")) {
            return slideOutRightAnim;
        }

        return null;
    }

    /**
     * Returns true here, so pager page 0 is the study page and word groups start at page 1.
     */
    boolean hasStudyPage() {
        return true;
    }

    /**
     * Maps the pager page to a wordGroups index: page 1 gives 0, and page 0 (the study page) gives
     * -1.
     */
    private int getCurrentWordIndex() {
        return hasStudyPage() ? pager.getCurrentItem() - 1 : pager.getCurrentItem();
    }

    private void updateLayout() {
        panelView.setLayoutParams(createLayoutParams());
    }

    /**
     * Refreshes the study page, which it finds at pager position 0 through the fragment manager
     * stored by show(); errors are only logged.
     */
    private void refreshFragment() {
        try {
            BaseFragment fragment = BaseFragment.findFragmentByPosition(fragmentManager, 0);
            if (fragment != null && fragment instanceof RelatedCardsFragment) {
                ((RelatedCardsFragment) fragment).refresh();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Panel height in pixels, read once from the app resources when the class loads.
     */
    private static final float translationHeight = App.me.getResources().getDimension(R.dimen.translation_height);

    /**
     * The smaller of 500 dp in pixels and the screen width; at density 2 on a 720 px screen,
     * min(1000, 720) = 720.
     */
    private static final float translationWidth = Math.min(App.me.getResources().getDisplayMetrics().density * 500, App.me.getResources().getDisplayMetrics().widthPixels);

    public boolean isVisible() {
        return panelView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns a width in dp: half the screen width in dp, at least 360 but no more than the screen
     * width minus 50. A 2400 px screen at density 3 is 800 dp, giving min(max(360, 400), 750) =
     * 400; a 380 dp screen gives min(360, 330) = 330.
     */
    public int getPanelWidth() {
        DisplayMetrics dm = App.me.getResources().getDisplayMetrics();
        int dpwidth = (int) (dm.widthPixels / dm.density);
        int panelWidth = Math.min(Math.max(360, dpwidth / 2), dpwidth - 50);
        return (panelWidth);
    }

    @Deprecated
    private void updateKeepButton(int currentItem) {
        // The keep button is shown only when a transcript is available and the panel is not
        // read-only.
        Transcript transcript = TranslationPanel.this.transcript == null ? App.TranscriptHolder.transcript : TranslationPanel.this.transcript;
        if (transcript == null || readOnly) {
            keepButton.setVisibility(View.GONE);
        } else {
            keepButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so the latest show() call decides animation for every panel's hide().
     */
    private static boolean animatePanel;

    /**
     * Each call builds a new panel bound to the given view.
     */
    public static TranslationPanel create(Activity activity, View panelView, boolean readOnly) {
        return new TranslationPanel(activity, panelView, readOnly);
    }

    List<ArrayList<Word>> wordGroups;
    /**
     * When this is null, the keep action and the keep button fall back to
     * App.TranscriptHolder.transcript.
     */
    Transcript transcript = null;

    public void setTranscript(Transcript transcript) {
        this.transcript = transcript;
    }

    /**
     * Rebuilds and reveals the panel for the given words, with fm owning the pager's fragments. An
     * empty group list hides the panel instead, and any exception is logged and the panel is
     * hidden without animation.
     */
    public void show(final String selectedWord, List<Word> words, FragmentManager fm) {
        OxfordPronounceAudio.cancelDownload();

        this.fragmentManager = fm;

        try {
            wordGroups = groupWords(words);

            if (wordGroups == null || wordGroups.size() == 0) {
                hide(true);
                return;
            }
            // Clears the touch-for-meaning hint flag and reads the animation setting that hide()
            // will also use.
            UserPrefs.setPref("PREFS_HINT_TOUCH_FOR_MEANING", "false");
            animatePanel = UserPrefs.getPref("PREFS_ANIMATE_T_PANEL").equals("true");

            slideButton.setVisibility(View.VISIBLE);
            leitnerButton.setVisibility(View.VISIBLE);
            onlineSamplesButton.setVisibility(View.VISIBLE);
            // Cancels an animated hide that is still running, so the panel is not hidden under the
            // new content.
            if (slidingOut) {
                slidingOut = false;
                panelView.clearAnimation();
            }
            // The old adapter is notified while pageCount is 0 and is then detached before the new
            // one is built.
            synchronized (this) {
                pageCount = 0;
                PagerAdapter pagerAdapter = pager.getAdapter();
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
                // Keeps two pages on each side of the current page alive.
                pager.setOffscreenPageLimit(2);
                pager.setAdapter(null);

                // With three word groups, pageCount is 4: page 0 is the study page and pages 1 to
                // 3 are the groups.
                pageCount = wordGroups.size() + (hasStudyPage() ? 1 : 0);
                pagerAdapter = new FragmentStatePagerAdapter(fm) {

                    @Override
                    public int getCount() {
                        return pageCount;
                    }

                    @Override
                    public Fragment getItem(int position) {
                        if (position == 0 && hasStudyPage()) {
                            // The study page shows related cards for selectedWord.
                            return RelatedCardsFragment.newInstance(selectedWord, position);
                        }

                        position = hasStudyPage() ? position - 1 : position;

                        try {
                            return LazyWordListFragment.newInstance(wordGroups.get(position), false);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // If reading the group fails, an empty list fragment is returned
                            // instead of the exception propagating.
                            return LazyWordListFragment.newInstance(new ArrayList<Word>(), true);
                        }
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        if (position == 0 && hasStudyPage()) {
                            // The study tab has no title; an icon is set on it below.
                            return "";
                        }

                        position = hasStudyPage() ? position - 1 : position;
                        return wordGroups.get(position).get(0).getWord();
                    }
                };
                pager.setAdapter(pagerAdapter);

                // Opens on the first word group rather than on the study page.
                pager.setCurrentItem(hasStudyPage() ? 1 : 0);
                // On the study page the word buttons are hidden; on any other page they reappear.
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int currentItem) {
                        updateKeepButton(currentItem);

                        leitnerButton.setVisibility(View.VISIBLE);
                        onlineSamplesButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.VISIBLE);

                        if (hasStudyPage() && currentItem == 0) {
                            leitnerButton.setVisibility(View.GONE);
                            onlineSamplesButton.setVisibility(View.GONE);
                            keepButton.setVisibility(View.GONE);
                            searchButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
                // The tabs mirror the pager and scroll, so a long row of word titles fits.
                TabLayout tabLayout = (TabLayout) panelView.findViewById(R.id.sliding_tabs);
                tabLayout.setupWithViewPager(pager);
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                AppUtils.setTabTypeface(tabLayout, true);

                try {
                    if (hasStudyPage()) {
                        tabLayout.getTabAt(0).setIcon(R.drawable.ic_study_white); // set studycap icon to tab 1, for the study tab
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            updateKeepButton(0);

            // Every show returns the panel to the docked, preference-based layout.
            panelDocked = true;
            updateLayout();

            // Visibility is changed in a posted task after the layout update, and the slide-in
            // runs only when animation is enabled.
            if (!isVisible()) {
                panelView.post(new Runnable() {
                    @Override
                    public void run() {
                        panelView.setVisibility(View.VISIBLE);
                        if (animatePanel) {
                            panelView.startAnimation(getSlideInAnimation());
                        }
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
            hide(false);
        }

    }

    /**
     * Puts words with identical getWord() text into one list, in first-seen order, but only when
     * the panel sits at a landscape side (1 or 2); otherwise each word gets its own group. For
     * run, ran, run, side placement gives [[run, run], [ran]] and bottom placement gives three
     * groups.
     */
    private List<ArrayList<Word>> groupWords(List<Word> words) {
        String panelPosition = UserPrefs.getPref("PREFS_TRANSLATION_PANEL_POSTION_IN_LANDSCAPE");
        // words are grouped only when the panel is docked to a side in landscape
        boolean group = true;
        if (AppUtils.isScreenPortrait() || panelPosition.equals("3")) {
            group = false;
        } else if (panelPosition.equals("1") || panelPosition.equals("2")) {
            group = true;
        } else {
            group = false;
        }

        List<ArrayList<Word>> wordGroups = new ArrayList<ArrayList<Word>>();
        for (Word word : words) {
            boolean added = false;
            if (group) {
                for (List<Word> wordList : wordGroups) {
                    boolean found = false;
                    for (Word wordInList : wordList) {
                        if (wordInList.getWord().equals(word.getWord())) {
                            wordList.add(word);
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        added = true;
                        break;
                    }
                }
            }
            if (!added) {
                ArrayList<Word> wordList = new ArrayList<Word>();
                wordList.add(word);
                wordGroups.add(wordList);
            }

        }

        return wordGroups;
    }

    /**
     * Cancels pending pronunciation audio. If the panel is visible and no slide-out began within
     * the last 400 ms, it either starts the slide-out (animation enabled and requested) or hides
     * the view and drops the adapter at once. The listener is refreshed on every call, visible or
     * not.
     */
    public void hide(boolean withAnimation) {
        try {
            OxfordPronounceAudio.cancelDownload();

            // ignored while a slide-out animation started less than 400 ms ago
            if (isVisible() && AppUtils.millisSince(animationStartTime) > 400L) {
                // With animation, the view stays visible until hideListener finishes the hide.
                if (animatePanel && withAnimation) {
                    animationStartTime = System.currentTimeMillis();
                    slidingOut = true;

                    panelView.startAnimation(getSlideOutAnimation());
                } else {
                    animationStartTime = -1;

                    panelView.setVisibility(View.GONE);
                    pager.setAdapter(null);

                }
            }
            if (listener != null) {
                listener.onRefresh();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Because this is static, a slide-out on any panel instance holds off hide() on all instances
     * for 400 ms.
     */
    private static long animationStartTime = -1;

    public void setListener(PanelCallback listener) {
        this.listener = listener;
    }

    public static void init() {
    }

}
