/*
 * Abstract RelativeLayout base for the card cells. Its four constructors only forward to the
 * matching RelativeLayout constructors, so subclasses can be built in code or inflated from XML.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class BaseCardLayout extends RelativeLayout {

    public BaseCardLayout(Context context){
        super(context);
    }

    public BaseCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public BaseCardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The three-argument form needs API 11 and the four-argument form API 21. TargetApi only
     * quiets lint and adds no runtime check.
     */
    @TargetApi(21)
    public BaseCardLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
