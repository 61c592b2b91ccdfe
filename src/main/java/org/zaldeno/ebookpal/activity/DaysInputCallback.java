/*
 * Keeps the server code from the first prompt, and when reject receives the day text it starts a
 * CatalogDaysWriter on a new thread, so parsing, the canFreeze check and the saves run off the
 * caller's thread.
 */
package org.zaldeno.ebookpal.activity;

import org.zaldeno.utils.Placeholder;

class DaysInputCallback extends Placeholder {
    final String serverCode;

    DaysInputCallback(ServerCodeCallback owner, String s) {
        this.serverCode = s;
    }

    @Override
    public void reject(String s) {
        (new Thread(
                new CatalogDaysWriter(this, s))).start();
    }
}
