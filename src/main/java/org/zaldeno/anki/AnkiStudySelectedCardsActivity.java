/*
 * Reuses the AnkiStudyActivity study screen, supplying only another layout.
 */
package org.zaldeno.anki;

import org.zaldeno.evillage.R;

public class AnkiStudySelectedCardsActivity extends AnkiStudyActivity{
    @Override
    protected int getLayoutResId() {
        return R.layout.anki_selected_study_activity;
    }
}
