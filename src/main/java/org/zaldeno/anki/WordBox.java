package org.zaldeno.anki;

public class WordBox {


    public String word;
    public AnkiCardBox box;

    public WordBox(String word, AnkiCardBox box) {
        this.word = word;
        this.box = box;
    }

    public AnkiCardBox getBox() {
        return box;
    }

    /**
     * Hash combines word, box title and package name; a null box becomes "run, -, -".
     */
    @Override
    public int hashCode() {
        return (word+", "+ ((box!=null)? box.getTitle() : "-") +", "+ ((box!=null)? box.getPackageName() : "-")).hashCode();
    }

    @Override
    public String toString() {
        return word;
    }
}
