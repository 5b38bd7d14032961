package kros.common.toolbox;

import org.apache.log4j.Logger;

/**
 * Loggers of this library; they are the server's loggers (smpo.common.toolbox.Log).
 */
public class Log {
	public static Logger log(String name, String context) {
		return smpo.common.toolbox.Log.log(name, context);
	}
}
