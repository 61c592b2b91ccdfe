package org.zaldeno.evillage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test helpers of the video, social, account, statistics and chat tests.
 */
public final class SocialAreaSupport {
	private SocialAreaSupport() {
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the social screen and signs in with Google as the user does: the sign-in screen answers
	 * with the chosen account, whose ID token the app sends to the server.
	 */
	public static org.zaldeno.evillage.social.SocialFacadeActivity signInToSocial(String email, String name) throws InterruptedException {
		org.zaldeno.evillage.social.SocialFacadeActivity a = org.robolectric.Robolectric.buildActivity(org.zaldeno.evillage.social.SocialFacadeActivity.class).setup().get();
		a.findViewById(R.id.btnSignInUsingGoogle).performClick();
		android.content.Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		android.content.Intent result = googleAccountChosen(email, name);
		shadowOf(a).receiveResult(request, android.app.Activity.RESULT_OK, result);
		org.zaldeno.utils.DictTests.waitFor(() -> a.findViewById(R.id.linSigninWithGoogle).getVisibility() == android.view.View.GONE);
		return a;
	}

	/**
	 * What Google's sign-in screen does when the user picks an account: it remembers the account
	 * (GoogleSignIn.getLastSignedInAccount) and answers with it; its ID token is a JWT naming the
	 * account (the server stand-ins read it without Google's signature).
	 */
	public static android.content.Intent googleAccountChosen(String email, String name) {
		java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
		String idToken = b64.encodeToString("{\"alg\":\"RS256\"}".getBytes()) + "."
				+ b64.encodeToString(("{\"sub\":\"g-" + email + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\"}").getBytes()) + ".sig";
		com.google.android.gms.auth.api.signin.GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zaa(
				"g-" + email, idToken, email, name, name, null, null, Long.MAX_VALUE / 1000, "g-" + email, new java.util.HashSet<>());
		com.google.android.gms.auth.api.signin.internal.zbn.zbc(org.robolectric.RuntimeEnvironment.getApplication())
				.zbe(com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN, account);
		return new android.content.Intent().putExtra("googleSignInAccount", account)
				.putExtra("googleSignInStatus", com.google.android.gms.common.api.Status.RESULT_SUCCESS);
	}

	/**
	 * Lays a view out again at its size in the window (after a scroll, so that a list makes its rows).
	 */
	public static void relayout(android.view.View v) {
		v.measure(android.view.View.MeasureSpec.makeMeasureSpec(v.getWidth(), android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(v.getHeight(), android.view.View.MeasureSpec.EXACTLY));
		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The list's row at that position, scrolled into view.
	 */
	public static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) {
		list.scrollToPosition(position);
		relayout(list);
		return list.getLayoutManager().findViewByPosition(position);
	}

	/**
	 * The row of the social post with that text, loading further pages as the list is scrolled
	 * (the stand-in keeps the posts of earlier tests, so positions are not fixed).
	 */
	public static android.view.View postRow(androidx.recyclerview.widget.RecyclerView list, String text) throws InterruptedException {
		for (int i = 0; ; i++) {
			int n = i;
			if (i >= list.getAdapter().getItemCount()) {
				org.zaldeno.utils.DictTests.waitFor(() -> list.getAdapter().getItemCount() > n);
			}
			android.view.View v = row(list, i);
			TextView t = v.findViewById(R.id.textPost);
			if (t != null && text.equals(t.getText().toString())) {
				return v;
			}
		}
	}

	/**
	 * An 800x600 picture in the gallery (a PNG file the gallery answers with).
	 */
	public static java.io.File galleryPicture() throws java.io.IOException {
		java.io.File picture = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}

	/**
	 * The message of the dialog showing now (DialogHelper's layouts), or null.
	 */
	public static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		TextView t = d.findViewById(R.id.dialogpal_message);
		return t == null ? null : String.valueOf(t.getText());
	}
}
