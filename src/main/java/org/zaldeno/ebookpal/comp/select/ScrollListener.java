package org.zaldeno.ebookpal.comp.select;

/**
 * Callback for ObservableScrollView. The offsets are in pixels, with the current position first
 * and the previous one after it.
 */
public interface ScrollListener {
	/**
	 * Notify interested clients that the scroll view's scroll position has
	 * changed.
	 * 
	 * @param who
	 *            The ScrollView that changed.
	 * @param l
	 *            Current horizontal scroll origin.
	 * @param t
	 *            Current vertical scroll origin.
	 * @param oldl
	 *            Previous horizontal scroll origin.
	 * @param oldt
	 *            Previous vertical scroll origin.
	 */
	void onScrollChanged(ObservableScrollView who, int l, int t, int oldl,
			int oldt);
}
