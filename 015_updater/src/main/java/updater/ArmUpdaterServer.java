/*
 * Starts the update server in this order: it loads settings, lets command-line arguments override
 * the port and folder, starts the HTTP server on its own thread and starts mirroring when a master
 * server is configured. Last, it runs the socket listener on the main thread. The order matters
 * because settings must be loaded before any getter is read, and start_listen blocks, so
 * everything else has to start first.
 */
package updater;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import updater.http_server.UpdaterHttpServer;
import updater.local_dist_update.LocalDistUpdateThread;

public class ArmUpdaterServer {

    private static final String MAJOR_VERION = "1";
    private static final String MINOR_VERION = "3";
    /**
     * The keyword text is stripped of its markers and spaces, which leaves 8254, so getVersion
     * returns 1.3.8254.
     */
    private static final int REVISION = Integer.parseInt("$LastChangedRevision: 8254 $"
            .replace("$LastChangedRevision:", "")
            .replace("$", "")
            .trim());

    public static String getVersion() {
        return String.format("%s.%s.%d", MAJOR_VERION, MINOR_VERION, REVISION);
    }

    private static SocketListener listener;

    public static void main(String[] args) {
        SettingsController.getInstance().init();

        int port = SettingsController.getInstance().get_connection_port();
        String arm_path = SettingsController.getInstance().get_arm_path();

        SettingsController.getInstance().print_properties();

        // args[0] is the port and args[1] is the folder, and both are read only when at least two
        // arguments are given. A port that does not parse is logged and the settings port is kept,
        // but the folder is still taken from args[1].
        if (args.length > 1) {
            arm_path = args[1];
            try {
                port = Integer.parseInt(args[0]);
            } catch (Exception e) {
                EventLogger.getInstance().logEvent("incorrect port");
            }
        }

        File distFolder = new File(arm_path);
        Thread thread = new Thread(() -> {
            try {
                UpdaterHttpServer httpServer = new UpdaterHttpServer(distFolder);
                httpServer.start();
            } catch (IOException ex) {
                Logger.getLogger(ArmUpdaterServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        thread.start();

        // With a master server in the settings, the versions it has and this one lacks are
        // fetched now and then every hour.
        String master_address = SettingsController.getInstance().get_master_address();
        if (master_address != null) {
            new LocalDistUpdateThread(master_address, SettingsController.getInstance().get_master_port(), arm_path).start();
        }

        startServer(port, arm_path);
    }

    /**
     * Stopping the old listener only clears its flag, so it ends after its next accepted
     * connection. The new listener then blocks the calling thread in its accept loop.
     */
    public static void startServer(int port, String arm_path) {
        if (listener != null) {
            listener.stop();
        }
        listener = new SocketListener();
        listener.start_listen(port, arm_path);
    }
}
