/*
 * Receiver of pieces moved between the top and bottom areas of the sentence-ordering exercise.
 */
package org.zaldeno.gvillage.tag.sentenceOrdering;

import android.view.View;
import android.view.ViewGroup;

public interface SentenceOrderDropTarget {
    void onItemDropped(View view, ViewGroup topPart, ViewGroup bottomPart);

    boolean canAcceptDrop();
}
