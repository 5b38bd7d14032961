/*
 * Static lookup tables and helpers for watch schedules: day numbers paired with two-letter codes,
 * guard types paired with one-letter codes, "H:M" parsing to minutes, and finding the record in
 * force at a given time. Lookups that find no match return a fixed default rather than null.
 */
package smpo.common.primitives;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import smpo.common.enums.GuardType;
import smpo.common.interfaces.IWatchDay;

public class WatchHelper
{
	
	public static final List<Integer> DAYS_NUMBERS = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 10, 11, 12);
	
	public static final Object[] WEEKDAYS = new Object[]
	{
		new Object[] { 2,  "ПН" },
		new Object[] { 3,  "ВТ" },
		new Object[] { 4,  "СР" },
		new Object[] { 5,  "ЧТ" },
		new Object[] { 6,  "ПТ" },
		new Object[] { 7,  "СБ" },
		new Object[] { 1,  "ВС" },
		new Object[] { 10, "ПП" },
		new Object[] { 11, "ПР" },
		new Object[] { 12, "РВ" }
	};

	/**
	 * Unmatched numbers fall back to the code listed for day 2.
	 */
	public static String getDayCode(Integer day)
	{
		for (Object t : WEEKDAYS)
		{
			if (((Object[]) t)[0] == day)
			{
				return (String) ((Object[]) t)[1];
			}
		}
		return "ПН";
	}

	/**
	 * Unknown codes return 2; a null code throws.
	 */
	public static Integer getDayIndex(String code)
	{
		for (Object t : WEEKDAYS)
		{
			if (code.equals(((Object[]) t)[1]))
			{
				return (Integer) ((Object[]) t)[0];
			}
		}
		return 2;
	}

	public static final Object[] TYPES = new Object[]
	{
		new Object[] { GuardType.None,     "N" },
		new Object[] { GuardType.Button,   "T" },
		new Object[] { GuardType.Day,      "D" },
		new Object[] { GuardType.Night,    "O" },
		new Object[] { GuardType.Full,     "B" },
		new Object[] { GuardType.Combined, "K" },
		new Object[] { GuardType.Unused, "U" }
	};

	/**
	 * "08:30" gives 8*60+30 = 510. Parts after the second are ignored; fewer than two parts or a
	 * non-number throws.
	 */
	public static Integer getMinutes(String time)
	{
		List<Integer> list = new ArrayList<>();
		for (String s:time.split(":"))
		{
			list.add(Integer.valueOf(s));
		}
		return list.get(0) * 60 + list.get(1);
	}

	/**
	 * The time of day is formatted in the JVM default zone. The loop keeps the last record
	 * starting at or before it, but the first record is taken even when it starts later. With the
	 * default records, 23:00 gives the 22:00 night and 07:00 the 00:00 night. It returns null when
	 * there are no records.
	 */
	public static WatchRecord check(IWatchDay wd, Date day)
	{
		LocalTime d = LocalTime.parse(new SimpleDateFormat("HH:mm:ss.SSS").format(day));
		WatchRecord t = null;
		for (WatchRecord r: wd.getRecord())
		{
			if ((t != null) && d.isBefore(r.getStartTime()))
			{
				break;
			}
			t = r;
		}

		return t;
	}

	/**
	 * Unknown types fall back to "N", the code of GuardType.None.
	 */
	public static String getCode(GuardType type)
	{
		for (Object t : TYPES)
		{
			if (((Object[]) t)[0] == type)
			{
				return (String) ((Object[]) t)[1];
			}
		}

		return "N";
	}

	public static GuardType getType(String code)
	{
		for (Object t : TYPES)
		{
			if (code.equals(((Object[]) t)[1]))
			{
				return (GuardType) ((Object[]) t)[0];
			}
		}

		return GuardType.None;
	}

}
