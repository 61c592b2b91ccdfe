/*
 * Covers the account screen against the server: Google sign-in reached from the home screen's
 * level cell, e-mail sign-up and sign-in, and a backup that needs premium, followed by a restore.
 * Google sign-in is simulated by handing the picker's result, built by
 * SocialAreaSupport.googleAccountChosen, back to the screen. The first test also sets the server
 * to fail and shows that a failed account refresh keeps the account already held. Helpers fill and
 * submit the form, read its error, confirm a restore dialog, and search the view tree for a view
 * of a given type.
 */
package org.zaldeno.evillage.serverBackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.evillage.DashboardActivityClassic;
import org.zaldeno.evillage.HomeTests;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SocialAreaSupport;
import org.zaldeno.anki.AnkiCardCatalog;
import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.anki.AnkiCardRouter;
import org.zaldeno.ebookpal.dal.catalog.TranscriptWordCatalog;
import org.zaldeno.ebookpal.dal.catalog.UserNoteCatalog;
import org.zaldeno.ebookpal.dal.model.UserSubTranscriptNote;
import org.zaldeno.evillage.comp.UserMainLevelCell;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.DictTests;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.AppUtils;

/**
 * The account screen: Google sign-in (the level on the home screen follows the account), e-mail
 * sign-up and sign-in, server backup and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataServerActivityTest {

	@Test
	public void signsInWithGoogleAndTheHomeLevelFollowsTheAccount() throws Exception {
		ServerStandIn server = HomeTests.installCatalog();
		// The server keys stable points by the md5 of the e-mail. With 5,000,000 points the cell
		// shows Level 4 after sign-in, against Level 1 before it.
		server.users.stablePoints.put(AppUtils.md5Hex("leveller@example.com"), 5_000_000L);
		DashboardActivityClassic home = Robolectric.buildActivity(DashboardActivityClassic.class).setup().get();
		UserMainLevelCell[] cell = new UserMainLevelCell[1];
		// Walks the window's view tree for the cell; the one-slot array lets the lambda keep what
		// it found.
		waitFor(() -> (cell[0] = find(home.getWindow().getDecorView(), UserMainLevelCell.class)) != null);
		TextView level = cell[0].findViewById(R.id.textUserTotalLevel);
		waitFor(() -> "Level 1".equals(level.getText().toString()));

		cell[0].findViewById(R.id.btnUserAvatar).performClick();
		// The avatar click starts the account screen, and that screen is built from the started
		// intent.
		UserDataServerActivity account = Robolectric.buildActivity(UserDataServerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		account.findViewById(R.id.btnContinueToSignIn).performClick();
		account.findViewById(R.id.btnSignInUsingGoogle).performClick();
		// The picker intent, whose result is handed back below.
		Intent picker = shadowOf(account).getNextStartedActivityForResult().intent;
		Thread.sleep(600); // the user picks an account (the cell skips refreshes within 0.5 s of the last)
		shadowOf(account).receiveResult(picker, Activity.RESULT_OK, SocialAreaSupport.googleAccountChosen("leveller@example.com", "Leveller"));
		assertEquals(View.VISIBLE, account.findViewById(R.id.linUserDataActivityAfterSignin).getVisibility());
		assertEquals("leveller@example.com", ((TextView) account.findViewById(R.id.textGmail)).getText().toString());
		// The home's level follows the new account.
		waitFor(() -> "Level 4".equals(level.getText().toString()));

		// a day later the server is down: the account held stays until a new one arrives
		org.zaldeno.ebookpal.util.UserPrefs.setLongPref("PREFS_ACCOUNT_REFRESH_STAMP", 0L);
		// The refresh stamp was zeroed first, so maybeRefreshAccount treats a refresh as due and
		// calls the failing server.
		server.setFailing(true);
		// Marks where this refresh's requests begin.
		int sent = server.store.requests.size();
		SyncClient.maybeRefreshAccount();
		// Searches only the requests sent after the mark.
		waitFor(() -> server.store.requests.subList(sent, server.store.requests.size()).toString().contains("get_user_account"));
		// After the failed call, the time spent still reads the 5,000,000 from the account.
		waitFor(() -> org.zaldeno.hermes.json.model.UserAccount.getServerStableTimeSpent() == 5_000_000L);
		// Turns failing off again, so the next test meets a working server.
		server.setFailing(false);
		home.finish(); // its background chain checks this between steps: it stops instead of running into the next test
	}

	@Test
	public void signsUpAndInWithEmail() throws Exception {
		ServerStandIn server = ServerStandIn.forApp();
		SyncClient.ConfigHolder.refreshConfig(true, false); // as at the app's start
		UserDataServerActivity a = Robolectric.buildActivity(UserDataServerActivity.class).setup().get();
		a.findViewById(R.id.btnContinueToSignIn).performClick();
		a.findViewById(R.id.btnGotoSignupManuallyPanel).performClick();
		// Passwords that differ must bring up the mismatch error.
		fill(a, "mail@example.com", "secret1", "secret2");
		waitFor(() -> a.getString(R.string.general_errors_mismatching_passwords).equals(error(a)));
		fill(a, "mail@example.com", "secret1", "secret1");
		// Matching passwords register the account on the server, after which the form empties the
		// password field.
		waitFor(() -> server.users.accounts.containsKey("mail@example.com"));
		waitFor(() -> ((EditText) a.findViewById(R.id.editPassword1)).getText().length() == 0);

		// Leaves the sign-up panel, so the sign-in panel can be opened.
		a.onBackPressed();
		a.findViewById(R.id.btnGotoSigninManuallyPanel).performClick();
		// Passing null for the repeat field, which the sign-in panel does not use.
		fill(a, "mail@example.com", "wrong", null);
		waitFor(() -> "Wrong e-mail or password.".equals(error(a)));
		fill(a, "mail@example.com", "secret1", null);
		// Success: no error is shown and the password field has been cleared.
		waitFor(() -> error(a) == null && ((EditText) a.findViewById(R.id.editPassword1)).getText().length() == 0);
	}

	@Test
	public void forcedUploadNeedsPremiumThenBacksUpAndRestores() throws Exception {
		ServerStandIn server = ServerStandIn.forApp();
		SyncClient.ConfigHolder.refreshConfig(true, false);
		// Stores one Anki card, one word and one note before sign-in: the three kinds the backup
		// uploads and restores.
		new AnkiCardCatalog().addCard(AnkiCardHelper.createCard("apple", "سیب", null));
		Transcript chapter = new Transcript();
		chapter.setId(101L);
		TranscriptWordCatalog.addWord(chapter, "library", "at the library", true);
		UserSubTranscriptNote note = new UserSubTranscriptNote();
		note.setNote("remember this");
		note.setTranscriptId(101L);
		note.setSubTranscriptId(10101L);
		note.setCreated(System.currentTimeMillis());
		note.setUpdated(System.currentTimeMillis());
		UserNoteCatalog.create(note);

		UserDataServerActivity a = Robolectric.buildActivity(UserDataServerActivity.class).setup().get();
		a.findViewById(R.id.btnContinueToSignIn).performClick();
		a.findViewById(R.id.btnSignInUsingGoogle).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				SocialAreaSupport.googleAccountChosen("backup@example.com", "Backup"));
		View upload = a.findViewById(R.id.btnForceSyncNow);
		// The upload button appears only once the screen has taken the account.
		waitFor(() -> upload.getVisibility() == View.VISIBLE);

		// unpaid: the forced upload asks for premium
		upload.performClick();
		SocialAreaSupport.idle();
		assertEquals(a.getString(R.string.purchase_required_for_this_operation), SocialAreaSupport.dialogMessage());
		// button2 dismisses the prompt, and nothing is uploaded under the account's hash.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		// Uploads are keyed by the md5 of the e-mail followed by /anki, /words or /notes.
		String hash = AppUtils.md5Hex("backup@example.com");
		assertNull(server.store.uploads.get(hash + "/anki"));

		DictTests.buyPremium(a);
		upload.performClick();
		SocialAreaSupport.idle();
		// With premium, the confirmation counts the data, starting with 1 and the Anki card label.
		assertTrue(SocialAreaSupport.dialogMessage().startsWith("1 " + a.getString(R.string.anki_card)));
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// Waits until all three uploads are present.
		waitFor(() -> server.store.uploads.containsKey(hash + "/anki") && server.store.uploads.containsKey(hash + "/words")
				&& server.store.uploads.containsKey(hash + "/notes"));
		// The restore buttons appear once the backup has finished.
		waitFor(() -> a.findViewById(R.id.btnDownloadAnki).getVisibility() == View.VISIBLE);

		// the data is gone, as on a new install; each backup is downloaded and restored
		new AnkiCardCatalog().deleteAll();
		// Removes the only word and the only note; get(0) would throw if either list were empty.
		TranscriptWordCatalog.deleteWord(TranscriptWordCatalog.findAllWords().get(0));
		UserNoteCatalog.deleteById(UserNoteCatalog.findAll().get(0).getId());
		// Each restore presses its button, confirms the dialog and waits until the count is back
		// at 1.
		restore(a, R.id.btnDownloadAnki, () -> AnkiCardRouter.countAll(true) == 1);
		restore(a, R.id.btnDownloadWords, () -> TranscriptWordCatalog.count() == 1);
		restore(a, R.id.btnDownloadUserNotes, () -> UserNoteCatalog.count() == 1);
		// The restored rows hold the original text, not just the right count.
		assertEquals("library", TranscriptWordCatalog.findAllWords().get(0).getWord());
		assertEquals("remember this", UserNoteCatalog.findAll().get(0).getNote());
	}

	/**
	 * Clicks the restore button, idles so the confirmation dialog shows, presses its positive
	 * button, then waits on the given check.
	 */
	private static void restore(UserDataServerActivity a, int button, java.util.function.BooleanSupplier restored) throws Exception {
		a.findViewById(button).performClick();
		SocialAreaSupport.idle();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		waitFor(restored);
	}

	/**
	 * Fills in the form and submits it; with again set to null the repeat field is left as it is,
	 * which suits the sign-in panel.
	 */
	private static void fill(UserDataServerActivity a, String email, String password, String again) {
		((EditText) a.findViewById(R.id.editEmail)).setText(email);
		((EditText) a.findViewById(R.id.editPassword1)).setText(password);
		if (again != null) {
			((EditText) a.findViewById(R.id.editPassword2)).setText(again);
		}
		a.findViewById(R.id.btnDoSigninOrSignup).performClick();
		// Lets the submit's work post before the caller checks the result.
		SocialAreaSupport.idle();
	}

	/** The error the form shows, or null. */
	private static String error(UserDataServerActivity a) {
		// Reads the error text only while its panel is visible, so an error left over in a hidden
		// panel counts as none.
		return a.findViewById(R.id.linError).getVisibility() == View.VISIBLE ? ((TextView) a.findViewById(R.id.textError)).getText().toString() : null;
	}

	/**
	 * Depth-first search that checks the root first, then each child in order, and returns the
	 * first view of the given type, or null if there is none.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T t = find(((ViewGroup) root).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
