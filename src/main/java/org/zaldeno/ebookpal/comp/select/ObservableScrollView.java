package org.zaldeno.ebookpal.comp.select;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Implements an observable scrollview. It lets others listen to scroll changes
 * and react upon that.
 */
public class ObservableScrollView extends ScrollView {

	/**
	 * Created in every constructor, so it is never null by the time scroll callbacks arrive.
	 */
	private ArrayList<ScrollListener> scrollListeners;

	// ## LIFECYLE ##

	public ObservableScrollView(Context context) {
		super(context);
		initListeners();
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListeners();
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}
	
	// ## LOGIC ##

	private void initListeners() {
		// Starts with room for two listeners and grows as needed. Duplicates are allowed, and a
		// listener added twice is notified twice.
		this.scrollListeners = new ArrayList<ScrollListener>(2);
	}

	/**
	 * Adds a scroll listener and it gets notified when the scroll changes.
	 * 
	 * @param listener
	 *            The scroll listener to be added
	 */
	public void addScrollListener(ScrollListener listener) {
        scrollListeners.add(listener);
	}

    /**
     * Removes a scroll listener and it will not be notified anymore
     *
     * @param listener
     *              The scroll listener to be removed
     */
    public void removeScrollListener(ScrollListener listener) {
        // Removes only the first matching entry, so a listener added twice is still notified once.
        scrollListeners.remove(listener);
    }
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base ScrollView handles the change first; then listeners run in the order they were
		// added.
		super.onScrollChanged(x, y, oldx, oldy);
		for (ScrollListener listener : scrollListeners) {
			listener.onScrollChanged(this, x, y, oldx, oldy);
		}

	}

}
