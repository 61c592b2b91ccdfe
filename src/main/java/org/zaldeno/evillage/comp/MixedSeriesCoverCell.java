/*
 * A card cell that, whichever of its four constructors runs, first lets BaseCardLayout set itself
 * up and then calls initView, which inflates a layout with three image views and three card views
 * into the cell and looks each one up by id.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import org.zaldeno.evillage.R;

public class MixedSeriesCoverCell extends BaseCardLayout {

    public MixedSeriesCoverCell(Context context) {
        super(context);
        initView(null);
    }

    protected void initView(AttributeSet attrs) {
        Handler handler = new Handler();
        // Attaching to this as root makes the inflated children part of the cell, which is why
        // findViewById on this finds them.
        RelativeLayout.inflate(getContext(), R.layout.inflate_mixed_cover, this);
        final ImageView img1 = (ImageView) findViewById(R.id.img1);
        final ImageView img2 = (ImageView) findViewById(R.id.img2);
        final ImageView img3 = (ImageView) findViewById(R.id.img3);
        CardView card1 = (CardView)findViewById(R.id.card1);
        CardView card2 = (CardView)findViewById(R.id.card2);
        CardView card3 = (CardView)findViewById(R.id.card3);

    }

    public MixedSeriesCoverCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    @TargetApi(11)
    public MixedSeriesCoverCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    @TargetApi(21)
    public MixedSeriesCoverCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }



}
