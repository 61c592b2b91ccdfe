package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * Stand-in (discrete-scrollview, not served by any registry): changes an item by its position,
 * from -1 (one item left of the centre) through 0 (centred) to 1 (one item right).
 */
public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
