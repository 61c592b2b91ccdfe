/*
 * Adds no behaviour to NotifyingScrollView: its three constructors pass their arguments straight
 * up, giving layouts a separate class name with the same scroll reporting.
 */
package org.zaldeno.hermes.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The notifying scroll view of the translation panel (layout merge_translation_panel_container_bottom_new).
 */
public class NotifyingTScrollView extends NotifyingScrollView {

    public NotifyingTScrollView(Context context) {
        super(context);
    }

    public NotifyingTScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyingTScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
