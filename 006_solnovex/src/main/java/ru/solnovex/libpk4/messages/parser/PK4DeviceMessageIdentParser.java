/*
 * Provides the shared token extraction that the concrete parsers chain together. Each helper takes
 * the unparsed tail, consumes one field from its front and returns the value together with the
 * remaining text. Parsers pass each returned tail to the next call in a fixed order, then read
 * what is left as a date. Field prefixes come in Cyrillic and Latin spellings, both abbreviated
 * and full, and each is matched case-sensitively at the very start of the tail. The class holds no
 * per-instance state; its date formats and prefix arrays are static and shared.
 */
package ru.solnovex.libpk4.messages.parser;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;

public abstract class PK4DeviceMessageIdentParser
{
	/**
	 * This is the primary timestamp layout, with the date and time separated by a comma, and
	 * extractDate tries it first.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
	/**
	 * This fallback layout has a literal d before the date and a literal t before the time.
	 */
	public static final SimpleDateFormat DATE_FORMAT_ALT = new SimpleDateFormat("'d'yyyy/MM/dd't'HH:mm:ss");

	/**
	 * Prefixes are tried in array order, and the first match wins. The abbreviations have no
	 * trailing space, so the number must follow them directly, as in "ШЛ5". The full words end in
	 * a space before the number.
	 */
	public static final String[] TAIL = new String[] {   "\u0428\u041B",   // ШЛ
		"SHL",  // SHL
		"\u0448\u043B\u0435\u0439\u0444 ",  // шлейф
		"shleif "
	};
	public static final String[] ZONE = new String[] {   "\u0417\u041D",  // ЗН
		"ZN",  // ZN
		"\u0437\u043E\u043D\u0430 ",  // зона
		"zona "
	};
	public static final String[] AREA = new String[] {   "\u0420\u0417\u0414",   // РЗД
		"RZD",  // RZD
		"\u0440\u0430\u0437\u0434\u0435\u043B ",  // раздел
		"razdel "
	};
	public static final String[] USER =	new String[] {  "\u041F\u041B\u0417",  // ПЛЗ
		"PLZ",  // PLZ
		"\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044C ",  // пользователь
		"pol'zovatel' "
	};
	public static final String[] EXT =	new String[] {   "\u0420\u0428",  // РШ
		"RSH",  // RSH
		"\u0440\u0430\u0441\u0448\u0438\u0440\u0438\u0442\u0435\u043B\u044C ",  // расширитель
		"rashiritel' "
	};
	public static final String[] UST =	new String[] {   "\u0423\u0421\u0422",  // УСТ
		"UST",  // UST
		"\u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u043E ",  // устройство
		"ustroystvo "
	};
	public static final String[] VU =	new String[] {   "\u0412\u0423",  // ВУ
		"VU",  // VU
		"\u0432\u044B\u0445\u043E\u0434 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0430 ",  // выход устройства
		"vixod ystroistva "
	};


	/**
	 * Checks the TAIL prefixes first and falls back to the ZONE prefixes, so either kind is
	 * reported as a zone. It returns null when neither matches with digits, unless required is
	 * true, in which case it throws.
	 */
	public static TailIntResult extractZone(String tail, boolean required) throws PK4DeviceMessageException
	{
		TailIntResult r = extractIntParam(TAIL, tail);
		if( null == r )
		{
			r = extractIntParam(ZONE, tail);
			if (null == r) {
				if (required)
					throw new PK4DeviceMessageException("zone required: " + tail);
			}
		}

		return r;
	}
	/**
	 * With required true, a missing area or an area with no number becomes area 1 and the tail is
	 * returned unchanged, so callers never get null. With required false, null means there is no
	 * area.
	 */
	public static TailIntResult extractArea(String tail, boolean required) throws PK4DeviceMessageException
	{
		TailIntResult r = extractIntParam(AREA, tail);
		if( null == r && required) {
			return new TailIntResult(tail,(long)1);
		}
		return r;
	}
	public static TailIntResult extractUst(String tail) throws PK4DeviceMessageException
	{
		return extractIntParam(UST, tail);
	}
	public static TailIntResult extractVu(String tail) throws PK4DeviceMessageException
	{
		return extractIntParam(VU, tail);
	}
	public static TailIntResult extractExt(String tail) throws PK4DeviceMessageException
	{
		return extractIntParam(EXT, tail);
	}
	/**
	 * Throws only when required is true and no user prefix followed by a number is found.
	 */
	public static TailIntResult extractUser(String tail, boolean required) throws PK4DeviceMessageException
	{
		TailIntResult r = extractIntParam(USER, tail);
		if( null == r && required) {
			throw new PK4DeviceMessageException("user required: " + tail);
		}
		return r;
	}
	abstract public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException;

	/**
	 * Returns the text between the matched prefix and the next space as the value, and the text
	 * after that space as the new tail. For example, "RZD3 RSH2" with the AREA prefixes gives the
	 * value "3" and the tail "RSH2". If no space is left, the whole remainder is the value and the
	 * tail becomes empty. Null means no prefix matched.
	 */
	public static TailResult extractParam(String[] arr, String tail)
	{
		for(String t : arr)
		{
			if( tail.startsWith(t) )
			{
				tail = tail.substring(t.length());
				int pos = tail.indexOf(" ");
				String val = "";
				if(pos<0)
				{
					val = tail;
					tail = "";
				}
				else
				{
					val = tail.substring(0,pos).trim();
					tail = tail.substring(pos+1);
				}
				return new TailResult(tail, val);
			}
		}
		return null;
	}

	/**
	 * Keeps only the leading digits of the value, so "12a" gives 12. A value with no leading
	 * digits, or a number too large for a long, makes parseLong throw, and the method then returns
	 * null as if the prefix were absent.
	 */
	public static TailIntResult extractIntParam(String arr[], String tail)
	{
		TailResult s = extractParam(arr, tail);
		if(null==s)
			return null;
		try {
			String n="";

			for( int pos = 0 ; pos < s.result.length() && Character.isDigit( s.result.charAt(pos) ) ; pos ++ ) {
				n += s.result.charAt(pos);
			}

			return new TailIntResult(s.tail, Long.parseLong(n,10));
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Expects the trimmed tail to start with delim and to contain a second delim. The trimmed text
	 * between the two is the alias, and the trimmed text after the second delim is the new tail.
	 * For example, "'Hall' RZD2" gives the alias "Hall" and the tail "RZD2". When required is
	 * false, any mismatch returns the trimmed tail with a null alias, and the method never returns
	 * null.
	 */
	public static TailResult extractAlias(String tail, char delim, boolean required) throws PK4DeviceMessageException
	{
		tail = tail.trim();
		if(tail.length()<2) {
			if(required)
				throw new PK4DeviceMessageException("wrong alias length: " + tail);
			return new TailResult(tail, null);
		}
		if(delim != tail.charAt(0))
		{
			if(required)
				throw new PK4DeviceMessageException("wrong alias: " + tail);
			return new TailResult(tail, null);
		}
		int pos = tail.indexOf(delim, 1);
		if(pos<0)
		{
			if(required)
				throw new PK4DeviceMessageException("wrong alias: " + tail);
			return new TailResult(tail, null);
		}
		String alias = tail.substring(1, pos).trim();
		tail = tail.substring(pos+1).trim();

		// An empty or blank alias such as "''" is reported as null, not as an empty string.
		return new TailResult(tail, alias.length()>0 ? alias : null);
	}

	/**
	 * Splits at the first space found from index 1, so a space at index 0 is never the split
	 * point. With no such space, the whole tail is the token and the new tail is empty; empty
	 * input gives an empty token. For example, "12.50 SIM1" gives "12.50" and "SIM1".
	 */
	static public TailResult extractString(String tail) throws PK4DeviceMessageException
	{
		int pos = tail.indexOf(' ', 1);
		String phone;
		if(pos<0)
		{
			phone = tail;
			tail = "";
		}
		else
		{
			phone = tail.substring(0, pos).trim();
			tail = tail.substring(pos + 1).trim();
		}
		return new TailResult(tail, phone);
	}

	/**
	 * An empty tail gives null. DateFormat.parse reads from the start of the text and may ignore
	 * trailing characters, so extra text after the timestamp is tolerated. Text that fits neither
	 * layout yields null instead of an exception.
	 */
	public static Date extractDate(String tail) {
		if(tail.length()<1)
			return null;
		Date ts = null;
		try {
			ts = DATE_FORMAT.parse(tail);
		} catch(Exception e) {
			try {
				ts = DATE_FORMAT_ALT.parse(tail);
			} catch (Exception ee) {
			}
		}
		return ts;
	}

	/**
	 * Throws when the tail begins with any known field prefix, which means no free-text token
	 * comes before the fields.
	 */
	public static void checkIfThereIsStringToExtract(String tail) throws PK4DeviceMessageException {
		String ex = "No string to extract.";
		for(String shl : TAIL) {
			if(tail.startsWith(shl)) {
				throw new PK4DeviceMessageException(ex);
			}
		}
		for(String zone : ZONE) { if(tail.startsWith(zone)) { throw new PK4DeviceMessageException(ex);}}
		for(String area : AREA) { if(tail.startsWith(area)) { throw new PK4DeviceMessageException(ex);}}
		for(String ext : EXT) {	if(tail.startsWith(ext)) { throw new PK4DeviceMessageException(ex);}}
		for(String user : USER) { if(tail.startsWith(user)) { throw new PK4DeviceMessageException(ex);}}
		for(String ust : UST) { if(tail.startsWith(ust)) { throw new PK4DeviceMessageException(ex);}}
		for(String vu : VU) { if(tail.startsWith(vu)) { throw new PK4DeviceMessageException(ex);}}
	}
}
