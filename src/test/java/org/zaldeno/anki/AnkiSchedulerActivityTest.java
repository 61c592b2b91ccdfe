/*
 * Creates a weekly reminder through the scheduler screen, then checks the alarm that Robolectric
 * recorded and what the receiver posts when that alarm's intent arrives. Only cards already due
 * are counted in the notification, and tapping it opens the Leitner home set to review all boxes.
 * Deleting the reminder cancels the alarm, and delivering the old intent afterwards posts nothing.
 */
package org.zaldeno.anki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.anki.AnkiTests.*;
import static org.zaldeno.utils.DictTests.idle;
import static org.zaldeno.utils.DictTests.waitFor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.receiver.GeneralReceiver;

@RunWith(RobolectricTestRunner.class)
public class AnkiSchedulerActivityTest {
    @Test
    public void reminderSetsWeeklyAlarmThatPostsDueCardsNotification() throws Exception {
        // Two cards are due now and one in three days, so the notification should count 2.
        card("due1", AnkiCardBox.DEFAULT_BOX.getTitle(), 0, 0);
        card("due2", AnkiCardBox.DEFAULT_BOX.getTitle(), 2, -DAY);
        card("notYet", AnkiCardBox.DEFAULT_BOX.getTitle(), 2, 3 * DAY);
        AnkiSchedulerActivity a = Robolectric.buildActivity(AnkiSchedulerActivity.class).setup().get();
        a.findViewById(R.id.btnAddSchedulerCenter).performClick();
        a.findViewById(R.id.btnChooseTimeForAnkiNotif).performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog();
        // The picked 7:30 and the weekday chosen next are what the alarm's first trigger is
        // checked against below.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) a.findViewById(R.id.spinnerTimes)).setSelection(3); // Monday
        a.findViewById(R.id.btnSaveAnkiNotif).performClick();
        idle();
        GridView grid = a.findViewById(R.id.dialogpal_grid);
        // The saved reminder shows as the single item in the grid.
        assertEquals(1, grid.getAdapter().getCount());

        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        // The alarm repeats every 7 days, and its first trigger is a future Monday at 7:30.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        // Hour and minute are compared as minutes since midnight: 7 * 60 + 30 = 450.
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // the alarm goes off: GeneralReceiver posts "2 cards due"
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        UserPrefs.setPref("PREFS_INITIAL_SYNC_DONE", "true");
        new GeneralReceiver().onReceive(a, fired);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may appear only after background work, so the test polls for id 144
        // before reading it.
        waitFor(() -> shadowOf(nm).getNotification(144) != null);
        Notification n = shadowOf(nm).getNotification(144);
        assertEquals("2 " + a.getString(R.string._leitner_cards_are_available_ro_study), shadowOf(n).getContentText().toString());
        // its tap opens the Leitner home, which starts the review of all boxes
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AnkiFacadeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("autoStartReviewForAll", false));

        // deleting the reminder cancels its alarm; a late alarm of a deleted item shows nothing
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.btnDeleteAnkiScheduleItem).performClick();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        nm.cancelAll();
        UserPrefs.setPref("PREFS_LAST_ANKI_NOTIF", null);
        new GeneralReceiver().onReceive(a, fired);
        // With all notifications cancelled and the last-notification preference cleared, any post
        // from the late intent would show under id 144; the short sleep and idle() give such work
        // time to run before the check that none appeared.
        Thread.sleep(200);
        idle();
        assertEquals(null, shadowOf(nm).getNotification(144));
    }
}
