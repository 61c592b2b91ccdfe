package im.valderel.androidcharts;

import android.graphics.Color;

/**
 * Stand-in for the pie slice of the charts library the code names im.valderel.androidcharts
 * (served by no registry); the code uses the library's short names, kept here: a slice of the
 * given percent of the pie, drawn in the colour set by a(int).
 */
public class c_2 {
    final float percent;
    int color = Color.GRAY;

    public c_2(float percent) {
        this.percent = percent;
    }

    /**
     * Sets the slice colour.
     */
    public void a(int color) {
        this.color = color;
    }
}
