/*
 * Keeps one playback speed per item in the catalog database, upserting on save and falling back to
 * normal speed 1 on read. saveSpeed looks the item up first, then updates the existing row or
 * creates one. It returns 1 on success, or -1 on a database error. getSpeed returns the stored
 * value, or 1 when no row exists or the lookup fails.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.PlaybackSpeed;

public class PlaybackSpeedStore {
	
	public static int saveSpeed(Long itemId,Float speed){
		try {
			PlaybackSpeed s = findSpeed(itemId);
			if(s == null){
				s = new PlaybackSpeed();
				s.setItemId(itemId);
				s.setSpeed(speed);
				playbackSpeedDao().create(s);
			}else{
				s.setSpeed(speed);
				playbackSpeedDao().update(s);
			}
			return 1;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return -1;
	}
	
	public static float getSpeed(Long itemId){
		try {
			PlaybackSpeed s = findSpeed(itemId);
			if(s != null)
				return s.getSpeed();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 1;
	}
	
	private static Dao<PlaybackSpeed, Long> playbackSpeedDao() throws SQLException {
		return DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
				getConnectionSource(), PlaybackSpeed.class);
		
	}
	
	/**
	 * Takes the first row for itemId with limit 1, or null when there is none. Database errors
	 * propagate to the caller.
	 */
	private static PlaybackSpeed findSpeed(Long itemId) throws SQLException{
			List<PlaybackSpeed> lst = playbackSpeedDao().queryBuilder().limit(1l).where().eq("itemId", itemId).query();
			if(lst != null && lst.size() > 0){
				return lst.get(0);
			}
		return null;
	}

}
