/*
 * Inflates row_runtime_word_part and fills it with a word's English title and optional fa
 * translation. bind looks up the child views on every call, shows fa only when it is non-empty and
 * the state pref is off or auto, applies day colors with a white override in night mode, and
 * always hides the header image.
 */
package org.zaldeno.evillage.comp.subelements;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;

/**
 * Header of a word: shows the word and its translation.
 */
public class WordHeaderView extends LinearLayout {
    public WordHeaderView(Context context) {
        super(context);
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.row_runtime_word_part, this);
    }

    /**
     * Only title and fa affect the display; the other parameters are not read here.
     */
    public void bind(String title, String fa, Integer number, String imageName) {

        ImageView headerImage = (ImageView) findViewById(R.id.imgWordHeaderSmall);
        TextView textWordFa = (TextView) findViewById(R.id.textWordFa);
        TextView textWordEn = (TextView) findViewById(R.id.textWord);

        if (!TextUtils.isEmpty(fa) && UserPrefs.isStateOffOrAuto()) {
            textWordFa.setVisibility(VISIBLE);
            textWordFa.setText(fa);
        } else {
            textWordFa.setVisibility(GONE);
        }

        // Day colors are set first and then overwritten in night mode, so rebinding after a mode
        // switch restores the right colors.
        textWordFa.setTextColor(getContext().getResources().getColor(R.color.text_color_second));
        textWordEn.setTextColor(getContext().getResources().getColor(R.color.bg_menu_dark));

        if (UserPrefs.isNightModeActive()) {
            textWordFa.setTextColor(getContext().getResources().getColor(R.color.white));
            textWordEn.setTextColor(getContext().getResources().getColor(R.color.white));
        }

        textWordEn.setVisibility(View.VISIBLE);
        textWordEn.setText(title);

        // Hidden on every bind, whatever imageName holds.
        headerImage.setVisibility(View.GONE);
    }

    public WordHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    @TargetApi(11)
    public WordHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    @TargetApi(21)
    public WordHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }
}
