/*
 * Stores schedule entries, each a day index plus minutes from midnight, in the catalog database
 * through ORMLite. Every method gets a DAO through getDao and prints and swallows any
 * SQLException. Callers then see an empty list, null, or no effect instead of an error.
 */
package org.zaldeno.anki;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;

public class AnkiScheduleStore {

    public static void addItem(int persianDayIndex, int minFromMidnight) {
        try {
            AnkiScheduleItem item = new AnkiScheduleItem(persianDayIndex, minFromMidnight);
            Dao<AnkiScheduleItem, Long> dao = getDao();
            dao.create(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<AnkiScheduleItem> listItems() {
        try {
            Dao<AnkiScheduleItem, Long> dao = getDao();
            // Entries come back in ascending persianDayIndex order; rows with the same index keep
            // whatever order the database returns.
            return dao.queryBuilder().orderBy("persianDayIndex", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    private static Dao<AnkiScheduleItem, Long> getDao() throws SQLException {
        // The helper comes from OpenHelperManager, keyed on the application object, and the DAO is
        // built over its connection source.
        CatalogDatabaseHelper helper =
                OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);

        return DaoManager.createDao(helper.getConnectionSource(), AnkiScheduleItem.class);
    }

    public static void deleteItem(long id) {
        try {
            Dao<AnkiScheduleItem, Long> dao = getDao();
            DeleteBuilder<AnkiScheduleItem, Long> db = dao.deleteBuilder();
            // Removes only the row whose id matches; an unknown id deletes nothing.
            db.where().idEq(id);
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static AnkiScheduleItem getItem(long id) {
        try {
            Dao<AnkiScheduleItem, Long> dao = getDao();
            // Returns null when no row has that id.
            return dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void clearItems() {
        try {
            Dao<AnkiScheduleItem, Long> dao = getDao();
            // No where clause is set, so the delete removes every schedule row.
            DeleteBuilder<AnkiScheduleItem, Long> db = dao.deleteBuilder();
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
