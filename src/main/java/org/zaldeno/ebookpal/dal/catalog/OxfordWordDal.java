/*
 * Reads Oxford dictionary entries. Words are found in the catalog database, and each row's start
 * offset and length are used to read the meaning bytes from the Oxford data file. findWords does
 * exact lookups and calls loadWord for each row. suggestWords does prefix completion over the same
 * table. A new stream is opened for each word and closed before returning.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.dal.model.WordOxfordMeta;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;


public class OxfordWordDal  {
	public  OxfordWordDal() {
	}

	/**
	 * finds words from database by running that like this: WHERE word IN ("bla",...)
	 * @param words the words to look up
	 * @return the found words, or null when no words are given
	 */
	public   List<Word> findWords(String[] words) {
		 List<Word> results = new ArrayList<Word>();
		long start = System.currentTimeMillis();
		if(words == null || words.length == 0) {
			// Null or empty input gives null, while a query failure gives a possibly empty list,
			// so callers see two different "nothing" values.
			return null;
		}
		try {
			Dao<WordOxfordMeta, String> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), WordOxfordMeta.class);
			List<SelectArg> wordArgs = new ArrayList<SelectArg>();
			for(String word : words) {
				SelectArg s = new SelectArg();
				s.setValue(word);
				wordArgs.add(s);
			}
		
			// Exact IN match with bound parameters. Duplicate input words do not duplicate rows,
			// and the result order follows the database, not the input.
			List<WordOxfordMeta> list =  dao.queryBuilder().where().in("word", wordArgs).query();
			if(list != null && list.size() > 0) {
				for(WordOxfordMeta item : list) {
					Word w = loadWord(item);
					if(w != null) {
						results.add(w);
					}
				}
			}
		} catch (Exception e) {
			AppLogger.log("failed mean finding", e);
		} finally {
			long elapsed = System.currentTimeMillis() - start;
		}
		return results;
	}
	// reads the meaning bytes of the word from its offset in the Oxford data file
	public  Word  loadWord(WordOxfordMeta wordMeta) {
		DataInputStream dataStream = null;
		try {
			// A new stream is opened for every word, so a lookup of ten words opens the file ten
			// times.
			dataStream = new DataInputStream(new FileInputStream(FileStorage.getOxfordDir()));
			byte[] meanBytes = AppUtils.readBytesAt(dataStream, wordMeta.getStart(), wordMeta.getLength());
			Word word = new Word();
			word.setWord(wordMeta.getWord());
			word.setMean(meanBytes);
			// Oxford entries are marked false here, while the other catalog readers mark their
			// words true.
			word.setEn2Fa(false);
			dataStream.close();
			
			return word;
		}
		catch(Exception e) {
			// Returning null on failure lets findWords skip the word and keep the others.
			AppLogger.log("extract failed: ", e);
		}
		finally {
			// Closes the stream on every path. After a successful read it has already been closed
			// in the try block.
			if(dataStream != null) {
				try {
					dataStream.close();
				}
				catch(Exception ignored) {
				}
			}
		}
		return null;
	}
	/**
	 * Returns up to n rows whose word starts with prefix, with only the word column filled. For
	 * prefix "app" and n 5, it returns at most five words such as "apple", ordered
	 * case-insensitively by the raw COLLATE NOCASE clause. A % or _ inside prefix also acts as a
	 * LIKE wildcard, and a null prefix becomes the pattern "null%".
	 */
	public List<? extends HasWord> suggestWords(String prefix,Long n) {
		ArrayList<WordOxfordMeta> list = new ArrayList<WordOxfordMeta>();
		long start = System.currentTimeMillis();
		try {
			Dao<WordOxfordMeta, String> dao = DaoManager.createDao (OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource (), WordOxfordMeta.class);
			return dao.queryBuilder()
					.limit(n)
					.selectColumns("word")
					.orderByRaw("word COLLATE NOCASE ASC").where().like("word", (prefix + "%")).query();
		} catch (Exception e) {
			AppLogger.log("failed mean finding", e);
		}
		// Reached only after a failure, giving an empty list instead of null.
		return  list;
	}

}
