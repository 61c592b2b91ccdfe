/*
 * Talks to the app's server and keeps the local catalog database and the gzipped text caches in
 * the json folder in step with it. Most requests go through post(), which url-encodes the base
 * params, a dispatch name and the action's fields into a POST body and returns null on any
 * failure, which callers turn into false or null. Catalog syncs split replies into new and known
 * items and advance a per-kind prefs stamp to the newest server update time, so later syncs ask
 * only for changes. Texts are cached per item id and version; static state is only the config, the
 * sync-running flag and the last report time.
 */
package org.zaldeno.hermes.json.model;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.QuizStore;
import org.zaldeno.ebookpal.dal.catalog.TempViewStore;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.dal.catalog.TranscriptWordCatalog;
import org.zaldeno.ebookpal.dal.catalog.UserNoteCatalog;
import org.zaldeno.ebookpal.dal.catalog.VideoSeriesCatalog;
import org.zaldeno.ebookpal.dal.catalog.VideoTranscriptCatalog;
import org.zaldeno.ebookpal.service.MultiSignException;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ProgressCallback;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.SimpleSwitch;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.ServiceError;

/**
 * The app's client of its server: every request, the sync of the content catalog into the local
 * database, the caches of texts in the json folder, the config and the reports.
 *
 * Protocol: each call is an HTTP POST of url-encoded form fields to one of the ServerUrls
 * endpoints. The fields are those of buildBaseParams() (appVersion, installId, market, device and,
 * when signed in, gmail) plus "dispatch", the name of the action, and the action's own fields.
 * The reply is UTF-8 JSON: a Son* wrapper (lists under "strips"), a SonResponse (errorCode 0 means
 * success) or a model object. A reply other than 200 is a failure, 410 means the app must update.
 * Lists are asked for by "ids" (comma-separated), "stamps" (the local update times of those ids,
 * in the same order: the server leaves out items it has not changed since), "since" (server update
 * time in ms: only items changed later), "seriesIds", "sinceTime" (publish time in s), "limit" and
 * "offset". Content texts (sub-transcripts, grammar HTML) come encrypted and are decrypted by the
 * model classes when shown.
 */
public class SyncClient {

	/**
	 * Broadcast locally after every syncNew run that got past its lock, whether or not it
	 * succeeded.
	 */
	public static final String syncDoneAction = "org.zaldeno.evillage.sync.ACTION_SYNC_DONE";
	private static final String ACTION_NEW_BOOKS_GOT = "org.zaldeno.evillage.sync.ACTION_NEW_BOOKS_GOT";
	private static final String ACTION_NEW_GRAMMAR_GOT = "org.zaldeno.evillage.sync.ACTION_NEW_GRAMMAR_GOT";

	// multipart pieces, as the uploads write them
	public static final String multipartBoundary = "*****evillage*****";
	/**
	 * Written before each part's boundary, and after the boundary of the closing line, in the
	 * multipart body of uploadUserFiles.
	 */
	public static final String boundaryPrefix = "--";
	public static final String lineBreak = "\r\n";

	/**
	 * One hour in ms; the waiting intervals below are multiples of it.
	 */
	private static final long HOUR = 3600 * 1000L;
	/**
	 * volatile so a reset made on a sync thread is seen by other threads; checked and set under
	 * the class lock in syncNew so only one new-items sync runs at a time.
	 */
	private static volatile boolean syncRunning;
	/**
	 * Time the last exception report was sent, kept only in memory, so the one-a-minute limit
	 * starts over when the process restarts.
	 */
	private static long lastReportSentAt;

	// ---------------------------------------------------------------- config

	/**
	 * The server config, kept in prefs as JSON and in memory. Before the first refresh it holds
	 * SonConfig's defaults.
	 */
	public static class ConfigHolder {
		private static final String PREFS_CONFIG = "PREFS_SON_CONFIG";
		private static final String PREFS_ACTIVATION_COUNT = "PREFS_ACTIVATION_COUNT";
		/**
		 * Loaded lazily from prefs by getConfig and replaced by saveConfig; both are synchronized,
		 * so a refresh thread and readers see the same object.
		 */
		private static SonConfig config;

		public static synchronized SonConfig getConfig() {
			// A stored JSON that fails to parse is printed and dropped in favour of the defaults,
			// so getConfig never returns null.
			if (config == null) {
				try {
					String json = UserPrefs.getPref(PREFS_CONFIG);
					if (!TextUtils.isEmpty(json)) {
						config = gson().fromJson(json, SonConfig.class);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				if (config == null) {
					config = new SonConfig();
				}
			}
			return config;
		}

		public static synchronized void saveConfig(SonConfig c) {
			UserPrefs.setPref(PREFS_CONFIG, gson().toJson(c));
			// Prefs are written before the memory copy changes, so the stored copy is never older
			// than the one readers see.
			config = c;
		}

		/**
		 * Without force, asks only when the last refresh is older than 6 hours and the last
		 * attempt older than 10 minutes. With async the request runs on its own thread.
		 */
		public static void refreshConfig(final boolean force, boolean async) {
			// Both stamps must be old enough. With a success 2 hours ago this returns; with a
			// success 7 hours ago but an attempt 5 minutes ago it still returns, so a failing
			// server is asked at most every 10 minutes.
			if (!force && (AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LATEST_CONFIG_SUCCESS_STAMP")) < 6 * HOUR
					|| AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LATEST_CONFIG_ATTEMP_STAMP")) < 10 * 60 * 1000L)) {
				return;
			}
			if (async) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						fetchConfig();
					}
				}).start();
			} else {
				fetchConfig();
			}
		}

		private static boolean fetchConfig() {
			// The attempt is stamped before the request, so a failure also starts the 10-minute
			// wait.
			UserPrefs.setLongPref("PREFS_LATEST_CONFIG_ATTEMP_STAMP", System.currentTimeMillis());
			String json = post(ServerUrls.getZaldenoConfigUrl(), params("getConfig"));
			if (json == null) {
				return false;
			}
			try {
				JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
				SonConfig c = gson().fromJson(obj, SonConfig.class);
				// The config carries the local time of this refresh, not a server time.
				c.setTimeStamp(System.currentTimeMillis());
				// activationCount is stored apart from the config as a string pref, read back as
				// an int by getActivationCount.
				if (obj.has("activationCount")) {
					UserPrefs.setPref(PREFS_ACTIVATION_COUNT, obj.get("activationCount").getAsString());
				}
				saveConfig(c);
				// Only a parsed and saved config stamps success; a null reply or bad JSON leaves
				// the 6-hour wait unstarted.
				UserPrefs.setLongPref("PREFS_LATEST_CONFIG_SUCCESS_STAMP", System.currentTimeMillis());
				return true;
			} catch (Throwable t) {
				AppLogger.log("bad config", t);
				return false;
			}
		}

		/**
		 * Percent off the premium price while an off price is set, e.g. 200000 and 150000 give 25.
		 */
		public static int getTradeDiscountPercent() {
			SonSkuPrices prices = getConfig().getSonSkuPrices();
			// Any missing price or a full price of 0 or less gives 0, which also keeps the
			// division below from dividing by zero.
			if (prices == null || prices.getSkuPremium() == null || prices.getSkuPremiumOffPrice() == null
					|| prices.getSkuPremium() <= 0) {
				return 0;
			}
			// Integer arithmetic truncates: 199 and 150 give 49*100/199 = 24. An off price above
			// the full price gives a negative result.
			return (prices.getSkuPremium() - prices.getSkuPremiumOffPrice()) * 100 / prices.getSkuPremium();
		}

		public static int getActivationCount() {
			return UserPrefs.getIntPrefOr(PREFS_ACTIVATION_COUNT, 0);
		}

		public static boolean isSkuPremiumOffPriceAt(int price) {
			SonSkuPrices prices = getConfig().getSonSkuPrices();
			// Compares the unboxed off price; false when no prices or no off price are set.
			return prices != null && prices.getSkuPremiumOffPrice() != null && prices.getSkuPremiumOffPrice() == price;
		}
	}

	// ---------------------------------------------------------------- HTTP

	public static List<StringPair> buildBaseParams() {
		// Every request starts with these fields, so the server can tell version, install, market
		// and device apart.
		List<StringPair> list = new ArrayList<>();
		list.add(new StringPair("appVersion", String.valueOf(AppUtils.getAppVersionCode())));
		list.add(new StringPair("installId", AppUtils.getInstallId()));
		list.add(new StringPair("market", App.me.getString(R.string.type)));
		list.add(new StringPair("device", deviceModel()));
		// A failure while reading the account only drops the gmail field; the request still goes
		// out.
		try {
			SonAccount account = SignInActivity.getSignedInAccount();
			if (account != null && account.getEmail() != null) {
				list.add(new StringPair("gmail", account.getEmail()));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return list;
	}

	public static String buildQuery(List<StringPair> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (StringPair p : params) {
			// Pairs with a null name or value are left out, so optional fields can be added as
			// null without checks.
			if (p.first == null || p.second == null) {
				continue;
			}
			// & goes only between pairs, and names and values are form-encoded in UTF-8, e.g.
			// ("word", "a b") becomes word=a+b.
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p.first, "UTF-8")).append('=').append(URLEncoder.encode(p.second, "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * A POST connection with its headers set and nothing written yet. addApiParams puts the base
	 * params on the URL's query too.
	 */
	public static HttpURLConnection openConnection(String url, List<StringPair> params, Integer connectTimeout, Integer readTimeout, boolean addApiParams) throws IOException {
		if (addApiParams) {
			// The base params go on the URL only when asked; post() passes false because its body
			// already holds them.
			url = url + (url.contains("?") ? "&" : "?") + buildQuery(buildBaseParams());
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		// Null timeouts fall back to 15 s to connect and 30 s to read.
		conn.setConnectTimeout(connectTimeout != null ? connectTimeout : 15000);
		conn.setReadTimeout(readTimeout != null ? readTimeout : 30000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// Keep-alive can be switched off from the server config.
		if (ConfigHolder.getConfig().getHttpDisableKeepAlive()) {
			conn.setRequestProperty("Connection", "close");
		}
		return conn;
	}

	/**
	 * A POST connection whose url-encoded body is already written; the caller connects and reads.
	 */
	public static HttpURLConnection openPostConnection(String url, List<StringPair> params, Integer connectTimeout, Integer readTimeout, boolean addApiParams) throws IOException {
		HttpURLConnection conn = openConnection(url, params, connectTimeout, readTimeout, addApiParams);
		// The body is written here, so the caller must not change headers afterwards; it only
		// connects and reads.
		OutputStream os = conn.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		writer.write(buildQuery(params));
		writer.flush();
		writer.close();
		os.close();
		return conn;
	}

	public static String readStream(InputStream in) throws IOException {
		// Decodes as UTF-8, the reply charset, in 8 KB chunks; closing the reader also closes the
		// given stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = reader.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * Disconnect errors are only printed, so finally blocks can call this without hiding the
	 * request's own result.
	 */
	public static void disconnectQuietly(HttpURLConnection conn) {
		try {
			if (conn != null) {
				conn.disconnect();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Every action's fields start from the base params plus its dispatch name.
	 */
	private static List<StringPair> params(String dispatch) {
		List<StringPair> list = buildBaseParams();
		list.add(new StringPair("dispatch", dispatch));
		return list;
	}

	/**
	 * The reply's text, or null when the request failed or the reply was not 200.
	 */
	private static String post(String url, List<StringPair> params) {
		// The usual timeouts: 15 s to connect, 60 s to read.
		return post(url, params, 15000, 60000);
	}

	private static String post(String url, List<StringPair> params, Integer connectTimeout, Integer readTimeout) {
		return post(url, params, connectTimeout, readTimeout, null);
	}

	/** onGone: the reply a 410 stands for; null counts it as any other failure. */
	private static String post(String url, List<StringPair> params, Integer connectTimeout, Integer readTimeout, String onGone) {
		HttpURLConnection conn = null;
		try {
			conn = openPostConnection(url, params, connectTimeout, readTimeout, false);
			conn.connect();
			int code = conn.getResponseCode();
			// A 410 becomes the caller's onGone text only when one is given; otherwise it falls
			// into the non-200 branch and yields null.
			if (code == HttpURLConnection.HTTP_GONE && onGone != null) {
				return onGone;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				AppLogger.logInfo("server replied " + code + " for " + url);
				return null;
			}
			// Only a 200 body is read; any exception, a timeout included, is logged and turns into
			// null.
			return readStream(conn.getInputStream());
		} catch (Throwable t) {
			AppLogger.log("request failed: " + url, t);
			return null;
		} finally {
			// The connection is closed on every path, success or not.
			disconnectQuietly(conn);
		}
	}

	static Gson gson() {
		// A new Gson for each call; no shared instance is kept.
		return new Gson();
	}

	private static <T> T parse(String json, Class<T> type) {
		// The null that post() returns on failure passes through as null, so parse(post(...))
		// chains without checks; malformed JSON also gives null.
		if (json == null) {
			return null;
		}
		try {
			return gson().fromJson(json.trim(), type);
		} catch (Throwable t) {
			AppLogger.log("bad reply", t);
			return null;
		}
	}

	private static <T> List<T> parseStrips(String json, Type listType) {
		if (json == null) {
			return null;
		}
		try {
			// Lists come under the strips key. A reply without it, or with null there, is an empty
			// list rather than a failure, while a reply that is not a JSON object gives null.
			JsonElement strips = JsonParser.parseString(json).getAsJsonObject().get("strips");
			if (strips == null || strips.isJsonNull()) {
				return new ArrayList<>();
			}
			return gson().fromJson(strips, listType);
		} catch (Throwable t) {
			AppLogger.log("bad reply", t);
			return null;
		}
	}

	public static SonResponse parseResponse(String json) {
		return parse(json, SonResponse.class);
	}

	public static SonConversationWrapper parseConversation(String json) {
		return parse(json, SonConversationWrapper.class);
	}

	public static SonChatWrapper parseChat(String json) {
		return parse(json, SonChatWrapper.class);
	}

	public static SonSendChatResponse parseChatResponse(String json) {
		return parse(json, SonSendChatResponse.class);
	}

	public static UserAccount parseUserAccount(String json) {
		return parse(json, UserAccount.class);
	}

	public static SonSkuPrices parseSkuPrices(String json) {
		return parse(json, SonSkuPrices.class);
	}

	private static void broadcast(String action) {
		try {
			// Local broadcast only, to receivers inside the app; errors are printed and ignored.
			AppUtils.sendLocalBroadcast(App.me, new Intent(action));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static String join(Object[] items) {
		// Comma-separated, e.g. ids 3, 7 and 12 give "3,7,12".
		return TextUtils.join(",", items);
	}

	/**
	 * Adds "ids" and, when the local update times are given, "stamps" in the same order.
	 */
	private static void addIds(List<StringPair> p, List<Long> ids, List<Long> stamps) {
		// stamps must be built in the same order as ids, since the server pairs them by position.
		p.add(new StringPair("ids", join(ids.toArray())));
		if (stamps != null) {
			p.add(new StringPair("stamps", join(stamps.toArray())));
		}
	}

	// ---------------------------------------------------------------- zip helpers

	public static byte[] readZipped(File file) throws IOException {
		// The cache files are gzip streams; readAll returns the whole decompressed content in
		// memory.
		InputStream in = new GZIPInputStream(new FileInputStream(file));
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	public static void zipBytes(byte[] data, File target) throws IOException {
		// Creates missing folders, since cache subfolders are made on demand.
		target.getParentFile().mkdirs();
		// Written to a .part file first and renamed into place, so a reader never sees a
		// half-written target; if the rename fails the part file is deleted and an IOException
		// raised.
		File tmp = new File(target.getPath() + ".part");
		OutputStream out = new GZIPOutputStream(new FileOutputStream(tmp));
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(target)) {
			tmp.delete();
			throw new IOException("could not write " + target);
		}
	}

	public static void unzipFile(File zipped, File target) throws IOException {
		byte[] data = readZipped(zipped);
		// Writes the decompressed bytes as they are; the whole file is held in memory on the way.
		FileOutputStream out = new FileOutputStream(target);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// 16 KB read buffer; the output grows as needed.
		byte[] buf = new byte[16384];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------- file caches

	private static File cacheDir() {
		// Root of all text caches; the subfolders used are subs, samples, messages, web, grammar,
		// vocab, quiz and history.
		return new File(FileStorage.getJsonDir());
	}

	private static File cacheFile(String folder, String name) {
		return new File(new File(cacheDir(), folder), name);
	}

	private static String readCache(File f) {
		try {
			// A missing or empty file is a miss and gives null; a file that cannot be unzipped or
			// decoded is deleted so the next call downloads it again.
			if (f != null && f.exists() && f.length() > 0) {
				return new String(readZipped(f), "UTF-8");
			}
		} catch (Throwable t) {
			AppLogger.log("bad cache file " + f, t);
			f.delete();
		}
		return null;
	}

	private static boolean writeCache(File f, String text) {
		try {
			// Stores the text as gzipped UTF-8; failures are logged and reported as false, so
			// callers can treat caching as optional.
			zipBytes(text.getBytes("UTF-8"), f);
			return true;
		} catch (Throwable t) {
			AppLogger.log("could not cache " + f, t);
			return false;
		}
	}

	/**
	 * The cached text when there is one (unless forced), else downloaded and cached. Null when
	 * neither works, or, with cachedOnly, when nothing is cached.
	 */
	private static String cachedOrFetch(File f, boolean force, boolean cachedOnly, String url, List<StringPair> p) {
		// The cache is read unless forced, and cachedOnly reads it even when forced and never goes
		// to the network. E.g. force false with no file: readCache gives null and the download
		// follows; cachedOnly true with no file: null is returned.
		if (!force || cachedOnly) {
			String text = readCache(f);
			if (text != null || cachedOnly) {
				return text;
			}
		}
		String text = post(url, p);
		// A failed download is not cached; if only the cache write fails, the downloaded text is
		// still returned.
		if (text == null) {
			return null;
		}
		writeCache(f, text);
		return text;
	}

	public static long[] getCacheSizes() {
		return FileStorage.getDirStats(cacheDir());
	}

	/**
	 * Deletes every cached text and returns {file count, bytes} from before.
	 */
	public static long[] clearCaches() {
		// Sizes are taken before deleting, so the caller can report what was freed.
		long[] sizes = getCacheSizes();
		FileStorage.deleteFiles(cacheDir());
		return sizes;
	}

	/**
	 * Drops cached texts not used for 30 days and old temp files.
	 */
	public static void cleanUp() {
		// The cutoff is now minus 30 days (30*24 hours), measured on the files under the cache
		// folder.
		FileStorage.deleteOlderFiles(cacheDir(), System.currentTimeMillis() - 30 * 24 * HOUR, Long.MAX_VALUE);
		FileStorage.deleteOldTempFiles();
	}

	public static void clearSubsCache() {
		FileStorage.deleteFiles(new File(cacheDir(), "subs"));
	}

	public static void deleteAnkiCache(String word) {
		// The same file name getSubTranscriptsByName uses, so the word's samples are downloaded
		// again next time.
		cacheFile("samples", AppUtils.md5Hex(word.toLowerCase())).delete();
	}

	public static void deleteMessagesFile() {
		cacheFile("messages", "messages").delete();
	}

	/**
	 * Text of a page on the server, cached; the cached copy when the server cannot be reached.
	 */
	public static String getCachedFileText(Context context, String url) {
		// One cache file per URL, named by md5Hex of the URL.
		File f = cacheFile("web", AppUtils.md5Hex(url));
		HttpURLConnection conn = null;
		try {
			// A plain request without the app's params; any reply other than 200, or any error,
			// falls back to the cached copy, which may be null.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String text = readStream(conn.getInputStream());
				writeCache(f, text);
				return text;
			}
		} catch (Throwable t) {
			AppLogger.log("getCachedFileText", t);
		} finally {
			disconnectQuietly(conn);
		}
		return readCache(f);
	}

	// ---------------------------------------------------------------- device and state

	public static String deviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String buildUserAgentInfo() {
		// The same facts as the base params plus the SDK level, as name and value pairs formatted
		// by AppUtils.
		return AppUtils.concatNameAndValuesHtml(
				new String[]{"device", "android", "version", "market", "installationId"},
				new String[]{deviceModel(), String.valueOf(Build.VERSION.SDK_INT), String.valueOf(AppUtils.getAppVersionCode()),
						App.me.getString(R.string.type), AppUtils.getInstallId()});
	}

	public static boolean isEmergencyMode() {
		// Boolean.TRUE.equals treats a missing flag as false.
		return Boolean.TRUE.equals(ConfigHolder.getConfig().getEmergencyMode());
	}

	public static boolean isLegacyPlayerNotif() {
		return Boolean.TRUE.equals(ConfigHolder.getConfig().getLegacyPlayerNotif());
	}

	/**
	 * True on a 2G mobile connection.
	 */
	public static boolean isSlowNetwork() {
		// Only mobile connections are checked; Wi-Fi or no network count as not slow, and any
		// error gives false.
		try {
			ConnectivityManager cm = (ConnectivityManager) App.me.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
				return false;
			}
			// These subtypes are the 2G ones; 3G and newer fall to default.
			switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return true;
				default:
					return false;
			}
		} catch (Throwable t) {
			return false;
		}
	}

	public static void setSyncRunning(boolean running) {
		syncRunning = running;
	}

	// ---------------------------------------------------------------- security, version, push

	/**
	 * Stores the server seed (pref SERVER_SEED, read by UserPrefs.deriveServerKey) when the last
	 * one is older than minInterval.
	 */
	public static void syncSecurityConfig(long minInterval) {
		// Skips only when a seed is already stored and the last sync is recent; without a seed it
		// always asks.
		if (UserPrefs.getPref("SERVER_SEED") != null
				&& AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_SECURITY_SYNC_STAMP")) < minInterval) {
			return;
		}
		List<StringPair> p = params("getSecurityConfig");
		// firstLaunch may be null, in which case buildQuery leaves the field out.
		p.add(new StringPair("firstLaunch", UserPrefs.getPref("PREFS_FIRST_LAUNCH_TIME_STAMP")));
		try {
			// A MultiSignException leaves the signature out; the request is still sent.
			p.add(new StringPair("signature", FileStorage.getAppSignatureHash(App.me)));
		} catch (MultiSignException e) {
			AppLogger.log("syncSecurityConfig", e);
		}
		SonResponse resp = parseResponse(post(ServerUrls.getMiscFacadeUrl(), p));
		// Only a success with a non-empty extra replaces the seed; any failure keeps the old seed
		// and stamp, so the next call asks again.
		if (resp == null || resp.getErrorCode() == null || resp.getErrorCode() != 0 || TextUtils.isEmpty(resp.getExtra())) {
			return;
		}
		try {
			// The seed is encrypted with PbeAesCipher and stored as Base64 text; the stamp is set
			// only after that succeeds.
			UserPrefs.setPref("SERVER_SEED", Base64.encodeToString(PbeAesCipher.encrypt(resp.getExtra().getBytes("utf-8")), Base64.DEFAULT));
			UserPrefs.setLongPref("PREFS_SECURITY_SYNC_STAMP", System.currentTimeMillis());
		} catch (Throwable t) {
			AppLogger.log("syncSecurityConfig", t);
		}
	}

	/**
	 * Asks the server again for the security config; called when the app's signature is not the
	 * owner's (the server gets the signature with the request).
	 */
	public static void checkSignature() {
		// Removing the stamp and passing 0 makes syncSecurityConfig ask even when a seed is
		// stored.
		UserPrefs.removePref("PREFS_SECURITY_SYNC_STAMP");
		syncSecurityConfig(0L);
	}

	/**
	 * True when the server accepts this version, false when it asks for an update, null when it
	 * cannot be asked.
	 */
	public static Boolean checkVersion() {
		// 410 asks for an update, as an error code other than 0 does.
		SonResponse resp = parseResponse(post(ServerUrls.getMiscFacadeUrl(), params("checkVersion"), 15000, 60000, "{\"errorCode\":410}"));
		// No reply, an unparsable one or one without an error code is unknown (null); any non-zero
		// code, 410 included, means update.
		if (resp == null || resp.getErrorCode() == null) {
			return null;
		}
		return resp.getErrorCode() == 0;
	}

	/**
	 * Registers this install (and its pending push token) with the server and stores the sync key
	 * it answers with.
	 */
	public static boolean registerPush() {
		List<StringPair> p = params("registerPush");
		// A token waiting to be registered is sent along; it becomes the current token only after
		// the server accepts.
		String token = UserPrefs.getPref("PREFS_FIREBASE_TOKEN_NEW_PENDING");
		if (token != null) {
			p.add(new StringPair("token", token));
		}
		p.add(new StringPair("firstLaunch", UserPrefs.getPref("PREFS_FIRST_LAUNCH_TIME_STAMP")));
		SonResponse resp = parseResponse(post(ServerUrls.getMiscFacadeUrl(), p));
		if (resp == null || resp.getErrorCode() == null || resp.getErrorCode() != 0 || TextUtils.isEmpty(resp.getExtra())) {
			return false;
		}
		// The extra of a successful reply is the sync key.
		UserPrefs.storeSyncKey(resp.getExtra());
		if (token != null) {
			UserPrefs.setPref("PREFS_FIREBASE_TOKEN", token);
			UserPrefs.removePref("PREFS_FIREBASE_TOKEN_NEW_PENDING");
		}
		// Success means a sync key can now be derived from what was stored.
		return UserPrefs.deriveSyncKey() != null;
	}

	/**
	 * Asks the server whether it is reachable; true when it answers.
	 */
	public static boolean checkConnection(Long timeout) {
		// One value sets both the connect and the read timeout; null keeps openConnection's
		// defaults of 15 s and 30 s.
		Integer millis = timeout == null ? null : Integer.valueOf(timeout.intValue());
		SonResponse resp = parseResponse(post(ServerUrls.getMiscFacadeUrl(), params("ping"), millis, millis));
		// Any parsable reply counts as reachable, whatever its error code.
		return resp != null;
	}

	/**
	 * Refreshes the bonus (pref p101, "title||expiry") at most every 12 hours unless forced.
	 */
	public static void validateBonus(boolean force) {
		if (!force && AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_BONUS_CHECK_STAMP")) < 12 * HOUR) {
			return;
		}
		SonResponse resp = parseResponse(post(ServerUrls.getMiscFacadeUrl(), params("validateBonus")));
		// An unreachable server leaves the stamp alone, so the next call tries again; any answer
		// stamps the check.
		if (resp == null || resp.getErrorCode() == null) {
			return;
		}
		UserPrefs.setLongPref("PREFS_BONUS_CHECK_STAMP", System.currentTimeMillis());
		// Success with an extra stores the bonus pair; any other answer removes it.
		if (resp.getErrorCode() == 0 && !TextUtils.isEmpty(resp.getExtra())) {
			UserPrefs.setPairValue(resp.getExtra());
		} else {
			UserPrefs.removePref("p101");
		}
	}

	public static boolean canFreeze(String code, int days) {
		List<StringPair> p = params("canFreeze");
		p.add(new StringPair("code", code));
		p.add(new StringPair("days", String.valueOf(days)));
		SonResponse resp = parseResponse(post(ServerUrls.getMiscFacadeUrl(), p));
		// Only errorCode 0 allows; no reply counts as not allowed.
		return resp != null && resp.getErrorCode() != null && resp.getErrorCode() == 0;
	}

	// ---------------------------------------------------------------- server messages

	private static SonServerMessage[] cachedMessages(File f, long validity) {
		// A missing or too old file gives null; age is the file's last-modified time, so each
		// rewrite starts it again.
		if (!f.exists() || AppUtils.millisSince(f.lastModified()) > validity) {
			return null;
		}
		return parse(readCache(f), SonServerMessage[].class);
	}

	private static SonServerMessage[] fetchMessages(File f, long validity, String url) {
		SonServerMessage[] cached = cachedMessages(f, validity);
		if (cached != null) {
			return cached;
		}
		String json = post(url, params("getServerMessages"));
		SonServerMessage[] messages = parse(json, SonServerMessage[].class);
		// Only a reply that parses as a message array is cached, so a bad reply is fetched again
		// next time.
		if (messages != null) {
			writeCache(f, json);
		}
		return messages;
	}

	/**
	 * Messages from the main server, cached for validity ms; null when they cannot be had.
	 */
	public static SonServerMessage[] getServerMessages(long validity) {
		return fetchMessages(cacheFile("messages", "messages"), validity, ServerUrls.getMiscFacadeUrl());
	}

	public static SonServerMessage[] getCachedServerMessages(long validity) {
		return cachedMessages(cacheFile("messages", "messages"), validity);
	}

	/**
	 * The status messages of the download host (app-status), cached like getServerMessages.
	 */
	public static SonServerMessage[] getStatusMessages(long validity) {
		return fetchMessages(cacheFile("messages", "status"), validity, ServerUrls.getStatusUrl());
	}

	/**
	 * The first cached status message, however old; no request.
	 */
	public static SonServerMessage readStatusMessage() {
		// Long.MAX_VALUE makes any age valid.
		SonServerMessage[] messages = cachedMessages(cacheFile("messages", "status"), Long.MAX_VALUE);
		return messages != null && messages.length > 0 ? messages[0] : null;
	}

	// ---------------------------------------------------------------- catalog sync

	/**
	 * The newest server update time among the items, or the old value.
	 */
	private static long maxStamp(long old, List<Long> stamps) {
		// Null stamps are skipped: old 100 with stamps 80, null and 150 gives 150, and with only
		// older stamps it stays 100.
		for (Long s : stamps) {
			if (s != null && s > old) {
				old = s;
			}
		}
		return old;
	}

	/**
	 * Stores series: new ones are created, known ones updated without touching the user's flags.
	 * Returns the number of new series.
	 */
	private static int storeSeries(List<TranscriptSeries> items) throws Exception {
		List<TranscriptSeries> created = new ArrayList<>();
		List<TranscriptSeries> updated = new ArrayList<>();
		for (TranscriptSeries s : items) {
			// One lookup per item splits the reply into new and known series.
			if (TranscriptSeriesRepository.findById(s.getId()) == null) {
				created.add(s);
			} else {
				updated.add(s);
			}
		}
		if (created.size() > 0) {
			TranscriptSeriesRepository.batchCreate(created);
		}
		if (updated.size() > 0) {
			TranscriptSeriesRepository.batchUpdate(updated);
		}
		// Only the created count is returned; it decides the new-books broadcast.
		return created.size();
	}

	private static void storeTranscripts(List<Transcript> items) throws Exception {
		List<Transcript> created = new ArrayList<>();
		List<Transcript> updated = new ArrayList<>();
		// The same split into new and known items as storeSeries.
		for (Transcript t : items) {
			if (TranscriptCatalog.findById(t.getId()) == null) {
				created.add(t);
			} else {
				updated.add(t);
			}
		}
		TranscriptCatalog.saveTranscripts(created);
		if (updated.size() > 0) {
			TranscriptCatalog.updateTranscripts(updated);
		}
	}

	private static int storeGrammars(List<Grammar> items) {
		List<Grammar> created = new ArrayList<>();
		List<Grammar> updated = new ArrayList<>();
		for (Grammar g : items) {
			if (GrammarDao.findById(g.getId()) == null) {
				created.add(g);
			} else {
				updated.add(g);
			}
		}
		if (created.size() > 0) {
			GrammarDao.createAll(created);
		}
		if (updated.size() > 0) {
			GrammarDao.updateAllManually(updated);
		}
		// The count decides the new-grammar broadcast in syncGrammars.
		return created.size();
	}

	private static void storeQuizzes(List<Quiz> items) throws Exception {
		for (Quiz q : items) {
			Quiz local = QuizStore.findById(q.getId());
			if (local != null) {
				// The server's quiz replaces the local row, except for the user flags, which are
				// copied across before saving.
				q.setUserFlags(local.getUserFlags());
			}
		}
		QuizStore.saveAll(items);
	}

	private static void storeVideoTranscripts(List<VideoTranscript> items) {
		List<VideoTranscript> created = new ArrayList<>();
		List<VideoTranscript> updated = new ArrayList<>();
		for (VideoTranscript t : items) {
			if (VideoTranscriptCatalog.findById(t.getId()) == null) {
				created.add(t);
			} else {
				updated.add(t);
			}
		}
		if (created.size() > 0) {
			VideoTranscriptCatalog.createOrUpdateAll(created);
		}
		if (updated.size() > 0) {
			VideoTranscriptCatalog.updateAll(updated);
		}
	}

	private static void storeVideoSeries(List<VideoSeries> items) throws Exception {
		// A DAO on the catalog database, made for each call.
		final Dao<VideoSeries, Long> dao = DaoManager.createDao(
				OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), VideoSeries.class);
		for (VideoSeries s : items) {
			VideoSeries local = VideoSeriesCatalog.findSeriesById(s.getId());
			// A known series keeps its user flags, read date and library date; everything else
			// comes from the server.
			if (local != null) {
				s.setUserFlags(local.getUserFlags());
				s.setMarkedReadDate(local.getMarkedReadDate());
				s.setAddedToLibDate(local.getAddedToLibDate());
			}
			// The update stamp is the local time of storing, not a server time.
			s.setUpdateTimeStamp(System.currentTimeMillis());
			dao.createOrUpdate(s);
		}
	}

	private static void storeWordsOfDay(List<WordOfDay> items) throws Exception {
		final Dao<WordOfDay, Long> dao = DaoManager.createDao(
				OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), WordOfDay.class);
		for (WordOfDay w : items) {
			WordOfDay local = dao.queryForId(w.getId());
			if (local != null) {
				w.setUserFlags(local.getUserFlags());
			}
			// As with video series, the stamp is the local time of storing and the user flags of a
			// known row are kept.
			w.setUpdateTimeStamp(System.currentTimeMillis());
			dao.createOrUpdate(w);
		}
	}

	/**
	 * New and changed series since the last sync (all of them when full).
	 */
	public static boolean syncTranscriptSerieses(boolean full) {
		// A full sync asks from 0, that is for every series.
		long since = full ? 0 : UserPrefs.getLongPrefOrZero("PREFS_SERVER_SYNC_UPDATE_TIMESTAMP_MILLI");
		List<StringPair> p = params("getSerieses");
		p.add(new StringPair("since", String.valueOf(since)));
		SonTranscriptSeriesesWrapper w = parse(post(ServerUrls.getEfacadeUrl(), p), SonTranscriptSeriesesWrapper.class);
		if (w == null) {
			return false;
		}
		try {
			if (w.getStrips() != null && w.getStrips().size() > 0) {
				// Stamps are gathered from the reply before storing; an empty reply leaves the
				// pref where it was.
				List<Long> stamps = new ArrayList<>();
				for (TranscriptSeries s : w.getStrips()) {
					stamps.add(s.getUpdateTimeStamp());
				}
				int created = storeSeries(w.getStrips());
				// Set only after storing succeeds; if storing throws, the stamp stays and the same
				// items come again on the next sync.
				UserPrefs.setLongPref("PREFS_SERVER_SYNC_UPDATE_TIMESTAMP_MILLI", maxStamp(since, stamps));
				// The stream id cache is cleared because the stored series may have changed.
				TranscriptSeriesRepository.clearStreamIdCache();
				if (created > 0) {
					notifyNewBooks(false);
				}
			}
			return true;
		} catch (Throwable t) {
			reportException(t);
			return false;
		}
	}

	public static void syncSeriesByIds(Long[] ids) {
		List<StringPair> p = params("getSerieses");
		// No stamps are sent, so the server sends every asked series.
		addIds(p, Arrays.asList(ids), null);
		SonTranscriptSeriesesWrapper w = parse(post(ServerUrls.getEfacadeUrl(), p), SonTranscriptSeriesesWrapper.class);
		try {
			if (w != null && w.getStrips() != null) {
				storeSeries(w.getStrips());
			}
		} catch (Throwable t) {
			reportException(t);
		}
	}

	/**
	 * All transcripts of the series (the newest limit of them when limit is given).
	 */
	public static boolean downloadTranscriptSeries(List<TranscriptSeries> series, Long limit) {
		if (series == null || series.size() == 0) {
			// Nothing to fetch counts as success.
			return true;
		}
		List<Long> ids = new ArrayList<>();
		for (TranscriptSeries s : series) {
			ids.add(s.getId());
		}
		List<StringPair> p = params("getTranscripts");
		p.add(new StringPair("seriesIds", join(ids.toArray())));
		if (limit != null) {
			p.add(new StringPair("limit", String.valueOf(limit)));
		}
		return fetchTranscripts(p);
	}

	private static boolean fetchTranscripts(List<StringPair> p) {
		SonTranscriptsWrapper w = parse(post(ServerUrls.getEfacadeUrl(), p), SonTranscriptsWrapper.class);
		if (w == null) {
			return false;
		}
		try {
			if (w.getStrips() != null) {
				storeTranscripts(w.getStrips());
			}
			return true;
		} catch (Throwable t) {
			reportException(t);
			return false;
		}
	}

	/**
	 * The transcripts published in the stream series after the newest one held locally.
	 */
	public static boolean downloadSeriesStreams(List<TranscriptSeries> series) {
		if (series == null || series.size() == 0) {
			return true;
		}
		boolean ok = true;
		for (TranscriptSeries s : series) {
			List<Transcript> latest = TranscriptCatalog.findLatestForSeries(s.getId());
			List<StringPair> p = params("getTranscripts");
			p.add(new StringPair("seriesIds", String.valueOf(s.getId())));
			// With no local transcript, or no publish time on the newest one, the whole series is
			// fetched; otherwise only transcripts published after it.
			if (latest != null && latest.size() > 0 && latest.get(0).getTimeStamp() != null) {
				p.add(new StringPair("sinceTime", String.valueOf(latest.get(0).getTimeStamp())));
			}
			// Each series is fetched even after an earlier failure; the result is false if any of
			// them failed.
			ok &= fetchTranscripts(p);
		}
		return ok;
	}

	public static void syncSeriesNewest() {
		TranscriptSeriesRepository.clearStreamIdCache();
		downloadSeriesStreams(TranscriptSeriesRepository.findStreamSeries());
	}

	/**
	 * Syncs the series' transcripts in the background when fewer are held than the series has,
	 * or when they were last synced more than a day ago.
	 */
	public static void maybeSyncSeries(final TranscriptSeries series) {
		if (series == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				long count = TranscriptCatalog.countForSeries(series.getId());
				boolean stale = series.getUpdateTimeStamp() == null || AppUtils.millisSince(series.getUpdateTimeStamp()) > 24 * HOUR;
				// A download follows when, e.g., 8 of 10 transcripts are held, the series stamp is
				// 30 hours old, or either the stamp or the count is unknown. The series row itself
				// is fetched again only after its transcripts came through.
				if (stale || series.getTranscriptsCount() == null || count < series.getTranscriptsCount()) {
					List<TranscriptSeries> list = new ArrayList<>();
					list.add(series);
					if (downloadTranscriptSeries(list, null)) {
						syncSeriesByIds(new Long[]{series.getId()});
					}
				}
			}
		}).start();
	}

	public static void markSeriesOpened(TranscriptSeries series) {
		// Counts a view of the series through reportStat.
		reportStat(App.me, null, null, null, series, null, null, null);
	}

	/**
	 * Brings the given item up to date on a background thread.
	 */
	public static void syncInBackground(Context context, final Transcript transcript, final Quiz quiz, WordOfDay wordOfDay,
										final TranscriptSeries series, final Grammar grammar, final VideoTranscript videoTranscript, VideoSeries videoSeries) {
		// The series check runs on its own thread; the other items are synced one after another on
		// a second thread.
		if (series != null) {
			maybeSyncSeries(series);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (transcript != null) {
					syncTranscripts(new Long[]{transcript.getId()});
				}
				if (quiz != null) {
					syncQuizzes(new Long[]{quiz.getId()});
				}
				if (grammar != null) {
					syncGrammarsByIds(new Long[]{grammar.getId()});
				}
				if (videoTranscript != null) {
					syncVideoTranscripts(new Long[]{videoTranscript.getId()});
				}
			}
		}).start();
	}

	/**
	 * Transcripts by id; the server leaves out those not changed since they were stored.
	 */
	public static boolean syncTranscripts(Long[] ids) {
		if (ids == null || ids.length == 0) {
			return true;
		}
		List<Long> stamps = new ArrayList<>();
		for (Long id : ids) {
			Transcript t = TranscriptCatalog.findById(id);
			// Unknown or unstamped ids send 0, so the server treats them as changed since long ago
			// and sends them.
			stamps.add(t != null && t.getUpdateTimeStamp() != null ? t.getUpdateTimeStamp() : 0L);
		}
		List<StringPair> p = params("getTranscripts");
		addIds(p, Arrays.asList(ids), stamps);
		return fetchTranscripts(p);
	}

	public static boolean syncTranscripts(List<Transcript> transcripts) {
		if (transcripts == null) {
			return true;
		}
		List<Long> ids = new ArrayList<>();
		for (Transcript t : transcripts) {
			ids.add(t.getId());
		}
		// Delegates so the stamps are read from the local catalog.
		return syncTranscripts(ids.toArray(new Long[0]));
	}

	/**
	 * Transcripts by id whatever their stamps, with their cached texts dropped.
	 */
	public static boolean refreshTranscripts(Long[] ids) {
		List<StringPair> p = params("getTranscripts");
		addIds(p, Arrays.asList(ids), null);
		boolean ok = fetchTranscripts(p);
		if (ok) {
			for (Long id : ids) {
				// Runs only after a successful fetch and drops every cached text version of the
				// transcript (folder subs/t plus the id), so the next read downloads afresh.
				FileStorage.deleteFiles(new File(cacheDir(), "subs/t" + id));
			}
		}
		return ok;
	}

	public static boolean syncVideoTranscripts(Long[] ids) {
		if (ids == null || ids.length == 0) {
			return true;
		}
		List<Long> stamps = new ArrayList<>();
		for (Long id : ids) {
			VideoTranscript t = VideoTranscriptCatalog.findById(id);
			stamps.add(t != null && t.getUpdateTimeStamp() != null ? t.getUpdateTimeStamp() : 0L);
		}
		List<StringPair> p = params("getVideoTranscripts");
		addIds(p, Arrays.asList(ids), stamps);
		return fetchVideoTranscripts(p);
	}

	public static boolean syncVideoTranscriptsForSeries(List<VideoSeries> series, Long limit) {
		List<Long> ids = new ArrayList<>();
		for (VideoSeries s : series) {
			ids.add(s.getId());
		}
		List<StringPair> p = params("getVideoTranscripts");
		p.add(new StringPair("seriesIds", join(ids.toArray())));
		if (limit != null) {
			p.add(new StringPair("limit", String.valueOf(limit)));
		}
		return fetchVideoTranscripts(p);
	}

	private static boolean fetchVideoTranscripts(List<StringPair> p) {
		SonVideoTranscriptsWrapper w = parse(post(ServerUrls.getEfacadeUrl(), p), SonVideoTranscriptsWrapper.class);
		if (w == null) {
			return false;
		}
		try {
			if (w.getStrips() != null) {
				storeVideoTranscripts(w.getStrips());
			}
			return true;
		} catch (Throwable t) {
			reportException(t);
			return false;
		}
	}

	private static boolean syncVideoSeries(boolean full) {
		// The same since and stamp scheme as syncTranscriptSerieses, with its own pref.
		long since = full ? 0 : UserPrefs.getLongPrefOrZero("PREFS_VIDEO_SYNC_STAMP");
		List<StringPair> p = params("getVideoSerieses");
		p.add(new StringPair("since", String.valueOf(since)));
		List<VideoSeries> list = parseStrips(post(ServerUrls.getEfacadeUrl(), p), new TypeToken<List<VideoSeries>>() {}.getType());
		if (list == null) {
			return false;
		}
		try {
			List<Long> stamps = new ArrayList<>();
			for (VideoSeries s : list) {
				stamps.add(s.getUpdateTimeStamp());
			}
			// The stamp is written even for an empty list; maxStamp then keeps the old value.
			storeVideoSeries(list);
			UserPrefs.setLongPref("PREFS_VIDEO_SYNC_STAMP", maxStamp(since, stamps));
			return true;
		} catch (Throwable t) {
			reportException(t);
			return false;
		}
	}

	private static boolean syncWordsOfDay(boolean full) {
		long since = full ? 0 : UserPrefs.getLongPrefOrZero("PREFS_WORD_OF_DAY_SYNC_STAMP");
		List<StringPair> p = params("getWordsOfDay");
		p.add(new StringPair("since", String.valueOf(since)));
		List<WordOfDay> list = parseStrips(post(ServerUrls.getEfacadeUrl(), p), new TypeToken<List<WordOfDay>>() {}.getType());
		// A failed request or unparsable reply gives false; an empty strips list is a success.
		if (list == null) {
			return false;
		}
		try {
			List<Long> stamps = new ArrayList<>();
			for (WordOfDay w : list) {
				stamps.add(w.getUpdateTimeStamp());
			}
			storeWordsOfDay(list);
			UserPrefs.setLongPref("PREFS_WORD_OF_DAY_SYNC_STAMP", maxStamp(since, stamps));
			return true;
		} catch (Throwable t) {
			reportException(t);
			return false;
		}
	}

	/**
	 * New and changed grammars since the last sync.
	 */
	public static boolean syncGrammars() {
		// With no grammars stored, the stamp is ignored and every grammar is asked for.
		long since = GrammarDao.hasGrammars() ? UserPrefs.getLongPrefOrZero("PREFS_GRAMMAR_SYNC_STAMP") : 0;
		List<StringPair> p = params("getGrammars");
		p.add(new StringPair("since", String.valueOf(since)));
		SonGrammarsWrapper w = parse(post(ServerUrls.getGrammarUrl(), p), SonGrammarsWrapper.class);
		if (w == null) {
			return false;
		}
		try {
			if (w.getStrips() != null && w.getStrips().size() > 0) {
				List<Long> stamps = new ArrayList<>();
				for (Grammar g : w.getStrips()) {
					stamps.add(g.getUpdateTimeStamp());
				}
				int created = storeGrammars(w.getStrips());
				UserPrefs.setLongPref("PREFS_GRAMMAR_SYNC_STAMP", maxStamp(since, stamps));
				if (created > 0) {
					// Receivers hear only of created grammars, not of updated ones.
					broadcast(ACTION_NEW_GRAMMAR_GOT);
				}
			}
			return true;
		} catch (Throwable t) {
			reportException(t);
			return false;
		}
	}

	public static boolean syncGrammarsByIds(Long[] ids) {
		if (ids == null || ids.length == 0) {
			return true;
		}
		List<Long> stamps = new ArrayList<>();
		for (Long id : ids) {
			Grammar g = GrammarDao.findById(id);
			stamps.add(g != null && g.getUpdateTimeStamp() != null ? g.getUpdateTimeStamp() : 0L);
		}
		List<StringPair> p = params("getGrammars");
		addIds(p, Arrays.asList(ids), stamps);
		return fetchGrammars(p);
	}

	/**
	 * Grammars by id whatever their stamps, with their cached texts dropped.
	 */
	public static boolean refreshGrammars(Long[] ids) {
		List<StringPair> p = params("getGrammars");
		addIds(p, Arrays.asList(ids), null);
		boolean ok = fetchGrammars(p);
		if (ok) {
			for (Long id : ids) {
				// Drops every cached HTML version of the grammar (folder grammar/g plus the id),
				// only after a successful fetch.
				FileStorage.deleteFiles(new File(cacheDir(), "grammar/g" + id));
			}
		}
		return ok;
	}

	private static boolean fetchGrammars(List<StringPair> p) {
		SonGrammarsWrapper w = parse(post(ServerUrls.getGrammarUrl(), p), SonGrammarsWrapper.class);
		if (w == null) {
			return false;
		}
		if (w.getStrips() != null) {
			storeGrammars(w.getStrips());
		}
		return true;
	}

	public static boolean syncQuizzes(Long[] ids) {
		if (ids == null || ids.length == 0) {
			return true;
		}
		List<Long> stamps = new ArrayList<>();
		for (Long id : ids) {
			Quiz q = QuizStore.findById(id);
			stamps.add(q != null && q.getUpdateTimeStamp() != null ? q.getUpdateTimeStamp() : 0L);
		}
		List<StringPair> p = params("getQuizzes");
		addIds(p, Arrays.asList(ids), stamps);
		SonQuizesWrapper w = parse(post(ServerUrls.getEfacadeUrl(), p), SonQuizesWrapper.class);
		if (w == null) {
			return false;
		}
		try {
			if (w.getStrips() != null) {
				storeQuizzes(w.getStrips());
			}
			return true;
		} catch (Throwable t) {
			reportException(t);
			return false;
		}
	}

	/**
	 * The quiz from the server, stored; null when it cannot be had.
	 */
	public static Quiz downloadQuiz(Long quizId) {
		// A null id or a failed sync gives null; after a successful sync the local row is read
		// back.
		if (quizId == null || !syncQuizzes(new Long[]{quizId})) {
			return null;
		}
		return QuizStore.findById(quizId);
	}

	/**
	 * The first install: series, their transcripts and the grammars in one reply.
	 */
	public static boolean installSass(Context context) {
		// One request carries three lists under serieses, transcripts and grammars; a list missing
		// from the reply is skipped.
		String json = post(ServerUrls.getEfacadeUrl(), params("getInstallPackage"));
		if (json == null) {
			return false;
		}
		try {
			JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			List<TranscriptSeries> series = gson().fromJson(obj.get("serieses"), new TypeToken<List<TranscriptSeries>>() {}.getType());
			List<Transcript> transcripts = gson().fromJson(obj.get("transcripts"), new TypeToken<List<Transcript>>() {}.getType());
			List<Grammar> grammars = gson().fromJson(obj.get("grammars"), new TypeToken<List<Grammar>>() {}.getType());
			if (series != null) {
				storeSeries(series);
			}
			if (transcripts != null) {
				storeTranscripts(transcripts);
			}
			if (grammars != null) {
				storeGrammars(grammars);
			}
			return true;
		} catch (Throwable t) {
			reportException(t);
			return false;
		}
	}

	/**
	 * The sync of everything new: series, grammars, video series and words of the day.
	 */
	public static void syncNew(boolean force) {
		// Check and set under the class lock: a second caller while a sync runs returns at once,
		// without the done broadcast.
		synchronized (SyncClient.class) {
			if (syncRunning) {
				return;
			}
			syncRunning = true;
		}
		try {
			UserPrefs.setLongPref("PREFS_LAST_SYNC_NEW_ATTEMP", System.currentTimeMillis());
			// Every step runs even after a failure, since &= does not short-circuit; success is
			// stamped only when all four succeed.
			boolean ok = syncTranscriptSerieses(force);
			ok &= syncGrammars();
			ok &= syncVideoSeries(force);
			ok &= syncWordsOfDay(force);
			if (ok) {
				UserPrefs.setLongPref("PREFS_LAST_SYNC_NEW_SUCCESS", System.currentTimeMillis());
			}
		} finally {
			// Cleared in finally so a thrown error cannot block later syncs.
			syncRunning = false;
		}
		// Sent after every run that got past the lock, whether it succeeded or not.
		broadcast(syncDoneAction);
	}

	/**
	 * Runs the new-items sync when the last attempt is older than 4 hours (8 in emergency mode),
	 * as a full one when the last success is older than the config's interval.
	 */
	public static void checkAndSync() {
		// In normal mode an attempt 3 hours ago skips and one 5 hours ago syncs; emergency mode
		// doubles the wait.
		long interval = (isEmergencyMode() ? 8 : 4) * HOUR;
		if (AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LAST_SYNC_NEW_ATTEMP")) < interval) {
			return;
		}
		// Full when the last success is older than the config's interval, so a long gap fetches
		// everything again.
		boolean full = AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LAST_SYNC_NEW_SUCCESS")) > ConfigHolder.getConfig().getTriggerNewSyncInterval();
		syncNew(full);
	}

	/**
	 * Starts a sync in the background unless one was tried in the last minute.
	 */
	public static void checkForceSync() {
		// At most one of these a minute, counted from the last attempt of any new-items sync.
		if (AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LAST_SYNC_NEW_ATTEMP")) < 60 * 1000L) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncNew(false);
			}
		}).start();
	}

	/**
	 * Tells the screens that new series arrived; with showNotification also the user.
	 */
	public static void notifyNewBooks(boolean showNotification) {
		broadcast(ACTION_NEW_BOOKS_GOT);
		if (showNotification) {
			// Tapping the notification opens the app's launch screen.
			Intent intent = App.me.getPackageManager().getLaunchIntentForPackage(App.me.getPackageName());
			AppUtils.showNotification(App.me, App.me.getString(R.string.evillage), App.me.getString(R.string.new_books_available), intent);
		}
	}

	public static void showUpdatePrompt(String message) {
		// The notification opens the app's store page through a market URI built from the package
		// name; an empty message uses the default text.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.me.getPackageName()));
		AppUtils.showNotification(App.me, App.me.getString(R.string.update_required),
				TextUtils.isEmpty(message) ? App.me.getString(R.string.download_new_version) : message, intent);
	}

	// ---------------------------------------------------------------- texts

	private static String textKey(Transcript t, WordOfDay w, VideoTranscript vt) {
		// Texts are keyed by a kind letter, id and text version, e.g. transcript 42 with version 5
		// gives t42/5, so a new version gets a new file and older ones wait for cleanUp.
		if (t != null) {
			return "t" + t.getId() + "/" + t.getSubsVersionTimestamp();
		} else if (w != null) {
			return "w" + w.getId() + "/" + w.getSubsVersionTimestamp();
		} else {
			return "v" + vt.getId() + "/" + vt.getSubsVersionTimestamp();
		}
	}

	private static List<StringPair> textParams(String dispatch, Transcript t, WordOfDay w, VideoTranscript vt) {
		List<StringPair> p = params(dispatch);
		// Only the first non-null item is sent, in the order transcript, word of day, video
		// transcript, matching textKey.
		if (t != null) {
			p.add(new StringPair("transcriptId", String.valueOf(t.getId())));
		} else if (w != null) {
			p.add(new StringPair("wordOfDayId", String.valueOf(w.getId())));
		} else if (vt != null) {
			p.add(new StringPair("videoTranscriptId", String.valueOf(vt.getId())));
		}
		return p;
	}

	/**
	 * The cache file of the item's sub-transcripts. With download it is fetched when missing (or
	 * when forced); then null means the download failed.
	 */
	public static File getTranscriptFile(Transcript t, WordOfDay w, VideoTranscript vt, Boolean download, Boolean force) {
		File f = new File(new File(cacheDir(), "subs"), textKey(t, w, vt));
		// Without download the path is returned as is, whether the file exists or not.
		if (download == null || !download) {
			return f;
		}
		// An existing non-empty file is used unless forced.
		if (f.exists() && f.length() > 0 && (force == null || !force)) {
			return f;
		}
		String json = post(ServerUrls.getSubFacadeUrl(), textParams("getSubTranscripts", t, w, vt));
		// Only a reply that parses and is written counts; anything else gives null and leaves any
		// earlier file in place.
		if (json == null || parse(json, SonSubTranscriptWrapper.class) == null || !writeCache(f, json)) {
			return null;
		}
		return f;
	}

	/**
	 * The item's sub-transcripts from the cache, downloaded first unless cachedOnly; null when
	 * they cannot be had.
	 */
	public static List<SubTranscript> getSubTranscripts(Transcript t, WordOfDay w, VideoTranscript vt, boolean force, boolean cachedOnly) {
		// cachedOnly turns downloading off, so an uncached item still gets a path; readCache then
		// gives null and so does this method.
		File f = getTranscriptFile(t, w, vt, !cachedOnly, force);
		if (f == null) {
			return null;
		}
		SonSubTranscriptWrapper wrapper = parse(readCache(f), SonSubTranscriptWrapper.class);
		if (wrapper == null) {
			return null;
		}
		// A reply without strips gives an empty list, so null means only failure.
		return wrapper.getStrips() != null ? wrapper.getStrips() : new ArrayList<SubTranscript>();
	}

	public static boolean needsTextDownload(List<Transcript> transcripts) {
		for (Transcript t : transcripts) {
			// Checks only that the file exists, without downloading.
			if (!getTranscriptFile(t, null, null, null, null).exists()) {
				return true;
			}
		}
		return false;
	}

	public static ServiceError downloadTexts(List<Transcript> transcripts, ProgressCallback callback) {
		int done = 0;
		for (Transcript t : transcripts) {
			// Cancellation is checked before each item; the first failed download stops the loop
			// with NET_ERROR.
			if (callback != null && callback.isCancelled()) {
				return ServiceError.ABORTED;
			}
			if (getTranscriptFile(t, null, null, true, false) == null) {
				return ServiceError.NET_ERROR;
			}
			done++;
			if (callback != null) {
				// Percent of items done, e.g. the 3rd of 8 gives 300/8 = 37.
				callback.onProgress(done * 100 / transcripts.size());
			}
		}
		return ServiceError.OK;
	}

	/**
	 * Sample sentences with the word, cached per word.
	 */
	public static List<SubTranscript> getSubTranscriptsByName(String word, boolean cachedOnly) {
		List<StringPair> p = params("getSubTranscriptsByName");
		p.add(new StringPair("word", word));
		// force is false, so a cached word is never fetched again until deleteAnkiCache or cleanUp
		// removes its file.
		String json = cachedOrFetch(cacheFile("samples", AppUtils.md5Hex(word.toLowerCase())), false, cachedOnly, ServerUrls.getSubFacadeUrl(), p);
		SonSubTranscriptWrapper w = parse(json, SonSubTranscriptWrapper.class);
		if (w == null) {
			return null;
		}
		return w.getStrips() != null ? w.getStrips() : new ArrayList<SubTranscript>();
	}

	public static List<SubTranscript> getGrammarSubTranscripts(Grammar grammar) {
		List<StringPair> p = params("getGrammarSubTranscripts");
		p.add(new StringPair("grammarId", String.valueOf(grammar.getId())));
		// The file name carries the HTML version, so a new grammar version fetches its samples
		// again.
		String json = cachedOrFetch(cacheFile("grammar", "s" + grammar.getId() + "_" + grammar.getHtmlVersionTimestamp()), false, false, ServerUrls.getSubFacadeUrl(), p);
		SonSubTranscriptWrapper w = parse(json, SonSubTranscriptWrapper.class);
		if (w == null) {
			return null;
		}
		return w.getStrips() != null ? w.getStrips() : new ArrayList<SubTranscript>();
	}

	/**
	 * The grammar's HTML, still encrypted as the server sends it; null when it cannot be had.
	 */
	public static String getGrammarHtml(Grammar grammar, boolean cachedOnly, boolean force) {
		if (grammar == null) {
			return null;
		}
		List<StringPair> p = params("getGrammarHtml");
		p.add(new StringPair("grammarId", String.valueOf(grammar.getId())));
		// One folder per grammar and one file per HTML version, which is the folder
		// refreshGrammars deletes.
		String json = cachedOrFetch(cacheFile("grammar/g" + grammar.getId(), String.valueOf(grammar.getHtmlVersionTimestamp())), force, cachedOnly, ServerUrls.getGrammarUrl(), p);
		SonGrammarHtmlWrapper w = parse(json, SonGrammarHtmlWrapper.class);
		return w != null ? w.getHtml() : null;
	}

	public static Vocab getVocab(Transcript t, VideoTranscript vt, boolean force) {
		// Versioned file name like getGrammarHtml; vt is used when t is null.
		Long version = t != null ? t.getVocabVersionTimestamp() : vt.getVocabVersionTimestamp();
		String name = (t != null ? "t" + t.getId() : "v" + vt.getId()) + "_" + version;
		String json = cachedOrFetch(cacheFile("vocab", name), force, false, ServerUrls.getSubFacadeUrl(), textParams("getVocab", t, null, vt));
		return parse(json, Vocab.class);
	}

	public static File getQuizFile(Long quizId) {
		return cacheFile("quiz", String.valueOf(quizId));
	}

	/**
	 * Downloads the quiz's questions into its cache file.
	 */
	public static boolean saveQuiz(Quiz quiz) {
		List<StringPair> p = params("getQuestions");
		p.add(new StringPair("quizId", String.valueOf(quiz.getId())));
		String json = post(ServerUrls.getSubFacadeUrl(), p);
		// Only a reply that parses as questions is cached; the file is named by the quiz id alone,
		// with no version.
		return json != null && parse(json, SonQuestionWrapper.class) != null && writeCache(getQuizFile(quiz.getId()), json);
	}

	/**
	 * The quiz's questions, downloaded again when the cached ones are older than the quiz says.
	 */
	public static List<Question> getQuestions(Quiz quiz) {
		SonQuestionWrapper w = parse(readCache(getQuizFile(quiz.getId())), SonQuestionWrapper.class);
		// The cache is downloaded again when missing, or when the quiz names a newer questions
		// version than the file holds, e.g. 7 against 5; a quiz with no version accepts any cached
		// file. A failed download keeps the old questions.
		if (w == null || (quiz.getQuestionsVersionTimestamp() != null && (w.getQuestionsVersionTimestamp() == null
				|| w.getQuestionsVersionTimestamp() < quiz.getQuestionsVersionTimestamp()))) {
			if (saveQuiz(quiz)) {
				w = parse(readCache(getQuizFile(quiz.getId())), SonQuestionWrapper.class);
			}
		}
		return w != null ? w.getStrips() : null;
	}

	// ---------------------------------------------------------------- comments

	private static void addItemParams(List<StringPair> p, Transcript t, VideoTranscript vt, Grammar g) {
		// Each given item adds its own id, so more than one can be sent.
		if (t != null) {
			p.add(new StringPair("transcriptId", String.valueOf(t.getId())));
		}
		if (vt != null) {
			p.add(new StringPair("videoTranscriptId", String.valueOf(vt.getId())));
		}
		if (g != null) {
			p.add(new StringPair("grammarId", String.valueOf(g.getId())));
		}
	}

	public static List<TranscriptComment> fetchComments(Transcript t, VideoTranscript vt, Grammar g, int offset, int count) {
		List<StringPair> p = params("getComments");
		addItemParams(p, t, vt, g);
		// offset and limit page through the comments; parseStrips gives an empty list when there
		// are none and null on failure.
		p.add(new StringPair("offset", String.valueOf(offset)));
		p.add(new StringPair("limit", String.valueOf(count)));
		return parseStrips(post(ServerUrls.getCommentFacadeUrl(), p), new TypeToken<List<TranscriptComment>>() {}.getType());
	}

	public static SonResponse addComment(String comment, int rate, String nickname, Transcript t, VideoTranscript vt, Grammar g) {
		List<StringPair> p = params("addComment");
		addItemParams(p, t, vt, g);
		p.add(new StringPair("comment", comment));
		p.add(new StringPair("rate", String.valueOf(rate)));
		p.add(new StringPair("nickname", nickname));
		return parseResponse(post(ServerUrls.getCommentFacadeUrl(), p));
	}

	// ---------------------------------------------------------------- reports

	private static void sendAsync(final String url, final List<StringPair> p) {
		// Fire and forget: the reply and any failure are ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				post(url, p);
			}
		}).start();
	}

	/**
	 * Logs the error and sends it to the server, at most one a minute unless debug reporting is on.
	 */
	public static void reportException(Throwable t) {
		AppLogger.log("reported: " + t, t);
		try {
			long debugLeft = UserPrefs.getLongPrefOrZero("PREFS_DEBUG_REPORTS_LEFT");
			// While debug reports are left, each one is sent and counts one down; after that at
			// most one report a minute goes out and the rest are only logged.
			if (debugLeft > 0) {
				UserPrefs.setLongPref("PREFS_DEBUG_REPORTS_LEFT", debugLeft - 1);
			} else if (AppUtils.millisSince(lastReportSentAt) < 60 * 1000L) {
				return;
			}
			// Stamped before sending, so a failed send still counts toward the minute.
			lastReportSentAt = System.currentTimeMillis();
			StringBuilder trace = new StringBuilder(String.valueOf(t));
			// The trace covers the whole cause chain, each cause headed by "caused by:" and
			// followed by its frames.
			for (Throwable c = t; c != null; c = c.getCause()) {
				if (c != t) {
					trace.append("\ncaused by: ").append(c);
				}
				for (StackTraceElement e : c.getStackTrace()) {
					trace.append("\n  at ").append(e);
				}
			}
			List<StringPair> p = params("reportException");
			p.add(new StringPair("message", trace.toString()));
			sendAsync(ServerUrls.getReportingFacadeUrl(), p);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void reportSilently(String message) {
		AppLogger.logInfo("report: " + message);
		try {
			List<StringPair> p = params("report");
			p.add(new StringPair("message", message));
			sendAsync(ServerUrls.getReportingFacadeUrl(), p);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The next count reports are sent without the one-a-minute limit.
	 */
	public static void enableDebugReporting(Long count) {
		UserPrefs.setLongPref("PREFS_DEBUG_REPORTS_LEFT", count);
	}

	public static void sendCounter(String name) {
		try {
			List<StringPair> p = params("counter");
			p.add(new StringPair("name", name));
			sendAsync(ServerUrls.getReportingFacadeUrl(), p);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts a view of the item on the server, once per item on this device.
	 */
	public static void reportStat(Context context, final Transcript transcript, final Quiz quiz, final WordOfDay wordOfDay,
								  final TranscriptSeries series, final Grammar grammar, final VideoTranscript videoTranscript, final VideoSeries videoSeries) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A view already stored locally is not sent again.
				if (TempViewStore.findExistingView(transcript, quiz, wordOfDay, series, grammar, videoTranscript, videoSeries) != null) {
					return;
				}
				// Only the first non-null item is counted, in this order; itemType is its class's
				// simple name.
				Object item = transcript != null ? transcript : quiz != null ? quiz : wordOfDay != null ? wordOfDay
						: series != null ? series : grammar != null ? grammar : videoTranscript != null ? videoTranscript : videoSeries;
				if (item == null) {
					return;
				}
				Long id = transcript != null ? transcript.getId() : quiz != null ? quiz.getId() : wordOfDay != null ? wordOfDay.getId()
						: series != null ? series.getId() : grammar != null ? grammar.getId() : videoTranscript != null ? videoTranscript.getId() : videoSeries.getId();
				List<StringPair> p = params("view");
				p.add(new StringPair("itemType", item.getClass().getSimpleName()));
				p.add(new StringPair("itemId", String.valueOf(id)));
				SonResponse resp = parseResponse(post(ServerUrls.getReportingFacadeUrl(), p));
				// The view is stored only when the server answered, so a failed count is tried
				// again on the next view.
				if (resp != null) {
					TempViewStore.saveView(transcript, quiz, wordOfDay, series, grammar, videoTranscript, videoSeries);
				}
			}
		}).start();
	}

	public static SonResponse reportTranscript(Transcript transcript, String encEmail, String message) {
		List<StringPair> p = params("reportTranscript");
		if (transcript != null) {
			p.add(new StringPair("transcriptId", String.valueOf(transcript.getId())));
		}
		p.add(new StringPair("email", encEmail));
		p.add(new StringPair("message", message));
		return parseResponse(post(ServerUrls.getReportingFacadeUrl(), p));
	}

	public static void reportIssue(SubTranscript sub, String message) {
		List<StringPair> p = params("reportIssue");
		p.add(new StringPair("subTranscriptId", String.valueOf(sub.getId())));
		p.add(new StringPair("message", message));
		sendAsync(ServerUrls.getReportingFacadeUrl(), p);
	}

	/**
	 * Asks the server for a grammar explanation of the sentence.
	 */
	public static SonResponse requestGrammar(Transcript transcript, SubTranscript sub) {
		List<StringPair> p = params("requestGrammar");
		p.add(new StringPair("transcriptId", String.valueOf(transcript.getId())));
		p.add(new StringPair("subTranscriptId", String.valueOf(sub.getId())));
		return parseResponse(post(ServerUrls.getReportingFacadeUrl(), p));
	}

	public static void reportSku(String sku, Long purchaseTime, String token, boolean fresh) {
		List<StringPair> p = params("reportSku");
		p.add(new StringPair("sku", sku));
		p.add(new StringPair("purchaseTime", String.valueOf(purchaseTime)));
		p.add(new StringPair("token", token));
		p.add(new StringPair("fresh", String.valueOf(fresh)));
		// Sent in the background; the result is not waited for.
		sendAsync(ServerUrls.getInappFacadeUrl(), p);
	}

	// ---------------------------------------------------------------- account and user data

	public static SonAccount signInOrUp(boolean signIn, String email, String password, String confirmPassword) {
		if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return new SonAccount(ServiceError.INVALID_EMAIL);
		}
		// Passwords under 4 characters are refused without asking the server.
		if (password == null || password.length() < 4) {
			return new SonAccount(ServiceError.SHORT_PASSWORD);
		}
		// Sign-up also requires the confirmation to match.
		if (!signIn && !password.equals(confirmPassword)) {
			return new SonAccount(ServiceError.PASSWORD_MISMATCH);
		}
		List<StringPair> p = params(signIn ? "signIn" : "signUp");
		// The email is trimmed and lower-cased, so case does not matter at sign-in.
		p.add(new StringPair("email", email.trim().toLowerCase()));
		p.add(new StringPair("password", password));
		return parse(post(ServerUrls.getUserServicesUrl(), p), SonAccount.class);
	}

	public static ServiceError recoverPassword(String email) {
		List<StringPair> p = params("recoverPassword");
		p.add(new StringPair("email", email.trim().toLowerCase()));
		SonResponse resp = parseResponse(post(ServerUrls.getUserServicesUrl(), p));
		// Null means no usable answer; otherwise the server's code and message are wrapped in a
		// ServiceError.
		if (resp == null || resp.getErrorCode() == null) {
			return null;
		}
		return new ServiceError(resp.getErrorCode(), resp.getErrorMessage());
	}

	/**
	 * Downloads the signed-in user's account data when none is held or it is older than a day.
	 */
	public static void maybeRefreshAccount() {
		if (!SignInActivity.isSignedIn()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A held account less than a day old is kept as it is.
				if (UserAccount.getCachedIfAny() != null
						&& AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_ACCOUNT_REFRESH_STAMP")) < 24 * HOUR) {
					return;
				}
				UserAccount cached = UserAccount.getCachedIfAny();
				// Removed so the next line downloads instead of returning the held copy.
				UserAccount.removeUserAccount();
				if (UserAccount.getUserAccountOrDownloadSync() != null) {
					UserPrefs.setLongPref("PREFS_ACCOUNT_REFRESH_STAMP", System.currentTimeMillis());
				} else if (cached != null) {
					// the download failed: the held copy stays until a new one arrives
					UserAccount.saveUserAccount(cached, cached.getLocalGmailHash());
				}
			}
		}).start();
	}

	/**
	 * Most read items among all users; with cachedOnly only the last downloaded copy.
	 */
	public static SonHistoryWrapper getHistory(boolean cachedOnly) {
		// force is true, so a download is always tried unless cachedOnly; a failed one gives null
		// rather than the old copy.
		String json = cachedOrFetch(cacheFile("history", "history"), true, cachedOnly, ServerUrls.getMiscFacadeUrl(), params("getHistory"));
		return parse(json, SonHistoryWrapper.class);
	}

	private static List<StringPair> userParams(String dispatch, String email) {
		List<StringPair> p = params(dispatch);
		// The server knows users by md5Hex of the lower-cased email, sent as gmailHash.
		p.add(new StringPair("gmailHash", AppUtils.md5Hex(email.toLowerCase())));
		return p;
	}

	public static SonUserFile getUserFile(String email) {
		SonUserFileWrapper w = parse(post(ServerUrls.getUserServicesUrl(), userParams("getUserFile", email)), SonUserFileWrapper.class);
		if (w == null || w.getStrips() == null || w.getStrips().size() == 0) {
			return null;
		}
		// Only the first file is returned; an empty list gives null.
		return w.getStrips().get(0);
	}

	/**
	 * Uploads the zipped backups of the flashcards, saved words and notes. Without force only
	 * when the last upload is older than the config's interval.
	 */
	public static ServiceError uploadUserFiles(boolean force) {
		SonAccount account = SignInActivity.getSignedInAccount();
		if (account == null) {
			return ServiceError.NO_GMAIL_ACCOUNT;
		}
		SonConfig config = ConfigHolder.getConfig();
		// Checks run in order: account, app version, then the interval unless forced.
		if (AppUtils.getAppVersionCode() < config.getMinVersionRequiredForServerUpload()) {
			return ServiceError.APP_UPDATE_REQUIRED;
		}
		if (!force && AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LAST_UPLOAD_USER_FILE_SUCCESS")) < config.getUserFileAutoUploadIntervalMilli()) {
			return ServiceError.NO_NEED;
		}
		List<String> names = new ArrayList<>();
		List<File> files = new ArrayList<>();
		HttpURLConnection conn = null;
		try {
			// The three backups go to temp files; a backup that wrote no file is skipped below.
			File anki = FileStorage.createTempFile();
			AnkiCardHelper.backupCards(anki, new SimpleSwitch());
			File words = FileStorage.createTempFile();
			TranscriptWordCatalog.backup(words, new SimpleSwitch());
			File notes = FileStorage.createTempFile();
			UserNoteCatalog.backupToFile(notes, new SimpleSwitch());
			String[] fieldNames = {"anki", "words", "notes"};
			File[] backups = {anki, words, notes};
			for (int i = 0; i < backups.length; i++) {
				if (!backups[i].exists()) {
					continue;
				}
				File zipped = FileStorage.createTempFile();
				FileInputStream in = new FileInputStream(backups[i]);
				try {
					// Each backup is gzipped into its own temp file and the plain one deleted.
					zipBytes(readAll(in), zipped);
				} finally {
					in.close();
				}
				backups[i].delete();
				// A single zipped file over the config's limit stops the upload.
				if (zipped.length() > config.getUserFileUploadMaxSize()) {
					return ServiceError.FILE_TOO_LARGE;
				}
				names.add(fieldNames[i]);
				files.add(zipped);
			}
			// Nothing to send is NO_NEED rather than an error.
			if (files.size() == 0) {
				return ServiceError.NO_NEED;
			}

			List<StringPair> p = userParams("uploadUserFiles", account.getEmail());
			conn = (HttpURLConnection) new URL(ServerUrls.getUserServicesUrl()).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(90000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + multipartBoundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Multipart body: each form field as a part, then each file as a binary part named
			// anki, words or notes, then the closing boundary.
			for (StringPair pair : p) {
				out.writeBytes(boundaryPrefix + multipartBoundary + lineBreak);
				out.writeBytes("Content-Disposition: form-data; name=\"" + pair.first + "\"" + lineBreak + lineBreak);
				// Field values are written as UTF-8 bytes, while the header lines go through
				// writeBytes.
				out.write(pair.second.getBytes("UTF-8"));
				out.writeBytes(lineBreak);
			}
			for (int i = 0; i < files.size(); i++) {
				out.writeBytes(boundaryPrefix + multipartBoundary + lineBreak);
				out.writeBytes("Content-Disposition: form-data; name=\"" + names.get(i) + "\";filename=\"" + files.get(i).getName() + "\"" + lineBreak);
				out.writeBytes("Content-Transfer-Encoding: binary" + lineBreak + lineBreak);
				FileInputStream in = new FileInputStream(files.get(i));
				try {
					out.write(readAll(in));
				} finally {
					in.close();
				}
				out.writeBytes(lineBreak);
			}
			out.writeBytes(boundaryPrefix + multipartBoundary + boundaryPrefix + lineBreak);
			out.flush();
			out.close();

			// A non-200 reply is SERVER_ERROR, as is a reply without an error code; a non-zero
			// code comes back as the server's own error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ServiceError.SERVER_ERROR;
			}
			SonResponse resp = parseResponse(readStream(conn.getInputStream()));
			if (resp == null || resp.getErrorCode() == null) {
				return ServiceError.SERVER_ERROR;
			}
			if (resp.getErrorCode() != 0) {
				return new ServiceError(resp.getErrorCode(), resp.getErrorMessage());
			}
			UserPrefs.setLongPref("PREFS_LAST_UPLOAD_USER_FILE_SUCCESS", System.currentTimeMillis());
			return ServiceError.OK;
		} catch (IOException e) {
			AppLogger.log("uploadUserFiles", e);
			return ServiceError.NET_ERROR;
		} catch (Throwable t) {
			reportException(t);
			return ServiceError.GENERAL;
		} finally {
			disconnectQuietly(conn);
			// The zipped files added to the upload are deleted on every path.
			for (File f : files) {
				f.delete();
			}
		}
	}

	/**
	 * Sends the library flags of the series to the server (at most every 6 hours unless forced).
	 */
	public static void syncUpUserData(boolean force) {
		SonAccount account = SignInActivity.getSignedInAccount();
		if (account == null) {
			return;
		}
		// At most every 6 hours unless forced; the stamp moves only on errorCode 0.
		if (!force && AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LAST_AUTO_BACK_UP")) < 6 * HOUR) {
			return;
		}
		SonUserDataWrapper data = new SonUserDataWrapper(AppUtils.getInstallId());
		// The email goes as md5Hex of the lower-cased address, the same value as gmailHash.
		data.setEncEmail(AppUtils.md5Hex(account.getEmail().toLowerCase()));
		data.setSerieses(TranscriptSeriesRepository.findUserFlags());
		data.setRestoreEnabled(true);
		List<StringPair> p = userParams("syncUpUserData", account.getEmail());
		p.add(new StringPair("data", gson().toJson(data)));
		SonResponse resp = parseResponse(post(ServerUrls.getUserServicesUrl(), p));
		if (resp != null && resp.getErrorCode() != null && resp.getErrorCode() == 0) {
			UserPrefs.setLongPref("PREFS_LAST_AUTO_BACK_UP", System.currentTimeMillis());
		}
	}

	/**
	 * Restores the library flags of the series from the server.
	 */
	public static boolean restoreUserData() {
		SonAccount account = SignInActivity.getSignedInAccount();
		if (account == null) {
			return false;
		}
		SonUserDataWrapper data = parse(post(ServerUrls.getUserServicesUrl(), userParams("getUserData", account.getEmail())), SonUserDataWrapper.class);
		// Nothing is restored when the stored data has restore turned off.
		if (data == null || !data.isRestoreEnabled()) {
			return false;
		}
		if (data.getSerieses() != null) {
			TranscriptSeriesRepository.restoreUserFlags(data.getSerieses());
		}
		return true;
	}
}
