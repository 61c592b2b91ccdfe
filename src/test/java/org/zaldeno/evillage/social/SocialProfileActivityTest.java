/*
 * Robolectric tests of the profile screen, run after ServerStandIn.forApp() and a cleared
 * SocialSession. The first test opens another user's profile from a post's avatar and checks her
 * name and bio. It reads her posts, following and followers pages through the page helper, then
 * follows and unfollows her while polling the server's follow relation. The second test opens the
 * user's own profile from the title strip, changes the display name, and picks a gallery picture
 * through the avatar dialog and SocialImageChooseActivity. It saves and checks the server, the
 * upload store and the local session. It then picks again, discards that pick with delete, and
 * saves to show that the stored photo name is unchanged.
 */
package org.zaldeno.evillage.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SocialAreaSupport;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.stubs.server.ServerStandIn;

/**
 * A profile opened from a post: its posts, following and followers tabs, following and unfollowing;
 * and editing one's own name and avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialProfileActivityTest {
	/**
	 * Read by the tests for follow relations, user fields and uploaded files.
	 */
	private ServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.forApp();
		SocialSession.clearSession();
	}

	@Test
	public void showsTabsFollowsAndUnfollows() throws Exception {
		SocialFacadeActivity a = SocialAreaSupport.signInToSocial("fan@example.com", "Fan");
		RecyclerView timeline = a.findViewById(R.id.recycler_view_social);
		// More than one row means at least one post has loaded after the suggestions row, which is
		// all this test needs.
		waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getItemCount() > 1);
		SocialAreaSupport.postRow(timeline, "Practice makes perfect").findViewById(R.id.btnImageSocialUserAvatar).performClick();
		// The avatar click records an intent; building the activity from it opens the author's
		// profile.
		SocialProfileActivity p = Robolectric.buildActivity(SocialProfileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The tab container becomes visible once the profile has loaded, so it serves as the ready
		// signal.
		waitFor(() -> p.findViewById(R.id.linTabsContainer).getVisibility() == View.VISIBLE);
		assertEquals("Sara", ((TextView) p.findViewById(R.id.textSocialUserDisplayName)).getText().toString());
		assertEquals("Learning English with movies", ((TextView) p.findViewById(R.id.textSocialUserBio)).getText().toString());

		// her posts, then whom she follows (nobody) and her followers
		waitFor(() -> page(p, 0).getAdapter().getItemCount() == 3);
		// The following counter switches the pager to page 1; the followers counter then brings
		// page 2 into use.
		p.findViewById(R.id.linSocialUserFollowing).performClick();
		assertEquals(1, ((ViewPager) p.findViewById(R.id.viewPager)).getCurrentItem());
		p.findViewById(R.id.linSocialUserFollowers).performClick();
		// Page 2 (followers) must hold two users; page 1 (following) is checked only after that
		// and must be empty.
		waitFor(() -> page(p, 2).getAdapter().getItemCount() == 2);
		assertEquals(0, page(p, 1).getAdapter().getItemCount());
		assertEquals("Reza", ((TextView) SocialAreaSupport.row(page(p, 2), 0).findViewById(R.id.textUserDisplayName)).getText().toString());

		// follow, then unfollow
		View toggle = p.findViewById(R.id.toggleFollowStatus);
		// The follow toggle shows on someone else's profile; on one's own profile it is gone, as
		// the next test checks.
		assertEquals(View.VISIBLE, toggle.getVisibility());
		// Each click flips the state; the waits poll the server for the relation from fan to sara
		// in that direction.
		toggle.performClick();
		waitFor(() -> server.social.follows("fan@example.com", "sara@example.com"));
		toggle.performClick();
		waitFor(() -> !server.social.follows("fan@example.com", "sara@example.com"));
	}

	@Test
	public void editsOwnNameAndAvatar() throws Exception {
		SocialFacadeActivity a = SocialAreaSupport.signInToSocial("editor@example.com", "Editor");
		// The title's account strip opens the signed-in user's own profile.
		a.findViewById(R.id.linSocialTitleAccountStrip).performClick();
		SocialProfileActivity own = Robolectric.buildActivity(SocialProfileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(() -> own.findViewById(R.id.linTabsContainer).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, own.findViewById(R.id.toggleFollowStatus).getVisibility());
		// The assertion needs the edit item to be in the menu and handled; its click records the
		// intent for the edit screen.
		assertTrue(shadowOf(own).clickMenuItem(R.id.menuItemEditProfile));

		EditSocialProfileActivity edit = Robolectric.buildActivity(EditSocialProfileActivity.class, shadowOf(own).getNextStartedActivity()).setup().get();
		// The scroll view becomes visible once the form is filled, so the name field then holds
		// the current name.
		waitFor(() -> edit.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
		assertEquals("Editor", ((EditText) edit.findViewById(R.id.editDisplayName)).getText().toString());
		((EditText) edit.findViewById(R.id.editDisplayName)).setText("Eddie");

		// a new avatar from the gallery
		edit.findViewById(R.id.btnChangeAvatar).performClick();
		// idle runs pending main-thread work so the options dialog exists before it is looked up.
		SocialAreaSupport.idle();
		GridView options = ShadowDialog.getLatestDialog().findViewById(R.id.dialogpal_grid);
		// Option 0 of the grid starts SocialImageChooseActivity, which in turn starts an activity
		// for a result to pick a picture.
		shadowOf(options).performItemClick(0);
		Activity choose = Robolectric.buildActivity(SocialImageChooseActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
		// The picture comes back as a file Uri in the result's data.
		shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(SocialAreaSupport.galleryPicture())));

		assertTrue(shadowOf(edit).clickMenuItem(R.id.menuItemSave));
		// The server checks below run only after the edit screen has finished.
		waitFor(edit::isFinishing);
		assertEquals("Eddie", server.social.user("editor@example.com").get("displayName").getAsString());
		// The avatar must be in the upload store under "social/" plus the photo name the server
		// recorded for the user.
		assertNotNull(server.store.uploads.get("social/" + server.social.user("editor@example.com").get("photoName").getAsString()));
		// The local session must carry the new name too, not just the server.
		assertEquals("Eddie", SocialSession.getCurrentUser().getDisplayName());

		// a new pick discarded with delete keeps the saved avatar
		JsonElement photo = server.social.user("editor@example.com").get("photoName");
		// The photo name saved by the first edit is kept to compare after the second edit, which
		// opens from the same own profile.
		assertTrue(shadowOf(own).clickMenuItem(R.id.menuItemEditProfile));
		EditSocialProfileActivity again = Robolectric.buildActivity(EditSocialProfileActivity.class, shadowOf(own).getNextStartedActivity()).setup().get();
		waitFor(() -> again.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.btnChangeAvatar).performClick();
		SocialAreaSupport.idle();
		shadowOf((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogpal_grid)).performItemClick(0);
		Activity chooseAgain = Robolectric.buildActivity(SocialImageChooseActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
		shadowOf(chooseAgain).receiveResult(shadowOf(chooseAgain).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(SocialAreaSupport.galleryPicture())));
		// After a pick, the avatar dialog is opened again; option 2 is delete, and button1 is the
		// positive button of the dialog that follows.
		again.findViewById(R.id.btnChangeAvatar).performClick();
		SocialAreaSupport.idle();
		shadowOf((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogpal_grid)).performItemClick(2);
		SocialAreaSupport.idle();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		SocialAreaSupport.idle();
		assertTrue(shadowOf(again).clickMenuItem(R.id.menuItemSave));
		waitFor(again::isFinishing);
		// The JsonElements are compared with equals: the photo name must still be the one from the
		// first edit.
		assertEquals(photo, server.social.user("editor@example.com").get("photoName"));
	}

	/** The list of the profile's page at that position. */
	private static RecyclerView page(SocialProfileActivity p, int position) {
		for (androidx.fragment.app.Fragment f : p.getSupportFragmentManager().getFragments()) {
			// Pages are found by their pager_position argument, not by their order in the fragment
			// manager; the default of -1 keeps fragments without that argument from matching any
			// page.
			if (f instanceof BaseSocialFragment && f.getArguments().getInt("pager_position", -1) == position) {
				return f.getView().findViewById(R.id.recycler_view_social);
			}
		}
		// An AssertionError makes a missing page a test failure instead of a null dereference.
		throw new AssertionError("no page " + position);
	}
}
