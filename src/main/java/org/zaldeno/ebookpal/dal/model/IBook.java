/*
 * A persisted installed book with file name, title, author, category, dates and an archived flag.
 * Names of local files and the cover URL are derived from the file name. Those helpers all need a
 * non-null fileName.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class IBook implements Serializable {
	/**
	 * Prefix joined to the file name to build the local cover URL.
	 */
	public static String LOCAL_PATTERN_COVER_PATH = "file:///installed_filename_";
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Long id;
	@DatabaseField
	private Long installedDate;

	@DatabaseField
	private Long lastOpened;
	@DatabaseField
	private String fileName;
	@DatabaseField
	private String title;

	@DatabaseField
	private String author;
	@DatabaseField
	private String category;
	@DatabaseField
	private Integer phpId;

	/**
	 * New rows store 0 in the archived column when no value is given.
	 */
	@DatabaseField(defaultValue="0")
	private Boolean archived;

	public Boolean getArchived() {
		return archived;
	}
	public String getAuthor() {
		return author;
	}
	public String getCategory() {
		return category;
	}
	public String getFileName() {
		return fileName;
	}

	/**
	 * Takes the text after the last dot and lowercases it, so "Book.EPUB" gives "epub". With no
	 * dot, lastIndexOf gives -1, so the whole name is returned, lowercased.
	 */
	public String getFileType() {
		return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
	}
	public Long getId() {
		return id;
	}

	public Long getInstalledDate() {
		return installedDate;
	}
	public Long getLastOpened() {
		return lastOpened;
	}

	/**
	 * For file name "a.epub", this gives the prefix followed directly by "a.epub".
	 */
	public String getLocalCoverUrl () {
		return LOCAL_PATTERN_COVER_PATH + getFileName();
	}
	public String getMetaFileName() {
		return getUniqueFilePattern() + "meta";
	}
	
	public Integer getPhpId() {
		return phpId;
	}

	/**
	 * For index 3, this returns the unique pattern followed by "sp.3.text".
	 */
	public String getSpineFileName(int index) {
		return getUniqueFilePattern() + "sp." + index + ".text";
	}
	public String getTitle() {
		return title;
	}

	/**
	 * Joins up to the first 15 characters of the file name, a dot, the name's hashCode and a dot.
	 * For "a.epub" that is "a.epub." plus the hash plus ".". The hash may be negative, which puts
	 * a "-" in the name. Two names sharing their first 15 characters are told apart only by the
	 * hash.
	 */
	public String getUniqueFilePattern() {
		int hash = getFileName().hashCode();

		return getFileName().substring(0, Math.min(15, getFileName().length())) + "." + hash + ".";
	}
	public IBook() {
	}
	public void setArchived(Boolean archived) {
		this.archived = archived;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setInstalledDate(Long installedDate) {
		this.installedDate = installedDate;
	}
	public void setLastOpened(Long lastOpened) {
		this.lastOpened = lastOpened;
	}
	public void setPhpId(Integer phpId) {
		this.phpId = phpId;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public IBook(long id) {
		this();
		setId(id);
	}
}
