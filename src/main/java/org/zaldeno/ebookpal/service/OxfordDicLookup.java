/*
 * Full Oxford dictionary lookup: every method delegates to the Oxford catalog, with lookup
 * wrapping one word in an array for findWords and search passing matchLimit to suggestWords.
 */
package org.zaldeno.ebookpal.service;

import java.util.List;

import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.ebookpal.dal.model.Word;

public class OxfordDicLookup extends DicLookup {
    @Override
    public List<Word> lookupAll(String[] words) {
        return oxfordCatalog.findWords(words);
    }

    @Override
    public List<Word> lookup(String word) {
        return oxfordCatalog.findWords(new String[]{word});
    }

    @Override
    public List<? extends HasWord> search(String word, Long matchLimit) {
        return oxfordCatalog.suggestWords(word, matchLimit);
    }
}
