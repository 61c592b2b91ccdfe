/*
 * Works like the parent spinner adapter, but draws the closed spinner's label in a colour fixed at
 * construction; drop-down rows keep their layout's colour.
 */
package app.spinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zaldeno.ebookpal.activity.SpinnerItem;
import org.zaldeno.evillage.R;

public class TintedSpinnerAdapter extends ItemArrayAdapter {
    private int textColor;

    public TintedSpinnerAdapter(Context context, SpinnerItem[] items, int textColor) {
        super(context, items);
        this.textColor = textColor;
    }

    /**
     * The colour is set after the parent has filled the row, so it applies to newly inflated and
     * reused rows alike.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView)row.findViewById(R.id.text1)).setTextColor(this.textColor);
        return row;
    }
}
