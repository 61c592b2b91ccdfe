package org.zaldeno.evillage.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;

/**
 * Chat, as far as its own switches let it run: ChatSyncManager.isEnabled() is false and the list's
 * hasConversationAccess() is false, so a conversation asked for from a reader ends at the gate:
 * the list shows the purchase-required notice and hands over to the Google account screen, which
 * asks for sign-in and a subscription. No conversation is made or synced.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {

	@Test
	public void aConversationFromAReaderStopsAtTheGate() throws Exception {
		ServerStandIn server = ServerStandIn.forApp();
		SyncClient.ConfigHolder.refreshConfig(true, false);
		SubTranscript sub = new SubTranscript();
		sub.setId(10101L);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationListActivity.class)
				.putExtra("subTranscript", sub).putExtra("transcriptId", 101L);
		ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, intent).setup().get();

		assertEquals(View.VISIBLE, list.findViewById(R.id.btnActivateApp).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.sign_in_button).getVisibility());
		assertEquals(list.getString(R.string.sku_ask_question_purchase_required),
				((TextView) list.findViewById(R.id.textExtraNotiBeforeSigningIn)).getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.linListAndContent).getVisibility());
		assertTrue(list.isFinishing());
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(GoogleAccountActivity.class.getName(), next.getComponent().getClassName());

		GoogleAccountActivity account = Robolectric.buildActivity(GoogleAccountActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, account.findViewById(R.id.sign_in_button).getVisibility());
		assertTrue(((TextView) account.findViewById(R.id.textExtraNotiBeforeSigningIn)).getText().toString()
				.contains(account.getString(R.string.purchase_ask_subscription)));
		assertEquals(0, ChatSyncManager.getInstance().getConversations(new Integer[]{0, 3, -1}, false).size());
		assertTrue(server.store.requests.stream().noneMatch(r -> r.toLowerCase().contains("chat") || r.toLowerCase().contains("conversation")));
	}
}
