/*
 * Holds a set of configuration values, each with a default from its field initializer and a getter
 * and setter pair, and is Serializable. Most values are boxed Boolean, Integer or Long and so can
 * be set to null. Only the emergency-mode and Ahmadi getters turn null into false; the other
 * getters return null as is. A few values are primitives and never null. The defaults that depend
 * on runtime state, the app version code and the time stamp, are taken each time an instance is
 * constructed.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

import org.zaldeno.utils.AppUtils;

public class SonConfig implements Serializable {
	/**
	 * Read as milliseconds, like the upload interval below, this default is 30 days: 30 ×
	 * 86,400,000 = 2,592,000,000.
	 */
	private Long triggerNewSyncInterval = 2592000000l;
	private Integer minNonBlockedVersion = 70;
	/**
	 * Evaluated per instance at construction, so a config that never sets this reports whatever
	 * version code AppUtils returns at that moment.
	 */
	private Integer latestApkVersion = AppUtils.getAppVersionCode();
	private String newVersionSummary;
	private Boolean askToCommentInMarket = false;
	/**
	 * This and the following object fields default to null, so readers must handle their absence.
	 */
	private SonSkuPrices sonSkuPrices = null;
	private String supportEmail;
	private String dlUrl = null;
	private String oxfordUrl = null;
	private String currentPremiumSubsSku = null;
	private String blockedVersions = null;
	private Long userFileAutoUploadIntervalMilli = 864000000l; // 10 Days
	/**
	 * 1048576 × 1 = 1,048,576 bytes; being a primitive long, it always has a value, unlike the
	 * boxed fields.
	 */
	private long userFileUploadMaxSize = 1048576l * 1;// 1MB
	/**
	 * Primitive, like the next field, so its setter cannot be handed a null Long without an
	 * unboxing NullPointerException at the call site.
	 */
	private long minVersionRequiredForServerUpload = 184;
	private long minVersionRequiredForChat = 304;
	private SonCampaign freeSerieses = null;
	private SonCampaign featuredSerieses = null;
	private Boolean prioritizeSub = false;
	private SonPromoteApp promoteApp = null;
	private String disableDirectSupportMsg = null;
	private Boolean blockMultiSigned = false;
	private Boolean enforceSignature = true;
	private Boolean crashEnabled = false;
	private Boolean handlePush = true;
	private Boolean httpDisableKeepAlive = true;
	private Boolean lowerPressure = true;
	private Boolean emergencyMode = false;
	private String hideSerieses = null;
	private Boolean installCached = false;
	/**
	 * Taken from System.currentTimeMillis when the object is built, so configs made at different
	 * moments differ here until setTimeStamp overwrites it.
	 */
	private Long timeStamp = System.currentTimeMillis();
	private Boolean useMyServerContentLength = false;
	private Boolean useMyServerFullFileSize = false;
	private Integer commonCipherVersion = 1;
	private Boolean usePostForAudio = true;

	private Boolean autoScrollEnabled = false;
	private Long latestBookId = null;
	/**
	 * A primitive boolean that both getBgPurchaseCheck and isBgPurchaseCheck read.
	 */
	private boolean bgPurchaseCheck = true;
	private String activationPageMsg = null;
	private Integer homeTabStrategy = 0;

	private Boolean favorAhmadi = false;

	private Boolean showDashboardDots = true;

	private Boolean downloadsResumable = false;

	private Boolean directDlDownloadLink = true;

	private Boolean legacyPlayerNotif = false;

	private Boolean allowPlayExoInBg = true;

	private Boolean limitSyncUpload = true;

	private Boolean safeSync = false;

	/**
	 * All defaults come from the field initializers above, which run before this body on each
	 * construction.
	 */
	public SonConfig() {
		super();
	}

	public String getActivationPageMsg() {
		return activationPageMsg;
	}

	public Boolean getAllowPlayExoInBg() {
		return allowPlayExoInBg;
	}

	public Boolean getAskToCommentInMarket() {
		return askToCommentInMarket;
	}

	public Boolean getAutoScrollEnabled() {
		return autoScrollEnabled;
	}

	/**
	 * Reads the same field as isBgPurchaseCheck, so either name returns the same value.
	 */
	public boolean getBgPurchaseCheck() {
		return bgPurchaseCheck;
	}

	public Boolean getBlockMultiSigned() {
		return blockMultiSigned;
	}

	public String getBlockedVersions() {
		return blockedVersions;
	}

	public Integer getCommonCipherVersion() {
		return commonCipherVersion;
	}

	public Boolean getCrashEnabled() {
		return crashEnabled;
	}

	public String getCurrentPremiumSubsSku() {
		return currentPremiumSubsSku;
	}

	public Boolean getDirectDlDownloadLink() {
		return directDlDownloadLink;
	}

	public String getDisableDirectSupportMsg() {
		return disableDirectSupportMsg;
	}

	public String getDlUrl() {
		return dlUrl;
	}

	public Boolean getDownloadsResumable() {
		return downloadsResumable;
	}

	/**
	 * Maps null to false, unlike most Boolean getters here, so unboxing the result never throws.
	 */
	public Boolean getEmergencyMode() {
		return emergencyMode != null ? emergencyMode : false;
	}

	public Boolean getEnforceSignature() {
		return enforceSignature;
	}

	/**
	 * Same null-to-false rule as getEmergencyMode.
	 */
	public Boolean getFavorAhmadi() {
		return favorAhmadi != null ? favorAhmadi : false;
	}

	public SonCampaign getFeaturedSerieses() {
		return featuredSerieses;
	}

	public SonCampaign getFreeSerieses() {
		return freeSerieses;
	}

	/**
	 * Returns the boxed value directly; if it was set to null, using it in a boolean condition
	 * throws NullPointerException.
	 */
	public Boolean getHandlePush() {
		return handlePush;
	}

	public String getHideSerieses() {
		return hideSerieses;
	}

	public Integer getHomeTabStrategy() {
		return homeTabStrategy;
	}

	public Boolean getHttpDisableKeepAlive() {
		return httpDisableKeepAlive;
	}

	public Boolean getInstallCached() {
		return installCached;
	}

	/**
	 * Returns the version code captured at construction unless setLatestApkVersion has replaced
	 * it.
	 */
	public Integer getLatestApkVersion() {
		return latestApkVersion;
	}

	public Long getLatestBookId() {
		return latestBookId;
	}

	public Boolean getLegacyPlayerNotif() {
		return legacyPlayerNotif;
	}

	public Boolean getLimitSyncUpload() {
		return limitSyncUpload;
	}

	public Boolean getLowerPressure() {
		return lowerPressure;
	}

	public Integer getMinNonBlockedVersion() {
		return minNonBlockedVersion;
	}

	/**
	 * Returns a primitive; the defaults of 304 here and 184 for server upload apply until their
	 * setters are called.
	 */
	public long getMinVersionRequiredForChat() {
		return minVersionRequiredForChat;
	}

	public long getMinVersionRequiredForServerUpload() {
		return minVersionRequiredForServerUpload;
	}

	public String getNewVersionSummary() {
		return newVersionSummary;
	}

	public String getOxfordUrl() {
		return oxfordUrl;
	}

	public Boolean getPrioritizeSub() {
		return prioritizeSub;
	}

	public SonPromoteApp getPromoteApp() {
		return promoteApp;
	}

	public Boolean getSafeSync() {
		return safeSync;
	}

	public Boolean getShowDashboardDots() {
		return showDashboardDots;
	}

	public SonSkuPrices getSonSkuPrices() {
		return sonSkuPrices;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public Long getTimeStamp() {
		return timeStamp;
	}

	public Long getTriggerNewSyncInterval() {
		return triggerNewSyncInterval;
	}

	public Boolean getUseMyServerContentLength() {
		return useMyServerContentLength;
	}

	public Boolean getUseMyServerFullFileSize() {
		return useMyServerFullFileSize;
	}

	public Boolean getUsePostForAudio() {
		return usePostForAudio;
	}

	public Long getUserFileAutoUploadIntervalMilli() {
		return userFileAutoUploadIntervalMilli;
	}

	public long getUserFileUploadMaxSize() {
		return userFileUploadMaxSize;
	}

	public boolean isBgPurchaseCheck() {
		return bgPurchaseCheck;
	}

	/**
	 * A second accessor for usePostForAudio; unlike isBgPurchaseCheck it returns the boxed
	 * Boolean, so it can return null.
	 */
	public Boolean isUsePostForAudio() {
		return usePostForAudio;
	}

	public void setActivationPageMsg(String activationPageMsg) {
		this.activationPageMsg = activationPageMsg;
	}

	public void setAllowPlayExoInBg(Boolean allowPlayExoInBg) {
		this.allowPlayExoInBg = allowPlayExoInBg;
	}

	public void setAskToCommentInMarket(Boolean askToCommentInMarket) {
		this.askToCommentInMarket = askToCommentInMarket;
	}

	public void setAutoScrollEnabled(Boolean autoScrollEnabled) {
		this.autoScrollEnabled = autoScrollEnabled;
	}

	/**
	 * Changes what both getBgPurchaseCheck and isBgPurchaseCheck report.
	 */
	public void setBgPurchaseCheck(boolean bgPurchaseCheck) {
		this.bgPurchaseCheck = bgPurchaseCheck;
	}

	public void setBlockMultiSigned(Boolean blockMultiSigned) {
		this.blockMultiSigned = blockMultiSigned;
	}

	public void setBlockedVersions(String blockedVersions) {
		this.blockedVersions = blockedVersions;
	}

	public void setCommonCipherVersion(Integer commonCipherVersion) {
		this.commonCipherVersion = commonCipherVersion;
	}

	public void setCrashEnabled(Boolean crashEnabled) {
		this.crashEnabled = crashEnabled;
	}

	public void setCurrentPremiumSubsSku(String currentPremiumSubsSku) {
		this.currentPremiumSubsSku = currentPremiumSubsSku;
	}

	public void setDirectDlDownloadLink(Boolean directDlDownloadLink) {
		this.directDlDownloadLink = directDlDownloadLink;
	}

	public void setDisableDirectSupportMsg(String disableDirectSupportMsg) {
		this.disableDirectSupportMsg = disableDirectSupportMsg;
	}

	public void setDlUrl(String dlUrl) {
		this.dlUrl = dlUrl;
	}

	public void setDownloadsResumable(Boolean downloadsResumable) {
		this.downloadsResumable = downloadsResumable;
	}

	/**
	 * Stores null as given, yet getEmergencyMode still reports false for it.
	 */
	public void setEmergencyMode(Boolean emergencyMode) {
		this.emergencyMode = emergencyMode;
	}

	public void setEnforceSignature(Boolean enforceSignature) {
		this.enforceSignature = enforceSignature;
	}

	/**
	 * Accepts null, which getFavorAhmadi reads back as false.
	 */
	public void setFavorAhmadi(Boolean favorAhmadi) {
		this.favorAhmadi = favorAhmadi;
	}

	/**
	 * Stores a reference to the caller's campaign object, so later changes to that object show
	 * through this config.
	 */
	public void setFeaturedSerieses(SonCampaign featuredSerieses) {
		this.featuredSerieses = featuredSerieses;
	}

	public void setFreeSerieses(SonCampaign freeSerieses) {
		this.freeSerieses = freeSerieses;
	}

	public void setHandlePush(Boolean handlePush) {
		this.handlePush = handlePush;
	}

	public void setHideSerieses(String hideSerieses) {
		this.hideSerieses = hideSerieses;
	}

	public void setHomeTabStrategy(Integer homeTabStrategy) {
		this.homeTabStrategy = homeTabStrategy;
	}

	public void setHttpDisableKeepAlive(Boolean httpDisableKeepAlive) {
		this.httpDisableKeepAlive = httpDisableKeepAlive;
	}

	public void setInstallCached(Boolean installCached) {
		this.installCached = installCached;
	}

	/**
	 * Overrides the version code captured at construction.
	 */
	public void setLatestApkVersion(Integer latestApkVersion) {
		this.latestApkVersion = latestApkVersion;
	}

	public void setLatestBookId(Long latestBookId) {
		this.latestBookId = latestBookId;
	}

	public void setLegacyPlayerNotif(Boolean legacyPlayerNotif) {
		this.legacyPlayerNotif = legacyPlayerNotif;
	}

	public void setLimitSyncUpload(Boolean limitSyncUpload) {
		this.limitSyncUpload = limitSyncUpload;
	}

	public void setLowerPressure(Boolean lowerPressure) {
		this.lowerPressure = lowerPressure;
	}

	public void setMinNonBlockedVersion(Integer minNonBlockedVersion) {
		this.minNonBlockedVersion = minNonBlockedVersion;
	}

	/**
	 * Takes a primitive, so passing a null Long throws on unboxing before the call is made.
	 */
	public void setMinVersionRequiredForChat(long minVersionRequiredForChat) {
		this.minVersionRequiredForChat = minVersionRequiredForChat;
	}

	public void setMinVersionRequiredForServerUpload(long minVersionRequiredForServerUpload) {
		this.minVersionRequiredForServerUpload = minVersionRequiredForServerUpload;
	}

	public void setNewVersionSummary(String newVersionSummary) {
		this.newVersionSummary = newVersionSummary;
	}

	public void setOxfordUrl(String oxfordUrl) {
		this.oxfordUrl = oxfordUrl;
	}

	public void setPrioritizeSub(Boolean prioritizeSub) {
		this.prioritizeSub = prioritizeSub;
	}

	public void setPromoteApp(SonPromoteApp promoteApp) {
		this.promoteApp = promoteApp;
	}

	public void setSafeSync(Boolean safeSync) {
		this.safeSync = safeSync;
	}

	public void setShowDashboardDots(Boolean showDashboardDots) {
		this.showDashboardDots = showDashboardDots;
	}

	public void setSonSkuPrices(SonSkuPrices sonSkuPrices) {
		this.sonSkuPrices = sonSkuPrices;
	}

	public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}

	/**
	 * Replaces the time stamp taken at construction.
	 */
	public void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setTriggerNewSyncInterval(Long triggerNewSyncInterval) {
		this.triggerNewSyncInterval = triggerNewSyncInterval;
	}

	public void setUseMyServerContentLength(Boolean useMyServerContentLength) {
		this.useMyServerContentLength = useMyServerContentLength;
	}

	public void setUseMyServerFullFileSize(Boolean useMyServerFullFileSize) {
		this.useMyServerFullFileSize = useMyServerFullFileSize;
	}

	/**
	 * Affects both getUsePostForAudio and isUsePostForAudio.
	 */
	public void setUsePostForAudio(Boolean usePostForAudio) {
		this.usePostForAudio = usePostForAudio;
	}

	public void setUserFileAutoUploadIntervalMilli(Long userFileAutoUploadIntervalMilli) {
		this.userFileAutoUploadIntervalMilli = userFileAutoUploadIntervalMilli;
	}

	/**
	 * The primitive parameter means the size can be zero or negative but never null.
	 */
	public void setUserFileUploadMaxSize(long userFileUploadMaxSize) {
		this.userFileUploadMaxSize = userFileUploadMaxSize;
	}
}
