/*
 * Serializable bean holding an email string, a device identifier, History records, AnkiCard
 * entries, transcript series and a restore flag. One constructor sets only the device identifier,
 * and the no-argument constructor leaves every field at its default. The accessors read and
 * overwrite the fields directly.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

import org.zaldeno.anki.AnkiCard;
import org.zaldeno.ebookpal.dal.model.History;

/**
 * json document holding the user's data
 */
public class SonUserDataWrapper implements Serializable{
	/**
	 * These fields have package access, so any class in this package can bypass the accessors.
	 */
	String encEmail;
	String deviceIdentifier;
	List<History> histories;
	List<AnkiCard> ankiCards;
	/**
	 * Primitive, so it defaults to false and can never be null.
	 */
	boolean restoreEnabled;
	List<UserTranscriptSeries> serieses;
	
	public SonUserDataWrapper(String deviceKey) {
		this.deviceIdentifier = deviceKey;
	}
	public List<AnkiCard> getAnkiCards() {
		return ankiCards;
	}
	public String getDeviceIdentifier() {
		return deviceIdentifier;
	}
	public String getEncEmail() {
		return encEmail;
	}
	public List<History> getHistories() {
		return histories;
	}
	public List<UserTranscriptSeries> getSerieses() {
		return serieses;
	}
	public boolean isRestoreEnabled() {
		return restoreEnabled;
	}
	public void setAnkiCards(List<AnkiCard> ankiCards) {
		this.ankiCards = ankiCards;
	}
	public void setDeviceIdentifier(String deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}
	public void setEncEmail(String encEmail) {
		this.encEmail = encEmail;
	}
	public void setHistories(List<History> histories) {
		this.histories = histories;
	}
	public void setRestoreEnabled(boolean restoreEnabled) {
		this.restoreEnabled = restoreEnabled;
	}
	public void setSerieses(List<UserTranscriptSeries> serieses) {
		this.serieses = serieses;
	}
	public SonUserDataWrapper() {
	}

}
