package org.zaldeno.evillage.facade;

/**
 * One label of the books bar. A backgroundRes of -1 means the bar's default cell drawable.
 */
public class BookItem {
    public String label;
    public int backgroundRes = -1;

    public BookItem(String label, int backgroundRes) {
        this.label = label;
        this.backgroundRes = backgroundRes;
    }
}
