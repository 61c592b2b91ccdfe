/*
 * Pauses playback when a wired headset is unplugged, acting only on ACTION_HEADSET_PLUG broadcasts
 * that report a change.
 */
package org.zaldeno.evillage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zaldeno.ebookpal.util.AppLogger;
import org.talroro.play.PlaybackService;

public class HeadSetPlugReceiver extends BroadcastReceiver {
    public HeadSetPlugReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast replayed at registration reports the current state rather than a
        // change, so it must not pause audio.
        if (isInitialStickyBroadcast()) {
            return;
        }
        AppLogger.logInfo("HeadSetPlugReceiver called");
        try {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is 0 for unplugged and 1 for plugged. An absent extra reads as
                // -1 and falls to the default log.
                int plugState = intent.getIntExtra("state", -1);
                switch (plugState) {
                    case 0:
                        AppLogger.logInfo("Headset is unplugged. stopping audio if playing...");
                        if (PlaybackService.isPlaying()) {
                            PlaybackService.requestPause(context);
                        }
                        break;
                    case 1:
                        AppLogger.logInfo("Headset is plugged");
                        break;
                    default:
                        AppLogger.logInfo("I have no idea what the headset state is");
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }
}
