/*
 * Supplies a ViewPager with one RuntimeWordFragment per RuntimeWord, built on demand from the
 * words, transcript and word names set through setData. Because getItemPosition returns
 * POSITION_NONE, calling notifyDataSetChanged after setData discards every existing page and
 * builds new ones from the new lists.
 */
package org.zaldeno.evillage.words;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.evillage.comp.subelements.RuntimeWord;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;

public class WordPagerAdapter extends FragmentStatePagerAdapter {

    List<RuntimeWord> words = new ArrayList<>();
    private Transcript transcript;
    private ArrayList<String> wordNames;

    public WordPagerAdapter(FragmentManager fm) {
        // only the current fragment is resumed
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Only swaps the references. The pager sees the new count once notifyDataSetChanged is called.
     */
    public void setData(List<RuntimeWord> words, Transcript transcript, ArrayList<String> wordNames) {
        this.words = words;
        this.transcript = transcript;
        this.wordNames = wordNames;
    }

    @Override
    public Fragment getItem(int i) {
        return RuntimeWordFragment.newInstance(transcript, words.get(i), i, wordNames, i);
    }

    @Override
    public int getCount() {
        return words != null ? words.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: pages are always recreated
        return POSITION_NONE;
    }

    /**
     * Skips placeholder entries and returns the sub of the first real word. Returns null when
     * words is null, empty or holds only placeholders.
     */
    public SubTranscript getFirstSubTranscript() {
        if (words != null) {
            for (RuntimeWord word : words) {
                if (!word.isPlaceHolder()) {
                    return word.getWordOrStorySubRelated();
                }
            }
        }
        return null;
    }

    public List<RuntimeWord> getWords() {
        return words;
    }

    /**
     * Matches with equals, so when the list has duplicates the first position wins. Returns -1 for
     * a null argument, a null list or no match.
     */
    public int indexOfWord(RuntimeWord word) {
        if (word != null && words != null) {
            int index = -1;
            for (RuntimeWord aWord : words) {
                index++;
                if (aWord.equals(word)) return index;
            }
        }
        return -1;
    }
}
