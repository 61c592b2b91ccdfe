/*
 * Represents one transcript line whose English text, translation and start and end times arrive
 * encrypted. Each of them is decoded lazily on first access and then cached. English text goes
 * through getEnDecrypted and then getEnCleanedUp, which splits off bracketed control tags into
 * enControls and an optional speaker prefix. Every control query calls getEnCleanedUp first, so
 * that list is filled before it is searched, and the is... predicates are thin wrappers over
 * controls with the tag constants. The version field chooses between plain and decrypted English
 * text, and the time setters clear their cached millisecond values.
 */
package org.zaldeno.hermes.json.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zaldeno.ebookpal.util.crypto.PhpStringCipher;
import org.zaldeno.ebookpal.util.crypto.VersionedDecryptorA;
import org.zaldeno.firebase.UnsupportedSubsVerException;
import org.zaldeno.utils.AppUtils;

public class SubTranscript implements Serializable {

    public static final String C_NO_AUDIO = "[no audio]";
    public static final String C_SYNONYMS = "[word:synonyms]";
    public static final String C_SAMPLE = "[word:sample]";
    public static final String C_DENTED_DP = "[dented:]";
    public static final String C_BOLD = "[bold]";
    public static final String C_COLORED = "[colored]";
    public static final String C_COLORED_ADVANCED = "[color:";
    public static final String C_SECTION = "[section:]";
    public static final String C_SUBSECTION = "[subsection:]";
    private static final String C_CENTERED_TEXT = "[centered]";
    private static final String C_CENTERED_TEXT_CONCISE = "[c]";
    public static final String C_BOX_TITLE = "[title:";
    public static final String C_BOX_NUMBER = "[number:";
    public static final String C_BOX_PERMITS_WORD_TOUCH_CLICK = "[clickable]";
    public static final String C_TYPE = "[type:";
    private static final String CHAPTER_BOX = "[chapter]";
    private static final String INFO_BOX = "[box]";
    private static final String XBOX = "[xbox]";
    private static final String GLOSSARY_BOX = "[glossary]";
    private static final String LINK_BOX = "[links]";
    private static final String RENDERED_SUB = "[render]";
    /**
     * Splits a speaker name from the spoken text in getEnCleanedUp: "Anna:: Hello" yields speaker
     * "Anna" and text "Hello".
     */
    private static String SPEAKER_SEPARATOR = "::";
    public static String SPEAKER_SEPARATOR_REPLACEMENT_FOR_DISPLAY = ": ";
    public static final String SENTENCE_ORDER = "[sentence-order]:";

    public static final String SUB_EMPTY_NOTATIPN = "===";

    @Deprecated
    public static final String legacy_old_control = "[conv-text]";

    /**
     * Allowed values for side; getSide turns a null side into SIDE_NONE.
     */
    public static final int SIDE_NONE = -1;
    public static final int SIDE_LEFT = 1;
    public static final int SIDE_RIGHT = 2;

    private String en;
    /**
     * A null value means the text has not been parsed yet; enControls stays null when the trimmed
     * text does not start with "[".
     */
    private String enCleanedUp;
    private String enDecrypted;
    private String enSpeaker;
    private List<String> enControls;

    public String fa;
    private String faDecrypted;

    public String st;
    private Long startTimeAsMilli;

    public String et;
    private Long endTimeAsMilli;

    public Long id;

    public Integer side = SIDE_NONE;

    @Deprecated
    public String note;

    public Boolean extraSpacing = false;

    public String grammarIdentifier2 = null;

    public String grammarTitle = null;

    private Float orderIndex;

    public String imageName;
    public Integer imageW;
    public Integer imageH;

    /**
     * Zero or null means en holds plain text; any other value is passed to the versioned decryptor
     * as the encryption version.
     */
    public Integer ver = 0;

    int i = 0;
    // matches bracketed control tags such as "[bold]"
    static Pattern controlTagPattern = Pattern.compile("\\[(.*?)\\]");



    /**
     * indicates a control is in enControls
     * @param ctrl controller to search, the controller should be have "[" and "]", can end with ":"
     *             for variable controllers, i.e, "[dentend:1.2]"
     */
    public boolean controls(String ctrl){
        // Called for its side effect of filling enControls; without it the list could still be
        // null before the first parse.
        getEnCleanedUp();
        if (enControls == null) { return false; }
        // A colon marks a variable tag, so only the part before it is compared as a prefix:
        // "[dented:]" becomes "[dented" and matches a stored "[dented:1.2]".
        if (ctrl.contains(":")){
            String ctrlPre = ctrl.substring(0, ctrl.indexOf(":"));
            for (String c : enControls) {
                if (c.startsWith(ctrlPre)){
                    return true;
                }
            }
            return false;
        }
        // Tags without a colon need an exact, case-sensitive match.
        return enControls.contains(ctrl);
    }

    /**
     * indicates a control is in enControls
     * @param ctrl controller to search, the full controller should be have "[" and "]", like "[subsectopn:A title here]"
     */
    public boolean controlsFull(String ctrl){
        getEnCleanedUp();
        if (enControls == null) { return false; }
        return enControls.contains(ctrl);
    }

    /**
     * get a controller's value
     * each variable controller should ends with ":" then the value, like "[dentend:1.2]"
     * @param ctrl controller to search, the controller should be have "[" and "]", can end with ":"
     *             for variable controllers, i.e, "[dentend:]"
     * @return ctonroller's value, like "1.2" in case of dented sub control
     */
    @Deprecated
    public String getControlValue(String ctrl) {
        getEnCleanedUp();
        if (enControls == null) { return null; }
        // The colon and anything after it are dropped, so "[dented:]" becomes "[dented" before the
        // prefix search.
        if (ctrl.contains(":")) {
            ctrl = ctrl.substring(0, ctrl.indexOf(":"));
        }
        for (String c : enControls) {
            if (c.startsWith(ctrl) && c.length() > ctrl.length() ){
                // Skips the prefix plus one character for the colon and strips the closing
                // bracket: "[dented:1.2]" with prefix "[dented" (7 chars) gives substring(8) =
                // "1.2]", then "1.2".
                return c.substring(ctrl.length()+1)
                        .replace("]", "").trim();
            }
        }
        return null;
    }

    /**
     * get a controller's value;
     * searches full controller
     * @param ctrl controller to search, the full controller should be have "[" and "]", like "[subsectopn:A title here]"
     * @return ctonroller's value, like "1.2" in case of dented sub control
     */

    public String getControlValueFull(String ctrl) {
        getEnCleanedUp();
        if (enControls == null) { return null; }
        for (String c : enControls) {
            if (c.startsWith(ctrl) && c.length() > ctrl.length() ){
                // Unlike getControlValue, the argument keeps its colon and is cut off as given:
                // "[title:" on "[title:Intro]" gives "Intro".
                return c.substring(ctrl.length())
                        .replace("]", "").trim();
            }
        }
        return null;
    }

    @Deprecated
    public String getEn() {
        return en;
    }

    // strips leading control tags and the speaker prefix from the decrypted text
    public String getEnCleanedUp() {
        // Parsed once and cached; while the decrypted text is null nothing is cached, and the
        // parse is retried on the next call.
        if (enCleanedUp == null) {
            String dec = getEnDecrypted();
            if (dec != null) {
                enControls = null;
                enCleanedUp = dec.trim();
                // Tags are collected only when the trimmed text opens with "[". The matcher then
                // runs over that original string, finds every bracketed tag anywhere in it, and
                // removes each occurrence: "[bold][c] Anna:: Hi" gives controls "[bold]" and "[c]"
                // and text "Anna:: Hi".
                if (enCleanedUp.startsWith("[")) {
                    enControls = new ArrayList<>();
                    Matcher m = controlTagPattern.matcher(enCleanedUp);
                    while (m.find()) {
                        if (enControls == null) {
                            enControls = new ArrayList<>();
                        }
                        enControls.add(m.group());
                        enCleanedUp = enCleanedUp.replace(m.group(), "").trim();
                    }
                }
                // The speaker split runs after tag removal and uses the first separator only, so
                // "Anna:: Hi" gives speaker "Anna" and text "Hi".
                if (enCleanedUp != null && enCleanedUp.contains(SPEAKER_SEPARATOR)) {
                    int si = enCleanedUp.indexOf(SPEAKER_SEPARATOR);
                    enSpeaker = enCleanedUp.substring(0, si).trim();
                    enCleanedUp = enCleanedUp.substring(si + SPEAKER_SEPARATOR.length()).trim();
                } else {
                    enSpeaker = null;
                }
            }
        }
        return enCleanedUp;
    }

    public List<String> getEnControl(){
        if (enCleanedUp == null){
            getEnCleanedUp();
        }
        return enControls;
    }

    public String getEnDecrypted() {
        // Versioned text is decrypted once; en is then set to null, so only the cached decrypted
        // copy is kept and getEn returns null from then on.
        if (ver != null && ver != 0) {
            if (enDecrypted == null && en != null) {
                try {
                    enDecrypted = VersionedDecryptorA.decryptVersioned(en, ver);
                    en = null;
                } catch (UnsupportedSubsVerException e) {
                    try {
                        enDecrypted = new String(net.melsafen.util.Base64Codec.decode("2YbYs9iu2Ycg2KjYsdmG2KfZhdmHINi02YXYpyDZgtiv24zZhduMINin2LPYqi4g2YTYt9mB2Kcg2YbYs9iu2Ycg2KzYr9uM2K8g2LHYpyDYr9in2YbZhNmI2K8g2qnZhtuM2K8u".toCharArray()));
                        en = null;
                    } catch (Throwable t) {
                        enDecrypted = "-";
                    }
                }
            }
            return enDecrypted;
        } else {
            // Version 0 or null means en is already plain text and is returned as stored.
            return getEn();
        }
    }


    public Long getEndTimeAsMilli() {
        if (endTimeAsMilli == null && et != null){
            // The stored time string is decrypted, then parsed to milliseconds and cached until
            // setEt clears it.
            endTimeAsMilli = AppUtils.parseTimeToMillis(PhpStringCipher.decrypt(et));
        }
        return endTimeAsMilli;
    }

    public String getEt() {
        return et;
    }

    public Boolean getExtraSpacing() {
        return extraSpacing;
    }

    public String getFa() {
        return fa;
    }

    public String getFaDecrypted() {
        // The translation is decrypted on first use and the result kept for later calls.
        if (faDecrypted == null && getFa() != null ){
            faDecrypted = cleanupFaText(PhpStringCipher.decrypt(getFa()));
        }
        return faDecrypted;
    }


    public String getGrammarIdentifier2() {
        return grammarIdentifier2;
    }

    public String getGrammarTitle() {
        return grammarTitle;
    }

    public Long getId() {
        return id;
    }

    public Integer getImageH() {
        return imageH;
    }

    public String getImageName() {
        return imageName;
    }

    public Integer getImageW() {
        return imageW;
    }


    public String getNote() {
        return note;
    }

    public Float getOrderIndex() {
        return orderIndex;
    }

    public Integer getSide() {
        // A null side is normalized and stored, so callers never receive null.
        if (side == null) {
            side = SIDE_NONE;
        }
        return side;
    }

    public String getSpeaker(){
        getEnCleanedUp();
        return enSpeaker;
    }

    public String getSt() {
        return st;
    }

    public Long getStartTimeAsMilli() {
        if (startTimeAsMilli == null && st != null){
            startTimeAsMilli = AppUtils.parseTimeToMillis(PhpStringCipher.decrypt(st));
        }
        return startTimeAsMilli;
    }

    public boolean hasControlValueFull(String ctrl) {
        getEnCleanedUp();
        if (enControls == null) { return false; }
        for (String c : enControls) {
            // Whole-tag comparison ignoring case, unlike controlsFull, which is case-sensitive.
            if (c.equalsIgnoreCase(ctrl)){
                return true;
            }
        }
        return false;
    }

    public boolean hasGrammar(){
        // Both are required: a non-null identifier and a title that is neither null nor empty.
        return grammarIdentifier2 != null &&
                !TextUtils.isEmpty(grammarTitle);
    }

    public boolean isCentered() {
        // Either the long or the concise centering tag counts.
        return controls(C_CENTERED_TEXT) || controls(C_CENTERED_TEXT_CONCISE);
    }

    public boolean isChapterBox(){
        return controls(CHAPTER_BOX);
    }

    public boolean isGlossaryBox(){
        return controls(GLOSSARY_BOX);
    }

    public boolean isLinkBox(){
        return controls(LINK_BOX);
    }

    public boolean isRenderedSub(){
        return controls(RENDERED_SUB);
    }

    public boolean isSentenceOrderingSub(){
        // SENTENCE_ORDER ends with a colon, so controls matches any tag starting with
        // "[sentence-order]".
        return controls(SENTENCE_ORDER);
    }

    public boolean isSubBox(){
        return controls(INFO_BOX);
    }

    public boolean isXBox(){
        return controls(XBOX);
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setEt(String et) {
        // Clears the cache before storing the new value, so getEndTimeAsMilli parses the new
        // string.
        this.endTimeAsMilli = null;
        this.et = et;
    }

    public void setExtraSpacing(Boolean extraSpacing) {
        this.extraSpacing = extraSpacing;
    }

    public void setFa(String fa) {
        this.fa = fa;
    }

    public void setGrammarIdentifier2(String grammarIdentifier2) {
        this.grammarIdentifier2 = grammarIdentifier2;
    }

    public void setGrammarTitle(String grammarTitle) {
        this.grammarTitle = grammarTitle;
    }


    public void setId(Long id) {
        this.id = id;
    }

    public void setImageH(Integer imageH) {
        this.imageH = imageH;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setImageW(Integer imageW) {
        this.imageW = imageW;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOrderIndex(Float orderIndex) {
        this.orderIndex = orderIndex;
    }

    public void setSide(Integer side) {
        this.side = side;
    }

    public void setSt(String st) {
        // Clears the cache before storing the new value, so getStartTimeAsMilli parses the new
        // string.
        this.startTimeAsMilli = null;
        this.st = st;
    }

    private String cleanupFaText(String faText) {
        return faText;
    }

}
