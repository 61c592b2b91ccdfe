/*
 * Feeds a list view page by page. items holds everything, while visibleItems starts with the first
 * max(10, initCount) entries and grows by 10 per loadMore call. loadMore reads the next page on a
 * background thread, then appends it and notifies the adapter on the UI thread. The loading flag
 * drops calls made while a page is still pending.
 */
package org.zaldeno.hermes.util;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class PagedList<T> {

	private List<T> visibleItems;
	private List<T> items;
	private boolean loading = false;
	private AbsListView listView = null;

	public PagedList(List<T> items, AbsListView lv, int initCount) {
		super();
		if(items==null){
			this.items = new ArrayList<T>();
		}
		else{
			this.items = items;
		}
		this.listView = lv;
		this.visibleItems = getRange(0, Math.max(10, initCount));
	}
	private boolean hasItemAt(int i){
		return this.items.size()>i;
	}
	/**
	 * Copies items[start, start+count), clamped to the end of the list; a start at or past the
	 * size gives an empty list. For example, 25 items with start 20 and count 10 give 5.
	 */
	public List<T> getRange(int start, int count){
		if(this.items==null){
			return new ArrayList<T>();
		}
		if(start>this.items.size()-1){
			return new ArrayList<T>();
		}
		return new ArrayList<T>(items.subList(start, Math.min(this.items.size(),start + count)));
	}
	public void loadMore(final Activity activity, final int start){
		if(loading){
			return;
		}
		if(!hasItemAt(start)){
			return;
		}
		loading = true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final List<T> nextItems = getRange(start, 10);
				if(activity==null || activity.isFinishing()){
					return;
				}
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						visibleItems.addAll(nextItems);
						((ArrayAdapter<T>)listView.getAdapter()).notifyDataSetChanged();
						loading = false;
					}
				});
			}
		}).start();
	}
	public List<T> getVisibleItems() {
		return visibleItems;
	}
	/**
	 * Removes index i from each list separately, skipping any list that is too short for it.
	 */
	public void removeAt(int i){
		if(i < items.size()){
			this.items.remove(i);			
		}
		if(i < visibleItems.size()){
			this.visibleItems.remove(i);
		}
	}
}
