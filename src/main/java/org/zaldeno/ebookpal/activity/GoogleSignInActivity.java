/*
 * Google Sign-In base activity. onCreate builds a GoogleApiClient that asks for the default
 * sign-in plus email and is auto-managed by this activity, with this activity as the
 * connection-failure listener. A subclass calls startSignIn, and when the result returns with the
 * matching request code, a successful result is passed on through onSignedIn. Failures are logged,
 * and exceptions in sign-in and sign-out are printed rather than thrown.
 */
package org.zaldeno.ebookpal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.R;

@Deprecated
public abstract class GoogleSignInActivity extends AppBaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * onActivityResult uses this code to pick out the sign-in result from other activity results.
     */
    private static final int RC_SIGN_IN = 155;
	protected GoogleApiClient apiClient;

    /**
     * On success, onSignedIn receives isInternalCall unchanged. onActivityResult always passes
     * false, so the shown flow never signals an internal call.
     */
    private void handleSignInResult(GoogleSignInResult result, boolean isInternalCall) {
    	try
    	{
	        if (result.isSuccess()) {
	            result.getSignInAccount();
	            
	            onSignedIn(isInternalCall); // signed in, let the subclass know about it 
	        } else {
	        	AppLogger.logInfo("sign in failed");
	        }
    	}catch(Throwable e)
    	{
    		e.printStackTrace();
    	}
    }

    
	protected abstract void onSignedIn(boolean isInternalCall);

    /**
     * apiClient is built in onCreate, so this and signOut can only be used after that.
     */
    protected void startSignIn() {
    	try
    	{
	        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
	        startActivityForResult(signInIntent, RC_SIGN_IN);
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    	}
    }

    protected void signOut() {
    	try
    	{
    		Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
			    @Override
			    public void onResult(Status status) {
			        status.isSuccess();
			    }
			});
    	}catch(Throwable t)
    	{
    		t.printStackTrace();
    	}
    	
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are left to the superclass call above.
		if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result, false);
        }
	}
	
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Toast.makeText(this, R.string.error_connecting_to_google, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified above.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();
    }
    
    protected String getClientId()
    {
    	
    	return null;
    }
}
