/*
 * Posts three kinds of social post through AddSocialPostActivity, opening a fresh screen for each
 * one, and reads each post back from the server by its text. setUp signs in a social user and
 * grants the record permission so the recorder can start. For the voice post, the test writes 3000
 * bytes itself into the file path that the strip keeps in its private recordedFilePath field, read
 * by reflection. For the picture, the test goes through the options dialog and
 * SocialImageChooseActivity, which receives a gallery file as the pick result.
 */
package org.zaldeno.evillage.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SocialAreaSupport;
import org.zaldeno.evillage.social.comp.AddSocialStrip;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.stubs.server.ServerStandIn;

/**
 * Writing posts: text, a voice recording and a picture from the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class AddSocialPostActivityTest {
	private ServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.forApp();
		// Clears any earlier session before signing in, so every post is sent as this user.
		SocialSession.clearSession();
		SocialAreaSupport.signInToSocial("writer@example.com", "Writer");
		// Without this permission the recorder would not start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@Test
	public void postsTextVoiceAndImage() throws Exception {
		// text
		AddSocialPostActivity a = open();
		send(a, "First words here #hello");
		// A text-only post carries no imageName.
		assertEquals(null, server.social.post("First words here #hello").get("imageName"));

		// a voice recording: the recorder writes the take, which is attached and sent
		a = open();
		a.findViewById(R.id.btnInsertVoice).performClick();
		a.findViewById(R.id.textPressToStartRecorder).performClick();
		AddSocialStrip strip = a.findViewById(R.id.socialStrip);
		// The strip keeps the recording's path in a private field; reflection reads it so the test
		// can write the recording there.
		Field path = AddSocialStrip.class.getDeclaredField("recordedFilePath");
		path.setAccessible(true);
		// Writes 3000 zero bytes as the recording, while the recorder is running.
		try (FileOutputStream mic = new FileOutputStream((String) path.get(strip))) {
			mic.write(new byte[3000]);
		}
		a.findViewById(R.id.btnStopRecorder).performClick();
		a.findViewById(R.id.btnSelectThisRecordingFile).performClick();
		send(a, "Listen to me");
		JsonObject voice = server.social.post("Listen to me");
		// Both audioSize and the uploaded file's length equal the 3000 bytes that were written.
		assertEquals(3000, voice.get("audioSize").getAsInt());
		assertEquals(3000, server.store.uploads.get("social/" + voice.get("audioName").getAsString()).length);

		// a picture from the gallery, compressed before it is sent
		a = open();
		a.findViewById(R.id.btnInsertImage).performClick();
		SocialAreaSupport.idle();
		// Clicking the first option in the dialog's grid opens the chooser.
		GridView options = ShadowDialog.getLatestDialog().findViewById(R.id.dialogpal_grid);
		shadowOf(options).performItemClick(0);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Activity choose = Robolectric.buildActivity(SocialImageChooseActivity.class, chooser).setup().get();
		// The chooser asks for a picture with ACTION_PICK.
		Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns the gallery file as the picked picture; the chooser then finishes on its own.
		shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(SocialAreaSupport.galleryPicture())));
		assertTrue(choose.isFinishing());
		send(a, "A picture");
		JsonObject image = server.social.post("A picture");
		// The picture's upload is stored under the name the post gives.
		assertNotNull(server.store.uploads.get("social/" + image.get("imageName").getAsString()));
	}

	private static AddSocialPostActivity open() {
		return Robolectric.buildActivity(AddSocialPostActivity.class).setup().get();
	}

	/** Types the text, sends, and waits for the screen to close. */
	private void send(AddSocialPostActivity a, String text) throws Exception {
		((EditText) a.findViewById(R.id.editPost)).setText(text);
		a.findViewById(R.id.btnSendSocialPost).performClick();
		// Waits until the server holds a post with this text.
		waitFor(() -> server.social.post(text) != null);
		// Then, on each poll, presses the positive button of any dialog that is showing and has
		// one, and runs the looper for 400 ms, until the screen finishes.
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && d.findViewById(android.R.id.button1) != null) {
				d.findViewById(android.R.id.button1).performClick();
			}
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
			return a.isFinishing();
		});
	}
}
