/*
 * Serializable bean holding seven Integer values, a display flag and an off-price message. Each
 * getter returns its field as stored and each setter overwrites it. The seven Integer fields start
 * as null, while the flag starts as false.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

public class SonSkuPrices implements Serializable {
	
	private Integer skuElementary;
	private Integer skuIntermediate;
	private Integer skuAdvanced;
	private Integer skuPremium;
	private Integer skuPremiumOffPrice;
	private Integer skuAskQuestionsSubsMonthly;
	private Integer skuOriginal;
	/**
	 * Starts as false, so a fresh instance reads as not shown; setShowInFacade also accepts null,
	 * after which getShowInFacade returns null and unboxing that result throws
	 * NullPointerException.
	 */
	private Boolean showInFacade=false;
	/**
	 * The explicit null is the same as the default for a reference field, so this message stays
	 * null until it is set.
	 */
	private String offPriceMessage=null;
	
	public String getOffPriceMessage() {
		return offPriceMessage;
	}
	public Boolean getShowInFacade() {
		return showInFacade;
	}
	public Integer getSkuAdvanced() {
		return skuAdvanced;
	}

	public Integer getSkuAskQuestionsSubsMonthly() {
		return skuAskQuestionsSubsMonthly;
	}

	public Integer getSkuElementary() {
		return skuElementary;
	}

	public Integer getSkuIntermediate() {
		return skuIntermediate;
	}

	public Integer getSkuOriginal() {
		return skuOriginal;
	}

	public Integer getSkuPremium() {
		return skuPremium;
	}

	public Integer getSkuPremiumOffPrice() {
		return skuPremiumOffPrice;
	}

	public void setOffPriceMessage(String offPriceMessage) {
		this.offPriceMessage = offPriceMessage;
	}
	public void setShowInFacade(Boolean showInFacade) {
		this.showInFacade = showInFacade;
	}
	public void setSkuAdvanced(Integer skuAdvanced) {
		this.skuAdvanced = skuAdvanced;
	}

	public void setSkuAskQuestionsSubsMonthly(Integer skuAskQuestionsSubsMonthly) {
		this.skuAskQuestionsSubsMonthly = skuAskQuestionsSubsMonthly;
	}

	public void setSkuElementary(Integer skuElementary) {
		this.skuElementary = skuElementary;
	}

	public void setSkuIntermediate(Integer skuIntermediate) {
		this.skuIntermediate = skuIntermediate;
	}

	public void setSkuOriginal(Integer skuOriginal) {
		this.skuOriginal = skuOriginal;
	}

	public void setSkuPremium(Integer skuPremium) {
		this.skuPremium = skuPremium;
	}

	public void setSkuPremiumOffPrice(Integer skuPremiumOffPrice) {
		this.skuPremiumOffPrice = skuPremiumOffPrice;
	}
}
