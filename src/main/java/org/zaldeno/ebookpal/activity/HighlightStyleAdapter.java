/*
 * Supplies the three highlight-style choices to a spinner, pairing the values "0", "1" and "-1"
 * with localized labels. The closed spinner and its drop-down list both inflate the same row
 * layout and pass it to styleRow. styleRow draws a sample letter in the style of that entry, then
 * sets the text color and arrow visibility for either the drop-down look or the closed look.
 * Styling is chosen by list position, not by value, so the order built in the constructor must
 * match the position checks in styleRow.
 */
package org.zaldeno.ebookpal.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.zaldeno.evillage.R;

public class HighlightStyleAdapter extends ArrayAdapter<SpinnerItem>
{
    public HighlightStyleAdapter(Context context)
    {
        // The resource id is -1 because both view methods inflate their own layout. The entry
        // order fixes positions 0, 1 and 2, which styleRow relies on.
        super(context, -1, new SpinnerItem[]{
                new SpinnerItem("0", context.getString(R.string.hightligt_style_foreground)),
                new SpinnerItem("1", context.getString(R.string.hightligt_style_backgrounf)),
                new SpinnerItem("-1", context.getString(R.string.hightligt_style_disabled))});
    }

    /**
     * Rows are recycled and keep their old state, so every branch sets visibility, text, text
     * color and background. This stops a row from showing the style of the row it last displayed.
     */
    private void styleRow(int position, View view, boolean isDropDown) {
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView letterIcon = (TextView) view.findViewById(R.id.textLetterIcon);
        View arrow = view.findViewById(R.id.icArrow);

        SpinnerItem item = getItem(position);
        text1.setText(item.label);

        //0 foreground
        //1 background
        //-1 disable

        if (position == 0) {
            // foreground highlight: colored letter, transparent background
            letterIcon.setVisibility(View.VISIBLE);
            letterIcon.setText("A");
            letterIcon.setTextColor(getContext().getResources().getColor(R.color.colored));
            letterIcon.setBackgroundColor(Color.TRANSPARENT);
        } else if (position == 1) {
            // background highlight: light letter on menu background
            letterIcon.setVisibility(View.VISIBLE);
            letterIcon.setText("A");
            letterIcon.setTextColor(getContext().getResources().getColor(R.color.text_color_light));
            letterIcon.setBackgroundColor(getContext().getResources().getColor(R.color.bg_menu));
        } else if (position == 2) {
            // disable
            letterIcon.setVisibility(View.INVISIBLE);
            // The letter is still filled in while invisible. INVISIBLE keeps the view's space, so
            // this label lines up with the labels of the other rows.
            letterIcon.setText("A");
            letterIcon.setTextColor(getContext().getResources().getColor(R.color.text_color_fourth));
            letterIcon.setBackgroundColor(Color.TRANSPARENT);
        }         

        // The drop-down list shows plain text with no arrow. The closed spinner shows the chosen
        // label in the accent color with the arrow visible.
        if (isDropDown) {
            text1.setTextColor(getContext().getResources().getColor(R.color.text_color));
            arrow.setVisibility(View.GONE);
        } else {
            // selected item, colored text, arrow visible
            text1.setTextColor(getContext().getResources().getColor(R.color.colored));
            arrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // The row is inflated only when nothing is recycled; otherwise the convertView is restyled
        // in place.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_highlight_spinner_drop_down_item, parent, false);
        }

        styleRow(position, view, true);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_highlight_spinner_drop_down_item, parent, false);
        }

        // Uses the same layout as the drop-down rows; only the isDropDown flag differs.
        styleRow(position, view, false);
        return view;
    }
}
