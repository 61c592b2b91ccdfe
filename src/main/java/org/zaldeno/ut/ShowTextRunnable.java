/*
 * Callback given to the Anki dialog: it looks the listener's word up again through STextView, in
 * the listener's layout context.
 */
package org.zaldeno.ut;

import org.zaldeno.ebookpal.comp.STextView;

class ShowTextRunnable implements Runnable {
	final AnkiClickListener ankiClickListener;

	ShowTextRunnable(final AnkiClickListener ankiClickListener) {
		this.ankiClickListener=ankiClickListener;
	}

	@Override
	public void run() {
		STextView.lookUp(ankiClickListener.parentLayout.getContext(), ankiClickListener.text);
	}
}
