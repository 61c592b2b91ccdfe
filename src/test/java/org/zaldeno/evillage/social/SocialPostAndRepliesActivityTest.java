/*
 * Robolectric test of replying to a post and of opening that post with its replies, run after
 * ServerStandIn.forApp() and a cleared SocialSession. From the signed-in timeline, the comments
 * link of the "Good morning" post starts AddSocialPostActivity as a reply. The sent reply is then
 * checked on the server, including the id of the post it answers. Tapping the same post's row
 * starts SocialPostAndRepliesActivity, whose list must hold the post followed by the reply.
 */
package org.zaldeno.evillage.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SocialAreaSupport;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.stubs.server.ServerStandIn;

/**
 * Replying to a post from the timeline, and the post opened with its replies.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialPostAndRepliesActivityTest {
	private ServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.forApp();
		SocialSession.clearSession();
	}

	@Test
	public void repliesToAPostAndOpensItWithItsReplies() throws Exception {
		SocialFacadeActivity a = SocialAreaSupport.signInToSocial("replier@example.com", "Replier");
		RecyclerView timeline = a.findViewById(R.id.recycler_view_social);
		waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getItemCount() == 6);
		View cell = SocialAreaSupport.postRow(timeline, "Good morning");

		cell.findViewById(R.id.linViewPostComments).performClick();
		// Robolectric does not start the next activity by itself: the intent the click recorded is
		// taken from the shadow and used to build the reply screen.
		AddSocialPostActivity reply = Robolectric.buildActivity(AddSocialPostActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The visible in-reply-to label shows that the intent carried the post being answered.
		assertEquals(View.VISIBLE, reply.findViewById(R.id.textInReplyTo).getVisibility());
		((EditText) reply.findViewById(R.id.editPost)).setText("Good morning to you too");
		reply.findViewById(R.id.btnSendSocialPost).performClick();
		// Sending is asynchronous; server.social.post finds a post by its text and is null until
		// it arrives.
		waitFor(() -> server.social.post("Good morning to you too") != null);
		// The reply must point at post 6, the id the server holds for the "Good morning" post.
		assertEquals(6, server.social.post("Good morning to you too").get("commentedOnSocialPostId").getAsLong());

		// The cell kept from before the reply screen is tapped again, this time on its root, to
		// open the post itself.
		cell.findViewById(R.id.linRootForSocialPost).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		SocialPostAndRepliesActivity post = Robolectric.buildActivity(SocialPostAndRepliesActivity.class, open).setup().get();
		RecyclerView list = post.findViewById(R.id.recycler_view_social);
		// Two rows: the post at position 0 and its single reply at position 1.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
		assertEquals("Good morning", ((TextView) SocialAreaSupport.row(list, 0).findViewById(R.id.textPost)).getText().toString());
		assertEquals("Good morning to you too", ((TextView) SocialAreaSupport.row(list, 1).findViewById(R.id.textPost)).getText().toString());
	}
}
