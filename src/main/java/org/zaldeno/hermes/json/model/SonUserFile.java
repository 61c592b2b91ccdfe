/*
 * Serializable record describing a user's stored files: a name, a size and an update timestamp for
 * each of three files, plus account, device, id and app version fields. Every field is public and
 * also has a getter and a setter, so direct field access and the accessors read and write the same
 * state. No field is initialized, so each one stays null until assigned.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

public class SonUserFile implements Serializable{

	/**
	 * Because the fields are public, callers can skip the setters entirely, so a setter cannot be
	 * relied on to see every write.
	 */
	public String gmail;
	public Long id;
	public String userDevice;
	public String deviceId;
	/**
	 * Each file is described by a name, a size and an update timestamp, and the anki and notes
	 * groups share that pattern.
	 */
	public Long ankiUpdateTimeStamp;
	public Long notesFileUpdateTimeStamp;
	public Long ankiFileSize;
	public Long notesFileSize;
	public String ankiFileName;
	public String notesFileName;
	public Integer appVersion;
	
	/**
	 * The words file follows the same name, size and timestamp pattern as the anki and notes
	 * fields above, declared as a separate group.
	 */
	public String wordsFileName;
	public Long wordsFileSize;
	public Long wordsFileUpdateTimeStamp;
	
	public String getAnkiFileName() {
		return ankiFileName;
	}
	public Long getAnkiFileSize() {
		return ankiFileSize;
	}
	public Long getAnkiUpdateTimeStamp() {
		return ankiUpdateTimeStamp;
	}
	public Integer getAppVersion() {
		return appVersion;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public String getGmail() {
		return gmail;
	}
	public Long getId() {
		return id;
	}
	public String getNotesFileName() {
		return notesFileName;
	}
	public Long getNotesFileSize() {
		return notesFileSize;
	}
	public Long getNotesFileUpdateTimeStamp() {
		return notesFileUpdateTimeStamp;
	}
	public String getUserDevice() {
		return userDevice;
	}
	public String getWordsFileName() {
		return wordsFileName;
	}
	public Long getWordsFileSize() {
		return wordsFileSize;
	}
	public Long getWordsFileUpdateTimeStamp() {
		return wordsFileUpdateTimeStamp;
	}
	public void setAnkiFileName(String ankiFileName) {
		this.ankiFileName = ankiFileName;
	}
	public void setAnkiFileSize(Long ankiFileSize) {
		this.ankiFileSize = ankiFileSize;
	}
	public void setAnkiUpdateTimeStamp(Long ankiUpdateTimeStamp) {
		this.ankiUpdateTimeStamp = ankiUpdateTimeStamp;
	}
	public void setAppVersion(Integer appVersion) {
		this.appVersion = appVersion;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setGmail(String gmail) {
		this.gmail = gmail;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setNotesFileName(String notesFileName) {
		this.notesFileName = notesFileName;
	}
	public void setNotesFileSize(Long notesFileSize) {
		this.notesFileSize = notesFileSize;
	}
	public void setNotesFileUpdateTimeStamp(Long notesFileUpdateTimeStamp) {
		this.notesFileUpdateTimeStamp = notesFileUpdateTimeStamp;
	}
	public void setUserDevice(String userDevice) {
		this.userDevice = userDevice;
	}
	public void setWordsFileName(String wordsFileName) {
		this.wordsFileName = wordsFileName;
	}
	public void setWordsFileSize(Long wordsFileSize) {
		this.wordsFileSize = wordsFileSize;
	}
	public void setWordsFileUpdateTimeStamp(Long wordsFileUpdateTimeStamp) {
		this.wordsFileUpdateTimeStamp = wordsFileUpdateTimeStamp;
	}
	
}
