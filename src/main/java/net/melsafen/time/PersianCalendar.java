package net.melsafen.time;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Persian Solar Hijri Calendar Implementation
 */
public class PersianCalendar extends Calendar {

	/**
	 * Value of the MONTH field indicating the first month of the of the year in
	 * Solar Hijri. This is a synonym for JANUARY.
	 */
	public static final int FARVARDIN = 0;

	/**
	 * Value of the MONTH field indicating the second month of the of the year
	 * in Solar Hijri. This is a synonym for FEBRUARY.
	 */
	public static final int ORDIBEHESHT = 1;

	/**
	 * Value of the MONTH field indicating the third month of the of the year in
	 * Solar Hijri. This is a synonym for MARCH.
	 */
	public static final int KHORDAD = 2;

	/**
	 * Value of the MONTH field indicating the fourth month of the of the year
	 * in Solar Hijri. This is a synonym for APRIL.
	 */

	public static final int TIR = 3;

	/**
	 * Value of the MONTH field indicating the fifth month of the of the year in
	 * Solar Hijri. This is a synonym for MAY.
	 */

	public static final int MORDAD = 4;

	/**
	 * Value of the MONTH field indicating the sixth month of the of the year in
	 * Solar Hijri. This is a synonym for JUNE.
	 */

	public static final int SHAHRIVAR = 5;

	/**
	 * Value of the MONTH field indicating the seventh month of the of the year
	 * in Solar Hijri. This is a synonym for JULY.
	 */

	public static final int MEHR = 6;

	/**
	 * Value of the MONTH field indicating the eighth month of the of the year
	 * in Solar Hijri. This is a synonym for AUGUST.
	 */

	public static final int ABAN = 7;

	/**
	 * Value of the MONTH field indicating the ninth month of the of the year in
	 * Solar Hijri. This is a synonym for SEPTEMBER.
	 */

	public static final int AZAR = 8;

	/**
	 * Value of the MONTH field indicating the tenth month of the of the year in
	 * Solar Hijri. This is a synonym for OCTOBER.
	 */

	public static final int DEY = 9;

	/**
	 * Value of the MONTH field indicating the eleventh month of the of the year
	 * in Solar Hijri. This is a synonym for NOVEMBER.
	 */

	public static final int BAHMAN = 10;

	/**
	 * Value of the MONTH field indicating the twelfth month of the of the year
	 * in Solar Hijri. This is a synonym for DECEMBER.
	 */

	public static final int ESFAND = 11;

	public static final int LEAP_YEARS_RESIDUES[] = { 30, 26, 22, 17, 13, 9, 5, 1 };
	public static final short JALALI_MONTH_NORM_YEAR[] = { 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29 };
	public static final short JALALI_MONTH_LEAP_YEAR[] = { 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 30 };

	/**
	 * Before Hijri
	 */
	static final int BCE = 0;

	/**
	 * Hijri
	 */
	static final int CE = 1;

	public static final long BASETIME = -1539475200000L;

	/**
	 * Constructs a PersianCalendar with the current time in the default time
	 * zone with the default locale.
	 */
	public PersianCalendar() {
		TimeZone.getDefault();
	}

	@Override
	protected void computeFields() {
		long number = time - BASETIME;
		number += getTimeZone().getOffset(time);
		short monthLen[] = getMonthLengths(1300);
		int year = 1300;
		int year_daynum = 1;
		short month = 0;
		int month_day = 1;
		int week_day = 0;
		while (number >= 86400000L) {
			number -= 86400000L;
			month_day++;
			month_day = (short) month_day;
			week_day++;
			year_daynum++;

			if (month_day > monthLen[month]) {
				month++;
				if (month > 11) {
					year++;
					year = (short) year;
					monthLen = getMonthLengths(year);
					month_day = 1;
					year_daynum = 1;
					month = 0;
				} else
					month_day = 1;
			}
		}

		fields[DAY_OF_MONTH] = month_day;
		fields[DAY_OF_YEAR] = year_daynum;
		fields[MONTH] = month;
		fields[YEAR] = year;
		fields[DAY_OF_WEEK] = (((week_day + 1) % 7) + 1);

		fields[HOUR_OF_DAY] = (int) (number / 3600000L);
		number %= 3600000L;
		fields[MINUTE] = (int) (number / 60000L);
		number %= 60000L;
		fields[SECOND] = (int) number / 1000;
		fields[MILLISECOND] = (int) number % 1000;

	}

	@Override
	protected void computeTime() {
		int day = fields[DAY_OF_MONTH];
		int month_number = fields[MONTH];
		int year = fields[YEAR];
		if (day > getMonthLengths(year)[month_number])
			day = getMonthLengths(year)[month_number];

		long number = 0;
		number = (year - 1300) * 86400000L * 365L + BASETIME;

		for (int i = 1300; i < year; i++)
			if (isLeap(i))
				number += 86400000L;
		short monthlens[] = getMonthLengths(year);
		for (int i = 0; i < month_number; i++)
			number += monthlens[i] * 86400000L;

		number += (day - 1) * 86400000L + fields[HOUR_OF_DAY] * 3600000
				+ fields[MINUTE] * 60000 + fields[SECOND]
				* 1000 + fields[MILLISECOND];
		long off = getTimeZone().getOffset(number);
		long shiftedOff = getTimeZone().getOffset(number - off);
		number -= Math.min(shiftedOff, off);
		time = number;
	}


	private short[] getMonthLengths(int year) {
		int yearmod = year % 33;
		for (int i = 0; i < LEAP_YEARS_RESIDUES.length; i++)
			if (yearmod == LEAP_YEARS_RESIDUES[i])
				return JALALI_MONTH_LEAP_YEAR;
		return JALALI_MONTH_NORM_YEAR;
	}

	private int internalGetEra() {
		return isSet(ERA) ? internalGet(ERA) : CE;
	}

	private boolean isLeap(int year) {
		int yearmod = year % 33;
		for (int i = 0; i < LEAP_YEARS_RESIDUES.length; i++)
			if (yearmod == LEAP_YEARS_RESIDUES[i])
				return true;
		return false;
	}

	private void pinDayOfMonth() {
		int year = internalGet(YEAR);
		int monthLen;
		short[] daysInMonth = getMonthLengths(year);
		monthLen = daysInMonth[internalGet(MONTH)];
		int dom = internalGet(DAY_OF_MONTH);
		if (dom > monthLen)
			set(DAY_OF_MONTH, monthLen);
	}

	@Override
	public void roll(int field, boolean increment) {
	};

	@Override
	public void add(int field, int value) {
		if (value == 0)
			return;
		if ((field < 0) || (field >= ZONE_OFFSET))
			throw new IllegalArgumentException();

		complete();

		switch (field) {
		case YEAR:
			int year = internalGet(YEAR);
			if (internalGetEra() == CE) {
				year += value;
				if (year > 0)
					set(YEAR, year);
				else
				// year <= 0
				{
					set(YEAR, 1 - year);
					// if year == 0, you get 1 BCE.
					set(ERA, BCE);
				}
			} else {
				year -= value;

				if (year > 0)
					set(YEAR, year);
				else
				// year <= 0
				{
					set(YEAR, 1 - year);
					// if year == 0, you get 1 CE
					set(ERA, CE);
				}
			}
			pinDayOfMonth();
			break;

		case MONTH:
			year = internalGet(YEAR);

			int month = internalGet(MONTH) + value;
			int yearOffset;

			if (month >= 0) {
				yearOffset = month / 12;
				month %= 12;
			} else {
				// month < 0
				yearOffset = (month + 1) / 12 - 1;
				month = (month % 12);
				if (month < 0)
					month += 12;
			}
			if (yearOffset != 0) {
				if (internalGetEra() == CE) {
					year += yearOffset;
					if (year > 0)
						set(YEAR, year);
					else
					// year <= 0
					{
						set(YEAR, 1 - year);
						// if year == 0, you get 1 BCE
						set(ERA, BCE);
					}
				} else {
					year -= yearOffset;
					if (year > 0)
						set(YEAR, year);
					else
					// year <= 0
					{
						set(YEAR, 1 - year);
						// if year == 0, you get 1 CE
						set(ERA, CE);
					}
				}
			}
			set(MONTH, month);

			// Keep the day of month in the range. We don't want to spill over
			// into the next month; e.g., we don't want jan31 + 1 month to go to
			// mar3.
			pinDayOfMonth();
			break;

		case ERA:
			int era = internalGet(ERA) + value;
			if (era < 0)
				era = 0;
			if (era > 1)
				era = 1;
			set(ERA, era);
			break;
		case DAY_OF_MONTH:
		case DAY_OF_YEAR:
		case DAY_OF_WEEK:
			setTimeInMillis(getTimeInMillis() + 86400000L * value);
			break;

		case HOUR:
		case HOUR_OF_DAY:
			setTimeInMillis(getTimeInMillis() + 3600000L * value);
			break;
		case MINUTE:
			setTimeInMillis(getTimeInMillis() + 60000L * value);
			break;
		case SECOND:
			setTimeInMillis(getTimeInMillis() + 1000L * value);
			break;
		case MILLISECOND:
			setTimeInMillis(getTimeInMillis() + value);
			break;
		default:
			throw new RuntimeException("Unimplemented Operation for PersianCalendar.add(...)");
		}
	}

	@Override
	public int getMaximum(int field) {
		return 0;
	}

	@Override
	public int getMinimum(int field) {
		return 0;
	}

	@Override
	public int getActualMaximum(int field) {
		if (field == DAY_OF_MONTH) {
			int year = get(YEAR);
			int month = get(MONTH);
			short[] daysInMonth = getMonthLengths(year);
			return daysInMonth[month];
		}
		return super.getActualMaximum(field);
	}

	@Override
	public int getGreatestMinimum(int field) {
		return 0;
	}

	@Override
	public int getLeastMaximum(int field) {
		return 0;
	}
}
