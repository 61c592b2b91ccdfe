/*
 * Adds no behaviour of its own: onCreate only delegates to GrammarHtmlViewActivity.
 */
package org.zaldeno.grammar;

import android.os.Bundle;

public class InlineGrammarHtmlViewActivity extends GrammarHtmlViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
