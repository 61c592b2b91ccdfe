/*
 * Robolectric test of social search, run after ServerStandIn.forApp() and a cleared SocialSession.
 * It opens SocialSearchActivity from the timeline's search menu item and checks that a two-letter
 * query is refused with a toast. It then reads user results on page 1 and post results on page 0
 * through the page helper. Last, it calls the click handler of a hashtag span in a timeline post
 * and builds a search screen from the intent this starts.
 */
package org.zaldeno.evillage.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.waitFor;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SocialAreaSupport;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.stubs.server.ServerStandIn;

/**
 * Searching posts and users, and a tapped hashtag searching its posts.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSearchActivityTest {

	@Before
	public void setUp() throws Exception {
		// The server object is not kept: this test checks only what the screens show.
		ServerStandIn.forApp();
		SocialSession.clearSession();
	}

	@Test
	public void searchesPostsUsersAndATappedHashtag() throws Exception {
		SocialFacadeActivity a = SocialAreaSupport.signInToSocial("seeker@example.com", "Seeker");
		assertEquals(true, shadowOf(a).clickMenuItem(R.id.menuItemSearch));
		SocialSearchActivity search = Robolectric.buildActivity(SocialSearchActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();

		// too short, then posts and users
		EditText field = search.findViewById(R.id.editSearchSocial);
		// "re" has two letters and is refused as too short; "reza" is long enough.
		field.setText("re");
		search.findViewById(R.id.btnSearchSocial).performClick();
		assertEquals(search.getString(R.string.text_too_short), ShadowToast.getTextOfLatestToast());
		field.setText("reza");
		search.findViewById(R.id.btnSearchSocial).performClick();
		// Page 1 lists users; it is null until its fragment has a view, so the null check comes
		// first.
		waitFor(() -> page(search, 1) != null && page(search, 1).getAdapter().getItemCount() == 1);
		assertEquals("Reza", ((TextView) SocialAreaSupport.row(page(search, 1), 0).findViewById(R.id.textUserDisplayName)).getText().toString());
		field.setText("library");
		search.findViewById(R.id.btnSearchSocial).performClick();
		// Page 0 lists posts; one post contains "library".
		waitFor(() -> page(search, 0) != null && page(search, 0).getAdapter().getItemCount() == 1);
		assertEquals("Today's word: library", ((TextView) SocialAreaSupport.row(page(search, 0), 0).findViewById(R.id.textPost)).getText().toString());

		// a hashtag in a post searches for it
		RecyclerView timeline = a.findViewById(R.id.recycler_view_social);
		// The timeline activity is still alive behind the search screen, so its list is used
		// directly.
		TextView text = SocialAreaSupport.postRow(timeline, "Who watched the new clip? #english #movies").findViewById(R.id.textPost);
		Spanned spanned = (Spanned) text.getText();
		int at = text.getText().toString().indexOf("#english");
		// The span's onClick is called directly instead of placing a touch; the span is taken at
		// the first character of "#english".
		spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
		Intent tag = shadowOf(a).getNextStartedActivity();
		// The tag, with its "#", is passed as the search extra.
		assertEquals("#english", tag.getStringExtra("search"));
		SocialSearchActivity tagged = Robolectric.buildActivity(SocialSearchActivity.class, tag).setup().get();
		// The tag's search must find at least two posts.
		waitFor(() -> page(tagged, 0) != null && page(tagged, 0).getAdapter().getItemCount() >= 2);
	}

	/** The list of the search page at that position, or null before it is made. */
	private static RecyclerView page(SocialSearchActivity s, int position) {
		for (androidx.fragment.app.Fragment f : s.getSupportFragmentManager().getFragments()) {
			// Unlike the profile test's helper, this one skips fragments without a view and
			// returns null, so waitFor can poll until the page exists.
			if (f instanceof BaseSocialFragment && f.getArguments().getInt("pager_position", -1) == position && f.getView() != null) {
				return f.getView().findViewById(R.id.recycler_view_social);
			}
		}
		return null;
	}
}
