package im.valderel.androidcharts;

import android.graphics.Color;

/**
 * Stand-in for the pie slice of the charts library the code names im.valderel.androidcharts
 * (served by no registry): a slice of the given percent of the pie, drawn in the colour set by
 * setColor(int).
 */
public class PieSlice {
    final float percent;
    int color = Color.GRAY;

    public PieSlice(float percent) {
        this.percent = percent;
    }

    /**
     * Sets the slice colour.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
