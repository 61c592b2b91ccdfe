/*
 * Shows HasWord items in a list by inflating a row_words row and putting the item's word in it,
 * with the delete button hidden.
 */
package org.zaldeno.ebookpal.words;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.evillage.R;

/**
 * An array adapter for list views showing words
 * @param <T> the type of the word items
 */
public class WordAdapter<T extends HasWord> extends ArrayAdapter{

    public WordAdapter(@NonNull Context context, List<? extends HasWord> objects) {
        // The -1 resource is never used, because getView inflates its own rows.
        super(context,  -1, objects);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled convertView is reused as is, so it must be a row_words view.
        View view = convertView;
        if (view == null){
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_words, parent, false);
        }
        ((TextView)view.findViewById(R.id.textWord)).setText(((HasWord)getItem(position)).getWord());
        // Hidden on every call so recycled rows also have no delete button.
        view.findViewById(R.id.btnDeleteWord).setVisibility(View.GONE);
        return view;
    }
}
