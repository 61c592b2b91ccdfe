/*
 * Robolectric tests that drive the social timeline against the server prepared by
 * ServerStandIn.forApp(). setUp builds that server and clears SocialSession, so a user signed in
 * by an earlier test cannot skip the Google sign-in strip. The first test signs in through
 * SocialAreaSupport and waits for the first page. It then scrolls to load the next page, likes a
 * post, and rebuilds the activity to read the count back from the server. The second test makes
 * the server fail to reach the retry view, recovers, then expires the session on the server so
 * that the next load signs the user out.
 */
package org.zaldeno.evillage.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zaldeno.utils.DictTests.waitFor;

import android.view.View;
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
 * Signing in to the social network with Google, the timeline's pages, and liking a post.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialFacadeActivityTest {
	/**
	 * Tests read what this server received (social.received) and change how it behaves
	 * (setFailing, expireSessions).
	 */
	private ServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.forApp();
		SocialSession.clearSession();
	}

	@Test
	public void signsInPagesTheTimelineAndLikesAPost() throws Exception {
		// After sign-in the Google strip must be gone and the title must show the display name
		// passed here.
		SocialFacadeActivity a = SocialAreaSupport.signInToSocial("learner@example.com", "New Learner");
		assertEquals(View.GONE, a.findViewById(R.id.linSigninWithGoogle).getVisibility());
		assertEquals("New Learner", ((TextView) a.findViewById(R.id.textSocialActivityTitle)).getText().toString());

		// the first page: follow suggestions, then the five newest posts; the next page when scrolled to its end
		RecyclerView list = a.findViewById(R.id.recycler_view_social);
		// waitFor polls because the load is asynchronous; 6 is the suggestions row plus five
		// posts.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
		// Row 0 (suggestions) and row 1 (the first post) must have different view types, which
		// tells the two kinds of row apart without reading their text.
		assertTrue(list.getAdapter().getItemViewType(0) != list.getAdapter().getItemViewType(1));
		// Bringing row 5, the last of the six, into view is what loads the next page, so the count
		// then grows past 6.
		SocialAreaSupport.row(list, 5);
		waitFor(() -> list.getAdapter().getItemCount() > 6);

		// a like shows at once and the server keeps it
		View cell = SocialAreaSupport.postRow(list, "Practice makes perfect");
		TextView likes = cell.findViewById(R.id.textLikesCount);
		// The post starts at 4 likes; the click raises it to 5 before the server answers, so the
		// check right after the click needs no wait.
		assertEquals("4", likes.getText().toString());
		cell.findViewById(R.id.linLikePost).performClick();
		assertEquals("5", likes.getText().toString());
		// Only the request's arrival is awaited: any received request whose dispatch parameter is
		// like_or_unlike.
		waitFor(() -> server.social.received.stream().anyMatch(p -> "like_or_unlike".equals(p.get("dispatch"))));

		// the timeline opened again shows the server's count
		SocialFacadeActivity again = Robolectric.buildActivity(SocialFacadeActivity.class).setup().get();
		RecyclerView list2 = again.findViewById(R.id.recycler_view_social);
		waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getItemCount() == 6);
		// A fresh activity loads again from the server, so 5 here means the server kept the like,
		// not just the first activity's adapter.
		assertEquals("5", ((TextView) SocialAreaSupport.postRow(list2, "Practice makes perfect").findViewById(R.id.textLikesCount)).getText().toString());
	}

	@Test
	public void aFailedLoadOffersRetryAndAnExpiredSessionSignsOut() throws Exception {
		// Sign-in comes before failing is switched on, so the session exists and only the timeline
		// load fails.
		SocialAreaSupport.signInToSocial("unlucky@example.com", "Unlucky");
		server.setFailing(true);
		SocialFacadeActivity a = Robolectric.buildActivity(SocialFacadeActivity.class).setup().get();
		// The retry view is looked up inside the view pager, on the timeline page.
		View retry = a.findViewById(R.id.viewPager).findViewById(R.id.linRetry);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.social_errors_general), ((TextView) retry.findViewById(R.id.textRetry)).getText().toString());
		server.setFailing(false);
		// With failing off, retry must reload the same activity's list up to the usual six rows.
		retry.performClick();
		RecyclerView list = a.findViewById(R.id.recycler_view_social);
		waitFor(() -> list.getAdapter().getItemCount() == 6);

		// the server ends the session: the next load signs the user out
		server.social.expireSessions("unlucky@example.com");
		// Only a new load sees the expired session: the sign-in strip comes back, and
		// SocialSession no longer has a current user.
		SocialFacadeActivity again = Robolectric.buildActivity(SocialFacadeActivity.class).setup().get();
		waitFor(() -> again.findViewById(R.id.linSigninWithGoogle).getVisibility() == View.VISIBLE);
		assertEquals(null, SocialSession.getCurrentUser());
	}
}
