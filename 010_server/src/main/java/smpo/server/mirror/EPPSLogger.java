/*
 * Adapts the EPPS library's logger interface to the application Log, sending text at debug level
 * and exceptions at warn level under the stored name and description.
 */
package smpo.server.mirror;

import ru.solnovex.epps.interfaces.IEPPSLogger;

public class EPPSLogger implements IEPPSLogger {
    private final String logName;
    private final String logDesc;

    @Override
    public void log(String log) {
        smpo.common.toolbox.Log
                .log(logName, logDesc)
                .debug(log);
    }

    @Override
    public void log(Exception ex) {
        smpo.common.toolbox.Log
                .log(logName, logDesc)
                .warn(ex, ex);
    }

    public EPPSLogger(String logName, String logDesc) {
        this.logName = logName;
        this.logDesc = logDesc;
    }
}
