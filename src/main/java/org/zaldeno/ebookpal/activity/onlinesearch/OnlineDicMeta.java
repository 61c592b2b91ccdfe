/*
 * Pairs a dictionary's display name with a link template; getLinkForWord replaces every "[word]"
 * in the template with the word after trimming. It is Serializable, so it can travel in an Intent
 * extra.
 */
package org.zaldeno.ebookpal.activity.onlinesearch;

import java.io.Serializable;

public class OnlineDicMeta implements Serializable {
    private String name;
    private String link;

    public OnlineDicMeta(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public String getLinkForWord(String word) {
        return link.replace("[word]", word.trim());
    }

    public String getName() {
        return name;
    }
}
