/*
 * Keeps app settings as strings in the private SharedPreferences file "prefs", with a static table
 * of defaults that the readers fall back to when a key is absent. Typed getters parse those
 * strings. Setters write with commit, so the value is stored by the time the call returns, and
 * writing null removes the key so the default shows through again. The class also turns the stored
 * font file name into cached Typeface objects and text-size offsets, and rebuilds a 16-byte key
 * from encrypted stored text into one static cache shared by three methods. It also runs one-time
 * work when the installed version code changes and maps a stored night-mode integer onto
 * AppCompatDelegate.
 */
package org.zaldeno.ebookpal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.zaldeno.anki.AnkiCardBox;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.receiver.SyncAlarmReceiver;
import org.zaldeno.firebase.MyFirebaseMessagingService;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;

public class UserPrefs {
    /**
     * Assigned by whichever of deriveServerKey, deriveServerKeyAlt or deriveSyncKey first reaches
     * its fill loop. Once it is non-null, all three return this same array without reading
     * preferences again, for the rest of the process.
     */
    private static byte[] cachedKey;
    /**
     * Lazily created by getIranSansTypeface and getLightTypeface and then reused; these faces are
     * kept apart from typefaceCache, so its clearing never drops them.
     */
    private static Typeface iranSansRegularTypeface;
    private static Typeface iranSansBoldTypeface;
    private static Typeface iranSansLightTypeface;
    /**
     * Boxed constants; VALUE_ONE supplies the default of p78 as the string "1".
     */
    public static final Integer VALUE_ONE = 1;
    public static final Integer VALUE_TWO = 2;
    public static final Integer VALUE_THREE = 3;
    /**
     * Fallback used by getPref, getIntPref, getLongPrefOrZero and getPrefWithContext when a key
     * was never written or was removed. Keys are case-sensitive, so lower-case p-keys and
     * upper-case P-keys are separate entries. It is filled once in the static block and never
     * changed elsewhere in this class.
     */
    private static Map<String, String> defaultValues = new HashMap<String, String>();
    /**
     * The three values stored under P74 that cycleState moves between; isStateOffOrOn and
     * isStateOffOrAuto compare against them with equalsIgnoreCase.
     */
    public static String STATE_OFF = "0";
    public static String STATE_ON = "1";
    public static String STATE_AUTO = "2";

    static {
        // Runs once at class load, so computed defaults are fixed at that moment.
        // PREFS_LATEST_SPLASH_LAUNCH_TIME and PREFS_UPDATED_TIMESTAMP take the load time,
        // PREFS_TEXT_SIZE and PREFS_TWO_COL take the AppUtils screen check, and
        // PREFS_LAST_NICKNAME takes the device model.
        defaultValues.put("p89", "true");
        defaultValues.put("p88", "true");
        defaultValues.put("p85", "true");
        defaultValues.put("p83", "false");
        defaultValues.put("p81", "");
        defaultValues.put("p80", "0");
        defaultValues.put("p78", String.valueOf(VALUE_ONE));
        defaultValues.put("p73", "true");
        defaultValues.put("p71", "true");
        defaultValues.put("p70", "true");
        defaultValues.put("p60", "false");
        defaultValues.put("p59", "false");
        defaultValues.put("p58", "true");
        defaultValues.put("p55", "true");
        defaultValues.put("p52", "true");
        defaultValues.put("p51", "true");
        defaultValues.put("p77", "true");
        defaultValues.put("p0046", "false");
        defaultValues.put("p45", "true");
        defaultValues.put("p44", "70");
        defaultValues.put("p41", "0");
        defaultValues.put("p39", "true");
        defaultValues.put("p42", "0");
        defaultValues.put("p38", "true");
        defaultValues.put("p37", "true");
        defaultValues.put("p35", "5");
        defaultValues.put("p34", "true");
        defaultValues.put("p33", "0");
        defaultValues.put("p32", "true");
        defaultValues.put("p28", "true");
        defaultValues.put("p27", "true");
        defaultValues.put("P23", "true");
        defaultValues.put("P22", "true");
        defaultValues.put("P21", "5");
        defaultValues.put("P20", "false");
        defaultValues.put("P19", "true");
        defaultValues.put("P18", "true");
        defaultValues.put("P13", "0");
        defaultValues.put("P12", "true");
        defaultValues.put("P11", "true");
        defaultValues.put("P9", "false");
        defaultValues.put("P7", "0");
        defaultValues.put("P97", "true");
        defaultValues.put("P5", "0");
        defaultValues.put("P79", "true");
        defaultValues.put("P_2", "true");
        defaultValues.put("P_1", "true");
        defaultValues.put("HINT_HIGHLIGHT_LEITNER_IN_TR", "true");
        defaultValues.put("ASK_RESET_CARD", "true");
        defaultValues.put("HINT_HIGHLIGHT_LEITNER", "true");
        // Defaults to "0" on API level 14 and above and to "-1" below it.
        defaultValues.put("HIGHLIGHT_LEITNER_STYLE",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "0" : "-1");
        defaultValues.put("HINT_RECORDING", "true");
        defaultValues.put("ASK_BEFORE_DEL_RECORD", "true");
        defaultValues.put("CONFIRMED_CONV_TERMS", "false");
        defaultValues.put("SHOW_CONVER_GUIDE", "true");
        defaultValues.put("PREFS_E_A_TRIMM", "false");
        defaultValues.put("PREFS_AUTO_SCROLL_WITH_TEXT", "true");
        defaultValues.put("PREF_SUBS_VALIDATED_TIMESTAMP", "0");
        defaultValues.put("HINT_REDOWNLOAD_PCORREUOPTED_DICS", "0");
        defaultValues.put("HINT_RESETTING_HISTORY", "true");
        defaultValues.put("PREFS_PAGER_INDEX_LAST_FULL_LIST","6");
        defaultValues.put("PREF_HINT_ADD_BOOKS_TO_LIB_FOR_STUDY", "true");
        defaultValues.put("FORCE_UPDATE_SYNC_DATAS_ON_UPGRADE_V1","false");
        defaultValues.put("PREFS_LAST_MARKET_PURCHASE_TRY", "0");
        defaultValues.put("PREFS_LAST_MARKET_PURCHASE_SUCCESSFUL_CHECK", "0");
        defaultValues.put("PREFS_HINT_CHAT_SENT_WAIT_FOR_RESPONSE", "true");
        defaultValues.put("PREFS_FIREBASE_FOR_GMAIL_TRIED_TIME", "0");
        defaultValues.put("PREFS_LAST_SELECTED_ANKI_GROUP_VALUE", AnkiCardBox.DEFAULT_BOX.getTitle());
        defaultValues.put("PREFS_HINT_WHEN_REMOTE_GROUP_IS_SELECTED", "true");
        defaultValues.put("PREFS_ASK_TO_ENABLE_SMART_DIC_FIRST_TIME_FLOATING_LAUCNHED","true");
        defaultValues.put("PREFS_ENABLE_INTEGRATED_ANKI","false");
        defaultValues.put("PREFS_STREAM_MESSAGE_ABOUT_REMOVING_FROM_ARCHIVE", "true");
        defaultValues.put("PREFS_HINT_ADD_BOOKMARK_FOR_BOOK2", "true");
        defaultValues.put("PREFS_ASK_TO_COMMENT_IN_MARKET", "true");
        defaultValues.put("PREFS_HINT_TO_BACKUP_FILES_TO_SERVER","true");
        defaultValues.put("PREFS_FORCE_DSIABLE_FIREBASE","false");
        defaultValues.put("HINT_WARN_SERVER_FILES_WILL_BE_OVERRIDEN","true");
        defaultValues.put("PREFS_CHECK_IF_USER_HAS_RESTORABLE_FILES_FROM_GMAIL","true");
        defaultValues.put("PREFS_LAST_UPLOAD_USER_FILE_SUCCESS","0");
        defaultValues.put("PREFS_HINT_ANKI_NOTIF_TIMER_MIGHT_FAIL","true");
        defaultValues.put("PREFS_LAST_ANKI_NOTIF","0");
        defaultValues.put("PREFS_HINT_DONT_REPORT_ISSUE_BY_COMMENT","true");
        defaultValues.put("PREFS_HINT_TTS_QUALITY","true");
        defaultValues.put("PREFS_HINT_AUTO_PRONOUNCE_IS_ACTIVE","true");
        defaultValues.put("PREFS_LAST_CLEANUP","0");
        defaultValues.put("HINT_HOW_TO_BOOKMARK","true");
        defaultValues.put("HINT_LEAVING_PODCAST_TO_GOTO_CHAPTER","true");
        defaultValues.put("p72","0");
        defaultValues.put("PREFS_PLAY_UTIL_STOP_REQUESTED_FOR","0");
        defaultValues.put("PREFS_PLAY_LIST_SERVICE_SESSION_ID","0");
        defaultValues.put("HINT_MARKET_SELECTION_FOR_DOWNLOAD","true");
        defaultValues.put("PREFS_ACTIVATE_GOOGLE_DIC","true");
        defaultValues.put("PREFS_ACTIVATE_OXFORD_DIC","true");
        defaultValues.put("PREFS_COPY_ON_SELECTION","false");
        defaultValues.put("PREFS_FREE_ORIENTATION","true");
        defaultValues.put("PREFS_PRIORITY_OXFORD_DIC","0");
        defaultValues.put("PREFS_PRIORITY_GOOGLE_DIC","0");
        defaultValues.put("PREFS_PRIORITY_OXFORD_LIGHT_DIC","0");
        defaultValues.put("PREFS_LAST_BROWSED_PATH","mnt/sdcard/");
        defaultValues.put("p91", BookTheme.WHITE.name());
        defaultValues.put("PREFS_LAST_VERSION_NOTIFIED_NEW_CHANGES","3");
        // Gives "20" on a tablet screen and "18" otherwise, through getDefaultTextSize.
        defaultValues.put("PREFS_TEXT_SIZE", String.valueOf(getDefaultTextSize()));
        defaultValues.put("PREFS_NAKED_LIST","false");
        defaultValues.put("p76", "CrimsonText-Regular.ttf");
        defaultValues.put("PREFS_LINE_SPACING", "2");
        defaultValues.put("PREFS_DATABASE_VERSION","0");
        defaultValues.put("PREFS_OXFORD_SAMPLES","true");
        defaultValues.put("PREFS_TRANSLATION_PANEL_POSTION_IN_LANDSCAPE","1");
        defaultValues.put("PREFS_SPECIAL_OFFER_OFFERED","0");
        defaultValues.put("PREFS_LAST_SHOWOFF_ID","0");
        defaultValues.put("PREFS_ACTIVATE_OXFORD_LIGHT_DIC","false");
        defaultValues.put("PREFS_ANIMATE_T_PANEL","true");
        defaultValues.put("PREFS_TEXT_SCALE","1");
        defaultValues.put("PREFS_MIXED_DIC_RESULT","true");
        defaultValues.put("out_of_mem_alert", "0");
        defaultValues.put("CONFIRM_EXIT", "false");
        defaultValues.put("PREFS_DIRECTLY_OPEN_LAST_BOOK", "false");
        defaultValues.put("TTS_TIME_TO_INIT_TOOK_LONG_TIME_COUNTER", "0");
        defaultValues.put("PREFS_LAST_NICKNAME", Build.MODEL);
        defaultValues.put("PREFS_WARN_PDF_SIZE_BIG", "false");
        defaultValues.put("PREFS_CLEAN_INSTALL", "true");
        defaultValues.put("PREFS_WARN_PDF_SLOW_SIZE_BIG", "false");
        defaultValues.put("HINT_DOUBLE_TOUCH_OXFORD_FOR_TOAST2", "true");
        defaultValues.put("PREFS_TRANSLATION_PANEL_STYLE2", "TRANSLATION_PANEL_STYLE_CLASSIC_PAGER");
        defaultValues.put("PREFS_TWO_COL",String.valueOf(AppUtils.isTabletScreen()));
        defaultValues.put("p122","true");
        defaultValues.put("PREFS_BRIGHTNESS_LEVEL_FLOAT", "0.8");
        defaultValues.put("PREFS_PENCIL_COUNTER", "0");
        defaultValues.put("PREFS_AUTO_PRONOUNCE2", "0");//1=AMERICAN PRONOUNCE, 2= british pron
        defaultValues.put("PREFS_TTS_SPEED", "1.0");
        defaultValues.put("PREFS_ONLINE_GOOGLE_TRNALSATE_ENABLED", "false");
        defaultValues.put("PREFS_SHOW_GOOGLE_ONLINE_SERVICE_QUAKITY_HINT", "true");
        defaultValues.put("PREFS_LAST_SYNC_NEW_ATTEMP", "0");
        defaultValues.put("PREFS_LAST_SYNC_NEW_SUCCESS", "0");
        defaultValues.put("PREFS_LAST_SYNC_UPDATE_ATTEMPT", "0");
        defaultValues.put("PREFS_LAST_SYNC_UPDATE_SUCCESS", "0");
        defaultValues.put("PREFS_INITIAL_SYNC_DONE", "false");
        defaultValues.put("PREFS_LAST_WORD_FRAGMENT_INDEX", "0");
        defaultValues.put("PREFS_ABOUT_STREAM_AND_SWIPE_TO_ARCHIVE", "true");
        defaultValues.put("PREFS_PLAYER_STRIP_IS_VISIBLE","true");
        defaultValues.put("PREFS_SERVER_SYNC_UPDATE_TIMESTAMP_MILLI", "0");
        defaultValues.put("PREFS_LAST_MULTI_LANG_BOOKS", "1");
        defaultValues.put("PREFS_LAST_SINGLE_LANG_BOOKS", "2");
        defaultValues.put("P74", STATE_OFF);
        defaultValues.put("PREFS_SELECTED_LEVEL", "all");
        defaultValues.put("PREFS_LAST_REPORT_SENT_AT", "0");
        defaultValues.put("PREFS_SUGGEST_INSTALL_DIC_ON_TOUCH","0");
        defaultValues.put("PREFS_LATEST_CONFIG_ATTEMP_STAMP","0");
        defaultValues.put("PREFS_LATEST_CONFIG_SUCCESS_STAMP","0");
        defaultValues.put("PREFS_HINT_HOW_TO_ADD_ANKI_WORD","true");
        defaultValues.put("PREFS_HINT_SEARCH_WORD_ACTIVITY_NO_DIC","true");
        defaultValues.put("P14","true");
        defaultValues.put("PREFS_HINT_TOUCH_FOR_MEANING","true");
        // Until this key is written, it reads as the class-load time, so its last character can
        // differ from one process to the next; deriveServerKey takes its offset from that
        // character.
        defaultValues.put("PREFS_LATEST_SPLASH_LAUNCH_TIME", String.valueOf(System.currentTimeMillis()));
        defaultValues.put("PREFS_HINT_OUT_OF_DATE_DATA","0");
        defaultValues.put("PREFS_HINT_LONGTOUCH_FOR_SUBTRANSCRIPT_MENU","true");
        defaultValues.put("PREFS_HINT_NOTES_WILL_BE_SAVED_TO_SERVER","true");
        defaultValues.put("PREFS_HINT_DRAWER_MENU_CHAPTERS","true");
        defaultValues.put("PREF_LOOP_PLAYING","false");
        defaultValues.put("PREFS_HINT_DRAWER_DASHBOARD","true");
        // handleVersionUpgrade compares this value with the running version code, so on a fresh
        // install the default starts that comparison.
        defaultValues.put("PREFS_LATEST_VERSION_INSTALLED", "34");
        defaultValues.put("PREFS_UPDATED_TIMESTAMP", String.valueOf((System.currentTimeMillis())));
        defaultValues.put("PREFS_SHOW_OXFORD_FOR_ANKI_CUSTOM_MEANING", "false");
        defaultValues.put("PREFS_HINT_PODCAST_ONLY_DOWNLOADED_AUDIOS_LOADED", "true");
        defaultValues.put("PREFS_FAILED_SAVING_SYNC", "0");
        defaultValues.put("DB_UPGRADE_FAILED", "false");
        defaultValues.put("PREFS_LAST_AUTO_BACK_UP", "0");
        defaultValues.put("PREFS_HINT_TOUCH_RIGHT_MARGIN_FOR_PAGER", "true");
    }

    public static int getBaseVersion(){
        return 1;
    }
    /**
     * Stored by constant name under p91 and parsed back with valueOf, so the stored text must
     * match a constant exactly; WHITE is the default.
     */
    public enum BookTheme{
        WHITE,PINK
    }
    /**
     * A null key returns null without touching storage. Otherwise it returns the stored string or,
     * if absent, the defaultValues entry, which is itself null for keys missing from the table.
     */
    public static String getPref(String key) {
        if (key == null) {
            return null;
        }
        SharedPreferences prefs = App.me.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValues.get(key));
    }
    /**
     * Size offset that getAdjustedTextSize adds for the current font; for the default p76 value
     * CrimsonText-Regular.ttf it is 4.
     */
    public static int getCurrentFontIndex(){
        return getFontIndexFor(UserPrefs.getPref("p76"));
    }

    /**
     * Synchronized on the class, so concurrent setPref and removePref calls commit one at a time;
     * setLongPref and setIntPref do not take this lock. A null value removes the key so reads fall
     * back to defaultValues again, and a null key is ignored.
     */
    public static synchronized void setPref(String key, String value) {
        if (key == null) {
            return;
        }
        SharedPreferences prefs = App.me.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }
    /**
     * Stores the number as its decimal string, since every value in "prefs" is a string; null
     * removes the key. There is no null-key guard here, unlike setPref.
     */
    public static void setLongPref(String key, Long value) {
        SharedPreferences prefs = App.me.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, String.valueOf(value)).commit();
        }
    }

    /**
     * Same decimal-string storage and null removal as setLongPref; setStoredMode writes the night
     * mode through this method.
     */
    public static void setIntPref(String key, Integer value) {
        SharedPreferences prefs = App.me.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, String.valueOf(value)).commit();
        }
    }
    /**
     * defaultValue applies only when neither storage nor defaultValues has the key. Any other text
     * reads as true only if it equals "true" ignoring case, so "1" gives false.
     */
    public static boolean getBoolPref(String key,boolean defaultValue) {
        String pref = getPref(key);
        if(pref==null)return defaultValue;
        return Boolean.parseBoolean(pref);
    }
    /**
     * A key with no stored or default value gives null, which Boolean.parseBoolean reads as false.
     */
    @Deprecated
    public static boolean getBoolPrefRaw(String key) {
        return Boolean.parseBoolean(getPref(key));
    }

    /**
     * Goes through the same cache and bold-name mapping as getCurrentTypeface, but always uses the
     * fixed name from getDefaultFontName rather than p76.
     */
    public static Typeface getDefaultTypeface(boolean isBold) {
        return loadCachedTypeface(getDefaultFontName(), isBold);
    }
    public static String getDefaultFontName(){return "Muli-Regular.ttf";}

    /**
     * Parses the stored or default string; any failure, including a key with no value at all, is
     * caught and gives 0.
     */
    @Deprecated
    public static int getIntPref(String key) {
        try {
            SharedPreferences prefs = App.me.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            return Integer.parseInt(prefs.getString(key, defaultValues.get(key)));
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Bold text is three below the stored size and ignores the font, while regular text adds the
     * font index. Example: a stored 18 with CrimsonText-Regular.ttf gives 22 regular and 15 bold.
     */
    public static int getAdjustedTextSize(boolean isBold) {
        int prefSize = getTextSize();
        if (isBold) {
            return prefSize - 3;
        } else {
            return prefSize + getCurrentFontIndex();
        }
    }

    /**
     * Three below getAdjustedTextSize; with the same example this is 19 regular and 12 bold.
     */
    public static int getSmallTextSize(boolean isBold) {
        return getAdjustedTextSize(isBold) - 3;
    }

    /**
     * Reads storage only and skips defaultValues, so defValue applies to any key never written. A
     * stored value that fails to parse returns 0 rather than defValue.
     */
    public static long getLongPrefOr(String key,long defValue) {
        try {
            SharedPreferences prefs = App.me.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String value = prefs.getString(key, null);
            if (value == null) return defValue;
            return Long.parseLong(prefs.getString(key, null));
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Same lookup as getLongPrefOr for an int: defValue when nothing is stored, 0 when the stored
     * text does not parse.
     */
    public static int getIntPrefOr(String key,int defValue) {
        try {
            SharedPreferences prefs = App.me.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String value = prefs.getString(key, null);
            if (value == null) return defValue;
            return Integer.parseInt(prefs.getString(key, null));
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Consults defaultValues and lets a NumberFormatException from non-numeric text reach the
     * caller. It returns null only when there is neither a stored nor a default value;
     * handleVersionUpgrade relies on that for PREFS_FIRST_LAUNCH_TIME_STAMP, which has no table
     * entry.
     */
    public static Long getLongPref(String key) {
        String pref= getPref(key);
        if(pref==null)return null;
        return Long.valueOf(pref);
    }

    /**
     * Goes through setPref, so it shares that method's lock and null-key guard.
     */
    public static void removePref(String key){
        setPref(key,null);
    }

    /**
     * Keyed by font name, a dot and the bold flag, for example "CrimsonText-Regular.ttf.true".
     * loadCachedTypeface empties the map whenever it already holds more than three entries before
     * adding one, so it never holds more than four.
     */
    static Map<String,Typeface> typefaceCache=new HashMap<String, Typeface>();

    public static Typeface getCurrentTypeface(boolean isBold) {
        return loadCachedTypeface(getPref("p76"), isBold);
    }

    /**
     * Returns a cached face when present. Otherwise it maps the name to a bold file if needed,
     * loads it from the fonts/en asset folder and caches it.
     */
    private static Typeface loadCachedTypeface(String fName, boolean isBold) {
         String key= fName + "."+isBold;
        if(typefaceCache.get(key)!=null){
            return typefaceCache.get(key);
        }
        // The name System, in any case, maps to the platform default faces. These are returned
        // before the cache put, so they are never cached.
        if (fName.equalsIgnoreCase("System")){
            if (isBold) {
                return Typeface.DEFAULT_BOLD;
            } else {
                return Typeface.DEFAULT;
            }
        }


        try {
            String name=fName;
            // For bold, a -Regular or -Medium part becomes -Bold, and otherwise -Light becomes
            // -Regular; a name with none of these loads unchanged. Example:
            // CrimsonText-Regular.ttf in bold loads fonts/en/CrimsonText-Bold.ttf.
            if (isBold) {
                if(fName.contains("-Regular")||fName.contains("-Medium")){
                    name = name.replace("-Regular", "-Bold");
                    name=name.replace("-Medium","-Bold");
                }else {
                    name = name.replace("-Light", "-Regular");
                }

            }
            Typeface loadedTypeface = Typeface.createFromAsset(App.me.getAssets(), "fonts/en/" + name);
            // The whole map is dropped rather than one entry, so after a clear the next lookups
            // reload their fonts from assets.
            if(typefaceCache.size()>3){
                typefaceCache.clear();
                AppLogger.logInfo("cleared font cache.");
            }
            typefaceCache.put(key,loadedTypeface);
            return loadedTypeface;
        } catch (Throwable e) {
            AppLogger.logInfo("error making en font: "+e.getMessage());
            e.printStackTrace();
            return getIranSansTypeface(false);
        }
    }

    /**
     * Loads without caching and without bold mapping. Only the exact lower-case "system" gives the
     * default face, unlike the case-insensitive check in loadCachedTypeface, and a failure falls
     * back to the regular getIranSansTypeface face.
     */
    public static Typeface loadTypefaceFromAsset(String fName) {
        if(fName.equals("system"))return Typeface.DEFAULT;
        try {
            return Typeface.createFromAsset(App.me.getAssets(), "fonts/en/" + fName);
        } catch (Throwable e) {
            e.printStackTrace();
            return getIranSansTypeface(false);
        }
    }

    /**
     * Created once and kept in iranSansLightTypeface; if creation throws, the field stays null, so
     * the next call tries again while this one returns Typeface.DEFAULT.
     */
    public static Typeface getLightTypeface() {
        try {
            if (iranSansLightTypeface == null) {
                iranSansLightTypeface = Typeface.createFromAsset(App.me.getAssets(), "fonts/en/IranSansMobile-Light.ttf");
            }
            return iranSansLightTypeface;

        } catch (Exception e) {
            e.printStackTrace();
            return Typeface.DEFAULT;
        }
    }

    /**
     * Size offset per bundled font file, matched ignoring case; any unlisted name, including
     * System, gives 0. getAdjustedTextSize adds it to regular text only.
     */
    public static int getFontIndexFor(String fName) {
        if (fName.equalsIgnoreCase("Vollkorn-Regular.ttf")) {
            return 3;
        }
        if (fName.equalsIgnoreCase("MyriadPro-Regular.otf")) {
            return 1;
        }
        if (fName.equalsIgnoreCase("IranSansMobile-Regular.ttf")) {
            return 0;
        }
        if (fName.equalsIgnoreCase("Muli-Regular.ttf")) {
            return 1;
        }
        if (fName.equalsIgnoreCase("Cardo-Regular.ttf")) {
            return 1;
        }
        if (fName.equalsIgnoreCase("CrimsonText-Regular.ttf")) {
            return 4;
        }
        if (fName.equalsIgnoreCase("Literata-Regular.otf")) {
            return 3;
        }
        return 0;
    }
    /**
     * Font names come from the fonts_list string-array resource, not from the asset folder.
     */
    public static String[] getFontList() {
        return App.me.getResources().getStringArray(R.array.fonts_list);
    }

    /**
     * Rebuilds a 16-byte key from SERVER_SEED. It Base64-decodes the seed, decrypts it with
     * PbeAesCipher, reads the result as '-'-separated signed byte values and subtracts the offset
     * from each. Example with offset 7: "20" gives 13, and "-125" gives -132, which the byte cast
     * wraps to 124. An empty or missing seed returns null and caches nothing. Every failure goes
     * to the catch below, so callers must handle an unchecked exception.
     */
    public static byte[] deriveServerKey() {
        try{
            if(cachedKey!=null)return cachedKey;
            String key=getPref("SERVER_SEED");
            if(key==null||key.length()==0)return null;
            // the stored key bytes are offset by the last digit of a launch timestamp
            String launchTime = getPref("PREFS_LATEST_SPLASH_LAUNCH_TIME");
            // A last character that is not a digit makes Long.parseLong throw, which ends in the
            // catch below.
            String lastDigit = launchTime.substring(launchTime.length() - 1);
            long parseLong = Long.parseLong(lastDigit);
            byte[] encoded = Base64.decode(key, Base64.DEFAULT);
            byte[] decrypted = PbeAesCipher.decrypt(encoded);
            String reversedStr=new String(decrypted);
            String[] fragments=reversedStr.split("-");
            // The array is always 16 bytes whatever the fragment count. Fewer fragments leave
            // trailing zeros, and more than 16 run past the end and go to the catch.
            cachedKey = new byte[16];
            for (int i = 0; i < fragments.length; i++) {
                String stringKey = fragments[i];
                byte b = Byte.parseByte(stringKey);
                long j = b - parseLong;
                cachedKey[i]= (byte) j;
            }
            return cachedKey;
        }catch (Throwable t){
            removePref("PREFS_SYNC_STAMP");
            t.printStackTrace();
            throw new RuntimeException("try again!");
        }

    }
    /**
     * Same steps and shared cachedKey as deriveServerKey, but the offset is the last two
     * characters of PREFS_FIRST_LAUNCH_TIME_STAMP, so a stamp ending in 47 subtracts 47 from each
     * value. That stamp has no table default, so if it was never stored the substring call fails
     * and the catch runs.
     */
    public static byte[] deriveServerKeyAlt() {
        try{
            if(cachedKey!=null)return cachedKey;
            String key=getPref("SERVER_SEED");
            if(key==null||key.length()==0)return null;
            String launchTime = getPref("PREFS_FIRST_LAUNCH_TIME_STAMP");
            String lastDigit = launchTime.substring(launchTime.length() - 2);
            long parseLong = Long.parseLong(lastDigit);
            byte[] encoded = Base64.decode(key, Base64.DEFAULT);
            byte[] decrypted = PbeAesCipher.decrypt(encoded);
            String reversedStr=new String(decrypted);
            String[] fragments=reversedStr.split("-");
            cachedKey = new byte[16];
            for (int i = 0; i < fragments.length; i++) {
                String stringKey = fragments[i];
                byte b = Byte.parseByte(stringKey);
                long j = b - parseLong;
                cachedKey[i]= (byte) j;
            }
            return cachedKey;
        }catch (Throwable t){
            removePref("PREFS_SYNC_STAMP");
            t.printStackTrace();
            throw new RuntimeException("try again!");
        }

    }

    /**
     * Reads the PREFS_SYNC_STAMP value that storeSyncKey writes and takes its offset from the last
     * character of PREFS_FIRST_LAUNCH_TIME_STAMP; otherwise it follows the steps of
     * deriveServerKey. Because cachedKey is shared, a key already filled by either sibling is
     * returned instead. On failure it removes the stamp and throws without printing anything.
     */
    public static byte[] deriveSyncKey() {
        try{
            if(cachedKey!=null)return cachedKey;
            String key=getPref("PREFS_SYNC_STAMP");
            if(key==null||key.length()==0)return null;
            String launchTime = getPref("PREFS_FIRST_LAUNCH_TIME_STAMP");
            String lastDigit = launchTime.substring(launchTime.length() - 1);
            long parseLong = Long.parseLong(lastDigit);
            byte[] encoded = Base64.decode(key, Base64.DEFAULT);
            byte[] decrypted = PbeAesCipher.decrypt(encoded);
            String reversedStr=new String(decrypted);
            String[] fragments=reversedStr.split("-");
            cachedKey = new byte[16];
            for (int i = 0; i < fragments.length; i++) {
                String stringKey = fragments[i];
                byte b = Byte.parseByte(stringKey);
                long j = b - parseLong;
                cachedKey[i]= (byte) j;
            }
            return cachedKey;
        }catch (Throwable t){
            removePref("PREFS_SYNC_STAMP");
            throw new RuntimeException("retry");
        }

    }


    /**
     * Same lookup and defaultValues fallback as getPref, but through the caller's context instead
     * of App.me and without the null-key guard.
     */
    public static String getPrefWithContext(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValues.get(key));
    }

    /**
     * There is no fallback: a missing value or non-numeric text makes Float.parseFloat throw to
     * the caller.
     */
    @Deprecated
    public static float getFloatPref(String key) {
        return Float.parseFloat(getPref(key));
    }
    /**
     * Unlike getLongPrefOr, this consults defaultValues; a missing or unparsable value gives 0.
     */
    @Deprecated
    public static long getLongPrefOrZero(String key) {
        try {
            SharedPreferences prefs = App.me.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            return Long.parseLong(prefs.getString(key, defaultValues.get(key)));
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes p101, which getSplitPrefPair later splits on "||"; a null value removes the key
     * through setPref.
     */
    public static void setPairValue(String value) {
        try {
            setPref("p101", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A null reading counts as true. Because P74 defaults to STATE_OFF, an unset key gives true
     * here and in isStateOffOrAuto; only STATE_AUTO or an unknown value gives false.
     */
    public static boolean isStateOffOrOn() {
        String pref = getPref("P74");
        if(pref==null)return true;
        if(STATE_OFF.equalsIgnoreCase(pref))return true;
        if(STATE_ON.equalsIgnoreCase(pref))return true;
        return false;
    }
    /**
     * True for a null reading, STATE_OFF or STATE_AUTO; false for STATE_ON or an unknown value.
     */
    public static boolean isStateOffOrAuto() {
        String pref = getPref("P74");
        if(pref==null)return true;
        if(STATE_OFF.equalsIgnoreCase(pref))return true;
        if(STATE_AUTO.equalsIgnoreCase(pref))return true;
        return false;
    }

    /**
     * When p83 reads true, the state runs OFF, ON, AUTO and back to OFF. Otherwise it toggles
     * between OFF and ON, and an AUTO value stays AUTO. A value matching none of the three is
     * written back unchanged; p83 defaults to false.
     */
    public static void cycleState() {
        boolean oldState = getBoolPrefRaw("p83");
        String pref = getPref("P74");
        if(oldState){
            if(pref.equalsIgnoreCase(STATE_OFF)){
                pref = STATE_ON;
            }else if(pref.equalsIgnoreCase(STATE_ON)){
                pref = STATE_AUTO;
            }else if(pref.equalsIgnoreCase(STATE_AUTO)){
                pref = STATE_OFF;
            }
        }else{
            if(pref.equalsIgnoreCase(STATE_OFF)){
                pref = STATE_ON;
            }else if(pref.equalsIgnoreCase(STATE_ON)){
                pref = STATE_OFF;
            }
        }

        setPref("P74",pref);
    }

    /**
     * Runs its main work only when PREFS_LATEST_VERSION_INSTALLED differs from the running version
     * code. It records the new code before doing that work, so a repeated call within the same
     * version does no more than the first-launch stamp check.
     */
    public static void handleVersionUpgrade() {
        boolean isUpgrade=false;
        // isUpgrade ends up true only when a first-launch stamp already existed, meaning an
        // upgrade of an existing install. A fresh install stores the stamp and leaves it false.
        Long firstLaunchTIme = getLongPref("PREFS_FIRST_LAUNCH_TIME_STAMP");
        if(firstLaunchTIme==null){
            setPref("PREFS_FIRST_LAUNCH_TIME_STAMP",String.valueOf(System.currentTimeMillis()));
            isUpgrade=false;
        }else {
            isUpgrade=true;
        }
        int versionCode = AppUtils.getAppVersionCode();
        String previousVersionStr = UserPrefs.getPref("PREFS_LATEST_VERSION_INSTALLED");
        if (!previousVersionStr.equals(String.valueOf(versionCode))) {
            AppLogger.logInfo("Installed/Updated app at " + new Date() + ", version is " + versionCode + ", Database version is 21");
            //set the timestamp for the update
            UserPrefs.setPref("PREFS_UPDATED_TIMESTAMP", String.valueOf(System.currentTimeMillis()));
            UserPrefs.setPref("PREFS_LATEST_VERSION_INSTALLED", String.valueOf(versionCode));

            // Upgrade path: the display flag is turned off, the P13 reference is refreshed if
            // stale, the config is refetched, dictionary files are checked and the install source
            // is possibly switched. After that a counter is sent, version-specific cleanup runs
            // and the sync alarm is cancelled.
            if(isUpgrade){
                AppLogger.logInfo("-upgrading "+previousVersionStr+" to "+ versionCode);
                setDisplayFlag(false);
                // Called for its side effect: P13 is reset to now if it is zero, in the future or
                // more than 21 days old; the returned value is discarded.
                UserPrefs.getAnkiNotifRef(false);
                SyncClient.ConfigHolder.refreshConfig(true,true);
                AppUtils.validateDicFiles(DicServiceFacade.getInstance().getDics());
                String installSource = getPref("p24");
                // The stored source is replaced only when both sources are non-empty and
                // isSameContentSource accepts them.
                if(!TextUtils.isEmpty(installSource)&&!TextUtils.isEmpty(App.INSTALLATION_SOURCE)) {
                    if (AppUtils.isSameContentSource(installSource, App.INSTALLATION_SOURCE)) {
                        AppLogger.logInfo("switching install source to "+App.INSTALLATION_SOURCE);
                        setInstallSource(App.INSTALLATION_SOURCE);
                    }
                }

                SyncClient.sendCounter("update_install");
                try{
                    // A previous version of 1304 or lower clears both thumbnail folders. A version
                    // from 1305 to 4210 cancels the two tagged WorkManager jobs instead, and
                    // higher versions do neither. A non-numeric previous value throws here and is
                    // swallowed, skipping both, and the alarm below is still cancelled.
                    Integer intOldVersion = Integer.valueOf(previousVersionStr);
                    if(intOldVersion<=1304){
                        AppLogger.logInfo("clearing old cache dir ");
                        FileStorage.deleteFiles(new File(FileStorage.getExternalThumbsDir(App.me)));
                        FileStorage.deleteFiles(new File(FileStorage.getThumbsDir(App.me)));
                    } else if (intOldVersion <= 4210) {
                        WorkManager.getInstance(App.me).cancelAllWorkByTag("syncUpTask");
                        WorkManager.getInstance(App.me).cancelAllWorkByTag("SyncSimpleDataUpJobTAG_ONE_TIME");
                        AppLogger.logInfo("Cancelled syncup tasks on upgrade");
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }

                SyncAlarmReceiver.cancelSyncAlarm(App.me);
            }else{
                setDisplayFlag(true);
                setInstallSource(App.INSTALLATION_SOURCE);
            }
            // Reached on both paths, so the topic subscription runs once per version change.
            MyFirebaseMessagingService.subscribeGeneralTopic();
        }
    }

    /**
     * A null or empty source is ignored, so p24 keeps whatever it held before.
     */
    private static void setInstallSource(String installationSource) {
        if(!TextUtils.isEmpty(installationSource))setPref("p24",installationSource);
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a BookTheme constant.
     */
    public static BookTheme getTheme() {
        String value = getPref("p91");
        return BookTheme.valueOf(value);
    }

    public static void setTheme(BookTheme theme) {
        setPref("p91", theme.name());
    }

    /**
     * Reads p100 through getStoredMode and hands the result to
     * AppCompatDelegate.setDefaultNightMode, which applies app-wide.
     */
    public static void applyStoredMode() {
        int storedMode= getStoredMode();
        AppCompatDelegate.setDefaultNightMode(storedMode);
    }
    /**
     * With no p100 value, this returns MODE_NIGHT_FOLLOW_SYSTEM when AppUtils.isAndroidQOrLater is
     * true and MODE_NIGHT_NO otherwise. An unparsable value is reported to Crashlytics and
     * removed, so the next call takes the no-value path.
     */
    public static int getStoredMode(){
        try {
            String m= UserPrefs.getPref("p100");
            if (m==null){
                if (AppUtils.isAndroidQOrLater()) {
                    return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                }
                return AppCompatDelegate.MODE_NIGHT_NO;
            }
            return Integer.parseInt(m);
        } catch (Throwable th) {
            th.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(th);
            removePref("p100");
            if (AppUtils.isAndroidQOrLater()) {
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            }
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
    }

    /**
     * MODE_NIGHT_NO gives false and MODE_NIGHT_YES gives true; every other stored value is
     * resolved through AppUtils.isDarkModeActive.
     */
    public static boolean isNightModeActive() {
        int storedMode = getStoredMode();
        if (storedMode != AppCompatDelegate.MODE_NIGHT_NO) {
            if (storedMode != AppCompatDelegate.MODE_NIGHT_YES) {
                // follows the system setting
                return AppUtils.isDarkModeActive(App.me);
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the mode as a decimal string under p100 and applies it at once, then writes "false"
     * to p84.
     */
    public static void setStoredMode(int mode){
        setIntPref("p100",mode);
        applyStoredMode();
        UserPrefs.setPref("p84","false");
    }

    /**
     * Encrypts the UTF-8 bytes with PbeAesCipher and Base64-encodes them, the reverse of the first
     * steps in deriveSyncKey. cachedKey is left as it is, so a key already cached in this process
     * stays the one returned.
     */
    public static void storeSyncKey(String key) {
        try {
            setPref("PREFS_SYNC_STAMP", new String(Base64.encode(PbeAesCipher.encrypt(key.getBytes("utf-8")), Base64.DEFAULT)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * PREFS_LINE_SPACING defaults to 2, and getIntPref turns any parse failure into 0.
     */
    public static int getLineSpacingPref() {
        return getIntPref("PREFS_LINE_SPACING");
    }

    /** The default PREFS_LINE_SPACING plus one, the base of the spacing label. */
    public static int getDefaultLineSpacing() {
        return Integer.parseInt(defaultValues.get("PREFS_LINE_SPACING")) + 1;
    }

    /**
     * There is no fallback: a non-numeric stored size throws NumberFormatException to the caller.
     * The default comes from getDefaultTextSize.
     */
    public static int getTextSize() {
        return Integer.parseInt(UserPrefs.getPref("PREFS_TEXT_SIZE"));
    }

    /**
     * With the default spacing of 2 this gives 4.
     */
    public static int getLineHeight() {
        return 2+getLineSpacingPref();
    }

    /**
     * Flips p35 between 5 and 10. Any value other than 5, including 10 or the 0 that getIntPref
     * returns on a parse failure, becomes 5.
     */
    public static void toggleJumpSeconds(Context context) {
        int curr = getIntPref("p35");
        int newStep=5;
        if (curr==5)newStep=10;
        UserPrefs.setPref("p35",String.valueOf(newStep));
    }

    /**
     * Stores "true" or "false" under p95; handleVersionUpgrade sets it false on an upgrade and
     * true on a fresh install.
     */
    public static void setDisplayFlag(boolean b) {
        UserPrefs.setPref("p95", String.valueOf(b));
    }

    /**
     * Strips everything from the first dot, so CrimsonText-Regular.ttf gives CrimsonText-Regular.
     * A name without a dot is returned whole. A null reading is returned as null because the
     * failed indexOf call is swallowed.
     */
    public static String getCurrentFontFamily() {
        String font="System";
        try {
            font= UserPrefs.getPref("p76");
        }catch (Exception e){e.printStackTrace();
        }
        try {
            int i1 = font.indexOf(".");
            if(i1!=-1)font=font.substring(0,i1);
        }catch (Exception e){

        }


        return font;
    }
    /**
     * Read once at class load for the PREFS_TEXT_SIZE default, so later screen changes do not
     * alter that default.
     */
    public static int getDefaultTextSize(){
        if(AppUtils.isTabletScreen())return 20;
        return  18;
    }
    /**
     * "1" gives us and "2" gives uk; anything else, including the default "0", gives us.
     */
    public static String getAutoPronounceAccent(){
        if (UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("1"))return "us";
        if (UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("2"))return "uk";
        return "us";
    }

    /**
     * For a user without premium, this splits p101 on the literal "||" and returns both parts when
     * the first is not blank, so "a||b" gives {"a","b"}. A premium user has the value removed and
     * gets null. A value without a second part fails on strings[1], which is caught and also gives
     * null.
     */
    public static String[] getSplitPrefPair() {
        try {
            String value = UserPrefs.getPref("p101");
            if (TextUtils.isEmpty(value))return null;
            if(!PremiumSkus.hasPremium()){
                String[] strings = value.split("\\|\\|");
                String s = strings[0];
                String t = strings[1];
                if(s!=null&&s.trim().length()>0)return new String[]{s, t};
            }else {
                UserPrefs.removePref("p101");
            }
        } catch (Throwable e) {}
        return null;
    }

    /**
     * P13 is reset to now when override is set or the stored value is zero, in the future or more
     * than 21 days old (21*24*60*60*1000 = 1,814,400,000 ms), and is then reread. Example: a value
     * from 30 days ago is replaced by the current time.
     */
    public static long getAnkiNotifRef(boolean override){
        long value = getLongPrefOrZero("P13");
        if(override||value==0||value>System.currentTimeMillis()||AppUtils.millisSince(value)>21*24*60*60*1000L){
            AppLogger.logInfo("set ref value for anki notif to now");
            UserPrefs.setPref("P13", String.valueOf(System.currentTimeMillis()));
        }
        return getLongPrefOrZero("P13");
    }

    /**
     * Returns 0 when the stamp was never stored, because PREFS_FIRST_LAUNCH_TIME_STAMP has no
     * table default.
     */
    public static Long getFirstLaunchTime(Context c) {
        return getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP");
    }

    /**
     * Bypasses defaultValues: only theDefault applies when the key is absent.
     */
    public static String getPrefOrDefault(String key, String theDefault) {
        SharedPreferences prefs = App.me.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString(key, theDefault);
    }


    /**
     * A null context gives false; otherwise p118 decides, and it is false when unset because it
     * has no table default.
     */
    public static boolean isMediaKeySeekEnabled(Context context) {
        if(context==null)return false;
        return getBoolPref("p118",false);
    }

    /**
     * Each weight is created once and kept in its own static field. If creation throws, the field
     * stays null and Typeface.DEFAULT is returned, so a later call tries again. The other font
     * loaders use the regular face as their fallback.
     */
    public static Typeface getIranSansTypeface(boolean bold) {

        try {
            if (!bold) {
                if (iranSansRegularTypeface == null) {
                    iranSansRegularTypeface = Typeface.createFromAsset(App.me.getAssets(), "fonts/en/IranSansMobile-Regular.ttf");
                }
                return iranSansRegularTypeface;
            } else {
                if (iranSansBoldTypeface == null) {
                    iranSansBoldTypeface = Typeface.createFromAsset(App.me.getAssets(), "fonts/en/IranSansMobile-Bold.ttf");
                }
                return iranSansBoldTypeface;
            }



        } catch (Exception e) {
            e.printStackTrace();
            return Typeface.DEFAULT;
        }
    }

    /**
     * Delegates to getIranSansTypeface with the same flag, so it shares that method's lazy fields
     * and fallback.
     */
    public static Typeface getTypefaceForWeight(boolean bold) {
        return getIranSansTypeface(bold);
    }
}
