/*
 * Loads the published words of the day whose timestamp falls in a given range, newest first, from
 * the catalog database. A single static method builds a fresh DAO on each call and returns an
 * empty list on any failure.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.WordOfDay;

public class WordOfDayDal {
	public static List<WordOfDay> loadWordsOfDay(Long lower,Long  upper) {
	
		try {
			Dao<WordOfDay, String> dao = DaoManager.createDao (OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource (), WordOfDay.class);
			// The range is half-open. With lower 100 and upper 200, timestamps 100 to 199 match,
			// but 200 does not. Unpublished rows are always left out.
			return  dao.queryBuilder().orderBy("timeStamp", false)
					.where()
					.lt("timeStamp", upper) //less than
					.and().
					ge("timeStamp", lower) //greater than or equal
					.and().
					eq("published", true) 
					.query();
		} catch (Exception e) {
			AppLogger.log("failed finding all installed books!",e);
		}
		// Reached only after an exception, so callers always get a list, never null.
		return new ArrayList<WordOfDay>();
	}
	
}
