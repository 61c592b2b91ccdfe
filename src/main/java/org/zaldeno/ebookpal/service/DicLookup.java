/*
 * Base for the dictionary back ends. Subclasses pick which catalog answers lookup, lookupAll and
 * search, while shared helpers strip accents, find irregular verbs and pronunciations, and derive
 * candidate base forms of inflected words. Each instance creates its own set of catalog objects.
 */
package org.zaldeno.ebookpal.service;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.FaLightWordDal;
import org.zaldeno.ebookpal.dal.catalog.OxfordLightWordDal;
import org.zaldeno.ebookpal.dal.catalog.OxfordWordDal;
import org.zaldeno.ebookpal.dal.catalog.PronounceLookup;
import org.zaldeno.ebookpal.dal.catalog.VerbLookup;
import org.zaldeno.ebookpal.dal.catalog.WordMetaDal;
import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.ebookpal.dal.model.IregularVerb;
import org.zaldeno.ebookpal.dal.model.Pronounce;
import org.zaldeno.ebookpal.dal.model.Word;

public abstract class DicLookup {
    /**
     * Pairs of ending and replacement: an even index holds the ending to cut and the next index
     * what to append, so the array length must stay even. For example "running" with ("ing", "")
     * gives "runn", and its doubled final letter also yields "run".
     */
    static String[] suffixRules = new String[]{"ally","", "ed", "", "ed", "e", "ing", "", "ing", "e", "ings", "", "ings", "e",
            "ied", "y", "es", "", "es", "e", "iest", "y", "ment", "e", "ies", "y",
            "isation", "ization", "tion", "te", "ment", "", "er", "", "ise", "ize", "ing", "y", "er", "e", "ier", "y",
            "s", "", "est", "", "est", "e", "ingly", "", "ingly", "e", "ly", "e", "ly", "le", "ly", "", "ily", "y",
            "ness", "", "tive", "te", "less", "", "ful", "", "ous", "", "ment", ""
    };


    public static String stripAccents(String text){
        if(text!=null) {
            // Decomposes to NFD so accents become separate combining marks, then deletes those
            // marks: "café" becomes "cafe". Null gives an empty string.
            return Normalizer.normalize(text, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        }
        return "";
    }

    public static IregularVerb findIrregularVerb(String word){
        return VerbLookup.findByPastOrParticiple(word);
    }


    public Pronounce findPronounce(String word){
        // Lowercases before the lookup, so a null word throws.
        return PronounceLookup.findByWord(word.toLowerCase());
    }

    public abstract List<Word> lookup(String word);
    public abstract List<Word> lookupAll(String[] words);

    OxfordWordDal oxfordCatalog = new OxfordWordDal();
    OxfordLightWordDal oxfordLightCatalog = new OxfordLightWordDal();
    WordMetaDal googleCatalog = new WordMetaDal();
    FaLightWordDal googleOfflineCatalog = new FaLightWordDal();
    PronounceLookup pronounceCatalog = new PronounceLookup();

    public ArrayList<String> suffixVariants(String w) {
        ArrayList<String> r = new ArrayList<>();
        for(int i=0; i<suffixRules.length; i=i+2){
            if(w.endsWith(suffixRules[i])){
                String variant = w.substring(0, w.length() - suffixRules[i].length());
                // Order is kept and duplicates are skipped; candidates shorter than two
                // characters, such as "" from "ed" with rule ("ed", ""), are dropped.
                if(!r.contains(variant+suffixRules[i+1]) && (variant+suffixRules[i+1]).length()>=2) {
                    r.add(variant + suffixRules[i + 1]);
                }
                // A stem longer than two characters that ends in a doubled letter also yields the
                // stem with one copy removed.
                if(variant.length() > 2 && variant.charAt(variant.length()-1)==variant.charAt(variant.length()-2)){
                    if(!r.contains(variant.substring(0, variant.length()-1))) {
                        r.add(variant.substring(0, variant.length() - 1));
                    }
                }
            }
        }
        return r;
    }

    public abstract List<? extends HasWord> search(String word, Long matchLimit);
}
