/*
 * Holds one shared playlist, the index of the current entry, and a mode that decides how next()
 * advances. setPlayList swaps in a new list only when its paths differ from the loaded ones; that
 * swap stops playback, resets the index and stores a new session id in preferences. next,
 * previous, setCurrentIndex and insertItem move the index, call updateSelection so that only the
 * entry at the index is flagged selected, and announce each move with a local broadcast. PlayUtil
 * and SleepTimerTask compare that session id to tell whether a sleep timer still belongs to the
 * loaded list.
 */
package org.talroro.play;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.utils.AppUtils;

/**
 * Keeps and sets the playlist state.
 */

public class PlayListService {
	
	/**
	 * Created lazily by getInstance with no locking.
	 */
	private static PlayListService instance;
	/**
	 * Index into items of the current entry; getCurrentItem returns null whenever it is outside
	 * 0..size-1.
	 */
	private int currentIndex;
	
	private List<PlayListItem> items = new ArrayList<PlayListItem>();
	private boolean loopEnabled = true;

	/**
	 * Built at class load from the package name followed directly by the action text with no
	 * separator, so App.me must already be set when this class is first used.
	 */
	public static final String ACTION_CURRENT_POSITION_CHANGED = 
			App.me.getPackageName() + "ACTION_CURRENT_POSITION_CHANGED";
	/**
	 * In single-transcript mode next() wraps back to the first entry at most this many times
	 * before it returns null; setPlayList and setCurrentIndex reset loopCount to 0.
	 */
	int maxLoops = 30; //max 30 loops
	int loopCount = 0;	// loop
	PlayListMode mode = PlayListMode.single_transcript;

	public static enum PlayListMode {
		single_transcript, list_podcast, list_hoge
	}
	/*Call to refresh the first and last flags of the items*/
	private void updateFirstAndLast() {
		// Clears every flag before setting the new ones, so an entry that used to be first or last
		// loses its flag; with one entry that entry gets both.
		for (PlayListItem item: items) {
			item.setFirst(false);
			item.setLast(false);
		}
		if (items.size() > 0) {
			items.get(0).setFirst(true);
			items.get(items.size() - 1).setLast(true);
		}
	}
	
	private PlayListService() {}
	
	private void updateSelection() {
		// If currentIndex is out of range, no entry ends up selected.
		for (int i = 0; i < items.size(); i++) {
			if (i == currentIndex) {
				items.get(i).setSelected(true);
			} else {
				items.get(i).setSelected(false);
			}
		}
	}
	
	private Context getContext() {
		return App.me;
	}
	
	public static PlayListService getInstance() {
		if (instance == null) {
			instance = new PlayListService();
		}
		return instance;
	}
	
	/*Takes a list of items and sets it as the list to be played; returns false if the list is unchanged*/
	public boolean setPlayList(String playListID, List<PlayListItem> items, PlayListMode mode) {
		// Runs before the null check, so even a rejected null list turns looping back on.
		this.setLoopEnabled(true);

		// A null list leaves the items, index and mode as they were.
		if (items == null) return false;
		
		this.mode = mode;
		loopCount = 0;
		
		/*Check for list equality; an identical list is kept as it is*/
		boolean allSame = this.items.size() == items.size(); 
		if (allSame) {
			for (int i = 0; i < this.items.size(); i++) {
				if (!this.items.get(i).getPath().equalsIgnoreCase(items.get(i).getPath())) {
					allSame = false; break;
				}
			}
		}
		
		if (!allSame) { 
			// Playback is stopped before the swap so the old list does not keep playing once the
			// index is reset.
			if (PlaybackService.isPlaying()) {
				PlaybackService.requestStop(getContext());
			}
			// Keeps the caller's list object itself, so later changes the caller makes to it show
			// up here.
			this.items = items;
			updateFirstAndLast();
			// Broadcasts only if the index was not already 0, but always refreshes the selection
			// flags.
			setCurrentIndex(0);
			// The current time in milliseconds becomes the session id; any sleep timer scheduled
			// under the previous id stops matching.
			UserPrefs.setPref("PREFS_PLAY_LIST_SERVICE_SESSION_ID", String.valueOf(System.currentTimeMillis()));
			return true;
		}
		return false;
	}
	
	public void setLoopEnabled(boolean loopEnabled) {
		this.loopEnabled = loopEnabled;
	}
	
	/*Returns the PlayListItem at currentIndex*/
	public PlayListItem getCurrentItem() {
		if (items.size() > 0 && currentIndex < items.size() && currentIndex > -1) {
			return items.get(currentIndex);
		} else {
			return null;
		}
	}

	public int getSelectedIndex() {
		synchronized(items) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isSelected()) {
					return i;
				}
			}
			// Also returns 0 when nothing is selected, which looks the same to the caller as the
			// first entry being selected.
			return 0;
		}
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public List<PlayListItem> getItems() {
		if (items == null) {
			items = new ArrayList<PlayListItem>();
		}
		return items;
	}
	
	public long getSessionId() {
		return UserPrefs.getLongPrefOrZero("PREFS_PLAY_LIST_SERVICE_SESSION_ID");
	}
	
	public int getSize() {
		return getItems().size();
	}
	
	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public boolean isListMode() {
		// Only list_hoge counts here; list_podcast is neither this mode nor single-transcript
		// mode, and next() treats it like list mode.
		return mode == PlayListMode.list_hoge;
	}
	public boolean isSingleTranscriptMode() {
		return mode == PlayListMode.single_transcript;
	}

	public synchronized PlayListItem previous() {
		synchronized(items) {
			// The index is decremented first and then repaired. From 0 it becomes -1, is reset to
			// 0, and the first entry is returned with no broadcast. If the index is past the end
			// it is restored and null is returned.
			currentIndex -- ;
			if (currentIndex < items.size() && currentIndex > -1) {
				updateSelection();
				sendBroadcast(ACTION_CURRENT_POSITION_CHANGED);
				return items.get(currentIndex);
			} else if (currentIndex == -1){
				currentIndex = 0;
				return items.isEmpty() ? null : items.get(currentIndex);
			} else {
				currentIndex ++;
				return null;
			}
		}
	}
	
	public boolean hasPrevious() {
		return items != null && items.size() > 0 && currentIndex > 0;
	}

	/*
	 * @param force - used by the repeat mode check in list mode and to step back
	 * to the last item when the end of the list is reached
	 * */
	public synchronized PlayListItem next(boolean force) {
	    synchronized(items) {
		   if (items.size() == 0) return null;

		   if(isSingleTranscriptMode()) {
		       currentIndex ++;
            if (currentIndex < items.size() ) {
                updateSelection();
                sendBroadcast(ACTION_CURRENT_POSITION_CHANGED);
                return items.get(currentIndex);
            } else {
            	// check loop
            	if (loopEnabled && !UserPrefs.getPref("PREF_LOOP_PLAYING").equalsIgnoreCase("false")) {
            		if (loopCount < maxLoops) {
            			loopCount++;
            			currentIndex = -1;
            			return next(force);
            		} else {
            			loopCount = 0;
            			/*Play list play complete*/
            			return null;
            		}
            	} else {
            		// Without looping the index steps back onto the last entry, so hasNext stays
            		// false and getCurrentItem still returns that entry.
            		currentIndex --;
            		/*Play list play complete*/
            		return null;
            	}
            }
		   } else { // list mode
			   // If loop is enabled, just return the current file
			   if (this.loopEnabled && UserPrefs.getPref("PREF_LOOP_PLAYING").equalsIgnoreCase("true") && force) {
				   updateSelection();
				   sendBroadcast(ACTION_CURRENT_POSITION_CHANGED);
				   return items.get(currentIndex);
			   }

				currentIndex++;
				if (currentIndex < items.size()) {
					updateSelection();
					sendBroadcast(ACTION_CURRENT_POSITION_CHANGED);
					return items.get(currentIndex);
				} else {
					// At the end of the list a forced call steps back onto the last entry and
					// re-announces it; an unforced call leaves the index one past the end.
					if (force) {
						currentIndex--;
						updateSelection();
						sendBroadcast(ACTION_CURRENT_POSITION_CHANGED);
					}
					return null;
				}
		   }
	    }
	}
	
	private void sendBroadcast(String action) {
		AppUtils.sendLocalBroadcast(getContext(), new Intent(action));
	}
	
	/**
	 * Does not check the range; an out-of-range position leaves no entry selected and makes
	 * getCurrentItem return null.
	 */
	public void setCurrentIndex(int position) {
		// Always clears the loop counter, even when the position is unchanged.
		this.loopCount = 0;
		if (this.currentIndex != position) {
			this.currentIndex = position;
			updateSelection();
			sendBroadcast(ACTION_CURRENT_POSITION_CHANGED);
		} else {
			updateSelection();
		}
	}
	
	public boolean hasNext() {
		// False when the index is on the last entry or beyond it.
		return items != null && items.size()> 0 && currentIndex < items.size() - 1;
	}

	public void insertItem(int index, PlayListItem item) {
		synchronized(items) {
			// The current entry is remembered before inserting so the index can follow it.
			// Example: current index 2 and an insert at 0 moves that entry to 3, which
			// setCurrentIndex(3) then selects and broadcasts.
			PlayListItem cur = getCurrentItem();
			// An index past the end appends instead; ArrayList.add throws for a negative index.
			if (index <= getSize()) {
				getItems().add(index, item);
			} else {
				getItems().add(item);
			}
			if (cur != null) {
				setCurrentIndex(indexOfItem(cur));
			}
		}
	}
	/**
	 * Matches by path ignoring case and returns the first match, so with duplicate paths it can
	 * land on an earlier entry; returns -1 when no path matches.
	 */
	private int indexOfItem(PlayListItem cur) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getPath().equalsIgnoreCase(cur.getPath())) {
				return i;
			}
		}
		return -1;
	}
}
