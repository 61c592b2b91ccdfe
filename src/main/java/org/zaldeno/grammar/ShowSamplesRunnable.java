/*
 * UI-thread step after a successful fetch. An empty list only shows a toast and adds no rows.
 * Otherwise each SubTranscript is copied into an object list and appended below the existing rows,
 * where getItemViewType treats them as type 2.
 */
package org.zaldeno.grammar;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SubTranscript;

class ShowSamplesRunnable implements Runnable {
    final SampleLoader loader;
    final List samples;

    ShowSamplesRunnable(SampleLoader loader, List samples) {
        this.loader = loader;
        this.samples = samples;
    }

    @Override
    public void run() {
        if (samples.size() == 0) {
            Toast.makeText(loader.activity, R.string.no_sample_found, Toast.LENGTH_SHORT).show();
        } else {
            List<Object> items = new ArrayList<Object>();

            for (SubTranscript s : (List<SubTranscript>) samples) {
                items.add(s);
            }

            loader.activity.getSampleAdapter().addItems(items);
        }
    }
}
