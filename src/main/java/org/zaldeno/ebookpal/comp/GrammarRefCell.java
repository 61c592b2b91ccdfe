/*
 * Shows a button for a grammar reference code. A tap looks the code up in GrammarDao and opens the
 * grammar if it is found. Otherwise a cancellable progress dialog appears and a SyncThread syncs
 * grammars in the background. The thread then posts one retry lookup to the UI handler with sync
 * disallowed, so a still-missing code ends in a toast rather than another sync. Cancelling the
 * dialog or starting a newer sync sets the volatile cancelled flag on the old thread, and its
 * retry is dropped.
 */
package org.zaldeno.ebookpal.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class GrammarRefCell extends LinearLayout implements View.OnClickListener{

    private Button button;
    private String refCode;
    private GrammarRefCell.SyncThread syncThread;
    /**
     * Created when the view is constructed; posted runnables run on that thread, and the
     * background sync uses it to get back there.
     */
    private Handler handler;

    public GrammarRefCell(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public GrammarRefCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public GrammarRefCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GrammarRefCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.inflate_xbox_grammar_ref_cell, this);
        button = this.findViewById(R.id.btnGotoGrammarByRef);
        button.setOnClickListener(this);
        handler = new Handler();
    }

    public void bind(Transcript transcript, String ref, String displayText){
        this.refCode = ref;
        // A null or empty display text falls back to showing the raw reference code.
        displayText = TextUtils.isEmpty(displayText) ? ref : displayText;
        button.setText(displayText);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(button)){
            loadGrammar(true);
        }
    }

    /**
     * allowSync is true only for a user tap; the post-sync retry passes false, so at most one sync
     * runs per tap.
     */
    private void loadGrammar(boolean allowSync) {
        Grammar grammar = GrammarDao.findByIdentifier(refCode);
        if (grammar == null){
            if (allowSync) {
                startSync(refCode);
            }else{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.grammar_not_published, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }else {
            AppUtils.openGrammarActivity(getContext(), grammar, null, false);
        }
    }

    private void startSync(String refCode) {
        DialogHelper.showProgressDialog(getContext(), null, getContext().getString(R.string.syncing_grammars), false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (syncThread != null){
                    // Cancelling does not stop SyncClient.syncGrammars; it only makes the thread
                    // skip the dialog dismissal and the retry afterwards.
                    syncThread.cancelled = true;
                }
                if (dialogInterface != null){
                    dialogInterface.dismiss();
                }
            }
        }, null);

        // Any earlier thread still running is marked cancelled, so only the newest sync triggers a
        // lookup.
        if (syncThread != null){
            syncThread.cancelled = true;
        }
        syncThread = new SyncThread(refCode);
        syncThread.start();
    }

    private class SyncThread extends Thread{

        volatile boolean cancelled;

        /**
         * The argument is not stored; the retry reads the cell's refCode when it runs, so a rebind
         * during a sync changes which code is looked up.
         */
        public SyncThread(String ref) {
        }

        @Override
        public void run() {
            SyncClient.syncGrammars();
            // Checked after the sync and again inside the posted runnable, because cancellation
            // can arrive in between.
            if (cancelled) {
                return;
            }
            DialogHelper.dismissCurrentDialogDelayed(getContext());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        loadGrammar(false);
                    }
                }
            });
        }


    }
}
