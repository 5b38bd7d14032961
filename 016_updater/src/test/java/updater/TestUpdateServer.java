/*
 * Starts a single socket update server once per test run and points the updater's shared settings
 * and socket at it. port() builds a temporary dist folder with two version archives, starts the
 * server on a daemon thread and caches the port, so later calls reuse the same server. connect()
 * calls port(), sets the address, port and jar paths, and reconnects the socket.
 */
package updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import update.update_controller.SettingsController;
import update.update_controller.SocketController;

/**
 * One update server (ArmUpdaterServer) per test run, on a free loopback port, with versions 1.2.0
 * and 1.10.0; and the updater's settings pointed at it.
 */
class TestUpdateServer {

    /**
     * Stays -1 until the server accepts a probe connection; a positive value means it is running.
     */
    private static int port = -1;

    static byte[] jar(String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JarOutputStream(bytes, manifest).close();
        return bytes.toByteArray();
    }

    /**
     * synchronized so two callers cannot start two servers; the first caller waits for startup and
     * later ones return the cached port.
     */
    static synchronized int port() throws Exception {
        if (port > 0) {
            return port;
        }
        File dist = Files.createTempDirectory("dist").toFile();
        // deleteOnExit removes files in reverse order of registration, so the archives and event
        // file registered after the folder are deleted first and leave it empty enough to remove.
        dist.deleteOnExit();
        for (String version : new String[]{"1.2.0", "1.10.0"}) {
            File zip = new File(dist, update.update_controller.UpdateController.get_full_zip_file_name(version));
            zip.deleteOnExit();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("branora.jar"));
                out.write(jar(version));
                // The readme entry stays empty; the tests check only that it exists.
                out.putNextEntry(new ZipEntry("readme-" + version + ".txt"));
            }
        }
        // Registers updateEvents.txt for deletion as well, so the folder can still be removed at
        // exit if the server wrote that file.
        new File(dist, "updateEvents.txt").deleteOnExit();
        int free;
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        Thread server = new Thread(() -> ArmUpdaterServer.startServer(free, dist.getPath()));
        server.setDaemon(true);
        server.start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", free)) {
                // Caches the port only once a probe connects, so a failed start leaves port at -1
                // and a later call tries again.
                return port = free;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("update server did not start");
    }

    /** Settings as the operator leaves them in updater.properties, and a fresh connection. */
    static void connect(File armJar) throws Exception {
        SettingsController settings = SettingsController.getInstance();
        // init runs before the setters, so whatever it sets is replaced by the test server's
        // address, port and jar paths.
        settings.init();
        settings.set_connection_address("127.0.0.1");
        settings.set_connection_port(port());
        settings.set_arm_path(armJar.getPath());
        settings.set_arm_folder(armJar.getParent());
        // Reconnects so the shared socket uses the address and port just set.
        SocketController.getInstance().reconnect();
    }
}
