/*
 * Shows a full-width overlay with a translation panel for a tapped word, inside a three-page
 * ViewPager. show stores the word and its word lists, marks the view active and installs a fresh
 * adapter. That adapter puts the panel on the middle page and empty fragments on the outer pages,
 * and the pager opens on the middle page. Swiping the panel sideways fades it, and once the pager
 * comes to rest off the middle, the overlay is dismissed. The panel can also dismiss the overlay
 * through the listener it is handed.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.fragment.EmptyFragment;
import org.zaldeno.ebookpal.fragment.TranslationBottomPanel;
import org.zaldeno.evillage.R;

public class TView extends FrameLayout {

    public interface DismissListener {
        public void onDismiss();
    }

    /**
     * Three pages let the panel at index 1 be swiped off toward either side.
     */
    class WordPagerAdapter extends FragmentStatePagerAdapter {

        public WordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages 0 and 2, and every page while dismissed, are empty fragments; each time page 1
            // is built, dictionaryFragment is replaced by the new panel.
            if (state != State.STATE_ACTIVE || position != 1) return new EmptyFragment();

            dictionaryFragment = TranslationBottomPanel.newInstance(word, words, dismissListener);
            return dictionaryFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    private enum State {
        STATE_DISMISSED,
        STATE_ACTIVE,
    }

    private ViewPager pager;
    private String word;
    private ArrayList<ArrayList<Word>> words;
    State state;

    public TranslationBottomPanel dictionaryFragment;
    /**
     * Handed to each panel so the panel can hide this overlay itself.
     */
    DismissListener dismissListener = new DismissListener() {
        @Override
        public void onDismiss() {
            dismiss();
        }
    };

    public TView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.tpager, this);
        state = State.STATE_DISMISSED;
        pager = (ViewPager) findViewById(R.id.viewPager);
    }

    /**
     * Only hides the view and changes the state; the adapter and dictionaryFragment stay in place
     * until the next show.
     */
    public void dismiss() {
        state = State.STATE_DISMISSED;
        setVisibility(GONE);
    }

    /**
     * Does nothing before the first panel has been built.
     */
    public void closeDictionary() {
        if (dictionaryFragment != null) {
            dictionaryFragment.slideOutAndDismiss();
        }
    }

    /**
     * A new adapter on every call makes getItem run again with the new word and lists.
     */
    public void show(final String word, ArrayList<ArrayList<Word>> wds, FragmentManager fm) {
        this.word = word;
        try {
            // Must be set before setAdapter, because getItem checks the state when it builds pages.
            state = State.STATE_ACTIVE;
            words = wds;
            WordPagerAdapter adapter = new WordPagerAdapter(fm);
            pager.setAdapter(adapter);
            pager.setVisibility(VISIBLE);
            setVisibility(VISIBLE);

            // Replaces any listener from an earlier show, so offCenter starts out false again.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                private boolean offCenter = false;

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The state parameter here shadows the TView field; these checks compare pager
                    // scroll states.
                    if (pager.SCROLL_STATE_IDLE == state) {

                        if (dictionaryFragment != null) {
                            dictionaryFragment.setPanelAlpha(1f);
                        }

                        // Coming to rest on page 0 or page 2 hides the overlay.
                        if (offCenter) {
                            dismiss();
                        }

                    } else if (pager.SCROLL_STATE_SETTLING == state) {

                        if (dictionaryFragment != null) {
                            dictionaryFragment.setPanelAlpha(1f);
                        }
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (dictionaryFragment != null)
                    {
                        // Dragging toward page 2 reports the current item, and dragging toward
                        // page 0 reports position 0 with the offset falling from 1. Either way the
                        // panel fades as it leaves: halfway gives 1.05 - 0.5 or 0.05 + 0.5, that
                        // is 0.55.
                        if (position == pager.getCurrentItem()) {
                            // This is the middle panel fading out
                            dictionaryFragment.setPanelAlpha(1.05f - positionOffset);

                        } else {
                            // This is the left or right panel fading in
                            dictionaryFragment.setPanelAlpha(0.05f + positionOffset);
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    if (position != 1) {
                        offCenter = true;
                    } else {
                        offCenter = false;
                    }
                }
            });
            // Starting on page 1 leaves an empty page on each side of the panel.
            pager.setCurrentItem(1);

            setVisibility(VISIBLE);
        } catch (Throwable thr) {
            // Setup errors are only printed, so the caller gets no signal.
            thr.printStackTrace();
        }
    }
}
