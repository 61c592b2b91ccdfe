/*
 * Shows the label of each SpinnerItem in a spinner, using one row layout for the closed spinner
 * and another for the drop-down list. Both layouts must contain a TextView with id text1, which
 * receives the item's label. A row view passed in for reuse is filled again instead of a new one
 * being inflated.
 */
package app.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.zaldeno.ebookpal.activity.SpinnerItem;
import org.zaldeno.evillage.R;

public class ItemArrayAdapter extends ArrayAdapter<SpinnerItem> {

    public ItemArrayAdapter(Context context, SpinnerItem[] items) {
        // The resource id -1 is never inflated, because both view methods are overridden and
        // choose their own layouts.
        super(context, -1, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(
                    R.layout.row_general_spinner_drop_down_item, parent, false);
        }

        SpinnerItem item = getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.id.text1);
        textView.setText(item.label);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater
                    .inflate(R.layout.row_general_spinner, parent, false);
        }

        SpinnerItem item = getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.id.text1);

        textView.setText(item.label);

        return convertView;
    }
}
