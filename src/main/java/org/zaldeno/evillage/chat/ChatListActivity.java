package org.zaldeno.evillage.chat;

import android.app.Activity;
import android.content.Intent;

import org.zaldeno.ebookpal.activity.AppBaseActivity;

public class ChatListActivity extends AppBaseActivity {

    /**
     * Does nothing for a null entry. The conversation travels as a Serializable extra under
     * "conversation".
     */
    public static void start(Activity currentActivity, Conversation entry, int requestCode) {
        if(entry != null){
            Intent i = new Intent(currentActivity, ChatListActivity.class);
            i.putExtra("conversation", entry);
            currentActivity.startActivityForResult(i, requestCode);
        }
    }
}
