package net.melsafen.time;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersianCalendarTest {

    @Test
    public void convertsGregorianDatesToSolarHijri() {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Nowruz 1400 fell on 21 March 2021; 1399 was a leap year, so its Esfand had 30 days.
        calendar.setTimeInMillis(1616328000000L); // 2021-03-21 12:00 UTC
        assertEquals(1400, calendar.get(Calendar.YEAR));
        assertEquals(PersianCalendar.FARVARDIN, calendar.get(Calendar.MONTH));
        assertEquals(1, calendar.get(Calendar.DAY_OF_MONTH));
        calendar.setTimeInMillis(1616241600000L); // 2021-03-20 12:00 UTC
        assertEquals(1399, calendar.get(Calendar.YEAR));
        assertEquals(11, calendar.get(Calendar.MONTH));
        assertEquals(30, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
