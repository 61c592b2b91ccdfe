/*
 * Keeps the signed-in user's account record, whose data here is stablePoints, in three places: a
 * static in-memory copy, a JSON string in user preferences, and the server. Each copy is tied to
 * the MD5 hex of the signed-in email in lower case, and a copy whose hash does not match is
 * rejected and cleared. A read goes from getUserAccountOrDownloadSync to getCachedIfAny (memory,
 * then preferences), and only then to a blocking download in refreshUserAccountSync. That download
 * stores through saveUserAccount, which also sends ACTION_REFRESHED as a local broadcast.
 */
package org.zaldeno.hermes.json.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.List;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.utils.AppUtils;

public class UserAccount implements Serializable
{
	// cache
	private static UserAccount userAccountCached;
	/**
	 * Preference key under which the Gson JSON of the account is stored.
	 */
	private static final String PREFS_USER_ACCOUNT = "UserAccount.p0";

	// consts
	public static final String ACTION_REFRESHED ="org.zaldeno.UserAccount.ACTION_REFRESHED";


	// hash of the signed-in account's email this data belongs to
	public String localGmailHash = null;
	/**
	 * Starts at 0, so a fresh object reports no points.
	 */
	public Long stablePoints = 0L;

	// save
	public static boolean saveUserAccount(UserAccount ua, String currentCheckHash) {
		// currentCheckHash is the hash the data was fetched for. Comparing it with the account
		// signed in now rejects a download that finished after the user signed out or switched
		// accounts.
		SonAccount account = SignInActivity.getSignedInAccount();
		if (account != null && AppUtils.md5Hex(account.getEmail().toLowerCase()).equals(currentCheckHash)) {
			// bind the data to the current account
			ua.setLocalGmailHash(currentCheckHash);

			// update prefs
			Gson gson = new Gson();
			// The hash is set before serializing, so the stored JSON carries the binding that
			// validate checks on the next read.
			String json = gson.toJson(ua);
			UserPrefs.setPref(PREFS_USER_ACCOUNT, json);

			// update object cached
			userAccountCached = ua;

			// broadcast
			AppUtils.sendLocalBroadcast(App.me, new Intent(ACTION_REFRESHED));

			return true;
		} else {
			AppLogger.logInfo("rejected downloaded user account, account invalidated.");
			return false;
		}
	}

	// validate
	private static boolean validate(UserAccount ua) {
		if (!SignInActivity.isSignedIn()) {
			return false;
		}

		SonAccount account = SignInActivity.getSignedInAccount();
		String gmailHash = AppUtils.md5Hex(account.getEmail().toLowerCase());

		// Validate the inputs (UA only if not null)
		if (ua != null) {
			// A non-null record bound to another email, or to no hash, is deleted from memory and
			// preferences, so calling validate has side effects.
			if (gmailHash.equals(ua.getLocalGmailHash())) {
				return true;
			}
			else {
				// remove old user data since it's not matched with the current
				removeUserAccount();
				return false;
			}
		}
		else {
			return false;
		}
	}

	// get
	public static UserAccount getCachedIfAny() {
        if (!SignInActivity.isSignedIn()) { return null;}
		
		// Memory comes first. A cached copy for another account fails validate, which also empties
		// preferences, so the fallback below then finds nothing and null is returned.
		if (userAccountCached != null && validate(userAccountCached)) {
			return userAccountCached;
		} else {
			// Try from shared prefs
			String pref = UserPrefs.getPref(PREFS_USER_ACCOUNT);
			try {
				if (!TextUtils.isEmpty(pref)) {
					// Any parse failure is printed and treated as no record.
					UserAccount stored = SyncClient.parseUserAccount(pref);

					if (stored != null && validate(stored)) {
						userAccountCached = stored;
						return userAccountCached;
					}
				}
			}
			catch (Throwable e) {e.printStackTrace();}
		}

		return null;
	}

	// get
	public static UserAccount getUserAccountOrDownloadSync() {
        if (!SignInActivity.isSignedIn()) { return null;}
		
		// Only when no valid local copy exists does this block on a network request.
		UserAccount ua = getCachedIfAny();

		// If cached copy is enough, we are done..
		if (ua != null) {
			return ua;
		}

		return refreshUserAccountSync();
	}

	public static long getServerStableTimeSpent() {
		UserAccount cached = UserAccount.getCachedIfAny();
		// Returns 0 when signed out or when no valid record is stored, and never triggers a
		// download.
		return (cached != null)? cached.getStablePoints(): 0;
	}

	/**
	 * Sums the time spent of the READING and PLAYING master histories; for example, 120 read plus
	 * 30 played gives 150. A failure in either lookup returns 0, not a partial sum.
	 */
	public static long computePendingUserLevelTimeReadAndPlayed(Context ctx) {
		long total = 0;

		try {
			total = HistoryRepo.getMasterHistory(History.WHAT.READING).getTimeSpent();
			long playing = HistoryRepo.getMasterHistory(History.WHAT.PLAYING).getTimeSpent();

			total = total + playing;
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		return total;
	}

	// remove
	public static void removeUserAccount() {
		// clear memory
		userAccountCached = null;

		// clear shared prefs
		UserPrefs.setPref(PREFS_USER_ACCOUNT, null);
	}

	/**
	 * Performs a blocking download of the account. The email hash is computed once and used both
	 * in the request and in saveUserAccount, so a sign-in change during the request makes the save
	 * reject the result. Returns the record only when it was parsed and saved; every error is
	 * logged and yields null.
	 */
	private static UserAccount refreshUserAccountSync() {
		// Should do nothing in case not authenticate
		SonAccount account = SignInActivity.getSignedInAccount();
		if (account == null) {
			return null;
		}

		boolean ok = false;
		HttpURLConnection conn = null;
		UserAccount ua = null;
		String gmailHash = AppUtils.md5Hex(account.getEmail().toLowerCase());

		try {
			List<StringPair> pb = SyncClient.buildBaseParams();
	        pb.add(new StringPair("dispatch", "get_user_account"));
	        pb.add(new StringPair("emailHash", gmailHash));

	        // Open
	        conn = SyncClient.openPostConnection(ServerUrls.getUserServicesEncUrl(), pb, 10 * 1000, 20 * 1000, false);
	        
	        conn.connect();
	        
	        // Read
	        String json = SyncClient.readStream(conn.getInputStream());

	        // save to pref
			ua = SyncClient.parseUserAccount(json);
			if (ua != null && saveUserAccount(ua, gmailHash)) {
				ok = true;
			}
		} catch (Throwable ex) {
			AppLogger.log("exception:" + ex.getMessage(), ex);
		} finally {
			// Runs whether or not the request succeeded; conn may still be null here if opening
			// failed.
			SyncClient.disconnectQuietly(conn);
		}

		return ok? ua : null;
	}
	public String getLocalGmailHash() {
		return localGmailHash;
	}
	public Long getStablePoints() {
		return stablePoints;
	}
	public void setLocalGmailHash(String gmailHash) {
		this.localGmailHash = gmailHash;
	}
	public void setStablePoints(Long stablePoints) {
		this.stablePoints = stablePoints;
	}
}
