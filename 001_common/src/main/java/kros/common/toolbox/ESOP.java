package kros.common.toolbox;

/**
 * Event codes and ESOP message codes. An event code is (status + 1) * 10000 + message code, e.g.
 * message 123 with status 0 (new event) is 10123 and message 130 with status 1 (restore) is 20130.
 */
public class ESOP {
	/** Code and status of an event that has no ESOP form. */
	public static final int NONE = 0xFFFF;

	public static int fromEsop(int code, int status) {
		return (status + 1) * 10000 + code;
	}

	/**
	 * @return {code, status}; both NONE when the event has no ESOP form
	 */
	public static int[] toEsop(int event) {
		if (event < 10000)
			return new int[] { NONE, NONE };
		return new int[] { event % 10000, event / 10000 - 1 };
	}
}
