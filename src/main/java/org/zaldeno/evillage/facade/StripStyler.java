package org.zaldeno.evillage.facade;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;

/**
 * Colours of the grammar strips by level, and the grammar actions of a reader's paragraph.
 */
public class StripStyler {

    /**
     * Unknown or missing levels get the grammar colour.
     */
    public static int colorForLevel(Context context, String level) {
        int res = R.color.colored_grammar;
        if (level != null) {
            switch (level.toLowerCase()) {
                case "elementary": res = R.color.series_color_elementary_multi; break;
                case "intermediate": res = R.color.series_color_intermediate_multi; break;
                case "advanced": res = R.color.series_color_advanced_multi; break;
                case "original": res = R.color.series_color_original_single; break;
            }
        }
        return context.getResources().getColor(res);
    }

    public static void applyLevelStyle(View strip, String level, boolean animate) {
        if (strip == null) return;
        int color = colorForLevel(strip.getContext(), level);
        if (animate) {
            AppUtils.animateBackgroundColor(strip, color, 300);
        } else {
            strip.setBackgroundColor(color);
        }
    }

    public static void applyHeaderStyle(Activity activity, View strip) {
        if (activity == null || strip == null) return;
        strip.setBackgroundColor(colorForLevel(activity, null));
    }

    /**
     * Asks the server, off the UI thread, for a grammar explanation of the sentence.
     */
    public static void requestGrammar(final Transcript transcript, final SubTranscript subTranscript) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncClient.requestGrammar(transcript, subTranscript);
            }
        }).start();
    }

    /**
     * Opens the grammar over the reader, sliding in from the bottom.
     */
    public static void showGrammarPopup(Activity activity, Grammar grammar, View clicked) {
        AppUtils.openGrammarActivity(activity, grammar, null, true);
    }
}
