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
import org.zaldeno.ebookpal.dal.model.WordFaLightMeta;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;


/**
 * Looks up English-to-Persian entries: the matching rows come from the catalog database, and the
 * meaning bytes come from the stream opened by App.openKfaLightStream.
 */
public class FaLightWordDal  {
	public  FaLightWordDal() {
	}

	/**
	 * finds words from database by running that like this: WHERE word IN ("bla",...)
	 * @param words the words to look up
	 * @return the found words, or null when no words are given
	 */
	public   List<Word> findWords(String[] words) {
	    List<Word> results = new ArrayList<Word>();
		// Callers get two kinds of empty result: null when no words are passed, and an empty list
		// when nothing matches or the query throws.
		if(words == null || words.length == 0) {
			return null;
		}
		try {
			Dao<WordFaLightMeta, String> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), WordFaLightMeta.class);
			// Each word is wrapped in a SelectArg so ORMLite binds it as a query parameter rather
			// than putting it into the SQL text.
			List<SelectArg> wordArgs = new ArrayList<SelectArg>();
			for(String word : words) {
				SelectArg s = new SelectArg();
				s.setValue(word);
				wordArgs.add(s);
			}
		
			List<WordFaLightMeta> list =  dao.queryBuilder().where().in("word", wordArgs).query();
			if(list != null || list.size() > 0) {
				for(WordFaLightMeta item : list) {
					Word w = loadWord(item);
					// Rows whose bytes could not be read come back as null and are dropped, so the
					// result can be shorter than the match list.
					if(w != null) {
						results.add(w);
					}
				}
			}
		} catch (Exception e) {
			AppLogger.log("failed mean finding", e);
		} finally {
			System.currentTimeMillis();
		}
		return results;
	}
	
	// reads the meaning bytes of the word from its offset in the dictionary data
	public   Word  loadWord(WordFaLightMeta wordMeta) {
		DataInputStream dataStream = null;
		try {
			dataStream = new DataInputStream(App.openKfaLightStream());
			// getStart and getLength from the metadata row choose which bytes of the stream become
			// the meaning.
			byte[] meanBytes = AppUtils.readBytesAt(dataStream, wordMeta.getStart(), wordMeta.getLength());
			Word word = new Word();
			word.setWord(wordMeta.getWord());
			word.setMean(meanBytes);
			// Entries from this source carry setEn2Fa(true), as WordMetaDal's do; OxfordWordDal
			// sets false.
			word.setEn2Fa(true);
			dataStream.close();
			
			return word;
		}
		catch(Exception e) {
			AppLogger.log("extract failed: ", e);
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception ignored) {
				}
			}
		}
		return null;
	}


	/**
	 * Prefix search: returns at most limit rows whose word starts with prefix, with only the word
	 * column filled. A % or _ inside prefix also acts as a LIKE wildcard. A failure gives an empty
	 * list.
	 */
	public List<? extends HasWord> suggestWords(String prefix,Long limit) {
		
		ArrayList<WordFaLightMeta> list = new ArrayList<WordFaLightMeta>();
		long start = System.currentTimeMillis();
		try {
			Dao<WordFaLightMeta, String> dao = DaoManager.createDao (OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource (), WordFaLightMeta.class);
			return dao.queryBuilder()
					.limit(limit)
					.selectColumns("word")
					.orderBy("word", true).where().like("word", (prefix + "%")).query();
		} catch (Exception e) {
			AppLogger.log("failed mean finding", e);
		} finally {
			long elapsed = System.currentTimeMillis() - start;
		}
		return list;
	}

}
