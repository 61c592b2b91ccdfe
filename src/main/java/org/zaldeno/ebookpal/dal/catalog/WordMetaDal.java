/*
 * Serves the main dictionary. findWords matches words exactly in the catalog table and reads each
 * entry's meaning bytes from the stream given by App.openDataStream at the row's start offset and
 * length. suggestWords lists words beginning with a prefix for completion. Each call builds its
 * own DAO from the shared catalog helper, and each loaded word uses its own stream.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.dal.model.WordMeta;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;


public class WordMetaDal  {
	public  WordMetaDal() {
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
			// Empty or null input returns null, but a failed query returns the possibly empty
			// results list, so callers must check for both.
			return null;
		}
		try {
			Dao<WordMeta, String> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), WordMeta.class);
			
			List<SelectArg> wordArgs = new ArrayList<SelectArg>();
			for(String word : words) {
				SelectArg s = new SelectArg();
				s.setValue(word);
				// Values are bound as parameters rather than written into the SQL, so quotes in a
				// word need no escaping.
				wordArgs.add(s);
			}
		
			// A word repeated in the input still yields its row once, and rows come in database
			// order.
			List<WordMeta> list =  dao.queryBuilder().where().in("word", wordArgs).query();
			if(list != null || list.size() > 0) {
				for(WordMeta item : list) {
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
	
	// reads the meaning bytes of the word from its offset in the dictionary data
	public   Word  loadWord(WordMeta wordMeta) {
		DataInputStream dataStream = null;
		try {
			// Every word opens its own stream, and it is closed before the method returns on all
			// paths.
			dataStream = new DataInputStream(App.openDataStream());
			byte[] meanBytes = AppUtils.readBytesAt(dataStream, wordMeta.getStart(), wordMeta.getLength());
			Word word = new Word();
			word.setWord(wordMeta.getWord());
			word.setMean(meanBytes);
			// Entries from this source are marked true, unlike the Oxford reader, which marks its
			// words false.
			word.setEn2Fa(true);
			dataStream.close();
			
			return word;
		}
		catch(Exception e) {
			// A failed read is logged and null is returned, so findWords drops this word but keeps
			// the rest.
			AppLogger.log("extract failed: ", e);
		}
		finally {
			if(dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception ignored) {
				}
			}
		}
		return null;
	}



	/**
	 * Prefix search with only the word column filled. For prefix "ab" and limit 3, the pattern is
	 * "ab%", and at most three words are returned, sorted with COLLATE NOCASE so case does not
	 * affect the order. Percent or underscore characters in prefix act as LIKE wildcards.
	 */
	public List<? extends HasWord> suggestWords(String prefix,Long limit) {
		ArrayList<WordMeta> list = new ArrayList<WordMeta>();
		long start = System.currentTimeMillis();
		try {
			Dao<WordMeta, String> dao = DaoManager.createDao (OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource (), WordMeta.class);
			return dao.queryBuilder()
					.limit(limit)
					.selectColumns("word")
					.orderByRaw("word COLLATE NOCASE ASC").where().like("word", (prefix + "%")).query();
		} catch (Exception e) {
			AppLogger.log("failed mean finding", e);
		}

		// Returned only when the query throws, so failure gives an empty list.
		return list;
	}

}
