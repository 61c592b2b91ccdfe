/*
 * Data holder for a strip of grammar items, built either with title, subtitle, grammars and type,
 * or as a bare placeholder.
 */
package org.zaldeno.evillage.facade;

import java.util.List;

import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.TranscriptSeries;

public class StripItemGrammar {
    public String title;
    public String subtitle;
    public int sequence;
    public int total;
    public List<Grammar> grammars;
    public List<TranscriptSeries> series;

    /**
     * drawableRes is not stored, textColorRes goes into sequence, bgColorRes into total, and
     * series stays null.
     */
    public StripItemGrammar(String title, String subtitle, int drawableRes, int textColorRes, int bgColorRes, List<Grammar> grammars, Type type) {
        this.title = title;
        this.subtitle = subtitle;
        this.sequence = textColorRes;
        this.total = bgColorRes;
        this.grammars = grammars;
        this.type = type;
    }

    public boolean placeholder;

    /**
     * Every other field keeps its default: null references and 0 counts.
     */
    public StripItemGrammar(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public Type type;

    public enum Type {
        Bookmarked, NONE, GRAMMAR_BOOKS, DONE
    }
}
