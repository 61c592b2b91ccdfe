package org.zaldeno.ut;

import android.view.View;
import android.widget.LinearLayout;

import org.zaldeno.anki.AnkiSender;
import org.zaldeno.ebookpal.activity.ActivityTracker;
import org.zaldeno.ebookpal.comp.WordSampleFinder;

/**
 * Sends the row's word with a sample sentence and a description of the current activity.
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
		// The runnable marks the word in the text once the send flow invokes it.
		AnkiSender.send(parentLayout.getContext(), text,
				null, WordSampleFinder.getInstance().findSample(text),
				AppUtils.describe(ActivityTracker.current),
				new ShowTextRunnable(AnkiClickListener.this),
				null);
	}
}
