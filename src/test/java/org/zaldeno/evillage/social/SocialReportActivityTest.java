/*
 * Robolectric tests of reporting and of the full-screen avatar viewer, run after
 * ServerStandIn.forApp() and a cleared SocialSession. The first test opens a post's context menu
 * dialog and takes its first item to SocialReportActivity. It checks that sending without a choice
 * only shows a toast, then sends a choice and finds the report in the server's store with the
 * reported helper. It repeats this for the author from her profile menu. The second test opens
 * profile 1 straight from an intent, taps its avatar, and drives the viewer's round frame and
 * zoomable view with main-looper time and a touch.
 */
package org.zaldeno.evillage.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.waitFor;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SocialAreaSupport;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.stubs.server.ServerStandIn;

/**
 * Reporting a post from its menu and a user from her profile; her avatar viewed full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialReportActivityTest {
	/**
	 * Its store.reports list is searched by reported.
	 */
	private ServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.forApp();
		SocialSession.clearSession();
	}

	@Test
	public void reportsAPostAndAUser() throws Exception {
		SocialFacadeActivity a = SocialAreaSupport.signInToSocial("reporter@example.com", "Reporter");
		RecyclerView timeline = a.findViewById(R.id.recycler_view_social);
		waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getItemCount() > 1);
		View post = SocialAreaSupport.postRow(timeline, "Today's word: library");
		post.findViewById(R.id.btnSocialPostContextMenu).performClick();
		SocialAreaSupport.idle();
		GridView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialogpal_grid);
		// The first item of the menu's grid is the report label, so item 0 below starts the report
		// screen.
		assertEquals(a.getString(R.string.report_it), menu.getAdapter().getItem(0));
		shadowOf(menu).performItemClick(0);
		SocialReportActivity report = Robolectric.buildActivity(SocialReportActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Sending with no option chosen keeps the screen open and shows the choose-one toast.
		report.findViewById(R.id.btnReportSocial).performClick();
		assertEquals(report.getString(R.string.choose_one_option), ShadowToast.getTextOfLatestToast());
		((RadioGroup) report.findViewById(R.id.linReportRadioButtonsPlaceholder)).check(3);
		// The radio button with id 3 is checked above; the report sent carries that id as its
		// flagType.
		report.findViewById(R.id.btnReportSocial).performClick();
		// The screen finishes right after a valid send, before the server has the report, hence
		// the wait that follows.
		assertTrue(report.isFinishing());
		// The reported post has id 2 on the server.
		waitFor(() -> reported("socialPostId", "2") != null);
		assertEquals("3", reported("socialPostId", "2").get("flagType"));

		// the author's profile: her avatar full screen, and the report of her
		post.findViewById(R.id.btnImageSocialUserAvatar).performClick();
		// The same post cell, used again after the report screen, opens its author's profile; her
		// report is then matched by socialUserId 2.
		SocialProfileActivity profile = Robolectric.buildActivity(SocialProfileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(() -> profile.findViewById(R.id.linTabsContainer).getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(profile).clickMenuItem(R.id.menuItemReportProfile));
		SocialReportActivity reportUser = Robolectric.buildActivity(SocialReportActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		((RadioGroup) reportUser.findViewById(R.id.linReportRadioButtonsPlaceholder)).check(7);
		// check(7) above picks the button with id 7, sent as flagType "7".
		reportUser.findViewById(R.id.btnReportSocial).performClick();
		waitFor(() -> reported("socialUserId", "2") != null);
		assertEquals("7", reported("socialUserId", "2").get("flagType"));
	}

	@Test
	public void showsAnAvatarFullScreen() throws Exception {
		SocialAreaSupport.signInToSocial("viewer@example.com", "Viewer");
		// Only socialUserId 1 is put in the intent, so the profile opens without going through the
		// timeline.
		android.content.Intent open = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), SocialProfileActivity.class)
				.putExtra("socialUserId", 1L);
		SocialProfileActivity profile = Robolectric.buildActivity(SocialProfileActivity.class, open).setup().get();
		waitFor(() -> profile.findViewById(R.id.linTabsContainer).getVisibility() == View.VISIBLE);
		// The avatar button is taken from inside the profile strip.
		profile.findViewById(R.id.linSocialProfileStrip).findViewById(R.id.btnImageSocialUserAvatar).performClick();
		android.content.Intent view = shadowOf(profile).getNextStartedActivity();
		// The url extra must name the image through its imageName=u1.png parameter.
		assertTrue(view.getStringExtra("url").contains("imageName=u1.png"));
		SocialViewImageActivity image = Robolectric.buildActivity(SocialViewImageActivity.class, view).setup().get();
		// the entry transition shows it in the round frame; a touch swaps in the zoomable view
		ImageView frame = image.findViewById(R.id.zoomageViewDummy);
		ImageView full = image.findViewById(R.id.zoomageView);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame: the views get their size
		waitFor(() -> frame.getVisibility() == View.VISIBLE && frame.getDrawable() != null);
		// A single ACTION_DOWN at (10, 10) triggers the swap; the round frame is hidden at once,
		// before any looper time passes.
		image.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, frame.getVisibility());
		// Another 100 ms lets the zoomable view be laid out and get its drawable.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		waitFor(() -> full.getVisibility() == View.VISIBLE && full.getDrawable() != null);
	}

	private Map<String, String> reported(String field, String value) {
		// The loop holds the list's monitor, so it does not interleave with code that adds reports
		// while holding the same lock.
		synchronized (server.store.reports) {
			for (Map<String, String> r : server.store.reports) {
				// Only report_social requests match, compared on one field as a string; the first
				// match is returned, and null means none yet, which lets waitFor poll.
				if ("report_social".equals(r.get("dispatch")) && value.equals(r.get(field))) {
					return r;
				}
			}
		}
		return null;
	}
}
