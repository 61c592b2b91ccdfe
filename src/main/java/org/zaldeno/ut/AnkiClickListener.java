/*
 * Handles a tap on a rendered word row's send button by opening AnkiCardHelper's add-card dialog.
 * The layout and word are kept in package-visible fields because ShowTextRunnable reads them back.
 */
package org.zaldeno.ut;

import android.view.View;
import android.widget.LinearLayout;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.activity.BasePlayerActivity2;
import org.zaldeno.ebookpal.comp.ParagraphFinder;
import org.zaldeno.utils.AppUtils;

/**
 * Sends the row's word with a sample sentence and the current series' titles as tags.
 */
class AnkiClickListener implements View.OnClickListener {
	final LinearLayout parentLayout;
	final String text;

	AnkiClickListener(final XBusinessWordRenderer renderer, final LinearLayout parentLayout, final String text) {
		this.parentLayout = parentLayout;
		this.text = text;

	}

	@Override
	public void onClick(View v) {
		// The dialog is hosted by the layout's context. Its sample is ParagraphFinder's currently
		// selected paragraph for this word.
		AnkiCardHelper.showAddCardDialog(parentLayout.getContext(), text,
				null, ParagraphFinder.getInstance().getSelectedParagraph(text),
				AppUtils.getTitles(BasePlayerActivity2.currentSeries),
				new ShowTextRunnable(AnkiClickListener.this),
				null);
	}
}
