/*
 * Click handler for a word's card button. When clicked, it opens the Anki add-card dialog for the
 * word. The definition is the selected paragraph that contains the word, the tags are the titles
 * of the series playing at that moment, and a SpeakRunnable is passed that looks the word up
 * again.
 */
package org.zaldeno.utils;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.activity.BasePlayerActivity2;
import org.zaldeno.ebookpal.comp.ParagraphFinder;
import org.zaldeno.hermes.json.model.TranscriptSeries;

class WordSaveClickListener implements OnClickListener {


	final LinearLayout layout;
	final String word;

	WordSaveClickListener(
			final WordViewBuilder wordViewBuilder, 
			final LinearLayout layout, 
			final String word) 
	{
		this.layout = layout;
		this.word = word;
	}
	@Override
	public void onClick(final View v) {
		final String definition = ParagraphFinder.getInstance().getSelectedParagraph(word);
		// The static current series is read at click time, not at construction, so the tags match
		// whatever series is active when the button is tapped.
		final TranscriptSeries series = BasePlayerActivity2.currentSeries;
		final String[] tags = AppUtils.getTitles(series);
		AnkiCardHelper.showAddCardDialog(
				layout.getContext(), 
				word, 
				null, 
				definition, 
				tags,
				new SpeakRunnable(this, v),
				null);
	}
}
