/*
 * Pairs a display label with an AnkiCardBox; equality and hashing compare the label plus the box's
 * title and package name, not the box object.
 */
package org.zaldeno.anki;

public class WordBox {


    public String label;
    public AnkiCardBox box;

    public WordBox(String label, AnkiCardBox box) {
        this.label = label;
        this.box = box;
    }

    public AnkiCardBox getBox() {
        return box;
    }

    /**
     * Hash combines label, box title and package name; a null box becomes "run, -, -".
     */
    @Override
    public int hashCode() {
        // Equal objects give equal hashes, since equals compares the same three values that are
        // joined here.
        return (label+", "+ ((box!=null)? box.getTitle() : "-") +", "+ ((box!=null)? box.getPackageName() : "-")).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WordBox)) return false;
        WordBox other = (WordBox) o;
        if (!same(label, other.label)) return false;
        // Two null boxes match, and a null box never matches a non-null one.
        if (box == null || other.box == null) return box == other.box;
        return same(box.getTitle(), other.box.getTitle())
                && same(box.getPackageName(), other.box.getPackageName());
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return label;
    }
}
