/*
 * Looks up irregular verbs in the catalog database by one of their forms. Both lookups trim and
 * lowercase the input, then return the first matching row, or null when nothing matches or the
 * query fails.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.IregularVerb;
import org.zaldeno.ebookpal.util.AppLogger;

public class VerbLookup {
	
	
	public static IregularVerb findByPresentForm(String verb){
		System.currentTimeMillis();
		try {
			// A null verb throws out of the method, since only SQLException is caught.
			verb = verb.trim().toLowerCase();
			Dao<IregularVerb, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
					getConnectionSource(), IregularVerb.class);
			// Exact match on the present column, after normalising the input.
			List<IregularVerb> list = dao.queryBuilder().where().eq("present", verb).query();
			if(list != null && list.size() > 0){
				return list.get(0);
			}
		} catch (SQLException e) {
			AppLogger.log("findByPresentForm", e);
		}
		return null;
	}
	
	public static IregularVerb findByPastOrParticiple(String verb){
		System.currentTimeMillis();
		try {
			verb = verb.trim().toLowerCase();
			Dao<IregularVerb, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
					getConnectionSource(), IregularVerb.class);
			// The pattern looks for the form wrapped in square brackets anywhere in past or
			// pastParticiple, so "went" matches a value containing "[went]" but not a bare "went".
			List<IregularVerb> list = dao.queryBuilder().where()
					.like("past", "%["+verb+"]%").or()
					.like("pastParticiple", "%["+verb+"]%").query();
			if(list != null && list.size() > 0){
				return list.get(0);
			}
		} catch (SQLException e) {
			AppLogger.log("findPastOrPP", e);
		}
		return null;
	}
	
}
