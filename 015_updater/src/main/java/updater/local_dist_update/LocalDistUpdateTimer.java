/*
 * Builds a timer that runs the local dist update immediately and then hourly, with the dist folder
 * resolved against the process's working directory.
 */
package updater.local_dist_update;

import java.io.File;
import java.util.Timer;

public class LocalDistUpdateTimer extends Timer{
    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long ONE_HOUR_IN_MS = 1 * 60 * 60 * 1000;
    public static LocalDistUpdateTimer createTimer
                                            (String serverAddress, int serverPort, String distFolderText){
        LocalDistUpdateTimer timer = new LocalDistUpdateTimer();
        File rootFolder = new File("").getAbsoluteFile();
        // A relative folder text is taken under the working directory, while an absolute one
        // replaces it entirely.
        File distFolder = rootFolder.toPath().resolve(distFolderText).toFile();
        LocalDistUpdateTask task = new LocalDistUpdateTask(serverAddress, serverPort, distFolder);
        // With fixed-delay scheduling, each run starts one hour after the previous run finishes,
        // so a slow download pushes later runs back.
        timer.schedule(task, 0, ONE_HOUR_IN_MS);
        return timer;
    }
}
