/*
 * Array adapter whose reported count can be capped. With a limit set, getCount returns the smaller
 * of the limit and the list size; otherwise it returns the normal count.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class LimitedArrayAdapter<G> extends ArrayAdapter<G> {
    private List<G> items;
    private Integer limit;

    protected LimitedArrayAdapter(Context context, int textViewResourceId, List<G> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
    }

    @Override
    public int getCount() {
        return limit != null ?
                (limit <= items.size() ?
                        limit : items.size()) :
                super.getCount();
    }
}
