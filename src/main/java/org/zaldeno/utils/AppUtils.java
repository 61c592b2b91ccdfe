package org.zaldeno.utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.triggertrap.seekarc.SeekArc;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melsafen.time.PersianCalendar;
import net.melsafen.util.SystemUtils;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.IregularVerb;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.service.DicLookup;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.HogeExpandableActivity;
import org.zaldeno.evillage.PodcastModeActivity;
import org.zaldeno.evillage.QuizStepModeActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SeriesesFragment;
import org.zaldeno.evillage.StreamSeriesTranscriptsActivity;
import org.zaldeno.evillage.TranscriptActivity;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.adapter.ImpException7;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.screens.WordEntry;
import org.zaldeno.grammar.GrammarHtmlViewActivity;
import org.zaldeno.grammar.InlineGrammarHtmlViewActivity;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.GrammarsByLevelWrapper;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.hermes.json.model.SonConfig;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.Vocab;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.hermes.views.CircleRectView;
import net.melsafen.util.Base64Codec;
import org.zaldeno.trdrivesample.util.MarketPackages;
import org.json.Sku;

public class AppUtils {

    /**
     * Code points written as "U+" followed by hex digits; randomEmoji picks one of these six when
     * isPraise is false and passes it to emojiCodeToString, which strips exactly two leading
     * characters, so every entry must keep that prefix form.
     */
    final static String[] sadEmojiCodes = new String[]{

        "U+1F610", // (neutral face)
        "U+1F61E", // (disappointed face)
        "U+1F62D", // (loudly crying face)
        "U+1F914", // (thinking face)
        "U+1F644", // (face with rolling eyes)
        "U+1F62C", // (grimacing face)

    };

    /**
     * The two entries randomEmoji chooses from when isPraise is true; same "U+" plus hex form as
     * sadEmojiCodes.
     */
    final static String[] happyEmojiCodes = new String[]{

            "U+1F60E",     // (smiling face with sunglasses)
            "U+1F44D"     // (thumbs up)

    };

    /**
     * The stored update time reads as 0 when the preference was never set, and millisSince(0) then
     * returns the whole time since the epoch, so an unset value looks very old rather than recent.
     */
    public static long millisSincePrefsUpdated() {
        long prefsTime = UserPrefs.getLongPrefOrZero("PREFS_UPDATED_TIMESTAMP");
        return millisSince(prefsTime);
    }

    /**
     * Every occurrence of the three single marks in the alternation pattern is removed and all
     * other characters, including other diacritics, are left as they are; a null input is handed
     * straight back.
     */
    public static String stripArabicHarakat(String input ) {
        if(input == null) {
            return input;
        }
        return input.replaceAll("َ|ُ|ِ", "");
    }


    /**
     * Splits millis into whole days, then hours, minutes and seconds of what remains, and prints
     * only the largest unit plus, for hours and minutes, the next one when it is non-zero. Exactly
     * one hour is folded into minutes: 3,900,000 ms is 1 h 5 min, so hours becomes 0 and mins 65,
     * giving "65" and min_en_short. Two or more hours stay as hours. Any positive day count prints
     * only the days and drops the rest.
     */
    public static String formatDurationShort(Context c,Long millis) {
        if(millis == null) {
            return "00:00:00";
        }
        long millisCur = millis;
        long days = millisCur / (24 * 3600 * 1000) ;
        millisCur = millisCur - (24 * 3600 * 1000) * days;
        long hours = millisCur / 1000 / 3600;
        long mins = (millisCur / 1000  % 3600) /  60 ;
        long seconds = (millisCur / 1000  % 3600) % 60;
        if(hours == 1){
            hours = 0 ;
            mins = mins + 60;
        }
        if(days > 0) {
            return days + " " + c.getString(R.string.day_en_short);
        } else if(hours > 0) {
            if(mins == 0){
                return hours + " " + c.getString(R.string.hour_en_short);
            } else {
                return hours + " " + c.getString(R.string.hour_en_short) + " " + mins + " " + c.getString(R.string.min_en_short);
            }
        } else if(mins > 0){
            if(seconds == 0){
                return mins + " " + c.getString(R.string.min_en_short);
            } else {
                return mins + " " + c.getString(R.string.min_en_short) + " " + seconds + " " + c.getString(R.string.second_en_short) ;
            }
        } else {
            return seconds + " " + c.getString(R.string.second_en_short);
        }
    }

    /**
     * Creates the player channel first and then the general one; both helpers do nothing below API
     * 26. Run this before showNotification, which posts to CHANNEL_ID_GENERAL.
     */
    public static void createNotificationChannels(Context c) {
        createPlayerChannel(c);
        createGeneralChannel(c);

    }
    private static void createGeneralChannel(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = context.getString(R.string.channel_general);
            String description = context.getString(R.string.channel_general_desc);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // This id must equal the channel id passed to NotificationCompat.Builder in
            // showNotification, or posted notifications land in no existing channel on API 26 and
            // later.
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID_GENERAL", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    private static void createPlayerChannel(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = context.getString(R.string.channel_player);
            String description = context.getString(R.string.channel_player_desc);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Channel ids are plain strings, so any builder posting to the player channel must
            // pass exactly CHANNEL_ID_PLAYER.
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID_PLAYER", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }




    /**
     * Joins version_fa, the package's versionName, and then publish_month_year and the store name
     * inside the Persian parenthesis resources. Any failure, such as the package lookup throwing
     * or App.me being null inside getStoreNameFa, gives an empty label instead of an exception.
     */
    public static CharSequence getAppVersionLabel(Context c) {
        try {
            return c.getString(R.string.version_fa) + " " + c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).versionName + " " + c.getString(R.string.left_fa_parenthises) + c.getString(R.string.publish_month_year) + c.getString(R.string.coma) + " " + getStoreNameFa() + c.getString(R.string.right_fa_parenthises);
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    /**
     * The address from the server config wins; the string resource is used only when the config
     * carries no support address.
     */
    private static String getSupportEmail(Context c) {
        String supportEmail = SyncClient.ConfigHolder.getConfig().getSupportEmail();
        return supportEmail == null ? c.getString(R.string.support_email) : supportEmail;
    }

    /**
     * Opens a chooser for a mailto intent addressed to getSupportEmail, with feedbackText as the
     * subject and an empty body. When no app can handle it, or anything else throws, a short toast
     * appears instead.
     */
    public static void sendFeedbackEmail(Context c, String feedbackText) {
        try {

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getSupportEmail(c), null));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackText);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "");
            c.startActivity(Intent.createChooser(sendIntent, c.getString(R.string.send_email_via)));


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(c, "Failed sending email", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the build's R.string.type, compared case-insensitively, to one of three Persian store
     * labels; an unknown type returns the raw type string itself. App.me must be set.
     */
    public static String getStoreNameFa() {
        Context c = App.me;
        if(c.getString(R.string.type).equalsIgnoreCase("bazaar")) {
            return c.getString(R.string.bazaar_fa);
        } else if(c.getString(R.string.type).equalsIgnoreCase("myket")) {
            return c.getString(R.string.myket_fa);
        } else if(c.getString(R.string.type).equalsIgnoreCase("iranapps")) {
            return c.getString(R.string.iranapps_fa);
        } else {
            return c.getString(R.string.type);
        }
    }

    /**
     * Uses the same three type checks as getStoreNameFa but returns a web address; unknown types
     * return null, which openWebsite treats as nothing to open.
     */
    public static String getStoreWebsiteUrl(){
        Context c = App.me;
        if(c.getString(R.string.type).equalsIgnoreCase("bazaar")) {
            return "https://cafebazaar.ir";
        } else if(c.getString(R.string.type).equalsIgnoreCase("myket")) {
            return "https://myket.ir";
        } else if(c.getString(R.string.type).equalsIgnoreCase("iranapps")) {
            return "https://iranapps.ir" ;
        } else {
            return null;
        }
    }

    /**
     * Drops the first two characters and parses the rest as hex, so "U+1F60E" becomes code point
     * 0x1F60E; Character.toChars gives a surrogate pair for values above 0xFFFF. Input without a
     * two-character prefix, or with non-hex digits, throws.
     */
    public static String emojiCodeToString(String unicode) {

        unicode = unicode.substring(2);
        return new String(Character.toChars(Integer.parseInt(unicode,16)));

    }


    /**
     * The id is "v2-", a random UUID, a number v, hashMod999(v) and the app version code, joined
     * by dashes. v is elapsedRealtime modulo 10000 plus a random value below 9999, so it lies in
     * 0..19997. If anything throws, a "safe-" prefixed UUID is returned instead.
     */
    private static String generateInstallId(){
        try {
            long v = SystemClock.elapsedRealtime() % 10000L;
            v = v + randomIntBelow(9999);
            return "v2-" + UUID.randomUUID().toString() + "-" + v + "-" + hashMod999(v) + "-" + AppUtils.getAppVersionCode();
        } catch (Throwable t){
            t.printStackTrace();
        }
        return "safe-" + UUID.randomUUID().toString();
    }

    /**
     * Creates the id on first use and stores it under PREFS_INID, so every later call returns the
     * same stored value.
     */
    public static String getInstallId() {
        String installId = UserPrefs.getPref("PREFS_INID");
        if(installId == null) {
            installId = generateInstallId();
            UserPrefs.setPref("PREFS_INID", installId);
        }
        return installId;
    }

    /**
     * Multiplies by 713 and keeps the remainder modulo 999: for v = 10 that is 7130 % 999 = 137.
     * Non-negative input gives a value in 0..998.
     */
    private static long hashMod999(long seed) {
        long i = 713L;
        return (seed * i) % 999L;
    }

    /**
     * Full display height in pixels, taken from the given context's metrics rather than from
     * App.me.
     */
    public static int getScreenHeightPixels(Context c) {
        return c.getResources().getDisplayMetrics().heightPixels ;
    }

    /**
     * Runs on a new background thread, so the caller returns at once. Unless
     * FileStorage.shouldForceSync() is true, it refreshes the config through
     * SyncClient.ConfigHolder and then sets App.me to null. Helpers here that read App.me see null
     * from then on, and isTabletScreen and isGooglePlayBuild then return false. Any error is
     * recorded to Crashlytics and not rethrown.
     */
    public static void clearSessionAsync(final Context c) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(!FileStorage.shouldForceSync()) {
                        SyncClient.ConfigHolder.refreshConfig(true, false);
                        App.me = null;
                    }
                } catch (Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            }
        });

        t.start();

    }

    /**
     * Hashes the string's bytes in the platform default charset. Each byte is written with
     * Integer.toHexString and no zero padding, so byte 0x0a becomes "a" and the result can be
     * shorter than 32 characters; anything compared with it must come from this same method. Null
     * in gives null, and if MD5 is unavailable the input is returned unchanged.
     */
    public static String md5Hex(String s) {
        if(s == null) {
            return null;
        }
        StringBuffer sb;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());
            byte[] digest = m.digest();
            sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                sb.append(Integer.toHexString((int) digest[i] & 0xFF));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return s;
        }
        return sb.toString();
    }

    /**
     * Removes CR and LF, trims, and then requires every remaining char to be an ASCII letter,
     * digit, space or one of the listed punctuation marks, including the curly quote marks in the
     * class. The pattern ends in *, so an empty or whitespace-only string passes. A null string
     * throws.
     */
    public static boolean isAllowedAsciiText(String s) {
        if(s.replace("\n","").replace("\r","").trim().matches("^[a-zA-Z0-9?><;:(),\\-_+=!/@#$%\\^&*|\"'“’”\\. ]*$")) {
            return true;
        }
        return false;
    }

    /**
     * Reads metrics through App.me instead of a passed context, so it throws while App.me is null.
     */
    @Deprecated
    public static int getScreenHeight() {
        return getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    @Deprecated
    public static int getScreenWidth() {
        return getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Inflates R.layout.merge_webview without a parent and reports false on any throwable, so a
     * failure to create the view shows up as a plain boolean.
     */
    public static boolean isWebViewAvailable(Context context){
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.merge_webview, null, false);
        } catch (Throwable t){
            return false;
        }
        return true;
    }

    /**
     * Plain negation of isAllowedAsciiText, so an empty string is allowed and gives false here.
     */
    public static boolean isNotAllowedAsciiText(String text) {
        return !isAllowedAsciiText(text);
    }

    /**
     * Only Android 10 and later can report dark mode here; on older versions, or with a null
     * context, the answer is false whatever the night flag says.
     */
    public static boolean isDarkModeActive(Context c) {
        return c != null && AppUtils.isAndroidQOrLater() &&  (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Reads this package's versionCode through App.me and returns -1 when App.me is null or the
     * lookup fails. The minimum-version checks below then treat the app as older than any
     * non-negative required version.
     */
    public static int getAppVersionCode(){
        try {
            return App.me.getPackageManager().getPackageInfo(App.me.getPackageName(),0).versionCode;
        } catch (Throwable t){
            t.printStackTrace();
        }
        return -1;
    }

    /**
     * Looks up the package named by MarketPackages.getMarketPackageName(2) and returns its
     * versionCode, or -1 when that package is missing or the lookup fails.
     */
    public static int getMarketAppVersionCode(){
        try {
            return App.me.getPackageManager().getPackageInfo(MarketPackages.getMarketPackageName(2),0).versionCode;
        } catch (Throwable t){
            t.printStackTrace();
        }
        return -1;
    }

    /**
     * With two owned SKUs whose tokens are stored, the text reads "Purchased: a: t1;b: t2, while
     * purchase count is 2". Only market SKUs with a stored token are listed, so the listed entries
     * can differ from the owned count. Zero owned SKUs returns "Free user" at once.
     */
    public static String getPurchaseSummary() {
        int purchaseCount = PremiumSkus.getOwnedSkus().size();
        if(purchaseCount == 0) {
            return "Free user";
        }
        Sku[] marketSkus = PremiumSkus.getMarketSkus();
        String purchasedTokensStr = "";
        for (Sku sku:
                marketSkus) {
            String token = PremiumSkus.getToken(sku.getSku());
            if(token != null) {
                if(purchasedTokensStr.length() > 0) {
                    purchasedTokensStr = purchasedTokensStr + ";";
                }
                purchasedTokensStr = purchasedTokensStr + sku.getSku() + ": " + token;
            }
        }
        return "Purchased: " + purchasedTokensStr + ", while purchase count is " + purchaseCount;
    }

    /**
     * True only when nothing is owned and the config's activation count is above zero; an
     * exception from either lookup counts as false.
     */
    public static boolean isFreeUserWithActivations() {
        try {
            if(PremiumSkus.getOwnedSkus().size() == 0 && SyncClient.ConfigHolder.getActivationCount() > 0) {
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * True while the server config offers premium at an off price (below the regular price), so
     * purchase entries can offer the discount.
     */
    public static boolean hasPendingPurchaseCredit() {
        try {
            return SyncClient.ConfigHolder.getTradeDiscountPercent() > 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Cuts at the last dot: "a.b.mp3" gives "a.b", and ".nomedia" gives an empty string. A null
     * name throws.
     */
    public static String stripFileExtension(String filename){
        if(filename.indexOf(".") != -1){
            return filename.substring(0,filename.lastIndexOf("."));
        }
        return filename;
    }

    public static boolean isValidEmail(String email) {
        if (email == null || email.trim() == null)
            return false;
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher mat = pattern.matcher(email);
        return mat.matches();
    }

    /**
     * Reads App.me; large and xlarge screen layouts count as tablets, and normal and small layouts
     * do not.
     */
    public static boolean isTabletScreen(){
        Context c = App.me;
        if(c == null){
            return false;
        }
        if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }else if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return true;
        }
        return false;
    }

    /**
     * Compares the App.me-based width and height; a square display counts as not portrait.
     */
    public static boolean isScreenPortrait(){
        return getScreenWidth() < getScreenHeight();
    }

    /**
     * Looks for a file named su in each listed directory and stops at the first hit; only its
     * existence is checked.
     */
    public static boolean isDeviceRooted() {
        String path[] = {"/sbin/","/system/bin/","/system/xbin/","/data/local/xbin/","/data/local/bin/","/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        boolean ret = false;
        for (String pathDir:path) {
            if(new File(pathDir+"su").exists()){ ret=true; break; }
        }
        return ret;
    }

    /**
     * The app counts as blocked when its version code is below the config's minimum or is listed
     * in the comma-separated blocked list; "120, 131" blocks 120 and 131. An unparsable list
     * becomes an empty array from splitToLongs and blocks nothing. Any exception, such as a null
     * minimum, ends with false.
     */
    public static boolean isAppVersionBlocked() {
        try {
            SonConfig config = SyncClient.ConfigHolder.getConfig();
            int appVersionCode = getAppVersionCode();
            if (appVersionCode < config.getMinNonBlockedVersion().intValue()){
                return true;
            }

            if(config.getBlockedVersions() != null){
                Long[] blockedVersions = AppUtils.splitToLongs(config.getBlockedVersions(), ",");

                for (Long blockedVersion:blockedVersions) {
                    if(blockedVersion.intValue() == appVersionCode){
                        return true;
                    }
                }
            }

        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return false;
    }

    /**
     * Case-insensitive substring test on SyncClient.deviceModel().
     */
    public static boolean isXiaomiDevice(){
        return SyncClient.deviceModel().toLowerCase().contains("xiaomi");
    }


    /**
     * Compares the config's latest APK version with the installed code; nothing here catches a
     * null config or null version.
     */
    public static boolean isUpdateAvailable() {
        return SyncClient.ConfigHolder.getConfig().getLatestApkVersion().intValue() > getAppVersionCode();
    }

    /**
     * Draws from the shared, time-seeded random field below.
     */
    public static int nextRandomInt(){
        return random.nextInt();
    }

    /**
     * One generator, seeded with the clock when the class loads, shared by nextRandomInt,
     * randomIntBelow and through it generateInstallId; randomEmoji and showNotification create
     * their own instances.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * bound must be positive, since Random.nextInt throws otherwise; the result lies in
     * 0..bound-1.
     */
    public static int randomIntBelow(int bound) {
        return random.nextInt(bound);
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Height divided by width as a float: 2340 by 1080 gives about 2.17. A width of 0 gives
     * infinity, not an exception, because this is float division.
     */
    public static float getScreenAspectRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        return (float)screenHeight/screenWidth;
    }

    /**
     * At 1.85 or more the screen counts as tall: 2160 by 1080 gives 2.0 and qualifies, while 1920
     * by 1080 gives about 1.78 and does not.
     */
    public static boolean isTallScreen(Context context) {
        return context != null && getScreenAspectRatio(context) >= 1.85f;
    }

    /**
     * Pixels divided by density, then truncated: 1080 px at density 2.75 gives 392 dp.
     */
    public static int getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int wpx = dm.widthPixels;
        return (int)(wpx/dm.density);
    }



    /**
     * The old color is known only when the background is a ColorDrawable; otherwise it is taken to
     * equal newColor, and the color is set at once with no animation. A zero duration also sets it
     * directly. The update listener applies each ArgbEvaluator step, so the view ends on newColor.
     */
    public static void animateBackgroundColor(final View view, int newColor, int millis) {
        if(view == null) {
            return ;
        }
        int oldColor = newColor;
        if(view.getBackground() instanceof ColorDrawable){
            oldColor = ((ColorDrawable) view.getBackground()).getColor();
        }
        if(oldColor != newColor && millis != 0) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, newColor);
            colorAnimation.setDuration(millis); // milliseconds
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setBackgroundColor((int) animator.getAnimatedValue());
                }

            });
            colorAnimation.start();
        } else {
            view.setBackgroundColor(newColor);
        }

    }

    /**
     * Shortcut for animateBackgroundColor with a 300 ms duration.
     */
    @Deprecated
    public static void fadeInViewDefault(View view, int newColor) {
        AppUtils.animateBackgroundColor(view, newColor, 300);
    }

    /**
     * Passes -1 as the request code, which startActivityWithTransition reads as a plain start that
     * expects no result.
     */
    public static void startActivityWithSharedElement(Activity activity, Intent intent, View sharedView, String sharedElementName){
        startActivityWithTransition(activity, intent, sharedView, sharedElementName, -1);
    }

    /**
     * Before Lollipop, or when the view or the name is null, it falls back to a plain start with
     * no shared element. Otherwise the view's transitionName is set to sharedElementName before
     * the options are built, so it matches the name passed with them. A requestCode of -1 means no
     * result; any other value goes to startActivityForResult.
     */
    public static void startActivityWithTransition(Activity activity, Intent intent, View sharedView, String sharedElementName, int requestCode){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sharedView != null && sharedElementName != null){
            sharedView.setTransitionName(sharedElementName);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, sharedElementName);
            if(requestCode != -1) {
                activity.startActivityForResult(intent, requestCode, options.toBundle());
            } else {
                activity.startActivity(intent , options.toBundle());
            }
        } else {
            if(requestCode != -1) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }

    }

    /**
     * Passes every pair straight to makeSceneTransitionAnimation; unlike
     * startActivityWithTransition it sets no transition names, so each view must already carry the
     * name given in its pair.
     */
    public static void startActivityWithSharedElements(Activity activity, Intent intent, Pair<View,String>... sharedViewPairs) {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  ){

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedViewPairs);
            activity.startActivity(intent , options.toBundle());
        } else {
            activity.startActivity(intent);
        }

    }

    /**
     * A null grammar or context does nothing. Inline calls open InlineGrammarHtmlViewActivity and
     * the rest open GrammarHtmlViewActivity; both get the grammar, the inline flag and a
     * GrammarsByLevelWrapper built from the grammar's level.
     */
    public static void openGrammarActivity(Context context, Grammar grammar, ImageView circleImageView, boolean isInlineCall) {
        if(grammar == null || context == null){
            return;
        }
        Intent intent = new Intent(context, isInlineCall ? InlineGrammarHtmlViewActivity.class : GrammarHtmlViewActivity.class);
        intent.putExtra("inlineCall", isInlineCall);
        intent.putExtra("grammar",grammar);
        GrammarsByLevelWrapper w=GrammarsByLevelWrapper.newInstance(grammar.getLevel());
        intent.putExtra("grammarsByLevelWrapper", w);

        boolean sharedElementEnabled = GrammarHtmlViewActivity.sharedElementEnabled;
        // A shared-element start needs all three: the static switch on, an Activity context, and a
        // CircleRectView. The view's circle radius travels under "civ_radius", and the shared name
        // is "linTop".
        if(sharedElementEnabled && context instanceof  Activity && circleImageView != null && circleImageView instanceof CircleRectView) {
            Pair<View, String> linTop = Pair.create((View) circleImageView, "linTop");
            intent.putExtra("civ_radius", ((CircleRectView)circleImageView).getCircleRadius());
            AppUtils.startActivityWithSharedElements((Activity) context, intent, linTop);
        } else {
            context.startActivity(intent);
            // Only the inline call without a shared element slides up from the bottom; the 0
            // leaves the exit animation unset.
            if(isInlineCall && context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.slide_in_bottom, 0);
            }

        }
    }

    /**
     * Compared in lower case; any other level maps to R.string.empty_string, and a null level
     * throws.
     */
    public static int levelStringRes(String level) {
        switch (level.toLowerCase()) {
            case "elementary": return R.string.level_elementary_fa;
            case "intermediate": return R.string.level_intermediate_fa;
            case "advanced": return R.string.level_advanced_fa;
            case "original": return R.string.level_original_fa;
            default: return R.string.empty_string;
        }
    }

    /**
     * A null series gives "-". A null british flag is recorded to Crashlytics as ImpException7
     * with the series title and also gives "-", so callers get a label instead of an exception.
     */
    public static String getAccentLabel(Context c, TranscriptSeries s, boolean persian){
        if(s == null){
            return "-";
        }
        Boolean british = s.getBritish();
        if(british == null) {
            FirebaseCrashlytics.getInstance().recordException(new ImpException7("null british accent for " + s.getTitle()));
            return "-";
        }
        if(persian){
            return c.getString(s.getBritish() ? R.string.accent_brit_fa : R.string.accent_us_fa);
        } else {
            return c.getString(s.getBritish() ? R.string.accent_brit_en : R.string.accent_us_en);
        }

    }

    /**
     * From KitKat the framework TransitionManager is used and below it the androidx one; either
     * animates the next layout change inside the container. A null container does nothing.
     */
    public static void beginAnimatedTransition(ViewGroup opticalActivityContainer) {
        if(opticalActivityContainer == null) {
            return;
        }
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(opticalActivityContainer);
        } else {
            androidx.transition.TransitionManager.beginDelayedTransition(opticalActivityContainer);
        }
    }


    /**
     * separator is a regular expression, as String.split takes it, so "|" would need escaping.
     * Each part is trimmed and parsed: "5, 7" gives {5, 7}. A single unparsable part, as in "5,x",
     * makes the whole call return an empty array, as does a null or empty source.
     */
    public static Long[] splitToLongs(String source, String separator) {
        try {
            if (!TextUtils.isEmpty(source)) {
                String[] strings = source.split(separator);
                Long[] result = new Long[strings.length];
                int index = 0;
                for (String s : strings) {
                    if (s != null) {
                        result[index] = Long.valueOf(s.trim());
                        index++;
                    }
                }
                return result;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new Long[0];
    }

    /**
     * The is*Series checks all go through matchesSeriesType, so each is false for a null series
     * and compares the type case-insensitively.
     */
    public static boolean isBookSeries(TranscriptSeries series) {
        return matchesSeriesType(series, "book");
    }

    public static boolean isConversationSeries(TranscriptSeries series) {
        return matchesSeriesType(series, "conversation");
    }

    public static boolean isSongSeries(TranscriptSeries series) {
        return matchesSeriesType(series, "song");
    }

    public static boolean isSeries(TranscriptSeries series) {
        return matchesSeriesType(series, "series");
    }

    public static boolean isStreamSeries(TranscriptSeries series) {
        return matchesSeriesType(series, "stream");
    }

    public static boolean isIeltsSeries(TranscriptSeries series) {
        return matchesSeriesType(series, "ielts");
    }

    /**
     * Matches the enum constant's name rather than a literal, so renaming
     * SeriesesFragment.SeriesType.podcast changes which series match.
     */
    public static boolean isPodcastSeries(TranscriptSeries series) {
        return matchesSeriesType(series, SeriesesFragment.SeriesType.podcast.name());
    }

    public static boolean isWordsSeries(TranscriptSeries series) {
        return matchesSeriesType(series, SeriesesFragment.SeriesType.words.name());
    }

    public static boolean isPodcastHogeSeries(TranscriptSeries series) {
        return matchesSeriesType(series, SeriesesFragment.SeriesType.podcast_hoge.name());
    }

    /**
     * True for either of the two podcast types.
     */
    public static boolean isAnyPodcastSeries(TranscriptSeries series) {
        return isPodcastSeries(series) || isPodcastHogeSeries(series);
    }

    public static boolean isClassicSeries(TranscriptSeries series) {
        return matchesSeriesType(series, "classic");
    }

    public static boolean isSampleSeries(TranscriptSeries series) {
        return matchesSeriesType(series, "sample");
    }

    /**
     * Chapter scrollers show no over-scroll glow at either end, as the app's pagers.
     */
    public static void setupScroller(DiscreteScrollView scroller) {
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static boolean isGrammarBookSeries(TranscriptSeries series) {
        return series != null && series.getSeriesType().equalsIgnoreCase(SeriesesFragment.SeriesType.grammar_book.name());
    }

    /**
     * Needs a book series at level "original" whose minimum required app version is present and at
     * least 1600; openSeriesActivity sends these to PodcastModeActivity.
     */
    public static boolean isNewOriginalSeries(TranscriptSeries series) {
        return isBookSeries(series) && series.getLevel().equalsIgnoreCase("original") && series.getMinAppVersionRequired() != null && series.getMinAppVersionRequired().intValue() >= 1600;
    }

    /**
     * Calls equalsIgnoreCase on the expected type, so a series with a null type is a plain
     * mismatch and does not throw.
     */
    private static boolean matchesSeriesType(TranscriptSeries series, String seriesType) {
       return series != null && seriesType != null && seriesType.equalsIgnoreCase(series.getSeriesType());
    }

    /**
     * Both views show the default image first. Loading from the url starts only when the url is
     * non-null, and each non-null view loads on its own.
     */
    @Deprecated
    public static void setImageWithFallback(Context c, ImageView imageView, ImageView imageView2, String url, int defaultImageRes) {
        if(imageView2 != null) {
            imageView2.setImageResource(defaultImageRes);
        }
        if(imageView != null) {
            imageView.setImageResource(defaultImageRes);
        }
        if(url != null) {
            if (imageView2 != null) {
                GlideImages.loadImage(c, url, imageView2);
            }
            if (imageView != null) {
                GlideImages.loadImage(c, url, imageView);
            }
        }
    }

    /**
     * Picks the first bracket the level fits: at most 1, 4, 6, 10, 15, 20 or 25, else
     * user_level_any. Level 5 gets user_level_6 and level 26 gets user_level_any; zero and
     * negatives fall into the first bracket.
     */
    public static int getUserLevelColor(Context c, long userLevel) {
        if (userLevel <= 1) {
            return c.getResources().getColor(R.color.user_level_1);
        }
        if (userLevel <= 4) {
            return c.getResources().getColor(R.color.user_level_4);
        }
        if (userLevel <= 6) {
            return c.getResources().getColor(R.color.user_level_6);
        }

        if (userLevel <= 10) {
            return c.getResources().getColor(R.color.user_level_10);
        }
        if (userLevel <= 15) {
            return c.getResources().getColor(R.color.user_level_15);
        }
        if (userLevel <= 20) {
            return c.getResources().getColor(R.color.user_level_20);
        }
        if (userLevel <= 25) {
            return c.getResources().getColor(R.color.user_level_25);
        }
        return c.getResources().getColor(R.color.user_level_any);
    }

    /**
     * True when a minimum is set and is above the current version code; a missing minimum never
     * requires an update. isGrammarUpdateRequired and requiresNewerVersion use the same rule.
     */
    public static boolean isVideoUpdateRequired(VideoSeries series) {
        return series != null && series.getMinAppVersionRequired() != null && series.getMinAppVersionRequired() > AppUtils.getAppVersionCode();
    }

    public static boolean isGrammarUpdateRequired(Grammar grammar) {
        return grammar != null && grammar.getMinAppVersionRequired() != null && grammar.getMinAppVersionRequired() > AppUtils.getAppVersionCode();
    }

    public static boolean requiresNewerVersion(TranscriptSeries series) {
        return series != null && series.getMinAppVersionRequired() != null && series.getMinAppVersionRequired() > AppUtils.getAppVersionCode();
    }

    /**
     * A null series does nothing. The purchase note is added only when the series is locked and
     * PremiumSkus.hasAccessToVideo denies access.
     */
    public static void showVideoUpdateDialog(Context host, VideoSeries series, DialogInterface.OnClickListener onPositiveClicked, DialogInterface.OnCancelListener onCancelled) {
        if(series == null) {
            return;
        }
        String text = host.getString(R.string.update_required_for_this_item);
        if(!PremiumSkus.hasAccessToVideo(series) && series.getLocked()){
            text = text + "\n\n" +
                    host.getString(R.string.series_needs_purchase_access_too);
        }
        // The OnDismissListener given to DialogHelper.showConfirmDialog opens this app's market
        // page and then calls onPositiveClicked with which set to 1. The cancel listener only
        // forwards to onCancelled. Either callback may be null.
        DialogHelper.showConfirmDialog(host, null, text, host.getString(R.string.download_new_version) ,host.getString(R.string.cancel), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                openMarketPage(host, host.getPackageName());
                if(onPositiveClicked != null) {
                    onPositiveClicked.onClick(dialogInterface, 1);
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(onCancelled != null) {
                    onCancelled.onCancel(dialogInterface);
                }
            }
        });
   }

    /**
     * Same dialog as showVideoUpdateDialog, but the purchase note depends on
     * PremiumSkus.hasPremium and the grammar's lock flag.
     */
    public static void showGrammarUpdateDialog(Context host, Grammar grammar, DialogInterface.OnClickListener onPositiveClicked, DialogInterface.OnCancelListener onCancelled) {
        if(grammar == null) {
            return;
        }
        String text = host.getString(R.string.update_required_for_this_item);
        if(!PremiumSkus.hasPremium() && grammar.getLocked()){
            text = text + "\n\n" +
                    host.getString(R.string.series_needs_purchase_access_too);
        }
        DialogHelper.showConfirmDialog(host, null, text, host.getString(R.string.download_new_version) ,host.getString(R.string.cancel), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                openMarketPage(host, host.getPackageName());
                if(onPositiveClicked != null) {
                    onPositiveClicked.onClick(dialogInterface, 1);
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(onCancelled != null) {
                    onCancelled.onCancel(dialogInterface);
                }
            }
        });
   }

    /**
     * Same dialog again, with PremiumSkus.isAccessible deciding the purchase note.
     */
    public static void showSeriesUpdateDialog(Context host, TranscriptSeries series, DialogInterface.OnClickListener onPositiveClicked, DialogInterface.OnCancelListener onCancelled) {
        if(series == null) {
            return;
        }
        String text = host.getString(R.string.update_required_for_this_item);
        if(!PremiumSkus.isAccessible(series) && series.getLocked()){
            text = text + "\n\n" +
                    host.getString(R.string.series_needs_purchase_access_too);
        }
        DialogHelper.showConfirmDialog(host, null, text, host.getString(R.string.download_new_version) ,host.getString(R.string.cancel), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                openMarketPage(host, host.getPackageName());
                if(onPositiveClicked != null) {
                    onPositiveClicked.onClick(dialogInterface, 1);
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(onCancelled != null) {
                    onCancelled.onCancel(dialogInterface);
                }
            }
        });
    }



    /**
     * A series that needs a newer app shows the update dialog with no callbacks and opens nothing.
     * Otherwise the checks run in order: stream, then podcast or new-original book, then
     * podcast_hoge, and everything else goes to TranscriptActivity; a series matching an earlier
     * check never reaches a later one. Each intent carries the series as "transcriptSeries". A
     * null series does nothing.
     */
    public static void openSeriesActivity(Context c, TranscriptSeries transcriptSeries) {
        if(transcriptSeries != null) {
            if(requiresNewerVersion(transcriptSeries)) {
                AppUtils.showSeriesUpdateDialog(c, transcriptSeries, null, null);
                return;
            }
            if(AppUtils.isStreamSeries(transcriptSeries)) {
                Intent intent = new Intent(c, StreamSeriesTranscriptsActivity.class);
                intent.putExtra("transcriptSeries", transcriptSeries);
                AppUtils.startActivityNoTransition(c, intent, null);
            } else if(AppUtils.isPodcastSeries(transcriptSeries) || AppUtils.isNewOriginalSeries(transcriptSeries)) {
                Intent intent = new Intent(c, PodcastModeActivity.class);
                intent.putExtra("transcriptSeries", transcriptSeries);
                AppUtils.startActivityNoTransition(c, intent, null);
            } else if(AppUtils.isPodcastHogeSeries(transcriptSeries)) {
                Intent intent = new Intent(c, HogeExpandableActivity.class);
                intent.putExtra("transcriptSeries", transcriptSeries);
                AppUtils.startActivityNoTransition(c, intent, null);
            } else {
                Intent intent = new Intent(c, TranscriptActivity.class);
                intent.putExtra("transcriptSeries", transcriptSeries);
                AppUtils.startActivityNoTransition(c, intent, null);
            }
        }
    }

    /**
     * Expects exactly three colon-separated fields, with the last one optionally followed by a
     * comma and a millisecond part: "01:02:03,450" gives 3,600,000 + 120,000 + 3,000 + 450 =
     * 3,723,450. Any other shape, or a field that fails to parse, returns null.
     */
    public static Long parseTimeToMillis(String timeStr) {
        if (timeStr == null) return null;
        try {
            // format: 00:00:00,000
            String[] parts = timeStr.split(":");
            if (parts.length == 3) {
                String[] secondsParts = parts[2].split(",");
                long hours = Long.parseLong(parts[0]);
                long minutes = Long.parseLong(parts[1]);
                long seconds = Long.parseLong(secondsParts[0]);
                long millis = 0;
                if (secondsParts.length == 2) {
                    millis = Long.parseLong(secondsParts[1]);
                }
                return hours * 3600 * 1000 + minutes * 60 * 1000 + Long.valueOf(seconds) * 1000L + millis;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * The fields come from PersianCalendar, whose MONTH is zero-based, hence the +1. Year, month
     * and day are unpadded, hour and minute get two digits, and two spaces separate date and time.
     * When persian is true the text goes through SystemUtils.getPersianText. Null gives an empty
     * string.
     */
    public static String formatDateTime(Long timeStamp, boolean persian) {
        if(timeStamp == null){
            return "";
        }
        Calendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(timeStamp);
        String result = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "  " + String.format(Locale.US, "%02d",calendar.get(Calendar.HOUR_OF_DAY))
                + ":" + String.format(Locale.US, "%02d",calendar.get(Calendar.MINUTE));
        return persian ? SystemUtils.getPersianText(result) : result;
    }

    /**
     * shortYear drops the first two characters of the year's decimal text and keeps its last two
     * digits; month and day stay unpadded. Null gives an empty string.
     */
    public static String formatPersianDate(Long timeStamp, boolean shortYear) {
        if(timeStamp == null){
            return "";
        }
        Calendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(timeStamp);
        if(shortYear) {
            return String.valueOf(calendar.get(Calendar.YEAR)).substring(2) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
        }
        return calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Hour, minute and second from PersianCalendar, each padded to two digits with Latin digits
     * before the optional getPersianText pass.
     */
    public static String formatTimeOfDay(Long timeStamp, boolean persian) {
        Calendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(timeStamp);
        String result = String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                + String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)) + ":"
                + String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND));
        return persian ? SystemUtils.getPersianText(result) : result;
    }

    /**
     * Does nothing when the build's store has no known website; a failure to start a viewer shows
     * a toast.
     */
    public static void openWebsite(Context context) {
        try {
            String url = AppUtils.getStoreWebsiteUrl();
            if(url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed launching web" , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The string must be a decimal epoch-millis value. hasTime chooses formatDateTime without
     * Persian conversion; otherwise it uses formatPersianDate with the full year. A null or
     * non-numeric value returns null, which showFreeUntil relies on to keep its view hidden.
     */
    public static String formatTimestamp(String timeStamp, boolean hasTime) {
        try {
            if (hasTime) {
                return AppUtils.formatDateTime(Long.parseLong(timeStamp), false);
            } else {
                return AppUtils.formatPersianDate(Long.parseLong(timeStamp), false);
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Words and meanings are paired by index, so both lists must be non-null and the same length,
     * or the result is null. Sorting compares lower-cased words. A comparison that throws, for
     * example on a null word, counts as equal, and a failing sort leaves the list in the order it
     * was built. An empty result comes back as null, not as an empty list.
     */
    public static List<WordEntry> buildVocabList(Vocab vocab, boolean sortAlphabetically) {
        if(vocab == null || vocab.getWords() == null || vocab.getMeanings() == null || vocab.getWords().size() != vocab.getMeanings().size()){
            return null;
        }
        List<WordEntry> wordList = new ArrayList<>();
        for (int i=0; i<vocab.getWords().size(); i++){
            wordList.add(new WordEntry(vocab.getWords().get(i), vocab.getMeanings().get(i)));
        }

        if(sortAlphabetically) {
            try {
                Collections.sort(wordList, new Comparator<WordEntry>() {
                    @Override
                    public int compare(WordEntry v1, WordEntry v2) {
                        try {
                            return v1.word.toLowerCase().compareTo(v2.word.toLowerCase());
                        } catch (Throwable t) {
                            t.printStackTrace();
                            return 0;
                        }
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if(wordList.size() > 0) {
            return wordList;
        } else {
            return null;
        }
    }

    /**
     * Scans the whole list and remembers the last case-insensitive match, so with duplicates only
     * the final one is removed. Errors such as a null word are printed and swallowed, and the list
     * is left unchanged.
     */
    public static void removeVocabEntry(List<WordEntry> entries, CharSequence word) {
        int i = 0;
        int foundIndex = -1;
        try {
            for (; i < entries.size(); i++) {
                if (entries.get(i).getWord().equalsIgnoreCase(word.toString())) {
                    foundIndex = i;
                }
            }
            if (foundIndex != -1) {
                entries.remove(foundIndex);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Turns hours into minutes; the millisecond comparison in isConfigOlderThanMinutes is done in
     * long because MINUTE_IN_MILLIS is a long.
     */
    public static boolean isConfigOlderThanHours(SonConfig config, int hours) {
        return isConfigOlderThanMinutes(config, hours * 60);
    }

    /**
     * A config without a timestamp is never old. millisSince uses an absolute difference, so a
     * timestamp far enough in the future also counts as old. For 30 minutes the threshold is
     * 1,800,000 ms.
     */
    public static boolean isConfigOlderThanMinutes(SonConfig config, int minutes) {
        Long timeStamp = config.getTimeStamp();
        if(timeStamp == null) {
            return false;
        }
        long millisSince = AppUtils.millisSince(timeStamp);
        return millisSince > minutes * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Valid only when the file length equals the expected size exactly. File.length() is 0 for a
     * missing file, so a missing file fails unless the expected size is 0.
     */
    public static boolean isDicFileValid(DicServiceFacade.Dic dic, File file) {
        return dic.fileSizeBytes == file.length();
    }

    /**
     * Only dictionaries marked installed are checked. A size mismatch deletes the file at d.file
     * and logs its path; the installed flag is left as it is.
     */
    public static void validateDicFiles(DicServiceFacade.Dic[] dictionaries) {
        for (DicServiceFacade.Dic d:
             dictionaries) {
            if(d.installed) {
                if (!isDicFileValid(d, new File(d.file))) {
                    AppLogger.logInfo("deleted corrupt dic file " + d.file);
                    new File(d.file).delete();
                }
            }
        }
        AppLogger.logInfo("validated dic files.");
    }

    /**
     * The absolute gap to now, so it is never negative and a future timestamp is measured the same
     * way as a past one.
     */
    public static long millisSince(long timeStamp) {
        return AppUtils.absoluteDifference(timeStamp, System.currentTimeMillis());
    }

    /**
     * An unset first-launch time reads as 0, which makes the result the whole time since the
     * epoch.
     */
    public static long millisSinceFirstLaunch() {
        return millisSince(UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP"));
    }

    /**
     * A transcript without an audio size counts as having nothing to download; otherwise the file
     * from FileStorage must exist.
     */
    public static boolean hasDownloadedAudio(Transcript transcript) {
        if(transcript == null || transcript.getAudioSize() == null) {
            return false;
        }
        File file = FileStorage.getTranscriptAudioFile(transcript);
        return file != null && file.exists();
    }

    /**
     * Keeps transcripts that have an audio name and whose audio file exists, in their input order.
     */
    public static List<Transcript> filterDownloaded(List<Transcript> transcripts) {
        List<Transcript> result = new ArrayList<>();
        for (Transcript t : transcripts) {
            if (t.getAudioName() != null && FileStorage.getTranscriptAudioFile(t).exists()) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Gives the same output as formatDateTime with persian set to true.
     */
    @Deprecated
    public static String formatPersianDateTime(Long timeStamp) {
        if(timeStamp == null){
            return "";
        }
        Calendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(timeStamp);
        String result = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "  " + String.format(Locale.US, "%02d",calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format(Locale.US, "%02d",calendar.get(Calendar.MINUTE));
        result = SystemUtils.getPersianText(result);
        return result;
    }

    /**
     * Below 1000 the number is printed as it is. Below a million it is divided by 1000, and one
     * decimal is shown only when the tenths digit is non-zero: 1500 gives "1.5K", 2000 and 2049
     * give "2K". From a million up it prints whole millions by integer division, so 1,900,000
     * gives "1M". Null counts as 0.
     */
    public static String formatCompactCount(Long number) {
        if(number == null){
            number = 0L;
        }
        if (number < 1000) {
            return String.valueOf(number);
        }

        if (number < 1000 * 1000) {
            float floatValue = number.longValue() / 1000.0f;
            if((int)(floatValue * 10) != (int)floatValue * 10){
                return String.format(Locale.US, "%.1f", floatValue) + "K";
            } else {
                return ((int)floatValue) + "K";
            }
        }

        return String.valueOf(number / (1000 * 1000)) + "M";

    }

    /**
     * Groups by three with the default locale's grouping symbol; 1234567 becomes "1,234,567" under
     * a US locale. Null gives an empty string.
     */
    public static String formatThousands(Integer number) {
        if(number == null) {
            return "";
        }
        return new DecimalFormat("###,###").format(number);
    }

    /**
     * Expects the hierarchy to end with "|": the last character is dropped, then everything after
     * the last remaining "|" is removed. "a|b|c|" becomes "a|b|", and "a|" becomes "" because no
     * separator is left.
     */
    public static String trimLastPipeSegment(String hierarchy) {
        if(TextUtils.isEmpty(hierarchy)){
            return hierarchy;
        }
        hierarchy = hierarchy.substring(0,hierarchy.length() - 1);
        if(!hierarchy.contains("|")){
            return "";
        }
        return hierarchy.substring(0, hierarchy.lastIndexOf("|")) +  "|";
    }

    /**
     * Negative values are skipped and zero counts, so (3, -1, 0) gives 0. With no non-negative
     * argument, or no arguments at all, the result is -1.
     */
    public static int minPositiveValue(int... slotsIndices) {
        int min = Integer.MAX_VALUE;
        for (int p:
                slotsIndices) {
            if(p < 0) { // not counted
                continue;
            }
            min = p < min ? p : min;
        }
        return min == Integer.MAX_VALUE ? -1 : min;
    }

    /**
     * Starts from -1, so empty input, or input whose values are all below -1, returns -1.
     */
    public static int maxValue(int... slotsIndices) {
        int max = -1;
        for (int p:
                slotsIndices) {
            max = p > max ? p : max;
        }
        return max;
    }

    /**
     * Cancels the notification with this id and no tag; a null context does nothing.
     */
    public static void cancelNotification(Context c, int id){
        if(c == null){
            return;
        }
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
        AppLogger.logInfo("dismissed notif.");
    }

    /**
     * The caller's intent is modified: FLAG_ACTIVITY_NEW_TASK is added to it. The request code is
     * a fresh random number below 1000, so PendingIntents from earlier calls are less likely to be
     * matched and reused, and FLAG_ONE_SHOT lets it fire once. Every call posts with id 405, so
     * each new notification replaces the previous one from this method.
     */
    public static void showNotification(Context c, String title, String text, Intent intentMain) {
        if(c == null){
            return;
        }
        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(c, new Random(System.currentTimeMillis()).nextInt(1000), intentMain, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, "CHANNEL_ID_GENERAL").setSmallIcon(R.drawable.ic_notif)
                .setContentTitle( title)
                .setContentText(text)
                .setAutoCancel(true)
        .setContentIntent(pendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(405, mBuilder.build());
    }

    /**
     * The Persian title is used only for a multi-language series that has a non-empty one;
     * otherwise the default title is returned, which may be null.
     */
    public static String getDisplayTitle(TranscriptSeries series) {
        if(series == null) {
            return null;
        }
        return series.getMultiLang() && !TextUtils.isEmpty(series.getTitleFa()) ? series.getTitleFa() : series.getTitle();
    }

    /**
     * Returns "" for a null series, and only the Persian title is trimmed.
     */
    public static String getDisplayTitleTrimmed(TranscriptSeries series) {
        if(series == null) {
            return "";
        }
        return series.getMultiLang() && !TextUtils.isEmpty(series.getTitleFa()) ? series.getTitleFa().trim() : series.getTitle();
    }

    /**
     * Same choice as getDisplayTitle, applied to the author fields.
     */
    public static String getDisplayAuthor(TranscriptSeries series) {
        if(series == null) {
            return null;
        }
        return series.getMultiLang() && !TextUtils.isEmpty(series.getAuthorFa()) ? series.getAuthorFa() : series.getAuthor();
    }

    /**
     * Same choice as getDisplayTitle, applied to a single transcript.
     */
    public static String getTranscriptDisplayTitle(Transcript transcript) {
        if(transcript == null) {
            return null;
        }
        return transcript.getMultiLang() && !TextUtils.isEmpty(transcript.getTitleFa()) ? transcript.getTitleFa() : transcript.getTitle();
    }

    /**
     * English title first, then Persian, each only when non-empty. A null series gives null, and a
     * series with neither title gives an empty array.
     */
    public static String[] getTitles(TranscriptSeries series) {
        List<String> titles = new ArrayList<>();
        if(series != null) {
            if(!TextUtils.isEmpty(series.getTitle())) {
                titles.add(series.getTitle());
            }
            if(!TextUtils.isEmpty(series.getTitleFa())) {
                titles.add(series.getTitleFa());
            }
            return titles.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Base64-decodes the text, reads a big-endian int count, and then for each output byte reads
     * three ints and keeps only the low 8 bits of the third. Any decode or read failure, such as a
     * stream shorter than the count promises, is recorded to Crashlytics and gives null.
     */
    public static byte[] decryptBytes(String encryptedText) {
        try {

            boolean logEnabled = System.currentTimeMillis() % 2 == 3;

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Base64Codec.decode(encryptedText.toCharArray())));
            int len = dis.readInt();
            byte[] bytes = new byte[len];
            for (int i=0; i<len; i++) {
                int a = dis.readInt();
                int b = dis.readInt();


                if(logEnabled) {
                    String s = ""+a+b;
                    AppLogger.logInfo(s);
                }

                int next = dis.readInt();
                bytes[i] = (byte)next;

            }

            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    public static void referenceDecoders() {
        try {
            // the condition never holds: the string-decoder calls that followed were never reached and are dropped
            if (System.currentTimeMillis() % 2L != 3L) {
                return;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }



    /**
     * Reads line by line, appending CRLF after each line, and stops after the line that first
     * pushes the length over limit, so the text can exceed limit by up to one line. The reader,
     * and with it the stream, is closed in every case; a read error returns null.
     */
    public static String readStreamLimited(InputStream inputStream, int limit){
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader( inputStream));
            String inputLine;
            StringBuilder result = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                result.append(inputLine).append("\r\n");
                if(result.length() > limit) {
                    break;
                }
            }
            return result.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Calls skip repeatedly until offset bytes are consumed, because skip may skip fewer than
     * asked, then reads until length bytes are filled. The stream is left just after the returned
     * bytes.
     */
    public static byte[] readBytesAt(InputStream inputStream, long offset, int length) throws IOException {
        do {
            offset -= inputStream.skip(offset);
        } while (offset != 0L);
        int position = 0;
        byte[] bytes = new byte[length];
        do {
            int read = inputStream.read(bytes, position, length);
            length -= read;
            position += read;
        } while (length > 0);
        return bytes;
    }

    /**
     * Reads the named asset as text in the platform default charset and ends every line with "\n";
     * the result is null when the asset is missing or unreadable.
     */
    public static String readAssetText(Context c, String fileName) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getAssets().open(fileName)))) {
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            return sb.toString();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * 404 gets its own text, 500 and 503 share one, and any other code or a null download gets the
     * general message.
     */
    public static String getDownloadErrorMessage(Context c, BookDownload eBookDownload){
        String msg = c.getString(R.string.http_error_general);
        if(eBookDownload != null) {
            int rc = eBookDownload.getErrorCode();
            switch (rc) {
                case HttpURLConnection.HTTP_NOT_FOUND:{
                    msg = c.getString(R.string.http_error_404);
                    break;
                }
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_UNAVAILABLE: {
                    msg = c.getString(R.string.http_error_500);
                    break;
                }
                default: {
                    msg = c.getString(R.string.http_error_general);
                }
            }
        }
        return msg;
    }

    /**
     * At least two digits, always Latin: 7 becomes "07" and 123 stays "123".
     */
    public static String formatTwoDigits(int num) {
        return String.format(Locale.US,"%02d",num);
    }


    /**
     * The long constant keeps the multiplication out of int range: 90 gives 5,400,000 ms, shown
     * as "01:30:00".
     */
    public static String formatMinutes(Context c, int minutes) {
        long millis = minutes * DateUtils.MINUTE_IN_MILLIS;
        return formatHms(millis);
    }

    /**
     * Counts whole seconds, and hours do not wrap at 24: 3,725,000 ms gives "01:02:05" and
     * 90,000,000 gives "25:00:00". Null gives "00:00:00".
     */
    public static String formatHms(Long timeInMillis) {
        if(timeInMillis == null){
            return "00:00:00";
        }
        long millis = timeInMillis;
        millis = millis/1000;
        String result = "";
        long hours = millis / 3600;
        result += String.format(Locale.US,"%02d",hours) + ":";
        long min = (millis % 3600) /  60 ;
        result +=  String.format(Locale.US,"%02d",min) + ":";
        long sec = millis % 3600 % 60;
        result += String.format(Locale.US,"%02d",sec);
        return result;
    }


    /**
     * Like formatHms, but the hour field is left out when it is zero: 125,000 ms gives "02:05",
     * while 3,725,000 gives "01:02:05".
     */
    public static String formatHhMmSs(Long timeInMillis) {
        if(timeInMillis == null){
            return "00:00:00";
        }
        long millis = timeInMillis;
        millis = millis/1000;
        String result = "";
        long hours = millis / 3600;
        if(hours > 0) {
            result += String.format(Locale.US,"%02d",hours) + ":";
        }
        long min = (millis % 3600) /  60 ;
        result +=  String.format(Locale.US,"%02d",min) + ":";
        long sec = millis % 3600 % 60;
        result += String.format(Locale.US,"%02d",sec);
        return result;
    }

    /**
     * Shows the largest non-zero unit and, when non-zero, the next one joined by R.string.and.
     * 90,061,000 ms is 1 day, 1 h, 1 min and 1 s, and only the day and hour parts are printed.
     * Above 500 days only the day count is shown. Unit words come from string resources.
     */
    public static String formatDurationLong(Context c, Long millis) {
        if(millis == null) {
            return "00:00:00";
        }
        long days = millis / DateUtils.DAY_IN_MILLIS;
        long rest = millis % DateUtils.DAY_IN_MILLIS;
        long hours = rest / 1000 / 3600;
        long mins = rest / 1000 % 3600 / 60;
        long seconds = rest / 1000 % 3600 % 60;
        if(days > 0) {
            if(days > 500) {
                return days + " " + c.getString(R.string.day);
            }
            return (days + " " + c.getString(R.string.day) + " "
                    + (hours != 0 ? c.getString(R.string.and) + " " + hours + " " + c.getString(R.string.hour) : "")).trim();
        }
        if(hours > 0) {
            return (hours + " " + c.getString(R.string.hour) + " "
                    + (mins != 0 ? c.getString(R.string.and) + " " + mins + " " + c.getString(R.string.min) : "")).trim();
        }
        if(mins > 0) {
            return (mins + " " + c.getString(R.string.min) + " "
                    + (seconds != 0 ? c.getString(R.string.and) + " " + seconds + " " + c.getString(R.string.second) : "")).trim();
        }
        return seconds + " " + c.getString(R.string.second);
    }

    /**
     * Breaks the duration into units of 31,449,600,000 ms and 2,592,000,000 ms, named easing_year
     * and easing_month, then into days, hours and minutes. It prints the largest non-zero unit,
     * plus the next one for years, months and days when that is non-zero. 90,000,000 ms is 1 day
     * and 1 hour and prints both joined by R.string.and; hours alone and minutes alone print a
     * single unit. Zero or negative gives R.string.now, and the suffix follows a space only when
     * it is non-empty.
     */
    public static String formatRemainingTime(Long millis, String suffix) {
        if(millis <= 0) {
            return getAppContext().getString(R.string.now);
        }
        long value = millis;
        long years = value / 31449600000L;
        long rest = value % 31449600000L;
        long months = rest / 2592000000L;
        rest = rest % 2592000000L;
        long days = rest / DateUtils.DAY_IN_MILLIS;
        rest = rest % DateUtils.DAY_IN_MILLIS;
        long hours = rest / DateUtils.HOUR_IN_MILLIS;
        long minutes = rest % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS;
        StringBuffer sb = new StringBuffer();
        if(years > 0) {
            sb.append(years + " " + getAppContext().getString(R.string.easing_year)
                    + (months > 0 ? " " + getAppContext().getString(R.string.and) + " " + months + " " + getAppContext().getString(R.string.easing_month) : ""));
        } else if(months > 0) {
            sb.append(months + " " + getAppContext().getString(R.string.easing_month)
                    + (days > 0 ? " " + getAppContext().getString(R.string.and) + " " + days + " " + getAppContext().getString(R.string.easing_day) : ""));
        } else if(days > 0) {
            sb.append(days + " " + getAppContext().getString(R.string.easing_day)
                    + (hours > 0 ? " " + getAppContext().getString(R.string.and) + " " + hours + " " + getAppContext().getString(R.string.easing_hour) : ""));
        } else if(hours > 0) {
            sb.append(hours + " " + getAppContext().getString(R.string.easing_hour));
        } else {
            sb.append(minutes + " " + getAppContext().getString(R.string.easing_min));
        }
        return sb.toString() + (!TextUtils.isEmpty(suffix) ? " " + suffix : "");
    }

    /**
     * Under 300,000 ms gives just_recently and under 1,860,000 gives less_than_half_hour. Beyond
     * that, whole days are used alone when there is at least one, so 2 days 5 hours shows only the
     * days; otherwise hours and minutes are both listed. Each part ends with the and string, and
     * R.string.before is added after the trim. millisSince measures the gap, so future times read
     * as past.
     */
    public static String formatTimeAgo(long timeStamp, boolean persian) {
        long elapsed = millisSince(timeStamp);
        if(elapsed < 300000L) {
            return App.me.getString(R.string.just_recently);
        }
        if(elapsed < 1860000L) {
            return App.me.getString(R.string.less_than_half_hour);
        }
        long days = elapsed / DateUtils.DAY_IN_MILLIS;
        long rest = elapsed % DateUtils.DAY_IN_MILLIS;
        long hours = rest / DateUtils.HOUR_IN_MILLIS;
        long minutes = rest % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS;
        String result = "";
        if(days > 0) {
            result = days + " " + App.me.getString(R.string.day) + " " + App.me.getString(R.string.and) + " ";
        } else {
            if(hours > 0) {
                result = hours + " " + App.me.getString(R.string.hour) + " " + App.me.getString(R.string.and) + " ";
            }
            if(minutes > 0) {
                result = result + minutes + " " + App.me.getString(R.string.min) + " " + App.me.getString(R.string.and) + " ";
            }
        }
        if(persian) {
            result = SystemUtils.getPersianText(result);
        }
        // drops the trailing "and"
        if(result.length() > 2) {
            return result.substring(0, result.length() - 2).trim() + " " + App.me.getString(R.string.before);
        }
        return App.me.getString(R.string.just_recently);
    }

    /**
     * Keeps the date of timeStamp in the default time zone and zeroes the clock fields, giving
     * midnight at the start of that day.
     */
    public static long getStartOfDay(long timeStamp) {
        Calendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(timeStamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Pairs with getStartOfDay by giving the last millisecond of the same day, so start through
     * end covers the day inclusively.
     */
    public static long getEndOfDay(long timeStamp) {
        Calendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(timeStamp);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Adds the local zone offset at that instant before dividing by one day, so two instants on
     * the same local calendar day give the same index even when their UTC dates differ.
     */
    public static long toLocalDayIndex(long timeStamp) {
        return (timeStamp + Calendar.getInstance().getTimeZone().getOffset(timeStamp)) / DateUtils.DAY_IN_MILLIS;
    }

    /**
     * With zeroBased false, day 1 picks the first array entry; with it true, day 0 does. Values
     * outside the array throw.
     */
    public static String getPersianDayName(Context c, Integer day, boolean zeroBased) {
        String[] dayNames = c.getResources().getStringArray(R.array.persian_days);
        int dayValue = day;
        return dayNames[!zeroBased ? dayValue - 1 : dayValue];
    }

    /**
     * Below 1024 bytes prints the raw count, below 1,048,576 whole kilobytes by integer division
     * (1536 gives 1), and above that megabytes with two decimals (1,572,864 gives "1.50"). english
     * appends "Bytes", "KB" or "MB" with no space; otherwise a space and the unit resource follow.
     * Null counts as 0.
     */
    public static String formatFileSize(Long fileSize, boolean english) {
        if(fileSize == null) {
            fileSize = 0L;
        }
        if(fileSize < 1024){
            return fileSize + (english ? "Bytes" : " " + getAppContext().getString(R.string.bytes));
        }else if(fileSize < 1024 * 1024){
            return fileSize / (1024) + (english ? "KB" : " " + getAppContext().getString(R.string.kb));
        } else{
            return String.format(Locale.US,"%.02f", ((float)fileSize) / (1024 * 1024)) + (english ? "MB" : " " + getAppContext().getString(R.string.mb));
        }
    }

    /**
     * Post-order: children are added before their parent, so walking the list in order visits each
     * directory's contents before the directory itself. A plain file path adds nothing, and a
     * directory whose listing is null still adds itself.
     */
    public static void collectDirectories(List<File> target, File path) {
        if(path.isDirectory()) {
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children) {
                    collectDirectories(target, child);
                }
            }
            target.add(path);
        }
    }


    /**
     * Only non-directories are added, so a plain file passed in adds just itself and empty
     * directories add nothing.
     */
    public static void collectFilesRecursive(List<File> target, File path) {
        if(path.isDirectory()) {
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children) {
                    collectFilesRecursive(target, child);
                }
            }
        } else {
            target.add(path);
        }
    }



    /**
     * Lower-cases both sides and accepts only the three marker combinations; any other pair, even
     * two identical strings, is not a match, and a null side never matches.
     */
    public static boolean isSameContentSource(String sourceA, String sourceB){
        if(sourceA != null && sourceB != null){
            sourceA = sourceA.toLowerCase();
            sourceB = sourceB.toLowerCase();
            if(sourceA.contains("third-party") && sourceB.contains("third-party") && sourceA.contains("morrow") && sourceB.contains("morrow")){
                return true;
            }
            if(sourceA.contains("3rd-party") && sourceB.contains("3rd-party") && sourceA.contains("morrow") && sourceB.contains("morrow")){
                return true;
            }
            if(sourceA.contains("lexora") && sourceB.contains("lexora")){
                return true;
            }
        }
        return false;
    }


    /**
     * Delivers only to receivers registered with LocalBroadcastManager in this process; null
     * arguments do nothing and failures are printed.
     */
    public static void sendLocalBroadcast(Context context, Intent broadcast) {
        if(context == null || broadcast == null){
            return;
        }
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        } catch (Throwable t){
            t.printStackTrace();
        }
    }



    /**
     * Returns false when the clipboard service is missing or setting the clip throws.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * The package manager throws for unknown packages; that exception is swallowed and reported as
     * false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
                installed = true;
            }
        } catch (Throwable t) {
        }
        return installed;
    }

    /**
     * Animates only when the state actually changes: fading in sets VISIBLE before starting, and
     * fading out sets GONE when the animation ends.
     */
    @Deprecated
    public static void fadeInOrOut(Context c, View v, boolean fadeIn) {
        if(v == null || c == null){
            return;
        }
        if(fadeIn && v.getVisibility() != View.VISIBLE) {
            Animation fadeInAnim = AnimationUtils.loadAnimation(c, R.anim.fade_in_longer);
            v.setVisibility(View.VISIBLE);
            v.startAnimation(fadeInAnim);
        } else if(!fadeIn && v.getVisibility() == View.VISIBLE) {
            Animation fadeOutAnim = AnimationUtils.loadAnimation(c, R.anim.fade_out_longer);
            fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }
            });
            v.startAnimation(fadeOutAnim);
        }
    }

    /**
     * Stops any running view animation, such as the endless blink started by blinkView.
     */
    public static void clearViewAnimation(View v) {
        try {
            if (v == null || v.getContext() == null) {
                return;
            }
            v.clearAnimation();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the view is visible; the given visibility is applied when the slide-out
     * ends, and the view's own context loads the animation.
     */
    public static void slideOutFade(Context c, final View v, final int visibility) {
        if(v == null ){
            return;
        }
        if( v.getVisibility() == View.VISIBLE) {
            Animation slideOutAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_out_down_alpha);
            slideOutAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    v.setVisibility(visibility);
                }
            });

            v.startAnimation(slideOutAnim);
        }
    }

    /**
     * Only visible views slide out; sliding down applies the passed visibility when the animation
     * ends.
     */
    public static void slideOutView(Context c, final View v, boolean down, final int visibility) {
        if(v == null ){
            return;
        }
        if( v.getVisibility() == View.VISIBLE) {
            if(down) {
                Animation slideOutAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_out_down);
                slideOutAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        v.setVisibility(visibility);
                    }
                });

                v.startAnimation(slideOutAnim);
            } else {
                Animation slideOutAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_out_up);
                slideOutAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        v.setVisibility(View.GONE);
                    }
                });

                v.startAnimation(slideOutAnim);
            }
        }
    }

    /**
     * Only hidden views slide in: each becomes VISIBLE at once and then animates in from the top
     * or bottom resource.
     */
    public static void slideInView(Context c, final View v, boolean up) {
        if(v == null || c == null){
            return;
        }
        if( v.getVisibility() != View.VISIBLE) {
            if(up) {
                Animation slideInAnim = AnimationUtils.loadAnimation(c, R.anim.slide_in_up);
                v.setVisibility(View.VISIBLE);
                v.startAnimation(slideInAnim);
            } else {
                Animation slideInAnim = AnimationUtils.loadAnimation(c, R.anim.slide_in_bottom);
                v.setVisibility(View.VISIBLE);
                v.startAnimation(slideInAnim);
            }
        }
    }

    /**
     * Does nothing when the view is already in the requested state. The fade is attached with
     * setAnimation before the visibility changes, and with animate false any attached animation is
     * removed first.
     */
    public static void setVisibilityAnimated(View v, int visibility, boolean animate) {
        if(v.getVisibility() == visibility) {
            return;
        }
        if(animate) {
            if(visibility == View.VISIBLE) {
                v.setAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in));
            } else {
                v.setAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_out));
            }
        } else {
            v.setAnimation(null);
        }
        v.setVisibility(visibility);
    }

    /**
     * Alpha runs from 0 to 1 over 500 ms after a 20 ms offset, reversing and repeating until
     * cleared, for example by clearViewAnimation.
     */
    public static void blinkView(View v) {
        try {
            if (v != null && v.getContext() != null) {
                Animation blinkAnim = new AlphaAnimation(0.0f, 1.0f);
                blinkAnim.setDuration(500);
                blinkAnim.setStartOffset(20);
                blinkAnim.setRepeatMode(Animation.REVERSE);
                blinkAnim.setRepeatCount(Animation.INFINITE);
                v.startAnimation(blinkAnim);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item 0 copies the reader's text and shows a toast when a clipboard exists; item 1 flips the
     * boolean "p145" preference, stored as the string "true" or "false".
     */
    public static void showCopyToggleDialog(final Context c, final TextView readerView) {
        DialogHelper.showListDialog(c, new String[]{c.getString(R.string.copy_en_text), c.getString(R.string.toggle_fa)}, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(position == 0) {
                    ClipboardManager clipboard = (ClipboardManager)
                            c.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip =
                            android.content.ClipData.newPlainText("text", readerView.getText().toString());
                    if(clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(c, R.string.copied, Toast.LENGTH_SHORT).show();
                    }
                }  else if(position == 1) {
                    boolean oldVal = UserPrefs.getBoolPref("p145",false);
                    UserPrefs.setPref("p145", String.valueOf(!oldVal));
                }
            }
        },null, true, false);
    }

    /**
     * Returns the market app's package name for PremiumSkus.getMarketId(), which
     * openMarketForPackage uses to target its intent.
     */
    public static String getDeviceIdentifier() {
        return MarketPackages.getMarketPackageName(PremiumSkus.getMarketId());
    }

    @Deprecated
    public static void openMarketPage(Context context, final String packageName) {
        openMarketForPackage(context, packageName, true);
    }

    /**
     * With activateMarketId, the intent is limited to that market package when one is known. If
     * the start fails, it retries once without the limit, and a second failure shows a toast.
     */
    public static void openMarketForPackage(Context context, final String packageName, boolean activateMarketId) {
        try {
            Intent marketIntent = new Intent( Intent.ACTION_VIEW );
            if(activateMarketId) {
                String packageId = getDeviceIdentifier();
                if (packageId != null) {
                    marketIntent.setPackage(packageId);
                }
            }
            marketIntent.setData( Uri.parse( "market://details" + "?id=" + packageName ) );
            context.startActivity( marketIntent );
        }  catch(Throwable t) {
            t.printStackTrace();
            if(activateMarketId) {
                openMarketForPackage(context, packageName, false); //retry without activating market
            } else {
                Toast.makeText(context, "خطا در اجرای مارکت", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
     */
    public static void openAppSettings(Context context) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            i.setData(uri);
            context.startActivity(i);
        }catch (Throwable t) {
            t.printStackTrace();
            Toast.makeText(context, "Error opening settings", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike openMarketForPackage, there is no package targeting and no retry; a failure only
     * shows the toast.
     */
    public static void openMarketActivityPage(Activity context, final String packageName) {
        try {
            Intent marketIntent = new Intent( Intent.ACTION_VIEW );
            marketIntent.setData( Uri.parse( "market://details" + "?id=" + packageName ) );
            context.startActivity( marketIntent );
        }  catch(Throwable t) {
            Toast.makeText(context, "خطا در اجرای مارکت", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Every helper that gets its context here fails while App.me is null, for example after
     * clearSessionAsync.
     */
    private static Context getAppContext() {
        return App.me;
    }

    /**
     * Starts the intent plainly on the given context.
     */
    @TargetApi(16)
    public static void startActivityNoTransition(Context c, Intent intent, View linTop) {
        c.startActivity(intent);
    }

    /**
     * ASCII only: a first character such as "é" or any Persian letter returns false, and null or
     * empty text does too.
     */
    public static boolean startsWithAlphanumeric(String text) {
        if(TextUtils.isEmpty(text)){
            return false;
        }
        char c = text.charAt(0);
        if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')){
            return true;
        }
        return false;
    }

    /**
     * Truncates, so 4 dp at density 2.75 gives 11 px.
     */
    public static int dpToPx(float dp) {
        float density = getAppContext().getResources()
                .getDisplayMetrics()
                .density;
        return (int) (dp * density);
    }

    /**
     * Only the type "gplay", in any case, counts; a null App.me gives false.
     */
    public static boolean isGooglePlayBuild(){
        if(App.me == null){
            return false;
        }
        return App.me.getResources().getString(R.string.type).equalsIgnoreCase("gplay");
    }

    /**
     * Night mode always uses bgActivity, whatever theme is chosen.
     */
    public static int getThemeBackgroundColor(Context c){
        if(UserPrefs.isNightModeActive()){
            return c.getResources().getColor(R.color.bgActivity);
        }
        UserPrefs.BookTheme theme = UserPrefs.getTheme();
        // Only PINK has its own color; every other theme uses bgActivity.
        switch (theme){
            case PINK:
                return c.getResources().getColor(R.color.theme_color_pinkish);
            default:
                return c.getResources().getColor(R.color.bgActivity);
        }
    }

    /**
     * Only follow-system and forced night have their own icons; every other stored mode gets the
     * day icon.
     */
    public static int getNightModeIcon(Context c) {
        int nightMode = UserPrefs.getStoredMode();
        if(nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            return R.drawable.ic_nightmode_auto_white;
        }
        if(nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            return R.drawable.ic_night_white;
        }
        return R.drawable.ic_day_white;
    }

    /**
     * Below Android M nothing changes. The light branch also sets the status bar to bgActivity,
     * while the dark branch only clears the flag and keeps the current color.
     */
    public static void setLightStatusBar(View view, Activity activity, boolean light) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(light) {
                view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.bgActivity));
            } else {
                view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, normally the main thread. The selection moves 100 ms later, and an error there is
     * printed.
     */
    public static void moveCursorToEnd(final EditText editText) {
        if(editText == null){
            return;
        }
        final Handler handler;
        handler = new Handler();
        Runnable r;
        r = new Runnable() {
            @Override
            public void run() {
                try {
                    editText.setSelection(editText.getText().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        handler.postDelayed(r, 100);
    }

    /**
     * Same Looper rule and 100 ms delay as moveCursorToEnd, moving the cursor to position 0.
     */
    public static void moveCursorToStartDelayed(final EditText editText) {
        if(editText == null){
            return;
        }
        final Handler handler;
        handler = new Handler();
        Runnable r;
        r = new Runnable() {
            @Override
            public void run() {
                try {
                    editText.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        handler.postDelayed(r, 100);
    }

    /**
     * Always throws; findSubTranscriptIndexAtTime takes the mixed object list instead.
     */
    @Deprecated
    public static int unsupportedIndexLookup(List<SubTranscript> transcriptList, int millisTime) {
        throw new RuntimeException("not supproted, see below");
    }

    /**
     * Returns the index, in the mixed list, of the first timed SubTranscript whose end is at or
     * after the time. Start times are only checked for null, so a time in a gap before a line
     * selects that line. With ends 2000 and 5000, time 3000 gives the second. Other objects and
     * untimed entries are skipped, and -1 means the time is past every end.
     */
    public static int findSubTranscriptIndexAtTime(List<Object> userObjects, int timeInMillis) {
        for (int i = 0; i < userObjects.size(); i++) {
            Object object = userObjects.get(i);
            if (object instanceof SubTranscript) {
                SubTranscript transcript = (SubTranscript) object;
                if(transcript.getStartTimeAsMilli() == null || transcript.getEndTimeAsMilli() == null) {
                    continue;
                }
                if (timeInMillis <= transcript.getEndTimeAsMilli()) {
                    return i;
                }
            }
        }
        return -1;

    }

    /**
     * After 50 ms it dispatches a synthetic touch down and up at (0, 0) so the field reacts as to
     * a tap, then moves the cursor to the end if there is text. Like moveCursorToEnd, it must be
     * called on a thread with a Looper.
     */
    public static void focusEditTextWithTouch(final EditText editText) {
        if(editText == null) {
            return;
        }
        final Handler handler;
        handler = new Handler();
        Runnable r;
        int delay = 50;
        r = new Runnable() {
            @Override
            public void run() {
                editText.dispatchTouchEvent(MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                editText.dispatchTouchEvent(MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                try {
                    if (editText.getText().length() > 0) {
                        editText.setSelection(editText.getText().length());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        };
        handler.postDelayed(r, delay);
    }

    /**
     * HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
     */
    public static void hideKeyboard(Context c, View v) {
        if(c != null && v != null) {
            ((InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * After 50 ms it shows the view and jumps to an x offset beyond any content, which
     * HorizontalScrollView clamps to the right end; smooth scrolling is off only for that jump.
     */
    public static void scrollToEndDelayed(final Handler handler, final HorizontalScrollView svTopView) {
        Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                svTopView.setVisibility(View.VISIBLE);
                svTopView.setSmoothScrollingEnabled(false);

                svTopView.scrollTo(1000000, 0);

                svTopView.setSmoothScrollingEnabled(true);

            }
        };
        handler.postDelayed(scrollRunnable, 50);
    }



    /**
     * Only views not yet visible are affected. A 1 ms step hides the view and lifts it 4 dp, and
     * the end action then shows it and animates alpha to 1 and the offset back down over millis.
     * Before Jelly Bean the view just appears.
     */
    public static void fadeInView(final View v, final int millis){
        if(v.getVisibility() != View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int shiftPx = dpToPx(4);
                v.animate().setDuration(1).alpha(0f).translationYBy(-shiftPx).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        v.animate().setDuration(millis).alpha(1);
                        v.animate().setDuration(millis).translationYBy(shiftPx);
                    }
                });


            } else {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fades the view while moving it 5 dp down, then sets GONE and at once restores alpha and
     * offset, so a later show starts from the normal position. The callback runs in every branch,
     * immediately when the view is not visible.
     */
    public static void fadeOutView(final View v, final Runnable onEndCallback, final int millis){
        if(v.getVisibility() == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int shiftPx = dpToPx(5);
                v.animate().setDuration(millis).alpha(0).translationYBy(shiftPx).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.GONE);
                        v.animate().alpha(1).setDuration(0).translationYBy(-shiftPx);
                        if (onEndCallback != null) {
                            onEndCallback.run();
                        }
                    }
                });
            } else {
                v.setVisibility(View.GONE);
                if (onEndCallback != null) {
                    onEndCallback.run();
                }
            }
        } else {
            if (onEndCallback != null) {
                onEndCallback.run();
            }
        }
    }


    /**
     * Returns 0, not -1, when nothing matches or search is null, so a miss looks the same as a
     * match at index 0.
     */
    public static int indexOfIgnoreCase(String[] strings, String search) {
        if(search != null) {
            for (int i = 0; i < strings.length; i++) {
                if (strings[i] != null && strings[i].equalsIgnoreCase(search)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Returns 0 for a null view, a missing or empty adapter, or a layout manager that is not a
     * LinearLayoutManager, since the failed cast is caught.
     */
    public static int findFirstVisibleItem(RecyclerView rv) {
        try {
            if (rv == null || rv.getAdapter() == null || rv.getAdapter().getItemCount() ==0) {
                return 0;
            }
            RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
            return ((LinearLayoutManager) layoutManager)
                    .findFirstVisibleItemPosition();
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    /**
     * Same guards and 0 fallback as findFirstVisibleItem.
     */
    public static int findLastVisibleItem(RecyclerView rv) {
        try {
            if (rv == null || rv.getAdapter() == null || rv.getAdapter().getItemCount() ==0) {
                return 0;
            }
            RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
            return ((LinearLayoutManager) layoutManager)
                    .findLastVisibleItemPosition();
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    /**
     * Counts only items fully on screen, with the same guards and 0 fallback.
     */
    public static int findLastFullyVisibleItem(RecyclerView rv) {
        try {
            if (rv == null || rv.getAdapter() == null || rv.getAdapter().getItemCount() ==0) {
                return 0;
            }
            RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
            return ((LinearLayoutManager) layoutManager)
                    .findLastCompletelyVisibleItemPosition();
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    /**
     * Switches off change animations so changed items update in place; insert, remove and move
     * animations stay on.
     */
    public static void disableChangeAnimations(RecyclerView rv) {
        RecyclerView.ItemAnimator itemAnimator = rv.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Treats the TabLayout's first child as the strip of tab views and sets the typeface on each
     * TextView directly inside each tab. A layout with a different structure fails a cast, and the
     * error is reported as ImpException3.
     */
    public static void setTabTypeface(TabLayout tabLayout, boolean iranSans) {
        try {

            ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup)vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        ((TextView)tabViewChild).setTypeface(iranSans ? UserPrefs.getIranSansTypeface(false) : UserPrefs.getTypefaceForWeight(false));
                    }
                }
            }
        } catch (Throwable t){
            SyncClient.reportException(new ImpException3(t));
            t.printStackTrace();
        }
    }

    public static String getDefaultBadgeCount(Context c) {
        return "0";
    }

    /**
     * Throws when the package has no launch intent; updateBadgeCount catches that.
     */
    private static String getLaunchActivityClassName(Context c){
        return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()).getComponent().getClassName();
    }

    /**
     * Negative counts become 0. The intent goes through sendLocalBroadcast, so only receivers
     * registered with LocalBroadcastManager in this process see it.
     */
    public static void updateBadgeCount(Context c, int counter){
        try {
            if (counter < 0) {
                counter = 0;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count_package_name", c.getPackageName());
            intent.putExtra("badge_count_class_name", getLaunchActivityClassName(c));
            intent.putExtra("badge_count", counter);
            intent.putExtra("badge_vip_count", 0);

            AppUtils.sendLocalBroadcast(c,intent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the screen on while the activity's window is shown.
     */
    public static void applyKeepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Locks the orientation currently shown. In portrait, rotation 0 or 270 keeps normal portrait,
     * and 90 or 180 picks reverse portrait. In landscape, 0 or 90 keeps landscape and the others
     * pick reverse landscape. An undefined orientation keeps the landscape default.
     */
    public static void setAutoOrientation(Activity a) {
        try {
            WindowManager manager = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
            int rotation = manager.getDefaultDisplay().getRotation();
            int orientation = a.getResources().getConfiguration().orientation;
            int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT: {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    break;

                }
                case Configuration.ORIENTATION_LANDSCAPE: {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                }
            }
            a.setRequestedOrientation(requestedOrientation);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Deprecated
    public static void prepareActivity(Activity activity) {
    }

    /**
     * -1 means no color and skips the span; since -1 is also opaque white (0xFFFFFFFF), that color
     * cannot be applied here. text picks a foreground span, otherwise a background one.
     */
    public static void applyColorSpan(SpannableStringBuilder builder, int color, int start, int end, boolean text) {
        if(color != -1) {
            if(text) {
                builder.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                builder.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Like the other span helpers, it uses exclusive bounds at both ends, so text inserted later
     * at either edge does not take the style.
     */
    public static void applyBoldSpan(SpannableStringBuilder builder, int start, int end) {
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void applyUnderline(SpannableStringBuilder builder, int start, int end) {
        builder.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void applyStrikethrough(SpannableStringBuilder builder, int start, int end) {
        builder.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void applyRelativeSize(SpannableStringBuilder builder, int start, int end, float relativeSize) {
        builder.setSpan(new RelativeSizeSpan(relativeSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Replaces the HSV value, in 0 to 1, and keeps hue and saturation; HSVToColor returns an
     * opaque color, so any alpha in the input is lost.
     */
    public static int setColorBrightness(int color, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = brightness;
        return Color.HSVToColor(hsv);
    }

    /**
     * Booleans become "1" or "0", everything else goes through String.valueOf, and null stays
     * null.
     */
    public static String toSqlArg(Object value) {
        if(value == null){
            return null;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Returns the text after the last "|", trimmed: "a|b| c " gives "c", and a trailing separator
     * gives "". Without a separator the input is returned untrimmed.
     */
    public static String getLastPipeSegment(String hierarchy) {
        if(TextUtils.isEmpty(hierarchy)){
            return hierarchy;
        }
        if(!hierarchy.contains("|")){
            return hierarchy;
        }
        return hierarchy.substring(hierarchy.lastIndexOf("|") + 1).trim();
    }

    /**
     * Upper-cases only the first character and keeps the rest: "hELLO" gives "HELLO".
     */
    public static String capitalizeFirst(String text) {
        if(TextUtils.isEmpty(text)){
            return text;
        }
        StringBuilder result = new StringBuilder();
        result.append(text.charAt(0));
        result = new StringBuilder(result.toString().toUpperCase());
        result.append(text.substring(1));
        return result.toString();
    }

    /**
     * First quotes, colons, semicolons, parentheses and commas become "_", then ?, !, &, *, %, #
     * and @ are removed and the result is trimmed: "Tom's: Best?" gives "Tom_s_ Best". A null name
     * throws.
     */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("'|\"|:|;|\\(|\\)|,", "_").replaceAll("\\?|!|:|;|&|\\*|%|#|@|\\(|\\)", "").trim();
    }

    /**
     * Keeps the first maxLength characters; shorter text and null come back unchanged.
     */
    public static String truncate(String text, int maxLength) {
        if(text == null) {
            return null;
        }
        if(text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    /**
     * Always returns a new mutable list, empty for null input.
     */
    public static List<String> toList(String[] items) {
        List<String> list = new ArrayList<>();
        if(items != null) {
            list.addAll(Arrays.asList(items));
        }
        return list;
    }

    /**
     * Matches by getId().equals, so list entries need non-null ids; -1 when nothing matches or the
     * list is null.
     */
    public static int indexOfTranscript(List<Transcript> transcripts, Transcript transcript) {
        if(transcripts != null) {
            for (int i = 0; i < transcripts.size(); i++) {
                if (transcripts.get(i).getId().equals(transcript.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Compares lower-cased absolute paths, so "A.mp3" and "a.mp3" in the same folder match.
     */
    public static int indexOfFile(List<File> files, File file) {
        if(files != null) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getAbsolutePath().toLowerCase().equals(file.getAbsolutePath().toLowerCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * An empty filter matches everything, and a transcript without a hierarchy matches no other
     * filter. A filter ending in "|" is a plain prefix test. Otherwise whole segments must match:
     * for "a|b", both "a|b" and "a|b|c" match, and "a|bc" does not.
     */
    public static boolean isInHierarchy(Transcript transcript, String hierarchy) {
        if(TextUtils.isEmpty(hierarchy)) {
            return true;
        }
        if(TextUtils.isEmpty(transcript.getHierarchy())) {
            return false;
        }
        if(hierarchy.endsWith("|")) {
            return transcript.getHierarchy().startsWith(hierarchy);
        }
        return transcript.getHierarchy().startsWith(hierarchy + "|")
                || (transcript.getHierarchy() + "|").startsWith(hierarchy + "|");
    }

    /**
     * The dark drawables are chosen whenever UserPrefs.isNightModeActive() is true.
     */
    public static void setSubBoxBackground(Context context, View v, boolean forSubview) {
        boolean darkModeActive = UserPrefs.isNightModeActive();
        // forSubview picks the solid drawables; each branch then chooses dark, pink-theme light or
        // plain light.
        if(forSubview) {
            if(darkModeActive){
                v.setBackgroundResource(R.drawable.bg_sub_box_rounded_dark_solid);
            } else {
                if(UserPrefs.getTheme() == UserPrefs.BookTheme.PINK){
                    v.setBackgroundResource(R.drawable.bg_sub_box_rounded_light_pink_theme_solid);
                } else {
                    v.setBackgroundResource(R.drawable.bg_sub_box_rounded_light_solid);
                }

            }
        } else {
            if(darkModeActive){
                v.setBackgroundResource(R.drawable.bg_sub_box_rounded_dark);
            } else {
                if(UserPrefs.getTheme() == UserPrefs.BookTheme.PINK){
                    v.setBackgroundResource(R.drawable.bg_sub_box_rounded_light_pink_theme);
                } else {
                    v.setBackgroundResource(R.drawable.bg_sub_box_rounded_light);
                }
            }
        }
    }

    /**
     * The view is hidden first and shown only when the preference pair exists and its second
     * element parses as a timestamp, formatted with date and time.
     */
    public static void showFreeUntil(Context c, TextView view) {
        view.setVisibility(View.GONE);
        String[] freeAccess = UserPrefs.getSplitPrefPair();
        if(freeAccess != null) {
            String until = formatTimestamp(freeAccess[1], true);
            if(until != null) {
                view.setVisibility(View.VISIBLE);
                view.setText(c.getString(R.string.free_until_) + " " + until);
            }
        }
    }

    /**
     * colored takes priority over grey; the text size is the preference-adjusted size plus
     * sizeOffset.
     */
    public static void styleTextView(Context c, TextView view, boolean bold, boolean grey, boolean large, boolean colored, int sizeOffset) {
        view.setTypeface(UserPrefs.getIranSansTypeface(bold));
        view.setTextSize(UserPrefs.getAdjustedTextSize(large) + sizeOffset);
        view.setTextColor(colored ? c.getResources().getColor(R.color.colored)
                : grey ? c.getResources().getColor(R.color.text_color_grey)
                : c.getResources().getColor(R.color.text_color_second));
    }

    /**
     * Splits on single spaces and upper-cases each word's first letter while lower-casing the
     * rest; runs of spaces survive: "hELLO  woRLD" gives "Hello  World". Null gives "".
     */
    public static String toTitleCase(String str) {

        if (str == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        String[] words = str.split(" ");
        for (String word: words) {
            sb.append(" ");
            if(word.length() == 0){
                continue;
            }
            sb.append(Character.toUpperCase(word.charAt(0)));
            if(word.length() > 1) {
                sb.append(word.substring(1, word.length()).toLowerCase());
            }
        }
        return sb.toString().trim();
    }

    /**
     * A new generator seeded with the current time picks from happyEmojiCodes when isPraise is
     * true, otherwise from sadEmojiCodes; the pick goes through emojiCodeToString.
     */
    public static String randomEmoji(boolean isPraise, String fallback) {
        Random emojiRandom = new Random(System.currentTimeMillis());
        final String[] emojis = isPraise ? happyEmojiCodes : sadEmojiCodes;
        int index = emojiRandom.nextInt(emojis.length);
        return emojiCodeToString(emojis[index]);
    }

    /**
     * The argument goes straight to Window.setStatusBarColor as a color int. It is not resolved
     * as a resource, unlike the color argument of setMenuBackgroundColor, which is.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(color);
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * color here is a color resource id, resolved with getResources().getColor; nothing happens
     * when the activity has no linMenuContainer.
     */
    public static void setMenuBackgroundColor(Activity activity, int color) {
        if(activity == null) {
            return;
        }
        View linMenuContainer = activity.findViewById(R.id.linMenuContainer);
        if(linMenuContainer != null) {
            linMenuContainer.setBackgroundColor(activity.getResources().getColor(color));
        }
    }

    /**
     * When dropEmpty is true, empty strings are dropped as well as nulls. Strings are never
     * trimmed, so "  " is kept.
     */
    public static List<String> filterNonEmpty(List<String> rawItems, boolean dropEmpty) {
        List<String> result = new ArrayList<>();
        for (String rawItem:
                rawItems) {

            if(rawItem != null && (!dropEmpty || rawItem.length() > 0)){
                result.add(rawItem);
            }
        }
        return result;
    }

    /**
     * A stored "p35" value of 10 selects the 10 icons, and any other value selects the 5 icons;
     * errors are printed.
     */
    public static void setSkipButtonIcons(ImageView btnRewind, ImageView btnForward) {
        try {
            if (UserPrefs.getIntPref("p35") == 10) {
                setImageIfChanged(btnForward, R.drawable.ic_forward_10_white);
                setImageIfChanged(btnRewind, R.drawable.ic_replay_10_white);
            } else {
                setImageIfChanged(btnForward, R.drawable.ic_forward_5_white);
                setImageIfChanged(btnRewind, R.drawable.ic_replay_5_white);
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Skips the update only when the view's tag already equals the resource id; this method never
     * sets the tag, so unless a caller does, the image is set every time.
     */
    public static void setImageIfChanged(ImageView view, int res) {
        if(view != null && (view.getTag() == null || !view.getTag().equals(res))) {
            view.setImageResource(res);
        }
    }

    /**
     * Keeps the list's iteration order; null or empty input gives an empty array.
     */
    public static String[] wordsToStrings(List<Word> words) {
        if( words != null && words.size() > 0) {
            String[] result = new String[words.size()];
            Iterator<Word> i = words.iterator();
            int index = 0;
            while (i.hasNext()) {
                result[index] = i.next().getWord();
                index ++;
            }
            return result;
        } else {
            return new String[0];
        }

    }

    public static long absoluteDifference(long a, long b) {
        return Math.abs(a - b);
    }

    /**
     * Returns {count, total bytes} for transcripts that have a known audio size, no file on disk,
     * and no active download for their audio URL. A transcript whose FileStorage file is null is
     * skipped.
     */
    public static long[] countMissingAudio(List<Transcript> list) {
        long countMissing = 0;
        long sizeMissing = 0;
        for (Transcript t:
                list) {
            if(t.getAudioSize() == null){
                continue;
            }
            File audioFile = FileStorage.getTranscriptAudioFile(t);
            if(audioFile == null || audioFile.exists()) {
                continue;
            }
            if(BookDownloadService.findActiveByUrl(ServerUrls.getAudioUrl(t.getAudioName())) != null) {
                continue;
            }
            sizeMissing = sizeMissing + t.getAudioSize();
            countMissing ++;
        }
        return new long[]{countMissing, sizeMissing};
    }

    /**
     * Looks in each sub-transcript's decrypted Persian text for an "[audio:NAME]" tag, only the
     * first one on each line. It collects, without duplicates, the names whose file under the
     * transcript is missing. A tag with no closing bracket makes substring throw; the catch
     * reports it and returns the names found so far.
     */
    public static List<String> findMissingInlineAudios(Transcript transcript, List<SubTranscript> subTranscripts, boolean unused) {
        List<String> missing = new ArrayList<>();
        if(subTranscripts != null && transcript != null) {
            try {
                for (SubTranscript subTranscript : subTranscripts) {
                    String faDecrypted = subTranscript.getFaDecrypted();
                    if(faDecrypted != null) {
                        for (String line : faDecrypted.split("\n")) {
                            int start = line.indexOf("[audio:");
                            if(start != -1) {
                                int end = line.indexOf("]", start);
                                // 7 is the length of "[audio:", so start now points at the first
                                // character of the name.
                                start += 7;
                                String audioName = line.substring(start, end).trim();
                                if(!missing.contains(audioName) && !FileStorage.getAudioFileNamed(transcript, audioName).exists()) {
                                    missing.add(audioName);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                SyncClient.reportException(t);
            }
        }
        return missing;
    }

    /**
     * Joins each names[i], ": " and values[i], with "<br/>" between entries and none after the
     * last: {a, b} and {1, 2} give "a: 1<br/>b: 2". Values are not HTML-escaped.
     */
    public static String concatNameAndValuesHtml(String[] names, String[] values) {
        if(names != null && values != null && names.length == values.length) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                sb.append(names[i] + ": " + values[i]);
                if(i != names.length - 1) {
                    sb.append("<br/>");
                }
            }
            return sb.toString();
        }
        return "invalid report items sent to concatNameAndValuesHtml";
    }

    /**
     * Wraps the text between the start and end quote-mark resources.
     */
    public static String wrapInQuotes(Context c, String text) {
        return c.getString(R.string.quote_mark_fa_start) + text + c.getString(R.string.quote_mark_fa_end);
    }

    /**
     * Only visible views wobble; others are left alone.
     */
    public static void wobbleView(final View v) {
        if(v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation wobbleAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.wobble);
       v.startAnimation(wobbleAnim);
    }



    /**
     * Each of the three store types builds its own intent: the first uses ACTION_EDIT on its
     * details URI, limited to its store package, and the other two use ACTION_VIEW on their own
     * schemes. When the store app is missing, the start throws and the toast names the store.
     */
    public static void openStoreReview(Context context) {
        try
        {
            Intent i = null;
            if(context.getString(R.string.type).equalsIgnoreCase("bazaar")) {
                i = new Intent(Intent.ACTION_EDIT);
                i.setData(Uri.parse("bazaar://details?id=" + context.getPackageName()));
                i.setPackage("com.farsitel.bazaar");
            } else if(context.getString(R.string.type).equalsIgnoreCase("myket")) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("myket://comment/#Intent;scheme=comment;package=" + context.getPackageName() + ";end"));
            } else if(context.getString(R.string.type).equalsIgnoreCase("iranapps")) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("iranapps://app/" + context.getPackageName() + "?a=comment&r=5"));
            }
            // an unknown store type leaves i null and ends in the not-installed toast
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        catch (Exception e)
        {
            Toast.makeText(context, AppUtils.getStoreNameFa() + " " + context.getString(R.string.not_installed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Starts with the word, then for hyphenated words adds the word without hyphens, with spaces,
     * and each part, skipping duplicates: "well-known" gives well-known, wellknown, well known,
     * well, known. A known irregular verb puts its present form at the front. Each form is
     * accent-stripped and expanded through DicServiceFacade, and the form itself is added when the
     * expansion lacks it. A null or empty word gives null.
     */
    public static List<String> getSearchVariants(String word) {
        if(TextUtils.isEmpty(word)){
            return null;
        }

        IregularVerb verb = DicLookup.findIrregularVerb(word);



        List<String> forms = new ArrayList<>();
        if(word.length() == 0){
            return null;
        }
        forms.add(word);

        if (word.contains("-")) {
            String wordNoDashes = word.replaceAll("-", "".trim());
            String wordDashesAsSpaces = word.replaceAll("-", " ").trim();
            if(!forms.contains(wordNoDashes)) {
                forms.add(wordNoDashes);
            }
            if(!forms.contains(wordDashesAsSpaces)) {
                forms.add(wordDashesAsSpaces);
            }
            for (String part:
                    word.split("-")) {
                if(!forms.contains(part.trim())) {
                    forms.add(part.trim());
                }
            }
        }

        if (verb != null) {
            if(!forms.contains(verb)) {
                forms.remove(verb.getPresent());
            }
            forms.add(0, verb.getPresent());
        }

        List<String> result = new ArrayList<>();
        for (String s : forms) {
            List<String> curResult = DicServiceFacade.getInstance().expandForms(DicLookup.stripAccents(s), null);
            result.addAll(curResult);
            if(!result.contains(s)) {
                result.add(s);
            }


        }
        return result;
    }

    /**
     * True when the sub-transcript exists and has a parsed start time.
     */
    public static boolean hasStartTime(SubTranscript subTranscript) {
        return subTranscript != null && subTranscript.getStartTimeAsMilli() != null;
    }

    /**
     * Regular means neither a sub box nor an x box.
     */
    public static boolean isRegularSubTranscript(SubTranscript subTranscript) {
        return subTranscript != null && !subTranscript.isSubBox() && !subTranscript.isXBox();
    }

    /**
     * Passes the quiz under "quiz" and starts the screen with no transition.
     */
    public static void openQuizActivity(Context c, Quiz quiz) {
        Intent intent = new Intent(c, QuizStepModeActivity.class);
        intent.putExtra("quiz", quiz);
        c.startActivity(intent);
    }

    /**
     * Any value below the second entry of getBackoffIntervals returns {1, exactEnds[0],
     * exactEnds[1]}. Otherwise it finds the first end above the value and returns that index, the
     * end before it and that end: for ends {0, 100, 5,000,000} and a value of 3,000,000 the result
     * is {2, 100, 5,000,000}. It returns null when no end is above the value.
     */
    public static long[] findIntervalBounds(long[] exactEnds, long aboutMillisValue) {
        if(aboutMillisValue < getBackoffIntervals()[1]){
            return new long[]{1,exactEnds[0], exactEnds[1]};
        }
        if(aboutMillisValue < 0) {
            aboutMillisValue = 0;
        }
        for (int i = 0; i < exactEnds.length; i++) {
            if (exactEnds[i] > aboutMillisValue) {
                if(i-1 <= exactEnds.length - 2){
                    return new long[]{i, exactEnds[i - 1], exactEnds[i - 1 + 1]};
                } else {
                    return new long[]{i, exactEnds[i - 1], exactEnds[i - 1] + 24 * 3600 * 1000};
                }
            }
        }
        return null;
    }

    /**
     * Builds a new ascending array on every call, so callers may change their copy freely.
     */
    public static long[] getBackoffIntervals() {
        return new long[]{0L, 1200000L, 2400000L, 3600000L, 7200000L, 10800000L, 18000000L, 28800000L, 43200000L,
                57600000L, 86400000L, 129600000L, 172800000L, 259200000L, 432000000L, 691200000L, 1036800000L,
                1555200000L, 2073600000L, 2592000000L, 3456000000L, 4320000000L, 6480000000L, 7776000000L, 10368000000L,
                12960000000L, 17280000000L, 21600000000L, 25920000000L, 34560000000L, 43200000000L, 64800000000L,
                94348800000L, 125798400000L, 157248000000L, 314496000000L, 3144960000000L, 31449600000000L};
    }

    /**
     * A ProgressBar animates its "progress" property from the current value. A SeekArc gets a
     * ValueAnimator from its current progress, with a listener that sets each step. Other view
     * types do nothing. The interpolator decelerates, and errors go to Crashlytics.
     */
    public static void animateProgress(final View v, int value, long duration) {
        try {
            ValueAnimator animation;
            if(v instanceof ProgressBar) {
                animation = ObjectAnimator.ofInt((ProgressBar) v, "progress", value);
            } else if (v instanceof SeekArc) {
                animation = ValueAnimator.ofInt(((SeekArc) v).getProgress(),  value);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        try {

                            ((SeekArc) v).setProgress((Integer) valueAnimator.getAnimatedValue());
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                });

            } else {
                return;
            }

            animation.setDuration(duration);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
            t.printStackTrace();
        }
    }



    /**
     * Inclusive: 105 against 100 with tolerance 5 is true, and 106 is false.
     */
    public static boolean isWithinTolerance(int value, int target, int tolerance) {
        return Math.abs(value - target) <= tolerance;
    }

    /**
     * A null name gives def. With colorSchemeAware in night mode, any non-null name gives white.
     * Names are compared case-insensitively; "black" maps to text_color_second and unknown names
     * give def.
     */
    public static int getXboxColor(Context c, String gcolor, int def, boolean colorSchemeAware) {
        if(gcolor != null){
            if(colorSchemeAware && UserPrefs.isNightModeActive()){
                return c.getResources().getColor(R.color.white);
            }
            if (gcolor.equalsIgnoreCase("orange")) {
                return c.getResources().getColor(R.color.xbox_bg_color_orange);
            } else if (gcolor.equalsIgnoreCase("blue")) {
                return c.getResources().getColor(R.color.xbox_bg_color_blue);
            } else if (gcolor.equalsIgnoreCase("grey")) {
                return c.getResources().getColor(R.color.xbox_bg_color_grey);
            } else if (gcolor.equalsIgnoreCase("white")) {
                return c.getResources().getColor(R.color.xbox_bg_color_white);
            } else if (gcolor.equalsIgnoreCase("red")) {
                return c.getResources().getColor(R.color.xbox_bg_color_red);
            } else if (gcolor.equalsIgnoreCase("black")) {
                return c.getResources().getColor(R.color.text_color_second);
            }
        }
        return def;
    }

    /**
     * Divides by 120 and prints an integer when the result is whole: 240 gives "2". Otherwise the
     * tenths are truncated, not rounded: 100 gives 0.833..., kept as 8 tenths, "0.8"; 230 gives
     * 1.916..., "1.9".
     */
    public static String formatRoundedOneDecimal(long value) {
        Float rv = value / 120.f;
        if(rv == rv.intValue()) {
            return String.valueOf(rv.intValue());
        }
        int roundedSecondDigit = (int)(rv * 100f / 10f);
        return  String.format(Locale.US, "%.01f", (float)roundedSecondDigit / 10f);
    }

    /**
     * Pair with unregisterLocalReceivers using the same receiver, on the same
     * LocalBroadcastManager instance for the context.
     */
    public static void registerLocalReceiver(Context c, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(c).registerReceiver(receiver, filter);

    }
    /**
     * Unregisters the receivers in order; the first failure stops the rest and is only printed.
     */
    public static void unregisterLocalReceivers(Context c, BroadcastReceiver... receivers) {
        try {
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(c);
            for (BroadcastReceiver receiver : receivers) {
                instance.unregisterReceiver(receiver);

            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Local hours 0 through 7 count, so the window runs up to 07:59.
     */
    public static boolean isEarlyMorning() {
        boolean rc = false;
        try {
            rc = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 7;
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return rc;
    }

    /**
     * Returns the operator name, "null isp" when there is no telephony service, or the exception
     * message on failure, which may itself be null.
     */
    public static String getNetworkOperatorName() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) App.me.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                return telephonyManager.getNetworkOperatorName();
            }
            return "null isp";
        } catch (Throwable t) {
            t.printStackTrace();
            return t.getMessage();
        }
    }

    public static class EncodedKeys {
        public static String keyBlob1 = "JEFuZGlfJl8CcmlkZ2VfIzgwMA==";
        public static String keyBlob2 = "JEFuZGlfJl9CcmlkZ2VfIzkwMDA=";
        public static String keyBlob3 = "JEFuZGlfJl9CcmlkZ2VfIzYwMA==";
        public static String keyBlob4 = "JEFuZGlfJl9CcmlkZ2VfIzkwMA==";
        public static String keyBlob5 = "JEFuZGlfJl9CcmlkZ2VfIzcwMA==";
    }

    public static class EncodedTables {

        public static String encodedTable1 = "AAAAEAAAAAIAAAZDAAAAGQAAAAEAAAAzAAAAAwAAAAIAAAbZAAAARgAAAAEAAAAwAAAAAAAAAAEAAAA2AAAABgAAAAEAAAA2AAAABgAAAAEAAAA3AAAABwAAAAEAAAA4AAAACAAAAAIAAAYfAAAACgAAAAIAAAYhAAAADAAAAAEAAAA1AAAABQAAAAEAAAAzAAAAAwAAAAEAAAA0AAAABAAAAAIAAAcXAAAAWgAAAAEAAAA0AAAABAAAAAIAAAYhAAAADA==";
        public static String encodedTable2 = "AAAAEAAAAAEAAAAxAAAAAQAAAAEAAAAzAAAAAwAAAAIAAAbeAAAASwAAAAEAAAAwAAAAAAAAAAEAAAA2AAAABgAAAAEAAAA2AAAABgAAAAEAAAA3AAAABwAAAAEAAAA4AAAACAAAAAEAAAAxAAAAAQAAAAEAAAAxAAAAAQAAAAEAAAAyAAAAAgAAAAEAAAAzAAAAAwAAAAEAAAA0AAAABAAAAAIAAAcXAAAAWgAAAAEAAAA0AAAABAAAAAIAAAYgAAAACw==";
        public static String encodedTable3 = "AAAAEAAAAAIAAAcXAAAAWgAAAAIAAAYiAAAADQAAAAIAAAbZAAAARgAAAAEAAAAwAAAAAAAAAAEAAAA2AAAABgAAAAEAAAA2AAAABgAAAAEAAAA3AAAABwAAAAEAAAA3AAAABwAAAAIAAAYfAAAACgAAAAIAAAYhAAAADAAAAAIAAAZDAAAAGQAAAAEAAAAzAAAAAwAAAAEAAAA1AAAABQAAAAIAAAcXAAAAWgAAAAEAAAA0AAAABAAAAAIAAAYhAAAADA==";
        public static String encodedTable4 = "AAAAEAAAAAIAAAYiAAAADQAAAAIAAAYjAAAADgAAAAEAAAA4AAAACAAAAAIAAAaBAAAALQAAAAEAAAA2AAAABgAAAAEAAAA2AAAABgAAAAEAAAA3AAAABwAAAAIAAAYgAAAACwAAAAIAAAYfAAAACgAAAAIAAAYhAAAADAAAAAIAAAY+AAAAFAAAAAEAAAAzAAAAAwAAAAEAAAA0AAAABAAAAAIAAAcXAAAAWgAAAAEAAAA0AAAABAAAAAIAAAYhAAAADA====";
        public static String encodedTable5 = "AAAAEAAAAAIAAAcYAAAAWwAAAAEAAAAzAAAAAwAAAAIAAAbZAAAARgAAAAEAAAAwAAAAAAAAAAEAAAA1AAAABQAAAAEAAAA2AAAABgAAAAEAAAA3AAAABwAAAAIAAAb4AAAAUAAAAAIAAAYfAAAACgAAAAIAAAYiAAAADQAAAAIAAAY+AAAAFAAAAAEAAAAzAAAAAwAAAAEAAAA1AAAABQAAAAIAAAcXAAAAWgAAAAEAAAA0AAAABAAAAAEAAAA1AAAABQ==";
        public static String encodedTable6 = "AAAAEAAAAAIAAAccAAAAXwAAAAIAAAccAAAAXwAAAAIAAAbeAAAASwAAAAEAAAA3AAAABwAAAAIAAAa6AAAAPAAAAAEAAAA2AAAABgAAAAEAAAA3AAAABwAAAAIAAAYnAAAAEgAAAAEAAAA5AAAACQAAAAIAAAYhAAAADAAAAAEAAAAyAAAAAgAAAAEAAAAzAAAAAwAAAAEAAAA0AAAABAAAAAIAAAcXAAAAWgAAAAEAAAA2AAAABgAAAAIAAAYfAAAACg==";
        public static String encodedTable7 = "AAAAEAAAAAIAAAZ9AAAAKQAAAAIAAAccAAAAXwAAAAIAAAbeAAAASwAAAAEAAAAyAAAAAgAAAAEAAAA2AAAABgAAAAEAAAA2AAAABgAAAAEAAAA3AAAABwAAAAIAAAb4AAAAUAAAAAEAAAA5AAAACQAAAAEAAAAxAAAAAQAAAAIAAAZeAAAAHwAAAAIAAAZeAAAAHwAAAAEAAAAwAAAAAAAAAAEAAAAwAAAAAAAAAAIAAAYkAAAADwAAAAIAAAZDAAAAGQ==";
        public static String encodedTable8 = "AAAAEAAAAAIAAAZjAAAAJAAAAAIAAAccAAAAXwAAAAIAAAbeAAAASwAAAAIAAAYfAAAACgAAAAEAAAA2AAAABgAAAAEAAAA2AAAABgAAAAEAAAA3AAAABwAAAAEAAAA3AAAABwAAAAEAAAA5AAAACQAAAAIAAAYfAAAACgAAAAEAAAAyAAAAAgAAAAEAAAAzAAAAAwAAAAIAAAZ9AAAAKQAAAAIAAAcXAAAAWgAAAAIAAAZDAAAAGQAAAAIAAAZBAAAAFw==";
        public static String encodedTable9 = "AAAAEAAAAAIAAAYfAAAACgAAAAIAAAYfAAAACgAAAAEAAAA1AAAABQAAAAEAAAA0AAAABAAAAAIAAAYlAAAAEAAAAAIAAAZGAAAAHAAAAAIAAAYhAAAADAAAAAIAAAYgAAAACwAAAAIAAAafAAAANgAAAAIAAAagAAAANwAAAAEAAAA1AAAABQAAAAIAAAZdAAAAHgAAAAIAAAZDAAAAGQAAAAIAAAYgAAAACwAAAAEAAAA5AAAACQAAAAEAAAA3AAAABw==";
        public static String encodedTable10 = "AAAAEAAAAAIAAAZHAAAAHQAAAAIAAAcAAAAAWAAAAAIAAAbgAAAATQAAAAIAAAZ8AAAAKAAAAAIAAAYhAAAADAAAAAEAAAAyAAAAAgAAAAIAAAagAAAANwAAAAEAAAAxAAAAAQAAAAEAAAA1AAAABQAAAAEAAAA1AAAABQAAAAEAAAA1AAAABQAAAAEAAAAzAAAAAwAAAAIAAAabAAAAMgAAAAEAAAAxAAAAAQAAAAIAAAcXAAAAWgAAAAIAAAYmAAAAEQ==";
        public static String encodedTable11 = "AAAAEAAAAAEAAAAzAAAAAwAAAAIAAAacAAAAMwAAAAEAAAAxAAAAAQAAAAIAAAZhAAAAIgAAAAIAAAYfAAAACgAAAAIAAAZhAAAAIgAAAAIAAAZBAAAAFwAAAAIAAAYgAAAACwAAAAIAAAafAAAANgAAAAEAAAA2AAAABgAAAAEAAAA2AAAABgAAAAIAAAYjAAAADgAAAAIAAAY+AAAAFAAAAAEAAAA5AAAACQAAAAIAAAYoAAAAEwAAAAIAAAZFAAAAGw==";
        public static String encodedTable12 = "AAAAEAAAAAIAAAagAAAANwAAAAIAAAabAAAAMgAAAAIAAAbeAAAASwAAAAIAAAYfAAAACgAAAAEAAAA1AAAABQAAAAEAAAA5AAAACQAAAAIAAAYmAAAAEQAAAAIAAAZBAAAAFwAAAAIAAAYfAAAACgAAAAIAAAYgAAAACwAAAAEAAAAwAAAAAAAAAAIAAAaAAAAALAAAAAIAAAacAAAAMwAAAAIAAAa/AAAAQQAAAAEAAAAxAAAAAQAAAAEAAAAyAAAAAg==";
    }
}
