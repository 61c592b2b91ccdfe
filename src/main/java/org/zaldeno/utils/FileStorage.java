/*
 * Builds the app's storage paths, mostly under the external files directory, for audio,
 * recordings, dictionaries, exports, Leitner backups, temp files and thumbnails, and resolves
 * where transcript, sub-transcript and video media files live. It moves and copies files in
 * chunked channel transfers and checks the result by length, and it deletes temp files or files
 * older than a threshold. A throttled background check hashes the app's signing certificate,
 * compares it with stored hashes, and sets preference flags or clears the subscription cache. The
 * throttle state lastCheckTime is shared between verifySignatureAsync and the thread it starts.
 */
package org.zaldeno.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.melsafen.time.PersianCalendar;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.service.MultiSignException;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.adapter.ImpException7;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;

public class FileStorage {
    /**
     * Delegates to moveFileSafely, so the rename-then-copy behaviour and its length check apply
     * here too.
     */
    public static void moveFile(File src, File dest) throws IOException {
        moveFileSafely(src, dest);
    }

    public static String getAudioDir() {
        return getExternalDir()+ "/audios";
    }

    /**
     * The default audio dir is always first; each later entry is an "audios" folder on a writable
     * secondary volume. Index 0 of getExternalFilesDirs is the primary volume, which getAudioDir
     * already covers, so the loop starts at 1.
     */
    public static List<File> getAudioDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        dirs.add(new File(getAudioDir()));
        try {
            File[] files = ContextCompat.getExternalFilesDirs(context, null);
            if (files != null) {
                for (int i = 1; i < files.length; i++) {
                    File f = files[i];
                    if (f != null && f.canWrite()) {
                        dirs.add(new File(f.getAbsolutePath() + "/audios"));
                    }
                }
            }
        } catch (Exception e){
            // Failures are logged and reported, and the list is still returned with at least the
            // default dir in it.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return dirs;
    }

    protected static String getDicsDir(){
        return getExternalDir()+"/dics";
    }
    protected static String getExcelDir(){
        return getExternalDir()+"/excel";
    }

    /**
     * Uses the internal cache dir's "thumbs" folder when a context is given, and falls back to the
     * temp dir when the context is null or the lookup throws.
     */
    public static String getThumbsDir(Context context) {
        try {
            if(context != null)
                return context.getCacheDir().getAbsolutePath() + "/thumbs";
        } catch (Exception e) {
            e.printStackTrace();
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignored){
                ignored.printStackTrace();
            }
        }
        return getTempDir();
    }


    public static File getKfaDir() {
        return  new File(getDicsDir()+"/kfa");
    }
    public static File getOxfordDir() {
        return  new File(getDicsDir()+"/oxford");
    }



    public static String getLeitnerBackupDir(){
        return getExternalDir()+"/leitner/backups";
    }

    public static String getJsonDir(){
        return App.me.getFilesDir() + "/json/";
    }


    /**
     * Builds a date key from the Persian calendar and adds 1 to the month because Calendar.MONTH
     * is zero-based. For example, year Y, month index 6 and day 5 give "leitner_Y_7_5.xls"; if
     * that exists it tries "leitner_Y_7_5_1.xls", then "_2", and so on.
     */
    public static File createLeitnerExportFile() {
        Calendar cal = new PersianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());

        String key = cal.get(Calendar.YEAR) + "_" + (1+cal.get(Calendar.MONTH)) + "_" + cal.get(Calendar.DAY_OF_MONTH);
        File f = new File(getExcelDir() + "/leitner_" + key + ".xls");

        int i = 1;
        while(f.exists()){
            f = new File(getExcelDir() + "/leitner_" + key + "_" + i + ".xls");
            i++;
        }
        // The parent is created here, so the caller can write to the file straight away;
        // createLeitnerBackupFile does not do this.
        f.getParentFile().mkdirs();
        return f;
    }

    public static File createLeitnerBackupFile() {
        Calendar cal = new PersianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());

        // Hour and minute are added to the key, so only backups within the same minute need the
        // numeric suffix loop below.
        String key = cal.get(Calendar.YEAR) + "_" + (1+cal.get(Calendar.MONTH)) + "_" + cal.get(Calendar.DAY_OF_MONTH) + "_H" + cal.get(Calendar.HOUR_OF_DAY)+"_" + cal.get(Calendar.MINUTE);
        File f = new File(getLeitnerBackupDir() + "/leitner_" + key + ".leitner");
        int i = 1;
        while(f.exists()){
            f = new File(getLeitnerBackupDir() + "/leitner_" + key + "_" + i + ".leitner");
            i++;
        }
        return f;
    }


    /**
     * Preference "p61" holds the chosen parent audio dir; the default audio dir is used when it is
     * unset.
     */
    private static String getPreferredAudioDir() {
        return UserPrefs.getPrefOrDefault("p61", FileStorage.getAudioDir());
    }

    protected static String getRecordingsDir() {
        return getExternalDir() + "/recordings";
    }

    public static String getExternalDir() {
        File dir = App.me.getExternalFilesDir(null);
        if (dir == null)
            return null;
        return dir.getAbsolutePath();
    }

    protected static String getTempDir() {
        return getExternalDir() + "/temp";
    }

    /**
     * The name is the current millis joined with a random number below 10000; on a collision it
     * recurses to draw a new number. The file and the temp dir are not created here.
     */
    public static File createTempFile() {
        File f = new File(getTempDir() + "/" + System.currentTimeMillis() + AppUtils.randomIntBelow(10000) + ".tmp");
        if (f.exists())
            return createTempFile();
        return f;
    }

    /**
     * Returns a constant true, so getThumbsDirPreferExternal always takes the external branch.
     */
    public static boolean useExternalStorage() {
        return true;
    }

    /**
     * Returns only regular files ending in ".leitner". The result is null when the backup dir does
     * not exist.
     */
    public static File[] listLeitnerBackups() {
        File dir = new File(FileStorage.getLeitnerBackupDir());
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(".leitner");
            }
        });

    }

    /**
     * True when the "FORCE_UPDATE_SYNC_DATAS_ON_UPGRADE_V1" flag is unset or when the sync config
     * has crash reporting disabled.
     */
    static boolean shouldForceSync() {
        return !UserPrefs.getBoolPrefRaw("FORCE_UPDATE_SYNC_DATAS_ON_UPGRADE_V1") || !SyncClient.ConfigHolder.getConfig().getCrashEnabled();
    }

    /**
     * Builds one candidate per audio dir, all sharing the relative path "series/NN_title.mp3". NN
     * is orderIndex + 1 padded to two digits: index 0 gives "01", and index 99 gives "100".
     */
    public static List<File> getTranscriptAudioFiles(Transcript trans) {
        List<File> files = new ArrayList<>();

        List<File> dirs = FileStorage.getAudioDirs(App.me);
        String index = String.format(Locale.US, "%02d", trans.getOrderIndex().intValue() + 1);
        String fileName = AppUtils.sanitizeFileName(trans.getTranscriptSeries().getTitle()) +"/" + index + "_" + AppUtils.sanitizeFileName(trans.getTitle()) +
                ".mp3";
        for (File dir : dirs)
            files.add(new File(dir+"/"+fileName));

        return files;
    }
    public static void moveFileSafely(File src, File dst) throws IOException {
        if (src == null || dst == null)
            return;

        // Create parent directories if they don't exist
        dst.getParentFile().mkdirs();

        boolean renamed = false;
        // A rename is tried only when both paths climb to roots with the same name
        // (case-insensitive); a successful rename finishes the move without copying.
        if (getRootFile(src).getName().equalsIgnoreCase(getRootFile(dst).getName())){
            renamed = src.renameTo(dst);
            if(renamed) {
                return;
            }
        }
        // If the rename failed or was not tried, the copy path runs; a missing source ends the
        // move silently.
        if(!src.exists()){
            return;
        }
        AppLogger.logInfo("moving file " + src.getAbsolutePath()+" -> "+ dst.getAbsolutePath());
        FileInputStream inFile = null;
        FileOutputStream outFile = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inFile = new FileInputStream(src);
            outFile = new FileOutputStream(dst);
            inChannel = inFile.getChannel();
            outChannel = outFile.getChannel();
            long bytesTransferred = 0;
            // Copies in chunks of at most 512 KB. transferFrom may move fewer bytes than asked, so
            // the position advances by the real count. For example, a 1,200 KB file goes as 512 +
            // 512 + 176 KB.
            final long maxChunkSize = 512 * 1024; // 512KB chunks

            while (bytesTransferred < inChannel.size()) {
                long remaining = inChannel.size() - bytesTransferred;
                long chunkSize = remaining > maxChunkSize ? maxChunkSize : remaining;
                bytesTransferred += outChannel.transferFrom(inChannel, bytesTransferred, chunkSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The output is closed before the partial destination is deleted, so the delete acts
            // on a released file.
            try {if (outChannel != null) outChannel.close(); if (outFile != null) outFile.close();} catch (IOException ex) {ex.printStackTrace();}
            dst.delete();

        } finally {
            try {
                if (inChannel != null) inChannel.close();
                if (inFile != null) inFile.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                outChannel.close();
                outFile.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }


        // After a failed copy the destination is gone, so its length differs and an IOException is
        // thrown with the source kept. The source is deleted only when both lengths match.
        if (src.length() != dst.length()) {
            dst.delete();
            throw new IOException(
                    "Failed to copy full contents from '" + src + "' to '" + dst + "'");
        }
        src.delete();
    }


    /**
     * Holds the time of the last signature check, and 0 means no check has run yet. The worker
     * thread resets it to 0 when the hash does not match, so the next call checks again at once.
     */
    private static long lastCheckTime = 0;

    public static String getThumbsDirPreferExternal(Context context) {
        if(useExternalStorage())
            return getExternalThumbsDir(context);
        return getThumbsDir(context);
    }

    /**
     * Uses "cache/thumbs" under the external files dir and creates it on each call. When external
     * storage is unavailable it falls back to getThumbsDir.
     */
    public static String getExternalThumbsDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            return getThumbsDir(context);
        String p = dir.getAbsolutePath()+"/cache/thumbs";
        new File(p).mkdirs();
        return p;
    }


    /**
     * Creates the "web" folder on each call and returns its path with a trailing slash.
     */
    public static String getWebDir(Context context) {
        String r = getExternalDir() + "/web/";
        new File(r).mkdirs();
        return r;
    }

    /**
     * Compares the current signing hash with a second stored constant after removing every "--"
     * from that constant. A null hash gives false.
     */
    private static boolean isValidSignature(Context context) throws MultiSignException {
        String sign = getAppSignatureHash(context);
        return sign != null && sign.equals("Y--e--03--fo--XThqjf7--muGS9hbC--/qlr4E=".replace("--", ""));
    }

    /**
     * Each mkdirs does nothing if the folder already exists. If one call throws, the later folders
     * in the list are not created.
     */
    public static void createDirectories(Context context) {
        try {
            new File(getAudioDir()).mkdirs();
            new File(getRecordingsDir()).mkdirs();
            new File(getTempDir()).mkdirs();
            new File(getDicsDir()).mkdirs();
            new File(getExcelDir()).mkdirs();
            new File(getLeitnerBackupDir()).mkdirs();
            new File(getExternalThumbsDir(App.me)).mkdirs();
            new File(getJsonDir()).mkdirs();
            new File(getThumbsDir(context)).mkdirs();
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Returns early in four cases: signature enforcement is off in the config, "p59" is set, less
     * than 160 minutes have passed (1000 * 60 * 160 = 9,600,000 ms), or the force flag is already
     * set. In that last case it clears the subscription cache first.
     */
    public static void verifySignatureAsync(final Context context) {
        if (!SyncClient.ConfigHolder.getConfig().getEnforceSignature()) {
            return;
        }
        if (UserPrefs.getBoolPrefRaw("p59")) {
            return;
        }
        if (AppUtils.millisSince(lastCheckTime) < 1000 * 60 * 160) {
            return;
        }
        // The timestamp is stamped before the thread starts, so calls inside the window do not
        // start more threads while one is running.
        lastCheckTime = System.currentTimeMillis();
        if(UserPrefs.getBoolPrefRaw("FORCE_UPDATE_SYNC_DATAS_ON_UPGRADE_V1")){
            SyncClient.clearSubsCache();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On a mismatch with the owner hash, the throttle is reset and the cache
                    // cleared. Then, if the hash matches the second constant, the force flag is
                    // set; otherwise the server check runs and the hash, install id and purchase
                    // summary are reported.
                    if (!isSignedByOwner(context)) {
                        lastCheckTime = 0;
                        SyncClient.clearSubsCache();
                        if(isValidSignature(context)) {
                            UserPrefs.setPref("FORCE_UPDATE_SYNC_DATAS_ON_UPGRADE_V1","true");
                            SyncClient.clearSubsCache();
                        }else {
                            SyncClient.checkSignature();
                            SyncClient.reportSilently("Invalid sign detected:<br/>" + getAppSignatureHash(context) + "<br/><br/>InstallationId: " + AppUtils.getInstallId() + "<br/>" + AppUtils.getPurchaseSummary());
                        }

                    } else{
                        // A matching hash stores "p59", so later calls return before the throttle
                        // check.
                        UserPrefs.setPref("p59", "true");
                    }
                } catch (MultiSignException ex){
                    if(SyncClient.ConfigHolder.getConfig().getBlockMultiSigned()) {
                        UserPrefs.setPref("FORCE_UPDATE_SYNC_DATAS_ON_UPGRADE_V1","true");
                        SyncClient.clearSubsCache();
                        SyncClient.reportSilently("multi sign app version blocked");
                    }else{
                        SyncClient.reportSilently("multi sign app version found but not blocked.");
                    }
                }
                catch (Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(new ImpException7("failed val sg ", t));
                    SyncClient.reportSilently("failed validating sign"+ t.getMessage());
                }
            }
        }).start();
    }

    /**
     * Deletes top-level temp files whose last modification is more than one hour old. listFiles
     * gives null when the temp dir is missing.
     */
    public static void deleteOldTempFiles() {
        File[] files =  new File(getTempDir()).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (AppUtils.millisSince(f.lastModified()) > DateUtils.HOUR_IN_MILLIS)
                f.delete();
        }
    }

    public static String getPronunciationsWordsDir() {
        String r = getExternalDir() + "/pronunciations/words";
        new File(r).mkdirs();
        return r;
    }

    /**
     * Each input type maps to a stable temp name, so a retry for the same item reuses the same
     * partial file. A dictionary uses its url's hashCode, and an unknown type gets a new name
     * based on millis.
     */
    public static File getTempFileFor(Object input) {
        if (input instanceof Transcript) {
            Transcript transcript = (Transcript) input;
            return new File(getTempDir() + "/" + transcript.getAudioName() + ".tmp");
        }else if (input instanceof VideoTranscript){
            VideoTranscript vt= (VideoTranscript) input;
            return new File(getTempDir() + "/" + vt.getVideoName() + ".tmp");
        }
        else if (input instanceof DicServiceFacade.Dic) {
            return new File(getTempDir() + "/dic_"+((DicServiceFacade.Dic)input).url.hashCode() + ".tmp");
        } else if (input instanceof String) {
            return new File(getTempDir() + "/" + (String)input + ".tmp");
        } else {
            return new File(getTempDir() + "/temp_"+System.currentTimeMillis()+".tmp");
        }
    }


    /**
     * Climbs getParentFile until none is left. For a relative path this gives its first segment
     * rather than a filesystem root.
     */
    public static File getRootFile(File f) {
        while (f.getParentFile() != null)
            f = f.getParentFile();
        return f;
    }

    /**
     * The name is fixed, so each crop overwrites the previous one.
     */
    public static String getCroppedAvatarPath() {
        String p = getTempDir() + "/temp_avatar_file_cropped.tmp";
        new File(p).getParentFile().mkdirs();
        return p;
    }


    public static void createNoMediaFiles() {
        try {
            // Runs only while "P97" is true, and sets it to false before doing the work, so it
            // runs once even if a later step throws.
            if(UserPrefs.getBoolPrefRaw("P97")){
                UserPrefs.setPref("P97", "false");
                // The file is created as "nomedia" and then renamed to ".nomedia" in both the
                // recordings dir and the preferred audio dir.
                File m= new File(getRecordingsDir()+"/nomedia");
                m.getParentFile().mkdirs();
                m.createNewFile();
                m.renameTo(new File(getRecordingsDir() + "/.nomedia"));
                File a= new File(getPreferredAudioDir()+"/nomedia");
                a.getParentFile().mkdirs();
                a.createNewFile();
                a.renameTo(new File(getPreferredAudioDir() + "/.nomedia"));
                AppLogger.logInfo(".nomedia files created.");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    /**
     * For a Transcript or a String name with a Transcript, it resolves the audio path and creates
     * its folder. A VideoTranscript gets its video path with the folder created. A Dic gets the
     * same temp name as getTempFileFor gives it, and any other input gives null.
     */
    public static File getFileFor(Object what, Object optionalTrans) {
        if (what instanceof Transcript) {
            File f = FileStorage.getTranscriptAudioFile((Transcript) what);
            if (f != null)
                f.getParentFile().mkdirs();
            return f;
        } else if (what instanceof VideoTranscript) {
            return FileStorage.getVideoFile((VideoTranscript) what,true);
        }
        else if (what instanceof DicServiceFacade.Dic) {
            return new File(getTempDir() + "/dic_"+((DicServiceFacade.Dic)what).url.hashCode() + ".tmp");
        } else if (what instanceof String && optionalTrans instanceof Transcript) {
            File f = FileStorage.getAudioFileNamed((Transcript) optionalTrans, (String) what);
            if (f != null)
                f.getParentFile().mkdirs();
            return f;
        }
        return null;
    }

    // signature code:

    static boolean isSignedByOwner(Context context) throws MultiSignException {
        // Both a null App.me and a null hash count as signed by the owner, so a failed lookup
        // never marks the app invalid here.
        if (App.me == null)
            return true;
        String sign = getAppSignatureHash(context);
        return sign == null || "tERqv8EtY5WIeZayf5HhfYCa3IE=".equals(sign);
    }

    //set "audios" parent dir, sub dirs related to each book will be created on demand
    public static void setPreferredAudioDir(String dir) {
        // Only the parent dir is stored; the per-series folders are made later by getFileFor. A
        // .nomedia marker is placed in it the same way as in createNoMediaFiles.
        UserPrefs.setPref("p61", dir);
        AppLogger.logInfo("preferred audio dir changed to "+dir);
        try {
            File f = new File(dir+"/nomedia");
            f.getParentFile().mkdirs();
            f.createNewFile();
            f.renameTo(new File(dir + "/.nomedia"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Resolves the file called name in the same series folder as the transcript's own audio file.
     */
    public static File getAudioFileNamed(Transcript t, String name) {
        File audioFile = FileStorage.getTranscriptAudioFile(t);
        return new File(audioFile.getParentFile(), name);
    }

    /**
     * Uses the audio folder of the first published transcript in the series, and returns null when
     * the series has none.
     */
    public static File getSeriesDir(TranscriptSeries ts) {

        List<Transcript> sts = TranscriptCatalog.findPublishedPage(ts.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);
        if (sts != null && sts.size() != 0) {
            return FileStorage.getTranscriptAudioFile(sts.get(0)).getParentFile();
        }
        return null;
    }

    /**
     * The first existing candidate wins. If none exists, the candidate whose grandparent equals
     * the "p61" dir is chosen (case-insensitive), and otherwise the one in the default audio dir.
     * For example, with "p61" set to the secondary volume's audios folder, a new download goes
     * there.
     */
    public static File getTranscriptAudioFile(Transcript transcript) {
        if (transcript == null || transcript.getTranscriptSeries() == null)
            return null;
        List<File> files = getTranscriptAudioFiles(transcript);
        for (File f : files)
            if (f.exists()) {
                return f;
            }
        String preferredDir = UserPrefs.getPrefOrDefault("p61", FileStorage.getAudioDir());
        for (File f : files)
            if (f.getParentFile().getParentFile().getAbsolutePath().equalsIgnoreCase(preferredDir)) {
                return f;
            }

        return files.get(0);
    }


    /**
     * Returns a two-element array: the number of files collected recursively, then their total
     * size in bytes.
     */
    public static long[] getDirStats(File dir) {
        long all = 0, size = 0;
        ArrayList<File> files = new ArrayList<>();
        AppUtils.collectFilesRecursive(files, dir);
        for (File f : files) {
            all++;
            size += f.length();
        }
        return new long[]{all, size};
    }

    /**
     * Only the first signature is hashed, because the loop returns inside its first pass. It uses
     * the "SHA" digest encoded as Base64 with newlines removed. The result is null when there are
     * no signatures or a lookup fails, and such failures are reported.
     */
    public static String getAppSignatureHash(Context context) throws MultiSignException {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // When more than one signature is present and the config blocks that, it throws
            // MultiSignException; the catch below reports it and throws it again to the caller.
            if(info.signatures.length > 1 && SyncClient.ConfigHolder.getConfig().getBlockMultiSigned()){
                throw new MultiSignException("");
            }
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT).replace("\n", "");
            }
        }
        catch (MultiSignException ex){
            SyncClient.reportSilently("MultiSignException while getting app s "+ ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
            throw ex;
        }
        catch (Throwable t) {
            SyncClient.reportSilently("exception while getting app sg "+ t.getMessage());
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        return null;

    }

    /**
     * Recordings live under the recordings dir and end in the sub-transcript id; createParentDir
     * only controls whether the parent dir is created.
     */
    public static File getSubTranscriptAudioFile( Transcript transcript,  SubTranscript st, boolean createParentDir) {
        // Returns null when the transcript, the sub-transcript or the series is missing.
        if (transcript == null || st == null || transcript.getTranscriptSeries() == null)
            return null;

        String counterStr = String.format(Locale.US, "%02d", transcript.getOrderIndex().intValue() + 1);
        TranscriptSeries ts = transcript.getTranscriptSeries();
        // Recordings use the transcript's audio naming under the recordings dir, with the
        // sub-transcript id added. For example, order index 2, title "Intro" and id 15 give
        // "03_Intro_15.mp3".
        File ret = new File(getRecordingsDir() + "/" + AppUtils.sanitizeFileName(ts.getTitle()) + "/" + counterStr+ "_"  + AppUtils.sanitizeFileName(transcript.getTitle())+"_"+ st.getId() +".mp3"  );
       if(createParentDir)
        ret.getParentFile().mkdirs();
        return ret;
    }

    /**
     * Videos go under the default audio dir, not the "p61" preferred one, and use the ".mp4"
     * extension.
     */
    public static File getVideoFile( VideoTranscript transcript, boolean createParentDir) {
        if (transcript == null || transcript.getVideoSeries() == null)
            return null;
        String counterStr = String.format(Locale.US, "%02d", transcript.getOrderIndex().intValue() + 1);
        VideoSeries ts = transcript.getVideoSeries();
        File ret = new File(getAudioDir() + "/" + AppUtils.sanitizeFileName(ts.getTitle()) + "/" + counterStr+ "_"   + AppUtils.sanitizeFileName(transcript.getTitle())+".mp4" );

        if(createParentDir)
        ret.getParentFile().mkdirs();
        return ret;
    }


    /**
     * Uses the same chunked copy as moveFileSafely, but reports failure by returning false instead
     * of throwing, and it never deletes the source.
     */
    public static boolean copyFile(File src, File dst) {
        if (dst == null || src == null)
            return false;

        // Create parent directories if they don't exist
        dst.getParentFile().mkdirs();

        AppLogger.logInfo("copying file " + src.getAbsolutePath()+" -> "+ dst.getAbsolutePath());
        FileInputStream inFile = null;
        FileOutputStream outFile = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inFile = new FileInputStream(src);
            outFile = new FileOutputStream(dst);
            inChannel = inFile.getChannel();
            outChannel = outFile.getChannel();
            long bytesTransferred = 0;
            final long maxChunkSize = 512 * 1024; // 512KB chunks

            while (bytesTransferred < inChannel.size()) {
                long remaining = inChannel.size() - bytesTransferred;
                long chunkSize = remaining > maxChunkSize ? maxChunkSize : remaining;
                bytesTransferred += outChannel.transferFrom(inChannel, bytesTransferred, chunkSize);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Output handles are closed before the partial destination is deleted, and then false
            // is returned.
            try {outChannel.close();outFile.close();} catch (Throwable ex) {ex.printStackTrace();}
            dst.delete();
            return false;
        } finally {
            try {
                if (inChannel != null) inChannel.close();
                if (inFile != null) inFile.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                outChannel.close();
                outFile.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // A destination whose length differs from the source is removed, so callers see either a
        // full copy or no file.
        if (src.length() != dst.length()) {
            dst.delete();
            return false;
        }
        return true;
    }

    /**
     * Deletes each file collected recursively under dir, and errors are only printed.
     */
    public static void deleteFiles(File dir) {
        try {
            ArrayList<File> files = new ArrayList<>();
            AppUtils.collectFilesRecursive(files, dir);
            for (File f : files)
                f.delete();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * timeThresh is an absolute epoch time in millis. Only successful deletes are counted, and the
     * method stops once count exceeds max, so up to max + 1 files go. For example, max 10 stops
     * after the 11th.
     */
    public static void deleteOlderFiles(File dir, long timeThresh, long max) {
        AppLogger.logInfo("deleting dir files " + dir);
        try {
            ArrayList<File> files = new ArrayList<>();
            AppUtils.collectFilesRecursive(files, dir);
            long count = 0;
            for (File f : files){
                if(f.lastModified() < timeThresh) {
                    if(f.delete()){
                        count++;
                        if(count > max)
                            return ;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Joins the lines with no separators between them. On an error it returns whatever was read so
     * far, which may be an empty string.
     */
    public static String readAssetText(Context context, String name) {
        String line="";
        StringBuilder buf = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            is =context.getResources().getAssets().open(name);
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);



            while ((line=reader.readLine())!=null) {
                buf.append(line);
            }

            isr.close();
            if (is != null)
                is.close();
            reader.close();
        }
        catch (Throwable e) {
            e.getMessage();
        }
        finally{
            try {
                if(isr != null) isr.close();
                if(is != null) is.close();
                if(reader != null) reader.close();
            } catch (Throwable e) {
                e.getMessage();
            }
        }
        return buf.toString();
    }

}
