package kros.common.toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Number lists written as intervals, e.g. "1-3,5", and version comparison.
 */
public class Interval {
	/**
	 * "1-3,5" gives [1, 2, 3, 5]; blanks are ignored, the numbers keep the order given.
	 */
	public static Collection<Integer> expandInterval(String interval) {
		List<Integer> list = new ArrayList<>();
		if (interval == null)
			return list;
		for (String part : interval.split(",")) {
			part = part.trim();
			if (part.isEmpty())
				continue;
			int dash = part.indexOf('-', 1);
			if (dash > 0) {
				int from = Integer.parseInt(part.substring(0, dash).trim());
				int to = Integer.parseInt(part.substring(dash + 1).trim());
				for (int i = from; i <= to; i++)
					list.add(i);
			} else
				list.add(Integer.parseInt(part));
		}
		return list;
	}

	/**
	 * [5, 1, 2, 3] gives "1-3,5": sorted, without repeats.
	 */
	public static String collapseInterval(int[] values) {
		TreeSet<Integer> set = new TreeSet<>();
		if (values != null)
			Arrays.stream(values).forEach(set::add);
		StringBuilder sb = new StringBuilder();
		Integer from = null, to = null;
		for (int v : set) {
			if (from != null && v == to + 1) {
				to = v;
				continue;
			}
			append(sb, from, to);
			from = v;
			to = v;
		}
		append(sb, from, to);
		return sb.toString();
	}

	/**
	 * Compares the first count dot-separated numbers of two versions, e.g. "2.6.10" is above
	 * "2.6.9"; a missing or non-numeric part counts as 0.
	 * @return below 0, 0 or above 0 as a is lower than, equal to or higher than b
	 */
	public static int compareVersions(String a, String b, int count) {
		String[] pa = a == null ? new String[0] : a.trim().split("\\.");
		String[] pb = b == null ? new String[0] : b.trim().split("\\.");
		for (int i = 0; i < count; i++) {
			int c = Long.compare(part(pa, i), part(pb, i));
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		try {
			return i < parts.length ? Long.parseLong(parts[i].replaceAll("\\D.*$", "")) : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static void append(StringBuilder sb, Integer from, Integer to) {
		if (from == null)
			return;
		if (sb.length() > 0)
			sb.append(',');
		sb.append(from);
		if (!to.equals(from))
			sb.append('-').append(to);
	}
}
