/*
 * Back-fills streak records for a number of past days, given as text, when SyncClient.canFreeze
 * accepts that count together with the server code held by the owning DaysInputCallback.
 */
package org.zaldeno.ebookpal.activity;

import java.util.Calendar;

import org.zaldeno.ebookpal.dal.catalog.StreakStore;
import org.zaldeno.hermes.json.model.SyncClient;

/**
 * Runs on the thread started by DaysInputCallback.reject and keeps the callback only to read its
 * serverCode.
 */
class CatalogDaysWriter implements Runnable {
    final DaysInputCallback owner;
    final String input;

    CatalogDaysWriter(DaysInputCallback owner, String s) {
        this.owner = owner;
        this.input = s;
    }

    @Override
    public void run() {
        Integer days;
        try {
            // Non-numeric text such as "abc" prints a stack trace and returns without checking or
            // saving anything.
            days = Integer.valueOf(input);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        if (SyncClient.canFreeze(owner.serverCode, days.intValue())) {
            Calendar cal = Calendar.getInstance();
            // Steps back the given number of days from now, keeping the current time of day. With
            // 3 on day D the loop saves D-3, D-2 and D-1, so today itself is never saved; zero or
            // a negative count saves nothing.
            cal.add(Calendar.DAY_OF_YEAR, -days.intValue());
            for (int i = 0; i < days.intValue(); ++i) {
                StreakStore.saveStreak(Long.valueOf(cal.getTimeInMillis()), false);
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }
}
