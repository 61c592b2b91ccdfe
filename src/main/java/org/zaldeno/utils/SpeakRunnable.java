/*
 * Runnable that looks up the owning listener's word with STextView.lookUp, using the context of
 * the clicked view.
 */
package org.zaldeno.utils;

import android.view.View;

import org.zaldeno.ebookpal.comp.STextView;

class SpeakRunnable implements Runnable {

	final View v;
	final WordSaveClickListener owner;
    SpeakRunnable(WordSaveClickListener owner, View v) {
		this.owner = owner;
		this.v = v;
	}

	@Override
    public void run() {
        STextView.lookUp(v.getContext(), owner.word);
    }

}
