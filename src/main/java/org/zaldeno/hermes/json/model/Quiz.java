/*
 * Maps a quiz record to a database table through ORMLite annotations: each annotated field is one
 * column, and the public fields are mirrored by plain getters and setters. The class is
 * Serializable, so whole instances can be passed along. One static routine works on the whole
 * table rather than one row. It opens the catalog database helper, builds a DAO for this class and
 * runs a single raw UPDATE inside a batch task.
 */
package org.zaldeno.hermes.json.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.utils.AppUtils;

/**
 * No table name is given, so ORMLite names the table after the class; fixTime's raw SQL spells it
 * Quiz, so renaming the class or setting an explicit table name must be matched there.
 */
@DatabaseTable
public class Quiz implements Serializable {

	/**
	 * With generatedId the database assigns the id when it is null on create;
	 * allowGeneratedIdInsert lets a non-null id be inserted as given instead.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	public Long id;

	@DatabaseField
	public String title;

	@DatabaseField
	public String description;

	@DatabaseField
	public String author;

	/**
	 * Initializers such as this one apply to objects built by the implicit no-arg constructor;
	 * values loaded from a row replace them.
	 */
	@DatabaseField
	public Integer userFlags = 1;

	@DatabaseField
	public Long estimatedTimeInMin;

	/**
	 * The literal 0l is a long that boxes to Long; a plain 0 is an int and would not compile
	 * against a Long field.
	 */
	@DatabaseField
	public Long views = 0l;

	@DatabaseField
	public Long timeStamp;

	/**
	 * This is the column that fixTime rewrites for the whole table.
	 */
	@DatabaseField
	public Long updateTimeStamp;

	@DatabaseField
	public Long transcriptId;

	@DatabaseField
	public Integer imageW;

	@DatabaseField
	public Integer imageH;

	@DatabaseField
	public String imageName;

	@DatabaseField
	public Boolean locked;

	@DatabaseField
	public Boolean published;

	@DatabaseField
	public Integer questionsCount;

	/**
	 * Private, unlike the other columns, so outside code reaches it only through its getter and
	 * setter; ORMLite still maps it.
	 */
	@DatabaseField
	private Long questionsVersionTimestamp;

	// Clamps every update time stamp later than the given time down to it.
	public static void fixTime(final long timeMillis) {
		// Any failure, whether from getting the helper, building the DAO or running the SQL, is
		// caught below and only printed, so callers cannot tell whether rows changed.
		try {

			final CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
			// A fresh DAO is built on every call from the helper's connection source rather than
			// kept in a field.
			final Dao<Quiz, Long> dao = DaoManager.createDao(helper.getConnectionSource(), Quiz.class);

			dao.callBatchTasks(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					// Both placeholders get the same value, so for timeMillis 1000, rows holding
					// 900, 1000 and 1500 end as 900, 1000 and 1000; rows whose updateTimeStamp is
					// NULL fail the comparison in SQL and are left alone.
					dao.executeRaw("update Quiz set updateTimeStamp = ? where updateTimeStamp > ?",
							AppUtils.toSqlArg(timeMillis), AppUtils.toSqlArg(timeMillis));
					return null;
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public Long getEstimatedTimeInMin() {
		return estimatedTimeInMin;
	}

	public Long getId() {
		return id;
	}

	public Integer getImageH() {
		return imageH;
	}

	public String getImageName() {
		return imageName;
	}

	public Integer getImageW() {
		return imageW;
	}

	public Boolean getLocked() {
		return locked;
	}

	public Boolean getPublished() {
		return published;
	}

	public Integer getQuestionsCount() {
		return questionsCount;
	}

	public Long getQuestionsVersionTimestamp() {
		return questionsVersionTimestamp;
	}

	public Long getTimeStamp() {
		return timeStamp;
	}

	public String getTitle() {
		return title;
	}

	public Long getTranscriptId() {
		return transcriptId;
	}

	public Long getUpdateTimeStamp() {
		return updateTimeStamp;
	}

	public Integer getUserFlags() {
		return userFlags;
	}

	public Long getViews() {
		return views;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEstimatedTimeInMin(Long estimatedTimeInMin) {
		this.estimatedTimeInMin = estimatedTimeInMin;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setImageH(Integer imageH) {
		this.imageH = imageH;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setImageW(Integer imageW) {
		this.imageW = imageW;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public void setPublished(Boolean published) {
		this.published = published;
	}

	public void setQuestionsCount(Integer questionsCount) {
		this.questionsCount = questionsCount;
	}

	public void setQuestionsVersionTimestamp(Long questionsVersionTimestamp) {
		this.questionsVersionTimestamp = questionsVersionTimestamp;
	}

	public void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTranscriptId(Long transcriptId) {
		this.transcriptId = transcriptId;
	}

	public void setUpdateTimeStamp(Long updateTimeStamp) {
		this.updateTimeStamp = updateTimeStamp;
	}

	public void setUserFlags(Integer userFlags) {
		this.userFlags = userFlags;
	}

	public void setViews(Long views) {
		this.views = views;
	}

}
