/*
 * Shows fetched transcripts on the UI thread: an empty list only produces a "no sample found"
 * toast, otherwise every item is copied into an Object list and appended after the existing rows.
 */
package org.zaldeno.evillage;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.hermes.json.model.SubTranscript;

class ShowSamplesRunnable implements Runnable {
    final SampleLoader loader;
    final List subs;

    ShowSamplesRunnable(SampleLoader loader, List subs) {
        this.loader = loader;
        this.subs = subs;
    }

    @Override
    public void run() {
        if (subs.size() == 0) {
            Toast.makeText(loader.activity, R.string.no_sample_found, Toast.LENGTH_SHORT).show();
        } else {
            List<Object> castedList = new ArrayList<Object>();
            // The copy lets the raw list fit addItems(List<Object>); the unchecked cast treats
            // every element as a SubTranscript.
            for (SubTranscript subTranscript : (List<SubTranscript>) subs) {
                castedList.add(subTranscript);
            }
            loader.activity.getSampleAdapter().addItems(castedList);
        }
    }
}
