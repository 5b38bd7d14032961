/*
 * Maps time zones onto a fixed table of offsets and finds a zone for a place through a geocoder.
 * normalize is the shared step: it turns any zone into the table ID with the same current offset.
 * Both getTimeZone lookups pass their result through it.
 */
package smpo.common.primitives;

import java.time.ZoneOffset;
import java.util.TimeZone;

import smpo.common.google.geocoder.GeocoderRequest;
import smpo.common.google.geocoder.GeocoderResult;
import smpo.common.google.geocoder.GeocoderService;
import smpo.common.toolbox.AtomTime;

public class Tz {

	/**
	 * Rows are {zone ID, display label, offset in milliseconds}, in ascending offset order. The
	 * Etc/GMT IDs carry the inverted sign, so Etc/GMT-3 is three hours ahead, matching 10800000.
	 */
	private static final Object[][] TIMEZONES = {
			{ "Etc/GMT+12", "-12:00 GMT+12", -43200000 }, { "Etc/GMT+11", "-11:00 Самоа", -39600000 },
			{ "Etc/GMT+10", "-10:00 Таити", -36000000 }, { "Pacific/Marquesas", "-09:30 Маркизы", -34200000 },
			{ "Etc/GMT+9", "-09:00 Алеуты", -32400000 }, { "Etc/GMT+8", "-08:00 Ситка", -28800000 },
			{ "Etc/GMT+7", "-07:00 Лос Анджелес", -25200000 }, { "Etc/GMT+6", "-06:00 Коста Рика", -21600000 },
			{ "Etc/GMT+5", "-05:00 Чикаго", -18000000 }, { "America/Caracas", "-04:30 Каракас", -16200000 },
			{ "Etc/GMT+4", "-04:00 Детройт", -14400000 }, { "Etc/GMT+3", "-03:00 Буэнос Айрес", -10800000 },
			{ "Canada/Newfoundland", "-02:30 Ньюфаундленд", -9000000 }, { "Etc/GMT+2", "-02:00 Микелон", -7200000 },
			{ "Etc/GMT+1", "-01:00 Кэйп Верде", -3600000 }, { "Etc/GMT-0", "+00:00 Гринвич", 0 },
			{ "Etc/GMT-1", "+01:00 Лондон", 3600000 }, { "Etc/GMT-2", "+02:00 Калининград", 7200000 },
			{ "Etc/GMT-3", "+03:00 Москва", 10800000 }, { "Etc/GMT-4", "+04:00 Самара", 14400000 },
			{ "Asia/Tehran", "+04:30 Тегеран", 16200000 }, { "Etc/GMT-5", "+05:00 Екатеринбург", 18000000 },
			{ "Asia/Calcutta", "+05:30 Калькутта", 19800000 }, { "Asia/Kathmandu", "+05:45 Катманду", 20700000 },
			{ "Etc/GMT-6", "+06:00 Новосибирск", 21600000 }, { "Asia/Rangoon", "+06:30 Рангун", 23400000 },
			{ "Etc/GMT-7", "+07:00 Красноярск", 25200000 }, { "Etc/GMT-8", "+08:00 Чита", 28800000 },
			{ "Asia/Pyongyang", "+08:30 Пхеньян", 30600000 }, { "Australia/Eucla", "+08:45 Юкла", 31500000 },
			{ "Etc/GMT-9", "+09:00 Якутск", 32400000 }, { "Australia/Adelaide", "+09:30 Аделаида", 34200000 },
			{ "Etc/GMT-10", "+10:00 Владивосток", 36000000 }, { "Australia/Lord_Howe", "+10:30 Лорд Хо", 37800000 },
			{ "Etc/GMT-11", "+11:00 Среднеколымск", 39600000 }, { "Pacific/Norfolk", "+11:30 Норфолк", 41400000 },
			{ "Etc/GMT-12", "+12:00 Камчатка", 43200000 }, { "Pacific/Chatham", "+12:30 Шатам", 45900000 },
			{ "Etc/GMT-13", "+13:00 Тонгатапу", 46800000 }, { "Etc/GMT-14", "+14:00 Кирити Мати", 50400000 } };

	public static Object[][] list() {
		// Returns the table array itself.
		return TIMEZONES;
	}

	/**
	 * Compares the zone's offset at AtomTime.currentTime with each row and returns the first
	 * match, so a daylight-saving zone maps by its offset at the moment of the call. Example:
	 * "GMT+03:00" has offset 10800000 and yields "Etc/GMT-3". An ID that TimeZone does not know
	 * resolves to GMT and yields "Etc/GMT-0". A null tz uses the default zone. If no row matches
	 * or an exception occurs, the input is returned unchanged.
	 */
	public static String normalize(String tz) {
		try {
			TimeZone t = TimeZone.getDefault();
			if (tz != null) {
				t = TimeZone.getTimeZone(tz);
			}

			for (Object[] o : TIMEZONES) {
				if (t.getOffset(AtomTime.currentTime().getTime()) == (Integer) o[2]) {
					return (String) o[0];
				}
			}
		} catch (Exception e) {
		}

		return tz;
	}

	public static String getDefaultID() {
		return normalize(TimeZone.getDefault().getID());
	}

	public static String getTimeZone(Location loc) throws Exception {
		try {
			GeocoderResult cr = new GeocoderService(new GeocoderRequest().location(loc)).request();

			// Drops the first three characters of the geocoder's zone string and parses the rest
			// with ZoneOffset.of, so the rest must be an offset such as +05:00. The result becomes
			// a fixed-offset TimeZone.
			ZoneOffset zo = ZoneOffset.of(cr.getTimeZone().substring(3));
			TimeZone tz = TimeZone.getTimeZone(zo.normalized());

			return normalize(tz.getID());
		} catch (Exception ex) {

		}
		// Any failure, from the request through parsing, yields an empty string rather than an
		// exception.
		return "";
	}

	public static String getTimeZone(String address) throws Exception {
		try {
			GeocoderResult cr = new GeocoderService(new GeocoderRequest().address(address)).request();

			// Same conversion as the Location overload, starting from an address.
			ZoneOffset zo = ZoneOffset.of(cr.getTimeZone().substring(3));
			TimeZone tz = TimeZone.getTimeZone(zo.normalized());

			return normalize(tz.getID());
		} catch (Exception ex) {

		}
		return "";
	}
}
