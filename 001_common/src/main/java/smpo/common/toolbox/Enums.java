package smpo.common.toolbox;

/**
 * File names under the working dir (appended to Toolbox.getWorkingDir()).
 */
public class Enums {
    /** The server's settings (Java properties). */
    public static final String CONF_FILE_NAME = "/conf/smpo.properties";
    /** Exists while the server runs; deleting it stops the server. */
    public static final String FLAG_FILE_NAME = "/smpo.run";
}
