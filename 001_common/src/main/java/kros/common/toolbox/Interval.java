package kros.common.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import smpo.common.toolbox.Toolbox;

/**
 * Number lists written as intervals, e.g. "1-3,5" (the server's Toolbox does the work), and
 * version comparison.
 */
public class Interval {
	/**
	 * "1-3,5" gives [1, 2, 3, 5].
	 */
	public static Collection<Integer> expandInterval(String interval) {
		return Toolbox.expandInterval(interval);
	}

	/**
	 * [5, 1, 2, 3] gives "1-3,5": sorted, without repeats.
	 */
	public static String collapseInterval(int[] values) {
		List<Integer> list = new ArrayList<>();
		if (values != null)
			for (int v : values)
				list.add(v);
		return Toolbox.collapseInterval(list);
	}

	/**
	 * Compares the first count dot-separated numbers of two versions, e.g. "2.6.10" is above
	 * "2.6.9"; a missing part, or the part of a number that is no digit, counts as 0.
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
		if (i >= parts.length)
			return 0;
		String digits = parts[i].replaceAll("\\D.*$", "");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}
}
