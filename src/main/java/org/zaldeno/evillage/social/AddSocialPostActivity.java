/*
 * Screen for writing a social post, optionally tied to a transcript, a subtranscript or a post
 * being commented on. start() opens it only when a social user is signed in, and otherwise opens
 * SocialFacadeActivity. onCreate hands the three optional extras to an AddSocialStrip that does
 * the editing. The activity routes microphone permission results back to the strip, closes when
 * the strip closes and asks before discarding a draft on back.
 */
package org.zaldeno.evillage.social;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.comp.AddSocialStrip;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.hermes.activity.permissions.MicPermissionRequestActivity;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class AddSocialPostActivity extends BaseSignInActivity {

    private AddSocialStrip socialStrip;
    private Transcript transcript;
    private SubTranscript subTranscript;
    private SocialPost commentingOn;

    @Override
    protected boolean requiresSignIn() {
        return true;
    }

    @Override
    protected void onSignedIn() {
    }

    @Override
    protected void onSignedOut() {
    }

    public static void start(Context context, SubTranscript st, Transcript t) {

        if (SocialSession.getCurrentUser() != null) {
            Intent intent = new Intent(context, AddSocialPostActivity.class);
            // Both objects travel as extras under the keys that onCreate reads back.
            intent.putExtra("subTranscript", st);
            intent.putExtra("transcript", t);
            context.startActivity(intent);
        }
        else {
            Intent intent = new Intent(context, SocialFacadeActivity.class);
            context.startActivity(intent);
        }

    }

    @Override
    public void onPostUpdated(SocialPost post) {

    }

    @Override
    public void onUserUpdated(SocialUser user) {

    }

    @Override
    public void onProfileChanged() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The recorder reopens only when the mic permission request started by
        // onMicPermissionRequired returns, the screen is still open and no required permission is
        // missing. Any other result is left to the superclass.
        if (!MicPermissionRequestActivity.isLaunchRequest(requestCode) || isFinishing() || MicPermissionRequestActivity.hasMissingPermissions(this)) {
            return;
        }

        socialStrip.openRecorder();
    }

    @Override
    public void onBackPressed() {
        // With a draft in the strip, the confirm dialog's listener calls finish directly.
        // super.onBackPressed runs only when there is nothing to lose.
        if (socialStrip.hasContent()) {
            DialogHelper.showConfirmDialog(this, null, getString(R.string.discard_draft_social_post), getString(R.string.exit), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            }, null);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_social_post_activity);

        // Each extra is optional, and its field stays null when the extra is absent. start() sets
        // only subTranscript and transcript, not commentingOn.
        if (getIntent().hasExtra("commentingOn")) {
            commentingOn = (SocialPost) getIntent().getExtras().getSerializable("commentingOn");
        }
        if (getIntent().hasExtra("subTranscript")) {
            subTranscript = (SubTranscript) getIntent().getExtras().getSerializable("subTranscript");
        }

        if (getIntent().hasExtra("transcript")) {
            transcript = (Transcript) getIntent().getExtras().getSerializable("transcript");
        }

        socialStrip = (AddSocialStrip) findViewById(R.id.socialStrip);
        // The strip receives whatever context was read, null fields included, and reports back
        // only through these two callbacks.
        socialStrip.bind(this, subTranscript, transcript, commentingOn, new AddSocialStrip.StripCallbacks() {
            @Override
            public void onMicPermissionRequired() {
                MicPermissionRequestActivity.launch(AddSocialPostActivity.this);
            }

            @Override
            public void onStripClosed() {
                // Closing the strip closes this screen.
                finish();
            }
        });
        socialStrip.setStripVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppUtils.prepareActivity(this);
    }

}
