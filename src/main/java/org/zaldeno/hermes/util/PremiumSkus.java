/*
 * Tracks one-time and annual-subscription purchases in user prefs and answers access checks for
 * content. storePurchase writes, per sku id, an encrypted Base64 blob of the id plus an install
 * hash. Beside it go encrypted timestamp, token and two time values under suffixed keys, and a
 * plaintext purchased flag. isPurchaseValid re-derives the blob's expected content, and
 * hasPremium, isSkuOwned and the hasAccessTo methods build on it. The Sku constants read App.me
 * during class initialization, so that object must exist before this class is first used.
 */
package org.zaldeno.hermes.util;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.trdrivesample.util.Purchase;
import org.json.Sku;

public class PremiumSkus {

	/**
	 * Each sku id is the package name plus a fixed suffix. The nine annual ids differ only in
	 * their numeric tail, and isAnnualSubSku recognizes them by the shared
	 * "sku_premium_annual_subs" part.
	 */
	private static final String annualSkuId25000 = App.me.getPackageName() + ".sku_premium_annual_subs_25000"; 
	private static final String annualSkuId30000 = App.me.getPackageName() + ".sku_premium_annual_subs_30000"; 
	private static final String annualSkuId35000 = App.me.getPackageName() + ".sku_premium_annual_subs_35000"; 
	private static final String annualSkuId40000 = App.me.getPackageName() + ".sku_premium_annual_subs_40000"; 
	private static final String annualSkuId45000 = App.me.getPackageName() + ".sku_premium_annual_subs_45000"; 
	private static final String annualSkuId55000 = App.me.getPackageName() + ".sku_premium_annual_subs_55000"; 
	private static final String annualSkuId65000 = App.me.getPackageName() + ".sku_premium_annual_subs_65000"; 
	private static final String annualSkuId75000 = App.me.getPackageName() + ".sku_premium_annual_subs_75000"; 
	private static final String annualSkuId90000 = App.me.getPackageName() + ".sku_premium_annual_subs_90000"; 
			
	public final static Sku premiumSku = new Sku(App.me.getPackageName() + ".sku_premium", App.me.getString(R.string.sku_premium), App.me.getString(R.string.sku_premium_desc));
	public final static Sku annualSub25000 = new Sku(PremiumSkus.annualSkuId25000, App.me.getString(R.string.sku_premium_subs_annual), App.me.getString(R.string.sku_premium_subs_annual_desc), 25000);
	public final static Sku annualSub30000 = new Sku(PremiumSkus.annualSkuId30000, App.me.getString(R.string.sku_premium_subs_annual), App.me.getString(R.string.sku_premium_subs_annual_desc), 30000);
	public final static Sku annualSub35000 = new Sku(PremiumSkus.annualSkuId35000, App.me.getString(R.string.sku_premium_subs_annual), App.me.getString(R.string.sku_premium_subs_annual_desc), 35000);
	public final static Sku annualSub40000 = new Sku(PremiumSkus.annualSkuId40000, App.me.getString(R.string.sku_premium_subs_annual), App.me.getString(R.string.sku_premium_subs_annual_desc), 40000);
	public final static Sku annualSub45000 = new Sku(PremiumSkus.annualSkuId45000, App.me.getString(R.string.sku_premium_subs_annual), App.me.getString(R.string.sku_premium_subs_annual_desc), 45000);
	public final static Sku annualSub55000 = new Sku(PremiumSkus.annualSkuId55000, App.me.getString(R.string.sku_premium_subs_annual), App.me.getString(R.string.sku_premium_subs_annual_desc), 55000);
	public final static Sku annualSub65000 = new Sku(PremiumSkus.annualSkuId65000, App.me.getString(R.string.sku_premium_subs_annual), App.me.getString(R.string.sku_premium_subs_annual_desc), 65000);
	public final static Sku annualSub75000 = new Sku(PremiumSkus.annualSkuId75000, App.me.getString(R.string.sku_premium_subs_annual), App.me.getString(R.string.sku_premium_subs_annual_desc), 75000);
	public final static Sku annualSub90000 = new Sku(PremiumSkus.annualSkuId90000, App.me.getString(R.string.sku_premium_subs_annual), App.me.getString(R.string.sku_premium_subs_annual_desc), 90000);
	
	public final static Sku elementarySku = new Sku(App.me.getPackageName() + ".sku_elementary", App.me.getString(R.string.sku_elementary), App.me.getString(R.string.sku_elementary_desc));
	public final static Sku intermediateSku = new Sku(App.me.getPackageName() + ".sku_intermediate", App.me.getString(R.string.sku_intermediate), App.me.getString(R.string.sku_intermediate_desc));
	public final static Sku advancedSku = new Sku(App.me.getPackageName() + ".sku_advanced", App.me.getString(R.string.sku_advanced), App.me.getString(R.string.sku_advanced_desc));
	public final static Sku originalSku = new Sku(App.me.getPackageName() + ".sku_original", App.me.getString(R.string.sku_original), App.me.getString(R.string.sku_original_desc));
	/**
	 * Suffixes appended to a sku id to build the prefs keys for its stored timestamp, token,
	 * purchased flag, elapsed time and remaining time.
	 */
	private static String timestampSuffix = "_tm";
	private static String tokenSuffix = "_tk";
	private static String purchasedSuffix = "_pn";
	private static String elapsedSuffix = "_vt";
	private static String remainingSuffix = "_vf";
	
	/**
	 * Returns a new 14-entry array on each call: premium, then the annual subscriptions from 90000
	 * down to 25000, then the four level skus.
	 */
	public static Sku[] getAllSkus(){
		return new Sku[]{premiumSku, annualSub90000, annualSub75000, annualSub65000, annualSub55000, annualSub45000, annualSub40000, 
				annualSub35000, annualSub30000, annualSub25000, elementarySku, intermediateSku, advancedSku, originalSku};
	}
	
	/**
	 * Maps the config's current premium subscription id to its Sku by exact match. A null id, or
	 * one matching none of the nine annual ids, falls back to annualSub90000.
	 */
	public static Sku getActivePremiumSku() {
		final String premiumSubsSku = SyncClient.ConfigHolder.getConfig().getCurrentPremiumSubsSku();
		if (premiumSubsSku != null) {
			if (premiumSubsSku.equals(annualSkuId25000)) {
				return annualSub25000;
			} else if (premiumSubsSku.equals(annualSkuId30000)) {
				return annualSub30000;
			} else if (premiumSubsSku.equals(annualSkuId35000)) {
				return annualSub35000;
			} else if (premiumSubsSku.equals(annualSkuId40000)) {
				return annualSub40000;
			} else if (premiumSubsSku.equals(annualSkuId45000)) {
				return annualSub45000;
			} else if (premiumSubsSku.equals(annualSkuId55000)) {
				return annualSub55000;
			} else if (premiumSubsSku.equals(annualSkuId65000)) {
				return annualSub65000;
			} else if (premiumSubsSku.equals(annualSkuId75000)) {
				return annualSub75000;
			} else if (premiumSubsSku.equals(annualSkuId90000)) {
				return annualSub90000;
			}
		}
		return annualSub90000;
	}
	
	public static boolean isDevBuild(){
		return false;
	}
	
	/**
	 * A null series is never accessible. Otherwise it is accessible when hasAccessToTranscript
	 * grants it, when a split pref pair is stored, or when the repository finds a free campaign
	 * for it.
	 */
	public static boolean isAccessible(TranscriptSeries ts){
		return ts!=null && (hasAccessToTranscript(ts) || UserPrefs.getSplitPrefPair() != null || TranscriptSeriesRepository.getFreeCampaign(ts)!=null);
	}
	
	/**
	 * Compares the R.string.type resource case-sensitively against four fixed market names,
	 * returning id 1, 2, 4 or 5. Any other value throws a RuntimeException.
	 */
	public static int getMarketId(){
		if(App.me.getString(R.string.type).equals("cando")){
			return 1;
		}
		if(App.me.getString(R.string.type).equals("bazaar")){
			return 2;
		}
		if(App.me.getString(R.string.type).equals("myket")){
			return 4;
		}
		if(App.me.getString(R.string.type).equals("iranapps")){
			return 5;
		}
		throw new RuntimeException("invalid market!");
	}
	
	/**
	 * The five one-time ids match case-insensitively and give "inapp", and ids containing the
	 * annual marker give "subs". Anything else throws, so isInAppSku and isSkuActive also throw
	 * for unknown ids.
	 */
	public static String getSkuType (String sku) {
		if (sku.equalsIgnoreCase(elementarySku.getSku()) || sku.equalsIgnoreCase(originalSku.getSku()) || sku.equalsIgnoreCase(intermediateSku.getSku()) ||
				sku.equalsIgnoreCase(advancedSku.getSku()) || sku.equalsIgnoreCase(premiumSku.getSku())) {
			return "inapp";
		} else if (isAnnualSubSku(sku)){
			return "subs";
		} else {
			throw new RuntimeException("getSkuType: invalid sku " + sku);	
		}
	}
	
	/**
	 * Only the market whose type string matches case-insensitively gets the full 14-entry list, in
	 * getAllSkus order. Every other market gets premium plus the four level skus, so
	 * clearAllPurchases, getSkuByToken and getOwnedSkus see only those five there.
	 */
	public static Sku[] getMarketSkus(){
		if(App.me.getResources().getString(R.string.type).equalsIgnoreCase("bazaar")){
			return new Sku[]{premiumSku, annualSub90000, annualSub75000, annualSub65000, annualSub55000, annualSub45000, annualSub40000, 
					annualSub35000, annualSub30000, annualSub25000, elementarySku, intermediateSku, advancedSku, originalSku};			
		}
		else{
			return new Sku[]{premiumSku, elementarySku, intermediateSku, advancedSku, originalSku};	
		}
	}

	/**
	 * isSkuOwned checks premium and every annual id before its own argument. So this returns true
	 * exactly when the stored purchase of any of the 14 skus validates.
	 */
	public static boolean hasPremium() {
		return isSkuOwned(premiumSku) || isSkuOwned(annualSub90000) || isSkuOwned(annualSub75000) || isSkuOwned(annualSub65000) ||
				isSkuOwned(annualSub55000) || isSkuOwned(annualSub45000) || isSkuOwned(annualSub40000) ||
				isSkuOwned(annualSub35000) || isSkuOwned(annualSub30000) || isSkuOwned(annualSub25000) ||
				isSkuOwned(elementarySku) || isSkuOwned(advancedSku) || isSkuOwned(intermediateSku) || isSkuOwned(originalSku);
	}

	/**
	 * A purchase is valid when the prefs entry keyed by the bare sku id Base64-decodes and
	 * decrypts to the id followed by getInstallHash(). For example, sku "p.sku_premium" with hash
	 * 42 must decrypt to "p.sku_premium42". A missing entry returns false, and any decode, decrypt
	 * or hash failure is caught and also returns false.
	 */
	@Deprecated
	public static boolean isPurchaseValid(String sku) {
		try {
			String encryptedBlob = UserPrefs.getPref(sku);
			if (encryptedBlob == null)
				return false;
			// check if we are valid
			String content = sku + getInstallHash();
			return content
					.equals(new String(PbeAesCipher.decrypt(Base64.decode(
							encryptedBlob, 0))));
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * One-time skus are checked against their own blob. Any annual id returns true if any of the
	 * nine annual purchases validates, whichever annual id was passed.
	 */
	public static boolean isSkuActive(String sku) {		
		if (isInAppSku(sku)) {
			return isPurchaseValid(sku);
		} else if (isAnnualSubSku(sku)) {
			return isPurchaseValid(annualSub45000.getSku()) || isPurchaseValid(annualSub40000.getSku()) ||
					isPurchaseValid(annualSub35000.getSku()) || isPurchaseValid(annualSub30000.getSku()) ||
					isPurchaseValid(annualSub25000.getSku()) || isPurchaseValid(annualSub55000.getSku()) ||
					isPurchaseValid(annualSub65000.getSku()) || isPurchaseValid(annualSub75000.getSku()) ||
					isPurchaseValid(annualSub90000.getSku()); 
		} else {
			throw new IllegalArgumentException("not set");
		}
	}
	
	/**
	 * Case-sensitive substring test; a null sku throws.
	 */
	public static boolean isAnnualSubSku(String sku) {
		return sku.contains("sku_premium_annual_subs");
	}
	
	/**
	 * Delegates to getSkuType, so an unknown id throws instead of returning false.
	 */
	private static boolean isInAppSku(String sku) {
		return getSkuType(sku).equalsIgnoreCase("inapp") ? true : false;
	}

	/**
	 * Reads only the plaintext purchased flag, not the encrypted blob. After clearPurchaseFlag it
	 * can therefore be false while isPurchaseValid still succeeds.
	 */
	public static boolean hasStoredPurchase(String sku) {
		return UserPrefs.getPref(sku + purchasedSuffix) != null;
	}
	
	/**
	 * Removes the bare-key blob and all five suffixed entries that storePurchase writes; a null
	 * sku is ignored.
	 */
	public static void clearPurchase(String sku){
		if(sku==null){
			return;
		}
		UserPrefs.removePref(sku);
		UserPrefs.removePref(sku + tokenSuffix);
		UserPrefs.removePref(sku + timestampSuffix);
		UserPrefs.removePref(sku + purchasedSuffix);
		UserPrefs.removePref(sku + elapsedSuffix);
		UserPrefs.removePref(sku + remainingSuffix);
	}
	
	/**
	 * Unlocked grammar is open to everyone, while locked grammar needs premium.
	 */
	private static boolean isGrammarUnlocked(Grammar g) {
		if (g == null)
			return false;
		if (g.getLocked() == false)
			return true;
		return PremiumSkus.hasPremium();
	}
	/**
	 * Any non-null video series requires premium.
	 */
	public static boolean isVideoUnlocked(VideoSeries vs) {
		if (vs == null)
			return false;
		return PremiumSkus.hasPremium();
	}

	/**
	 * Returns the decrypted token, or null if the pref is missing or can't be decoded or
	 * decrypted. getSkuByToken compares tokens against this value.
	 */
	public static String getToken(String sku) {
		try {
			String encryptedBlob = UserPrefs.getPref(sku + tokenSuffix);
			return new String(PbeAesCipher.decrypt(Base64
					.decode(encryptedBlob, 0)));
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Decrypts the stored elapsed value; a missing or unreadable entry gives 0 rather than null.
	 */
	public static Long getElapsedTime(String sku) {
		try {
			String encryptedBlob = UserPrefs.getPref(sku + elapsedSuffix);
			return Long.valueOf(new String(PbeAesCipher.decrypt(Base64
					.decode(encryptedBlob, 0))));
		} catch (Throwable e) {
			return 0L;
		}
	}

	/**
	 * Clears only the skus that getMarketSkus lists for this build.
	 */
	public static void clearAllPurchases() {
		Sku[] skus = PremiumSkus.getMarketSkus();
		for(int i=0;i<skus.length;i++){
			clearPurchase(skus[i].getSku());
		}
	}

	/**
	 * Returns true when premium or any annual subscription validates, or when the given sku's own
	 * purchase does. With premium, every sku therefore counts as owned and getOwnedSkus returns
	 * the whole market list.
	 */
	public static boolean isSkuOwned(Sku sku) {
		return isPurchaseValid(PremiumSkus.premiumSku.getSku()) ||
			   isPurchaseValid(PremiumSkus.annualSub90000.getSku()) || isPurchaseValid(PremiumSkus.annualSub75000.getSku()) ||
			   isPurchaseValid(PremiumSkus.annualSub65000.getSku()) || isPurchaseValid(PremiumSkus.annualSub55000.getSku()) ||
			   isPurchaseValid(PremiumSkus.annualSub45000.getSku()) || isPurchaseValid(PremiumSkus.annualSub40000.getSku()) ||
			   isPurchaseValid(PremiumSkus.annualSub35000.getSku()) || isPurchaseValid(PremiumSkus.annualSub30000.getSku()) ||
			   isPurchaseValid(PremiumSkus.annualSub25000.getSku()) || isPurchaseValid(sku.getSku());
	}

	/**
	 * Uses String.hashCode of the stored first-launch timestamp pref, which ties each purchase
	 * blob to that value; if the pref changes, earlier blobs stop validating. A missing pref
	 * throws here, which isPurchaseValid turns into false but storePurchase does not catch.
	 */
	public static int getInstallHash() {
		String installDate = UserPrefs
				.getPref("PREFS_FIRST_LAUNCH_TIME_STAMP");
		return installDate.hashCode();
	}

	/**
	 * Verifies if a token belongs to any of the products in skuList and return
	 * the corresponding sku.
	 * 
	 * @param Token
	 * @return sku
	 * */
	public static String getSkuByToken(String Token) {
		// Scans the market skus in order, decrypting each stored token. The first exact match
		// wins, and a null or unmatched token gives null.
		if (Token == null)
			return null;
		Sku[] skus = PremiumSkus.getMarketSkus();
		for (Sku sku : skus) {
			if (Token.equals(getToken(sku.getSku())))
				return sku.getSku();
		}
		return null;
	}

	/**
	 * Builds a new list in getMarketSkus order, keeping the skus that pass isSkuOwned.
	 */
	public static List<Sku> getOwnedSkus() {
		List<Sku> ownedSkus = new ArrayList<Sku>();
		Sku[] allSkus = getMarketSkus();
		for(int i=0;i<allSkus.length;i++){
			Sku sku = allSkus[i];
			if(isSkuOwned(sku)){
				ownedSkus.add(sku);
			}
		}
		return ownedSkus;
	}

	/**
	 * Decodes the remaining-time entry the same way getElapsedTime decodes elapsed time; failures
	 * give 0.
	 */
	public static Long getRemainingTime(String sku) {
		try {
			String encryptedBlob = UserPrefs.getPref(sku + remainingSuffix);
			return Long.valueOf(new String(PbeAesCipher.decrypt(Base64
					.decode(encryptedBlob, 0))));
		} catch (Throwable e) {
			return 0L;
		}
	}

	/**
	 * Maps the series level string to a level sku id by exact, case-sensitive match; any other
	 * level gives null.
	 */
	public static String getSkuForSeries(TranscriptSeries ts) {
		if (ts == null) {
			return null;
		}
		switch (ts.getLevel()) {
		case "elementary":
			return elementarySku.getSku();
		case "intermediate":
			return intermediateSku.getSku();
		case "advanced":
			return advancedSku.getSku();
		case "original":
			return originalSku.getSku();
		default:
			return null;
		}
	}

	/**
	 * A non-blank token stores six entries for p's sku. These are the validity blob (sku plus
	 * install hash), the purchase time, the token, remaining and elapsed times both reset to an
	 * encrypted "0", and finally the plaintext purchased flag. A null or blank token instead wipes
	 * every market sku's stored purchase, not just p's.
	 */
	public static void storePurchase(Purchase p) {
		if (p.getToken()!=null && !p.getToken().trim().equals("")) {
			// store purchased flag
			String encryptedBlob = Base64.encodeToString(
					PbeAesCipher.encrypt((p.getSku() + getInstallHash())
							.getBytes()), 0);
			UserPrefs.setPref(p.getSku(), encryptedBlob);

			// store timestamp
			encryptedBlob = Base64.encodeToString(
					PbeAesCipher.encrypt(String.valueOf(p.getPurchaseTime())
							.getBytes()), 0);
			UserPrefs.setPref(p.getSku() + timestampSuffix, encryptedBlob);

			// store token
			encryptedBlob = Base64.encodeToString(
					PbeAesCipher.encrypt(String.valueOf(p.getToken())
							.getBytes()), 0);
			UserPrefs.setPref(p.getSku() + tokenSuffix, encryptedBlob);

			// reset both stored time values
			encryptedBlob = Base64.encodeToString(
					PbeAesCipher.encrypt(String.valueOf(0).getBytes()), 0);
			UserPrefs.setPref(p.getSku() + remainingSuffix, encryptedBlob);

			encryptedBlob = Base64.encodeToString(
					PbeAesCipher.encrypt(String.valueOf(0).getBytes()), 0);
			UserPrefs.setPref(p.getSku() + elapsedSuffix, encryptedBlob);

			UserPrefs.setPref(p.getSku() + purchasedSuffix, "true");
		} else {
			clearAllPurchases();
		}

	}

	/**
	 * Grammar whose getLocked() is false opens without further checks. Otherwise access needs
	 * isGrammarUnlocked or a stored split pref pair, and a null grammar gives false.
	 */
	public static boolean hasAccessToGrammar(Grammar g) {
		if (g != null && g.getLocked() != null && g.getLocked() == false)
			return true;
		else
			return g != null && (isGrammarUnlocked(g) || UserPrefs.getSplitPrefPair()!=null);
	}

	public static boolean hasAccessToVideo(VideoSeries vs) {
		return vs!=null && isVideoUnlocked(vs);
	}

	/**
	 * Stream series, matched case-insensitively, need hasPremium, so any owned level sku also
	 * opens them. Other series need premium, an annual subscription, or the sku for the series'
	 * own level.
	 */
	public static boolean hasAccessToTranscript(TranscriptSeries ts) {
		if (ts == null) {
			return false;
		}

		if (ts.getSeriesType().equalsIgnoreCase("stream")) {
			return hasPremium();
		} else {
			return isPurchaseValid(premiumSku.getSku())
					|| isPurchaseValid(annualSub90000.getSku()) || isPurchaseValid(annualSub75000.getSku()) ||
					   isPurchaseValid(annualSub65000.getSku()) || isPurchaseValid(annualSub55000.getSku()) ||
					   isPurchaseValid(annualSub45000.getSku()) || isPurchaseValid(annualSub40000.getSku()) ||
					   isPurchaseValid(annualSub35000.getSku()) || isPurchaseValid(annualSub30000.getSku()) ||
					   isPurchaseValid(annualSub25000.getSku())	||
					isPurchaseValid(getSkuForSeries(ts));
		}
	}

	/**
	 * Removes only the purchased flag, so hasStoredPurchase becomes false while the encrypted blob
	 * still lets isPurchaseValid succeed.
	 */
	public static void clearPurchaseFlag(String sku) {
		UserPrefs.removePref(sku + purchasedSuffix);
	}

	/**
	 * Chooses between the two values by hasPremium; for example, (100, 10) returns 100 for a
	 * premium user and 10 otherwise.
	 */
	public static long valueForPremium(long premiumValue, long withoutPremiumValue) {
		if (hasPremium()) {
			return premiumValue;
		} else {
			return withoutPremiumValue;
		}
	}

	/**
	 * Decrypts the stored purchase time. Unlike the elapsed and remaining getters, a missing or
	 * unreadable entry gives null, not 0.
	 */
	public static Long getTimestamp(String sku) {
		try {
			String encryptedBlob = UserPrefs.getPref(sku + timestampSuffix);
			return Long.valueOf(new String(PbeAesCipher.decrypt(Base64
					.decode(encryptedBlob, 0))));
		} catch (Throwable t) {
			return null;
		}
	}

	public static void setElapsedTime(String sku, long value) {
		UserPrefs.setPref(sku + elapsedSuffix, String.valueOf(value));
	}

	public static void setRemainingTime(String sku, long value) {
		UserPrefs.setPref(sku + remainingSuffix, String.valueOf(value));
	}
}
