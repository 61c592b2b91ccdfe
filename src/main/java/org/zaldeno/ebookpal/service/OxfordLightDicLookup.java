/*
 * Light Oxford lookup: lookup and lookupAll query the light catalog, while search is unsupported.
 */
package org.zaldeno.ebookpal.service;

import java.util.List;

import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.ebookpal.dal.model.Word;

public class OxfordLightDicLookup extends DicLookup {
    @Override
    public List<Word> lookupAll(String[] words) {
        return oxfordLightCatalog.findWords(words);
    }

    @Override
    public List<Word> lookup(String word) {
        return oxfordLightCatalog.findWords(new String[]{word});
    }

    @Override
    public List<? extends HasWord> search(String word, Long matchLimit) {
        // Any call throws; the facade's search shown here only uses the Google and Oxford lookups.
        throw new RuntimeException("not implemented!");
    }
}
