/*
 * Contract for a bottom bar: get or set the selected index, toggle labels and highlight, build
 * items from resource ids, set item counts, and register a listener.
 */
package org.zaldeno.ebookpal.comp.bottombar;

import org.zaldeno.evillage.comp.ProgressListener;

public interface BottomBarView {


    int getSelectedIndex();
    void setDisplayBgHighlight(boolean b);
    void setDisplayText(boolean b);

    void setListener(ProgressListener listener);
    void setSelectedIndex(int selectedIndex);

    void setItemsFromArrays(
            int[] iconsUnSelected,
            int[] iconsSelected,
            int[] itmeTitleResources);

    void setDotValue(int index, long msgCount);
}
