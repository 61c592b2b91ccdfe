/*
 * Google-dictionary lookup that, on every call, checks whether the full dictionary directory
 * exists and queries the full catalog if so, otherwise the offline light catalog.
 */
package org.zaldeno.ebookpal.service;

import java.util.List;

import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.ebookpal.dal.model.Word;

public class GoogleDicLookup extends DicLookup {

    @Override
    public List<Word> lookupAll(String[] words) {
        // Fetching the facade's Dic re-reads preferences and the file system each time, so the
        // catalog choice follows an install or removal immediately.
        DicServiceFacade.Dic googleDic = DicServiceFacade.getInstance().getGoogleDic();
        if(googleDic.installed) {
            return googleCatalog.findWords(words);
        }else{
            return googleOfflineCatalog.findWords(words);
        }
    }

    @Override
    public List<Word> lookup(String word) {
        DicServiceFacade.Dic googleDic = DicServiceFacade.getInstance().getGoogleDic();
        if(googleDic.installed) {
            return googleCatalog.findWords(new String[]{word});
        }else{
            return googleOfflineCatalog.findWords(new String[]{word});
        }
    }

    @Override
    public List<? extends HasWord> search(String word, Long matchLimit) {
        DicServiceFacade.Dic googleDic = DicServiceFacade.getInstance().getGoogleDic();
        if(googleDic.installed) {
            // Suggestions come from the same catalog choice, passing matchLimit through.
            return googleCatalog.suggestWords(word, matchLimit);
        }else{
            return googleOfflineCatalog.suggestWords(word, matchLimit);
        }
    }
}
