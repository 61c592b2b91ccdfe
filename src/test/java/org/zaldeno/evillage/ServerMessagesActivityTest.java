/*
 * Checks that the server-messages screen lists the server's messages, and that a second screen
 * opened while the server fails still shows the welcome message from the earlier load.
 */
package org.zaldeno.evillage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zaldeno.stubs.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerMessagesActivityTest {
    @Test
    public void listsTheServersMessagesAndKeepsThemWhenItFails() throws Exception {
        ServerStandIn server = ServerStandIn.forApp();
        ServerMessagesActivity a = Robolectric.buildActivity(ServerMessagesActivity.class).setup().get();
        HomeTests.waitText(a.getWindow().getDecorView(), "Welcome");
        HomeTests.waitText(a.getWindow().getDecorView(), "New stories are added every week.");

        // From here on the server refuses requests, so "Welcome" on the second screen can only
        // come from what the first load kept.
        server.setFailing(true);
        ServerMessagesActivity b = Robolectric.buildActivity(ServerMessagesActivity.class).setup().get();
        HomeTests.waitText(b.getWindow().getDecorView(), "Welcome");
    }
}
