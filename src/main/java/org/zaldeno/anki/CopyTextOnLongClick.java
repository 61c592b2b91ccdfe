/*
 * Long-click listener that copies a TextView's current text to the clipboard and shows a short
 * confirmation toast.
 */
package org.zaldeno.anki;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

/**
 * copy TextView text onLongClick to the clipboard
 */
class CopyTextOnLongClick implements View.OnLongClickListener {
    private final Context context;
    private final TextView textView;

    public CopyTextOnLongClick(Context context, TextView t){
        this.context = context;
        this.textView = t;
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            // Returns true to consume the long click only when there was text to copy; empty text
            // or an error returns false.
            if (textView.getText().length() > 0) {
                AppUtils.copyToClipboard(context, textView.getText().toString());
                Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
                return true;
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }
}
