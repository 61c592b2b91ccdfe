/*
 * Picks which dictionaries answer a lookup, search or description and merges their results. Each
 * call rebuilds Dic descriptors from current preferences and the presence of dictionary
 * directories, then asks the Google, Oxford or light Oxford lookup objects held by the single
 * shared instance. lookupAll first expands every input word into suffix, lowercase and two-word
 * variants, then walks preference priority slots, moving the entry that matches the first input
 * word to the head of each dictionary's results.
 */
package org.zaldeno.ebookpal.service;

import android.text.Html;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.XMeanCollection;
import model.XWordType;
import model.XXBusinessWord;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.ebookpal.dal.model.Pronounce;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.FileStorage;

/*
* handles picking which dic to lookup in,
* it chooses dics based on order defined in preferences
 */
public class DicServiceFacade {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DicServiceFacade instance;

    private DicServiceFacade() {
    }

    public static DicServiceFacade getInstance() {
        if (instance == null) {
            instance = new DicServiceFacade();
        }
        return instance;
    }

    /**
     * Each lookup object holds its own catalog instances, created together with the facade.
     */
    public DicLookup googleLookup = new GoogleDicLookup();
    public DicLookup oxfordLookup = new OxfordDicLookup();
    public DicLookup oxfordLightLookup = new OxfordLightDicLookup();

    public Pronounce findPronounce(String word){
        return googleLookup.findPronounce(word.trim().toLowerCase());
    }

    /**
     * Built fresh per call, so installed reflects whether the dictionary directory exists right
     * now and enabled reflects current preferences; hasExamples stays null for this dic.
     */
    public Dic getGoogleDic(){
        Dic d = new Dic();
        d.name = App.me.getString(R.string.fa_dic_title);
        d.url = ServerUrls.getKfaDicUrl();
        d.fileSizeBytes = 18275460L;
        d.installed = FileStorage.getKfaDir().exists();
        d.file = FileStorage.getKfaDir().getAbsolutePath();
        d.enabled = App.DictionaryPrefs.isGoogleDicEnabled();
        d.priorityPrefs = "PREFS_PRIORITY_GOOGLE_DIC";
        d.prefsKey = "PREFS_ACTIVATE_GOOGLE_DIC";
        d.iconRes = R.drawable.ic_google_dic;
        d.hasExamples = null;
        d.isEn2En = false;
        return d;
    }

    public Dic getOxfordDic(){
        Dic d = new Dic();
        d.name = App.me.getString(R.string.oxford_dic_title);
        d.url = ServerUrls.getOxfordDicUrl();
        d.fileSizeBytes = 16242612L;
        d.installed = FileStorage.getOxfordDir().exists();
        d.file = FileStorage.getOxfordDir().getAbsolutePath();
        d.enabled = App.DictionaryPrefs.isOxfordDicEnabled();
        d.priorityPrefs = "PREFS_PRIORITY_OXFORD_DIC";
        d.prefsKey = "PREFS_ACTIVATE_OXFORD_DIC";
        d.iconRes = R.drawable.ic_oxford;
        // Only the exact string "true" turns examples on.
        d.hasExamples = UserPrefs.getPref("PREFS_OXFORD_SAMPLES").equals("true");
        d.isEn2En = true;
        return d;
    }
    public Dic getOxfordLightDic(){
        Dic d = new Dic();
        d.name = App.me.getString(R.string.oxford_light_dic_title);
        // Always reported installed, and given no url, file or size.
        d.installed = true;
        d.enabled = App.DictionaryPrefs.isOxfordLightDicEnabled();
        d.priorityPrefs = "PREFS_PRIORITY_OXFORD_LIGHT_DIC";
        d.prefsKey = "PREFS_ACTIVATE_OXFORD_LIGHT_DIC";
        d.iconRes = R.drawable.ic_oxford;
        d.isEn2En = true;
        return d;
    }

    public Dic[] getDics(){
        // Only the two dics with a download url are listed; the light Oxford dic is left out.
        return new Dic[]{getGoogleDic(), getOxfordDic()};
    }

    public List<? extends HasWord> search(String word, Long matchLimit){
        // Null or blank input returns an empty list without touching any catalog.
        if(word==null || word.trim().length()==0){
            return new ArrayList<>();
        }
        word = word.trim();
        List<? extends HasWord> r = new ArrayList<>();
        // Google is searched in both branches; Oxford is tried only when the full Google dic is
        // missing, Google returned nothing, and Oxford is installed.
        if(getGoogleDic().installed){
            r = googleLookup.search(word, matchLimit);
        }else{
            r = googleLookup.search(word, matchLimit);
            //fallback to oxford
            if(r.size()==0 && getOxfordDic().installed){
                r = oxfordLookup.search(word, matchLimit);
            }
        }
        return r;
    }

    public List<Word> findOxfordWords(String word){
        // A null word passes through unchanged to the Oxford lookup.
        if(word!=null){
            word = word.trim().toLowerCase();
        }

        List<Word> r = new ArrayList<>();
        // Returns an empty list unless a dictionary is installed and Oxford is enabled.
        if(App.DictionaryPrefs.isDictionaryInstalled()){
            if(App.DictionaryPrefs.isOxfordDicEnabled()){
                r.addAll(oxfordLookup.lookup(word));
            }
        }
        return r;
    }

    public boolean hasAnyDic(boolean isPremium) {
        // Non-premium users always count as having a dic; premium users need the Google or Oxford
        // directory present.
        if(!isPremium){
            return true;
        }
        return getGoogleDic().installed || getOxfordDic().installed;
    }

    public List<Word> lookupAll(String[] words, String nextWord, boolean force) {
        if(words==null || words.length==0){
            return new ArrayList<>();
        }
        List<Word> r = new ArrayList<>();
        Dic googleCat = getGoogleDic();
        Dic oxfordCat = getOxfordDic();
        Dic oxfordLightCat = getOxfordLightDic();
        List<String> expandedForms = new ArrayList<>();
        // Accents are stripped per word and every word's variants go into one list, so each
        // dictionary gets a single batched query covering all input words.
        for(String w : words){
            expandedForms.addAll(expandForms(DicLookup.stripAccents(w), nextWord));
        }
        String[] expandedWords = expandedForms.toArray(new String[0]);

        //walks priority slots from highest down to 0; one slot fewer when the full oxford dic is installed
        int highestSlot = oxfordCat.installed ? 1 : 2;
        // Example: with Oxford installed and priorities Google 0, Oxford 1, Oxford results come
        // first, then Google's; a priority of 2 would then match no slot.
        for (int i = highestSlot; i >= 0; i--) {
            // Each priority pref must hold an integer string, or parseInt throws. A value outside
            // 0..highestSlot never matches, so that dic is skipped. Dics sharing a slot run in the order
            // Google, Oxford, light.
            if (Integer.parseInt(UserPrefs.getPref("PREFS_PRIORITY_GOOGLE_DIC")) == i) {
                // Google runs when it is enabled or forced and installed, and also whenever the
                // full Google dic is missing, in which case its lookup answers from the offline
                // catalog.
                if ((googleCat.enabled||force) && googleCat.installed) {
                    // Promotion keys on the first word as passed in, not on an accent-stripped or
                    // expanded form.
                    String mainWord = words[0];
                    List<Word> dicResults = googleLookup.lookupAll(expandedWords);
                    dicResults = promoteMatch(mainWord, dicResults);
                    r.addAll(dicResults);
                }else if(!googleCat.installed){
                    String mainWord = words[0];
                    List<Word> dicResults = googleLookup.lookupAll(expandedWords);
                    dicResults = promoteMatch(mainWord, dicResults);
                    r.addAll(dicResults);
                }
            }
            // With force set only Google can contribute; Oxford and the light dic are skipped.
            if (!force && Integer.parseInt(UserPrefs.getPref("PREFS_PRIORITY_OXFORD_DIC")) == i) {
                if (oxfordCat.installed && oxfordCat.enabled) {
                    String mainWord = words[0];
                    List<Word> dicResults = oxfordLookup.lookupAll(expandedWords);
                    dicResults = promoteMatch(mainWord, dicResults);
                    r.addAll(dicResults);
                }
            }
            if (!force && Integer.parseInt(UserPrefs.getPref("PREFS_PRIORITY_OXFORD_LIGHT_DIC")) == i) {
                // The light dic stands in only while the full Oxford dic is absent, so the two
                // never both add results in one call.
                if (!oxfordCat.installed && oxfordLightCat.enabled) {
                    String mainWord = words[0];
                    List<Word> dicResults = oxfordLightLookup.lookupAll(expandedWords);
                    dicResults = promoteMatch(mainWord, dicResults);
                    r.addAll(dicResults);
                }
            }
        }
        return r;
    }

    public String describe(String word){
        // Empty or null input returns null rather than an empty string.
        if(TextUtils.isEmpty(word)){
            return null;
        }
        word = word.trim();
        List<Word> words = googleLookup.lookup(word.toLowerCase());
        StringBuffer wordDefs = new StringBuffer("");
        for(Word w : words){
            // Each stored meaning is decrypted, then parsed into typed meaning groups whose
            // sub-meanings are rendered from HTML to text, one per line.
            byte[] x = PbeAesCipher.decrypt(w.getMean());
            // Counts only real decryption failures: a word with no stored meaning is not counted.
            if(x==null && w.getMean()!=null){
                App.decryptFailedCounter++;
            }
            XXBusinessWord b = new XXBusinessWord(x);
            Map<XWordType, XMeanCollection> defs = b.getMeanings();
            // Words whose parsed meanings are missing add nothing.
            if(defs==null || defs.keySet()==null){
                continue;
            }
            for(XWordType k : defs.keySet()){
                XMeanCollection c = defs.get(k);
                for(XMeanCollection sub : c.getSubMeans()){
                    wordDefs.append(Html.fromHtml(sub.getValue())+"\n");
                }
            }
        }

        // Returns an empty string when no word or meaning was found.
        return wordDefs.toString();
    }

    //looks up a single word in the dics enabled in user settings
    public List<Word> lookup(String word) {
        // Null returns an empty list; otherwise the word is trimmed and lowercased before
        // querying.
        if(word==null){
            return new ArrayList<>();
        }
        if(word!=null){
            word = word.trim().toLowerCase();
        }
        List<Word> r = new ArrayList<>();
        // Google is queried when enabled, or whenever its full dic is missing so the offline
        // catalog answers; Oxford results follow Google's in the list.
        if(App.DictionaryPrefs.isGoogleDicEnabled() || !getInstance().getGoogleDic().installed) {
            r.addAll(googleLookup.lookup(word));
        }
        if(App.DictionaryPrefs.isDictionaryInstalled()){
            if(App.DictionaryPrefs.isOxfordDicEnabled()){
                r.addAll(oxfordLookup.lookup(word));
            }
        }
        return r;
    }

    /**
     * Works on the list in place, so the list must be mutable. Only the first later entry matching
     * mainWord, ignoring case, is moved to index 0. Index 0 is skipped because it already leads.
     */
    private List<Word> promoteMatch(String mainWord, List<Word> r) {
        if(r==null || r.size()<1){
            return r;
        }
        // Example: mainWord "run" with ["Run", "ran", "run"] becomes ["run", "Run", "ran"].
        for(int i=1; i < r.size(); i++){
            if(mainWord.equalsIgnoreCase(r.get(i).getWord())){
                Word w = r.get(i);
                r.remove(i);
                r.add(0, w);
                break;
            }
        }
        return r;
    }

    /**
     * tries common suffix rules, to maximize the chance of finding the word in
     * dictionary!
     */
    public ArrayList<String> expandForms(String w, String nextWord) {
        // Removes the listed punctuation, and because the character class contains the pipes, "|"
        // too: "Running," becomes "Running".
        w = w.replaceAll("[,|.|?|!|\"|\'|;|:|\']","");
        w = DicLookup.stripAccents(w);
        // Suffix variants of the word as written come first, then those of its lowercase form when
        // that differs.
        ArrayList<String> r = googleLookup.suffixVariants(w);
        if (!w.equals(w.toLowerCase())) {
            r.addAll(googleLookup.suffixVariants(w.toLowerCase()));
        }
        //add raw word!
        r.add(0, w);
        if (!w.equals(w.toLowerCase())) {
            // Example "Cats": variants ["Cat", "cat"] grow to ["Cats", "cats", "Cat", "cat"].
            r.add(1, w.toLowerCase());
        }
        // With a next word, every form is lowercased and paired with it, such as "cats out", so
        // phrase entries can match; mixed-case forms give repeated pairs.
        if(nextWord!=null) {
            List<String> combinedList = new ArrayList<>();
            for(String t : r){
                combinedList.add(t.toLowerCase()+" "+nextWord.toLowerCase());
            }
            r.addAll(combinedList);
        }
        return r;
    }

    /**
     * Serializable snapshot of one dictionary; priorityPrefs and prefsKey hold preference key
     * names, and hasExamples is null when not set.
     */
    public static class Dic implements Serializable {
        public boolean installed;
        public boolean enabled;
        public String name;
        public String url;
        public String file;
        public int iconRes;
        public String priorityPrefs;
        public String prefsKey;
        public long fileSizeBytes;
        public Boolean hasExamples;
        public boolean isEn2En;
    }
}
