/*
 * Builds the server URLs the app calls by appending fixed script paths to one of three bases.
 * getBaseUrl serves API endpoints and getDlBaseUrl serves downloads and config, while
 * getOxfordBaseUrl serves its own facade. The two config-driven bases fall back to
 * getFallbackBaseUrl when ConfigHolder has no config or the field is null. Several download
 * getters switch, on the config's getDirectDlDownloadLink flag, between a direct file path and an
 * edownload.php query that carries AppUtils.getDefaultBadgeCount(App.me) as deviceIdentifier.
 */
package org.zaldeno.ebookpal.util;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.ebookpal.App;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient.ConfigHolder;
import org.zaldeno.hermes.json.model.SonConfig;
import org.zaldeno.utils.AppUtils;

public class ServerUrls {

	/**
	 * getBaseUrl alone reads and refreshes this cached base and the time it was chosen.
	 */
	private static String baseUrl;
	private static Long baseUrlTimestamp = 0L;

	public static String getUserServicesUrl() {
		return getBaseUrl() + "/eVillage/user_services.php";
	}
	
	public static String getUserServicesEncUrl() {
		return getBaseUrl() + "/eVillage/user_services_enc.php";

	}

	public static String getAudioUrl(String audio) {
		// Direct mode builds a plain file path; otherwise the file name goes to edownload.php as a
		// query parameter, together with the device identifier.
		if (ConfigHolder.getConfig().getDirectDlDownloadLink()) {
			return getDlBaseUrl() + "/evData/audios/" + audio;

		} else {
			return getDlBaseUrl() + "/edownload.php?audioName=" + audio + "&deviceIdentifier=" + AppUtils.getDefaultBadgeCount(App.me);
		}
	}

	public static String getVideoUrl(String video) {
		return getDlBaseUrl() + "/evData/videos/" + video;

	}

	public static String getAnkiUrl() {
		return getBaseUrl() + "/eVillage/anki.php";		
	}

	// the chosen base url is cached for 10 seconds
	public static String getBaseUrl() {

		// The base is recomputed when it has never been set or is older than 10 s, so a change to
		// pref p107 or to the fallback pref takes effect within 10 s.
		if (baseUrl == null || AppUtils.millisSince(baseUrlTimestamp) > 10 * 1000) {
			// When this boolean pref is true a fixed main host is used; otherwise the fallback
			// base is used.
			boolean root = UserPrefs.getBoolPref("p107", false);
			if (root)
				baseUrl = "https://main.example";
			else
				baseUrl = getFallbackBaseUrl();
			baseUrlTimestamp = System.currentTimeMillis();

		}
		return baseUrl;
	}

	public static String getChatUrl() {
		return getBaseUrl()+ "/eVillage/chat/ChatAjaxService.php" ;		
	}

	/**
	 * Unlike getAudioUrl, this always goes through edownload.php, whatever the direct-link flag
	 * says.
	 */
	public static String getVideoDownloadUrl(String videoId) {
		return getDlBaseUrl() +  "/edownload.php?videoName=" + videoId + "&deviceIdentifier=" + AppUtils.getDefaultBadgeCount(App.me);
	}

	public static String getDlStatusUrl() {
		return getBaseUrl() + "/eVillage/dl-status.php";		
	}

	public static String getOxfordFacadeUrl() {
		return getOxfordBaseUrl() + "/oxford/oxford_facade.php";		
	}

	public static String getZaldenoConfigUrl() {
		return getDlBaseUrl() + "/app-config.php";		
	}

	/**
	 * Not cached: each call reads ConfigHolder afresh.
	 */
	public static String getDlBaseUrl() {
		SonConfig config=ConfigHolder.getConfig();
		if (config!=null && config.getDlUrl()!=null) {
			return config.getDlUrl();
		} else {
			return getFallbackBaseUrl();			
		}
	}
	public static String getEfacadeUrl() {
		return getBaseUrl()+"/eVillage/efacade.php";
	}
	public static String getGrammarUrl() {
		return getBaseUrl() + "/eVillage/grammar_services.php";
	}

	public static String getInappFacadeUrl() {
		return getBaseUrl() + "/eVillage/inapp_facade_enc.php";
	}

	public static String getKfaDicUrl() {
		if (ConfigHolder.getConfig().getDirectDlDownloadLink()) {
			return getDlBaseUrl() + "/dics/kfa";			
		} else {
			return getDlBaseUrl() + "/edownload.php?dic=kfa&deviceIdentifier=" + AppUtils.getDefaultBadgeCount(App.me);
		}
	}

	public static String getLiteFacadeUrl() {
		return getBaseUrl() + "/eVillage/lite_facade.php";
	}

	public static String getMiscFacadeUrl() {
		return getBaseUrl() + "/eVillage/miscFacadeEnc.php";
	}

	public static String getOxfordDicUrl() {
		if (ConfigHolder.getConfig().getDirectDlDownloadLink()) {
			return getDlBaseUrl() + "/dics/oxford";			
		} else {
			return getDlBaseUrl() + "/edownload.php?dic=oxford&deviceIdentifier=" + AppUtils.getDefaultBadgeCount(App.me);
		}		
	}

	public static String getOxfordBaseUrl() {
		// Same fallback rule as getDlBaseUrl, applied to the config's getOxfordUrl field.
		SonConfig config=ConfigHolder.getConfig();
		if (config!=null && config.getOxfordUrl()!=null)
			return config.getOxfordUrl();
		else {
			return getFallbackBaseUrl();
		}

	}

	@Deprecated
	public static String getReportServicesUrl() {
		return getBaseUrl() + "/eVillage/report_services.php";
	}
	
	public static String getReportingFacadeUrl() {
		return ServerUrls.getBaseUrl() + "/eVillage/reporting_facade.php";
	}

	public static String getSocialFacadeUrl() {
		return getBaseUrl() + "/eVillage/social/social_facade.php";

	}

	public static String getSubFacadeUrl() {
		return getBaseUrl() + "/eVillage/sub_facade.php";
	}

	public static String getAnkiDownloadUrl() {

		return getUserFileUrl("anki");
	}

	public static String getWordsDownloadUrl() {
		return getUserFileUrl("words");
	}

	public static String getNotesDownloadUrl() {
		return getUserFileUrl("notes");
	}


	public static String getStatusUrl() {
		return getDlBaseUrl() + "/app-status.php";
	}

	public static String getSocialAudioUrl(String audio) {
		return getBaseUrl() +  "/evData/social/userAudios/" + audio;
	}

	private static String getUserFileUrl(String type) {
		String gmail = null;
		// Signed-out users, or accounts with no email, get an empty gmail value. The hash is taken
		// over the lowercased address, while the query keeps the original case.
		if (SignInActivity.isSignedIn())
			gmail = SignInActivity.getSignedInAccount().getEmail();
		if (gmail == null)
			gmail = "";
		return getDownloadServiceUrl() + "?dispatch=downloadSingleUserFile&fileType=" + type + "&gmail=" + gmail + "&gmailHash=" + AppUtils.md5Hex(gmail.toLowerCase());
	}
	public static String getCommentFacadeUrl() {
		return getBaseUrl() + "/eVillage/comment_facade_enc.php";
	}

	/**
	 * The three user-file getters build on this, so they follow the same 10 s base cache.
	 */
	public static String getDownloadServiceUrl() {
		return ServerUrls.getBaseUrl() + "/eVillage/edownload.php";		
	}

	public static String getSocialImageUrl(String imageId) {
		return getBaseUrl() + "/eVillage/liteDownload.php?dispatch=socialImage&imageName=" + imageId + "&deviceIdentifier=" + AppUtils.getDefaultBadgeCount(App.me);
	}
	
	// the server this build talks to: pref PREFS_SERVER_BASE_URL when set, else R.string.server_base_url
	private static String getFallbackBaseUrl() {
		String url = UserPrefs.getPref("PREFS_SERVER_BASE_URL");
		// A stored pref wins even if it is empty; only null falls through to the resource string.
		return url != null ? url : App.me.getString(R.string.server_base_url);
	}
	public static String getThemeImageUrl(String imageId) {
		// Uses the fallback base directly, so neither pref p107 nor the cache applies here.
		return getFallbackBaseUrl() + "/eVillage/liteDownload.php?dispatch=theme&imageName=" + imageId + "&deviceIdentifier=" + AppUtils.getDefaultBadgeCount(App.me);
	}

}
