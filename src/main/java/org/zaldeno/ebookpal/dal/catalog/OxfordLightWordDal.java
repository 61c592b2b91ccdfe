/*
 * Looks up Oxford entries in the catalog database by exact word match and turns each matching row
 * into a Word through loadWord, keeping only the non-null results. Every call gets a fresh DAO
 * from the shared catalog helper. Nothing is held between calls.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.dal.model.WordOxfordMetaLight;
import org.zaldeno.ebookpal.util.AppLogger;


public class OxfordLightWordDal  {
	public  OxfordLightWordDal() {
	}

	/**
	 * finds words from database by running that like this: WHERE word IN ("bla",...)
	 * @param words the words to look up
	 * @return the found words, or null when no words are given
	 */
	public   List<Word> findWords(String[] words) {
	    // The list is created before the guard, but null or empty input returns null rather than
	    // an empty list, so callers must handle both.
	    List<Word> results = new ArrayList<Word>();
		if(words == null || words.length == 0) {
			return null;
		}
		try {
			Dao<WordOxfordMetaLight, String> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), WordOxfordMetaLight.class);
			List<SelectArg> wordArgs = new ArrayList<SelectArg>();
			// Each word is bound as a SelectArg, so the values go to the database as parameters
			// and are not written into the SQL text.
			for(String word : words) {
				SelectArg s = new SelectArg();
				s.setValue(word);
				wordArgs.add(s);
			}
		
			// An IN match on the stored word: a word given twice still matches its row once, and
			// rows come back in database order, not input order.
			List<WordOxfordMetaLight> list =  dao.queryBuilder().where().in("word", wordArgs).query();
			if(list != null && list.size() > 0) {
				for(WordOxfordMetaLight item : list) {
					Word w = loadWord(item);
					if(w != null) {
						results.add(w);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including DAO creation, is logged and the list gathered so far is
			// returned.
			AppLogger.log("failed mean finding", e);
		} finally {
			System.currentTimeMillis();
		}
		return results;
	}
	
	/**
	 * findWords adds a Word only when this returns non-null.
	 */
	public   Word  loadWord(WordOxfordMetaLight wordMeta) {
		return null;
	}

}
