/*
 * Shows the "message" extra in a confirm dialog over an empty layout, and finishes at once if the
 * extra is absent. One choice opens InAppActivity and finishes this screen; the other opens the
 * report dialog.
 */
package org.zaldeno.ebookpal.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;

import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.DialogHelper;

public class InAppDelegateMessageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nothing);
		if(getIntent().hasExtra("message")){
			
			DialogHelper.showConfirmDialog(this, null,getIntent().getExtras().getString("message"), getString(R.string.activation_page), getString(R.string.contact_us), new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					startActivity(new Intent(InAppDelegateMessageActivity.this,InAppActivity.class));
					finish();
				}
			}, new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Both report outcomes, sent and cancelled, finish this screen, so the empty
					// layout is never left open behind it.
					DialogHelper.showReportDialog(InAppDelegateMessageActivity.this, (Transcript)null, (String)null, new DialogHelper.ReportCallback() {

						@Override
						public void onCancelled() {
							finish();
						}

						@Override
						public void onSent() {
							finish();
						}
					});
				}
			});
			
			
		}else
			finish();
	}
	
	
}
