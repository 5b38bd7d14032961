/*
 * Runs one background thread that keeps the clock offset synchronized. The thread starts when the
 * class is initialized, because the static instance's constructor starts it. On each pass, if
 * syncing is enabled, the comma-separated servers are tried in order until one succeeds, and the
 * AtomTime offset is copied to a second AtomTime class. The thread then waits for the configured
 * period on locker. The loop checks for interruption only after each wait, and an interrupt during
 * the wait ends the thread through the logged InterruptedException.
 */
package smpo.server.factory;

import java.io.IOException;

import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.settings.SettingsDefaults;

/**
 * Поток периодической синхронизации времени
 */
public class TimeSync implements Runnable {

    private static Thread thread;
    
    private final static TimeSync instance;
    static {
        instance = new TimeSync();
    }
    public static TimeSync getInstance(){
        return instance;
    }
    
    private static final Object locker = new Object();
    
    public TimeSync() {
        Log.log("server", "timesync").info("INIT: TimesyncRing");
        // The field is static, so any further TimeSync built through the public constructor starts
        // another thread and replaces this reference.
        thread = new Thread(this);
        thread.setName("TimeSync");
        thread.start();
    }

    @Override
    public void run() {

        try {
            do {

                if (Settings.getInstance().get("server.timesync.enable", true)) {

                    Log.log("server", "timesync").debug("Synchronize time..");

                    for (String s : Settings.getInstance().get("server.timesync.server", "time.nist.gov,time-nw.nist.gov,time-a.nist.gov,time-b.nist.gov,time.windows.com").split(",")) {
                        try {

                            AtomTime.sync(Log.log("server", "timesync"), s);
                            kros.common.toolbox.AtomTime.setOffset(AtomTime.getOffset());
                            // Stops at the first server that answers. A server that throws
                            // IOException is logged and the next one is tried.
                            break;

                        } catch (IOException ex) {
                            Log.log("server", "timesync").warn("TimeSync failed for " + s);
                        }
                    }

                    
                }
                
                synchronized(locker) {
                    locker.wait(Settings.getInstance().get("server.timesync.period", SettingsDefaults.SERVER_TIMESYNC_PERIOD)); // 10 минут синхронизация. ждем 
                }
            } while (!thread.isInterrupted());

        } catch (InterruptedException ex) {
            Log.log("server", "timesync").warn(ex, ex);
        }
    }
}
