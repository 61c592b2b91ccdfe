/*
 * Groups a flat, ordered list of SubTranscript items into word entries by reading control markers
 * on each item. A word marker or a story-title marker opens a new entry, and the pronunciation,
 * synonym, sample and story-sub markers attach their item to the entry opened most recently.
 * Entries built with the id constructor are placeholders: id -1 is the first placeholder and
 * Long.MAX_VALUE the last. Equality and hashing use that id for placeholders and the related
 * SubTranscript's id for real entries.
 */
package org.zaldeno.evillage.comp.subelements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.zaldeno.hermes.json.model.SubTranscript;

/**
 * Groups the SubTranscripts of a word-mode transcript into words, each with its story,
 * pronunciations, synonyms and samples.
 */
public class RuntimeWord implements Serializable {

    /**
     * An item carrying this marker opens a new entry, and its cleaned-up text becomes the word.
     */
    public static final String CONTROL_WORD = "[word:word]";

    /**
     * The full control value under this prefix is parsed as the entry's number.
     */
    public static final String CONTROL_WORD_NUMBER = "[word:number:";

    public static final String CONTROL_STORY_TITLE = "[word:story-title]";

    /**
     * An item with this marker joins a story; if it also carries the story-title marker, it opens
     * a new entry first.
     */
    public static final String CONTROL_STORY_SUB = "[word:story-sub]";

    public static final String CONTROL_SAMPLE = "[word:sample]";

    public static final String CONTROL_SYNONYMS = "[word:synonyms]";

    /**
     * The item's text holds the pronunciations separated by "||", first US and then UK.
     */
    public static final String CONTROL_PRONUN = "[word:pronunciations]";

    public String getWord() {
        return word;
    }
    public void setWord(String word) {
        this.word = word;
    }

    public String getUk() {
        return uk;
    }

    public void setUk(String uk) {
        this.uk = uk;
    }

    public String getUs() {
        return us;
    }

    public void setUs(String us) {
        this.us = us;
    }

    /**
     * word comes from the opening word item's cleaned-up text; us and uk are stored wrapped in
     * slashes.
     */
    String word, us, uk;

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    /**
     * Stays null when the number control is absent or not a valid integer.
     */
    private Integer number;

    public SubTranscript getWordOrStorySubRelated() {
        return wordOrStorySubRelated;
    }

    public void setWordOrStorySubRelated(SubTranscript wordOrStorySubRelated) {
        this.wordOrStorySubRelated = wordOrStorySubRelated;
    }

    /**
     * The item that opened this entry, either a word item or a story-title item; its id decides
     * equality for real entries.
     */
    SubTranscript wordOrStorySubRelated;

    public List<SubTranscript> getSamples() {
        return samples;
    }

    public void setSamples(List<SubTranscript> samples) {
        this.samples = samples;
    }

    public List<SubTranscript> getStory() {
        return story;
    }

    public void setStory(List<SubTranscript> story) {
        this.story = story;
    }

    /**
     * Each list stays null until the first sample or story item for the entry arrives.
     */
    List<SubTranscript> samples;
    List<SubTranscript> story;

    public SubTranscript getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(SubTranscript synonyms) {
        this.synonyms = synonyms;
    }

    SubTranscript synonyms;

    /**
     * Walks the items once, in order. Each non-opening item is attached to the entry opened last,
     * so a word's details must follow its opening item. The word marker is tested first, so an
     * item with both word and story markers opens a word. Items with none of the tested markers
     * are skipped.
     */
    public static List<RuntimeWord> populate(List<SubTranscript> subTranscripts) {
        List<RuntimeWord> words = new ArrayList<>();
        RuntimeWord curr = null;
        for (int i = 0; i < subTranscripts.size(); i++) {
            SubTranscript item = subTranscripts.get(i);
            String en = item.getEnCleanedUp();
            if (item.hasControlValueFull(CONTROL_WORD)) {
                curr = new RuntimeWord();
                words.add(curr);
                curr.setWordOrStorySubRelated(item);
                curr.setWord(en);
                try {
                    // Integer.valueOf throws on null or non-numeric text; the catch keeps the
                    // entry with a null number.
                    curr.setNumber(Integer.valueOf(item.getControlValueFull(CONTROL_WORD_NUMBER)));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else if (item.hasControlValueFull(CONTROL_STORY_SUB)) {
                if (item.hasControlValueFull(CONTROL_STORY_TITLE)) {
                    curr = new RuntimeWord();
                    curr.setWordOrStorySubRelated(item);
                    words.add(curr);

                    // A title item creates the story list; later story-sub items append to
                    // it.
                    curr.setStory(new ArrayList<>());
                }
                // Reached for a story-sub item without a title when the current entry was opened
                // by a word item, whose story list is still null.
                if (curr.getStory() == null) {
                    curr.setStory(new ArrayList<>());
                }
                curr.getStory().add(item);
            } else if (item.hasControlValueFull(CONTROL_PRONUN)) {
                // For example, "a||b" gives us "/a/" and uk "/b/"; text without "||" splits into
                // one part, so only us is set.
                String ens[] = en.split("\\|\\|");
                if (ens.length > 0) {
                    curr.setUs("/" + ens[0] + "/");
                }
                if (ens.length > 1) {
                    curr.setUk("/" + ens[1] + "/");
                }
            } else if (item.hasControlValueFull(CONTROL_SYNONYMS)) {
                // A later synonyms item replaces an earlier one for the same entry.
                curr.setSynonyms(item);
            } else if (item.hasControlValueFull(CONTROL_SAMPLE)) {
                if (curr.getSamples() == null) {
                    curr.setSamples(new ArrayList<>());
                }
                curr.getSamples().add(item);
            }
        }
        return words;
    }

    /**
     * The no-arg constructor leaves id at 0, so entries built by populate are never placeholders.
     */
    private boolean isLastPlaceHolder() {
        return Long.MAX_VALUE == id;
    }

    private boolean isFirstPlaceHolder() {
        return -1 == id;
    }
    @Override
    public boolean equals(Object obj) {
        // Two placeholders of the same kind are equal whatever their other fields. Two real
        // entries are equal when their related items share an id. A placeholder never equals a
        // real entry.
        RuntimeWord rw = (RuntimeWord) obj;
        if (rw == null) {
            return false;
        }
        if (rw.isLastPlaceHolder() && this.isLastPlaceHolder()) {
            return true;
        } else if (rw.isFirstPlaceHolder() && this.isFirstPlaceHolder()) {
            return true;
        } else if (!isPlaceHolder() && !rw.isPlaceHolder()) {
            return obj instanceof RuntimeWord && getWordOrStorySubRelated().getId().equals(rw.getWordOrStorySubRelated().getId());
        }
        return false;
    }

    public boolean isPlaceHolder() {
        return isFirstPlaceHolder() || isLastPlaceHolder();
    }

    @Override
    public int hashCode() {
        if (isPlaceHolder()) {
            // Folds the 64-bit id into an int the same way Long.hashCode does, so equal
            // placeholders hash alike.
            return (int) (id ^ (id >>> 32));
        }
        SubTranscript rel = getWordOrStorySubRelated();
        // Matches equals, since equal real entries share the related item's id.
        return rel == null ? 0 : Objects.hashCode(rel.getId());
    }

    @Override
    public String toString() {
        return "rw: " + word + ", " + super.toString();
    }

    /**
     * -1 marks the first placeholder and Long.MAX_VALUE the last; any other value means a real
     * entry.
     */
    public long id;

    public RuntimeWord(long id) {
        this.id = id;
    }

    public RuntimeWord() {
    }

}
