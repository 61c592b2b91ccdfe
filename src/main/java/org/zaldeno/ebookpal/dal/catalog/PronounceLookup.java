/*
 * Looks up a Pronounce row by its word column in the catalog database and returns the first match,
 * or null when nothing matches or the query fails.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.Pronounce;

public class PronounceLookup {

	public static Pronounce findByWord(String word) {
		try {
			CatalogDatabaseHelper catalogHelper = OpenHelperManager
					.getHelper(App.me, CatalogDatabaseHelper.class);

			Dao<Pronounce, Long> dao = DaoManager.createDao(
					catalogHelper.getConnectionSource(), Pronounce.class);

			// The match is exact with no ordering, so when several rows share a word the database
			// decides which one comes first.
			List<Pronounce> resultList = dao.queryBuilder().where()
					.eq("word", word).query();

			if (resultList != null && resultList.size() > 0) {
				return resultList.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;

	}

}
