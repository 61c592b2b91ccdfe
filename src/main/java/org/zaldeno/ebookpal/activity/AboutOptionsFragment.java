/*
 * Builds the About/options screen. It inflates the layout, wires six buttons to this fragment's
 * onClick, and shows the last server status message when there is one. onClick picks an action by
 * view id: the future plans page, a feedback email, a report or confirm dialog, a store review,
 * the app's market page, or the reactivation help page. The report button checks the config's
 * disable-direct-support message twice, once when the view is built to dim the button and again on
 * each click to choose the dialog.
 */
package org.zaldeno.ebookpal.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SonServerMessage;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class AboutOptionsFragment extends BaseFragment implements OnClickListener{
	
	public static AboutOptionsFragment newInstance() {
		return new AboutOptionsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.about_options_fragment, container, false);
		
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A non-empty disable-direct-support message only dims the button to 0.45 alpha. The
        // button still takes clicks, and a click then shows that message instead of the report
        // dialog.
        if(!TextUtils.isEmpty(SyncClient.ConfigHolder.getConfig().getDisableDirectSupportMsg())) {
            getView().findViewById(R.id.btnReportIssue).setAlpha(.45f);
        }


        getView().findViewById(R.id.btnReportIssue).setOnClickListener(this);
        getView().findViewById(R.id.btnReportIssueUsingEmail).setOnClickListener(this);

        getView().findViewById(R.id.btnGotoFutureBooks).setOnClickListener(this);
        getView().findViewById(R.id.btnCommentOnMarket).setOnClickListener(this);
        getView().findViewById(R.id.btnOpenInMarketes).setOnClickListener(this);
        getView().findViewById(R.id.btnAlreadyBoughtAppHelp).setOnClickListener(this);


        // The status message is shown only when both the message and its text are non-empty.
        // Otherwise the TextView is set to GONE so it takes no space.
        SonServerMessage message = SyncClient.readStatusMessage();
        TextView serverErrorText = (TextView) getView().findViewById(R.id.textServerErrorMessageInAbout);
        if(message!=null && !TextUtils.isEmpty(message.getMessage())) {

            serverErrorText.setVisibility(View.VISIBLE);
            serverErrorText.setText(message.getMessage());
        } else {
            serverErrorText.setVisibility(View.GONE);
        }

    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {


			case R.id.btnGotoFutureBooks:
				// The future plans page can only be shown when the host is an
				// AboutFragmentActivity. In any other host this click does nothing.
				if(getActivity() instanceof AboutFragmentActivity) {
					((AboutFragmentActivity)getActivity()).showFuturePlansPage();
				}
				break;
			case R.id.btnReportIssueUsingEmail:
				AppUtils.sendFeedbackEmail(getActivity(), getString(R.string.technical_request));
				break;
				
			case R.id.btnReportIssue:

				// The config is read again at click time, so the choice follows the current value
				// rather than the one seen when the view was built.
				if(!TextUtils.isEmpty(SyncClient.ConfigHolder.getConfig().getDisableDirectSupportMsg())) {
					// The only listener passed is an OnCancelListener, and it sends the feedback
					// email with the technical_request string, the same email the dedicated email
					// button sends.
					DialogHelper.showConfirmDialog(getActivity(), null,
							SyncClient.ConfigHolder.getConfig().getDisableDirectSupportMsg(), getString(R.string.cancel), getString(R.string.send_email), null, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							AppUtils.sendFeedbackEmail(getActivity(), getString(R.string.technical_request));
						}
					});
				} else {
					DialogHelper.showReportDialog(getActivity(), null, null, null);
				}
				break;
				
			case R.id.btnCommentOnMarket:
				AppUtils.openStoreReview(getActivity());
				break;


			case R.id.btnOpenInMarketes:
				// Opens the market page for this app's own package.
				AppUtils.openMarketPage(getActivity(), getActivity().getPackageName());
				break;
			case R.id.btnAlreadyBoughtAppHelp:
				// Opens the bundled reactivation help page, titled with the activate string.
				HelpActivity.startWithTitle(getActivity(),
						"help_how_to_reactivate_app.html",
						getString(R.string.activate));
				break;
		}
		
	}
}
