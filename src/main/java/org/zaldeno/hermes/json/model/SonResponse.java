/*
 * Serializable bean holding a campaign string, an extra string, a numeric error code and an error
 * message, each read and overwritten through plain accessors.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

public class SonResponse implements Serializable{

	private String campaign;
	private String extra;
	/**
	 * Boxed Long, so an unset code reads as null rather than 0.
	 */
	private Long errorCode;
	private String errorMessage;
	
	
	public String getCampaign() {
		return campaign;
	}
	public Long getErrorCode() {
		return errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public String getExtra() {
		return extra;
	}
	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}
	public void setErrorCode(Long errorCode) {
		this.errorCode = errorCode;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
}
