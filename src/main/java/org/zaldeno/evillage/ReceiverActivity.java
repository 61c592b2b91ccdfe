/*
 * Registers one local receiver for the sync-done action in onResume and removes it in onPause.
 * Subclasses override onReceiveBroadcast to update their UI only while the activity is in the
 * foreground.
 */
package org.zaldeno.evillage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;

// Activity that gets notified while resumed when the sync broadcast is received
public abstract class ReceiverActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * One instance per activity, so the same object is registered and later unregistered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcast();
        }
    };

    @Override
    protected void onPause() {
        AppUtils.unregisterLocalReceivers(this, new BroadcastReceiver[]{receiver});
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppUtils.registerLocalReceiver(this, receiver, new IntentFilter(SyncClient.syncDoneAction));
        super.onResume();
    }

    /**
     * Called once for each matching broadcast. The default does nothing.
     */
    protected void onReceiveBroadcast(){
        //do UI work here
    }

}
