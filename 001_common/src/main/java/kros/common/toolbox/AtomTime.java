package kros.common.toolbox;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The synchronised clock of this library; it is the server's clock (smpo.common.toolbox.AtomTime).
 */
public class AtomTime {
	public static Timestamp currentTime() {
		return smpo.common.toolbox.AtomTime.currentTime();
	}

	public static Date now() {
		return new Date(currentTime().getTime());
	}

	/**
	 * Sets the clock's correction, as smpo.common.toolbox.AtomTime.getOffset gives it.
	 */
	public static void setOffset(long offset) {
		smpo.common.toolbox.AtomTime.setOffset(offset);
	}
}
