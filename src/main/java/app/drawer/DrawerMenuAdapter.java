/*
 * Renders drawer menu rows from MenuItem2 entries. Each row is either a divider line (null title)
 * or a content row with a title and an optional subtitle, icon and extra text. The constructor
 * scans the items once to learn whether any has an icon, which decides how rows without an icon
 * are spaced. The selected index is set from outside and compared with each item's own index field
 * during binding. Every branch of getView sets visibility and colors explicitly because rows are
 * recycled.
 */
package app.drawer;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zaldeno.evillage.R;

public class DrawerMenuAdapter extends ArrayAdapter<MenuItem2> {
    /**
     * Compared with MenuItem2.index, not with list position; -1 highlights nothing.
     */
    private int selectedIndex;
    /**
     * Only read when a row is first inflated, so recycled rows keep whichever layout they were
     * built with.
     */
    private boolean ltr;
    private boolean hasIcons;

    public DrawerMenuAdapter(Context context, List<MenuItem2> items, boolean ltr) {
        super(context, -1, items);
        this.ltr = ltr;
        hasIcons = false;
        // Computed once here, so items added to the list later do not change it.
        for(MenuItem2 r : items){
            if(r.iconRes != -1){
                hasIcons = true;
                break;
            }
        }
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            if (ltr) {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_drawer_ltr, parent, false);
            } else {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_drawer_rtl, parent, false);
            }
        }
        MenuItem2 r = getItem(position);
        // A null title marks a divider: only the line view is shown, and the early return skips
        // all text and icon binding.
        if(r.title == null){
            convertView.findViewById(R.id.linDrawerMenuContent).setVisibility(View.GONE);
            convertView.findViewById(R.id.linDrawerMenuLine).setVisibility(View.VISIBLE);
            return convertView;
        }
        convertView.findViewById(R.id.linDrawerMenuContent).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.linDrawerMenuLine).setVisibility(View.GONE);
        TextView title = convertView.findViewById(R.id.textTitle);
        // The subtitle view may be missing from the layout, so it is null-checked below.
        TextView subTitle = convertView.findViewById(R.id.textSmallSubTitle);
        TextView extra = convertView.findViewById(R.id.textExtra);
        ImageView iconView = convertView.findViewById(R.id.imgIcon);
        title.setText(r.title);
        if(subTitle != null){
            if(TextUtils.isEmpty(r.subTitle)){
                subTitle.setVisibility(View.GONE);
            }else{
                subTitle.setVisibility(View.VISIBLE);
                subTitle.setText(r.subTitle);
            }
        }
        if(r.iconRes != -1 && !r.hideIcon){
            iconView.setImageResource(r.iconRes);
            iconView.setVisibility(View.VISIBLE);
        }else {
            // When some row in the list has an icon, INVISIBLE keeps this row's text aligned with
            // those rows; when none do, GONE drops the space. hideIcon always collapses the icon.
            if(hasIcons && !r.hideIcon){
                iconView.setVisibility(View.INVISIBLE);
            }else {
                iconView.setVisibility(View.GONE);
            }
        }
        if(r.extraText == null) {
            extra.setVisibility(View.GONE);
        }else {
            extra.setVisibility(View.VISIBLE);
            extra.setText(r.extraText);
        }

        // Example: with selectedIndex 3, the row whose item has index 3 gets the lighter
        // background wherever it sits in the list. Items created with index -1 never match.
        if (selectedIndex != -1 && selectedIndex == r.index) {
            convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.selector_lighter));
        } else {
            // Reset for every row that is not selected, otherwise a recycled row could keep an
            // earlier highlight.
            convertView.setBackgroundColor(Color.parseColor("#00000000")); // transparent
        }
        if (r.dimmed) {
            title.setTextColor(getContext().getResources().getColor(R.color.text_color_grey));
            extra.setTextColor(getContext().getResources().getColor(R.color.white));
        }else {
            title.setTextColor(getContext().getResources().getColor(R.color.text_color_second));
            extra.setTextColor(getContext().getResources().getColor(R.color.white));
        }

        return convertView;
    }
}
