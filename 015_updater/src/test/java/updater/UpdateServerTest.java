/*
 * Runs the socket update server once for the whole class on a free loopback port, serving a dist
 * folder with two version archives, and drives it with newline-delimited JSON requests through a
 * small client. The tests cover the V1, V2 and V3 request forms on one connection, two requests in
 * one write, refused downloads, mirroring into a local folder, and the console updater's backup,
 * download, unzip and restore steps, including runs that must stop on failure. The dist folder and
 * port are static and shared by all tests. Tests that repoint the SettingsController or
 * SocketController singletons restore them in finally blocks so later tests still reach this
 * server.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import update.update_controller.ArmUpdateController;
import update.update_controller.CurrentVersionChecker;
import update.update_controller.IO.PathCollection;
import update.update_controller.SettingsController;
import update.update_controller.SocketController;
import update.update_controller.UpdateController;
import updater.local_dist_update.LocalDistUpdateTask;

/**
 * The update server started as ArmUpdaterServer starts it, on a free loopback port, serving a dist
 * folder with versions 1.2.0 and 1.10.0.
 */
class UpdateServerTest {

    /**
     * JUnit creates one temporary directory for this static field and shares it across the class;
     * the dist folder and every test's working folders live under it.
     */
    @TempDir
    static Path tmp;

    /**
     * Set once in startServer and read by every test and by Client.
     */
    static File dist;
    static int port;

    /**
     * Uses the production naming so test archives carry the names the server serves and the
     * updater downloads.
     */
    static String zipName(String version) {
        return UpdateController.get_full_zip_file_name(version);
    }

    /**
     * Builds a jar whose manifest carries the manifest version and the Implementation-Version
     * attribute; the tests expect CurrentVersionChecker to read that version back from it.
     */
    static byte[] jar(String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Closing at once writes a jar that holds only the manifest.
        new JarOutputStream(bytes, manifest).close();
        return bytes.toByteArray();
    }

    /** A version archive as the dist folder holds it: the files of the install folder. */
    static void writeVersionZip(File zip, String version) throws IOException {
        // Three entries: the versioned jar, a settings file whose "defaults" must not replace the
        // user's copy on update, and a per-version readme whose presence shows which version was
        // unpacked.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("branora.jar"));
            out.write(jar(version));
            out.putNextEntry(new ZipEntry("smpo.properties"));
            out.write("defaults".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("readme-" + version + ".txt"));
            out.write(version.getBytes(StandardCharsets.UTF_8));
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        dist = tmp.resolve("dist").toFile();
        dist.mkdirs();
        // Text order puts 1.10.0 before 1.2.0, but numeric order puts it after, so these two
        // versions show which order the server uses.
        writeVersionZip(new File(dist, zipName("1.2.0")), "1.2.0");
        writeVersionZip(new File(dist, zipName("1.10.0")), "1.10.0");

        // Learns a free port number by binding port 0 and closing the socket, so the server can
        // bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server runs on its own daemon thread while the test probes for it, so the server
        // thread does not keep the JVM alive once the tests end.
        Thread server = new Thread(() -> ArmUpdaterServer.startServer(port, dist.getPath()));
        server.setDaemon(true);
        server.start();
        // Polls up to 100 times at 50 ms, about 5 seconds, until a connection succeeds; each probe
        // socket is closed at once.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("update server did not start");
    }

    /**
     * One TCP connection with a 5-second read timeout, so a missing answer fails the test instead
     * of hanging it; each request is one JSON line, and each answer is read as one line.
     */
    static class Client implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final OutputStream out;

        Client() throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
        }

        String ask(JsonObject request) throws IOException {
            // The trailing newline marks the end of the request; without it the server would not
            // see a complete line.
            out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            // readLine returns null when the server closes the connection, which the download test
            // checks for.
            return in.readLine();
        }

        JsonObject answer(JsonObject request) throws IOException {
            return AnswerParser.convert_to_JSON(ask(request));
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    @Test
    void answersEveryRequestOnOneConnection() throws Exception {
        try (Client client = new Client()) {
            // Every request in this test goes over the same socket, so the server must keep the
            // connection open after each answer, whatever the protocol version.
            assertTrue(AnswerParser.is_answer_pong(client.answer(RequestGenerator.request_ping())));
            assertEquals(1, AnswerParser.get_server_protocol(client.answer(RequestGenerator.request_protocol_version(1))));

            // 1.10.0 is newer than 1.2.0 by number, though not by text.
            JsonObject last = client.answer(RequestGenerator.request_last_version_json());
            assertTrue(AnswerParser.is_answer_request_last(last));
            assertEquals("1.10.0", AnswerParser.get_last_version_form_answer(last));

            JsonObject all = client.answer(RequestGenerator.request_all_version_json());
            assertArrayEquals(new String[]{"1.2.0", "1.10.0"}, AnswerParser.get_all_versions_form_answer(all));

            // Each creation time must have a two-digit day and month separated by dots, a
            // four-digit year, and a time as hh:mm:ss.
            VersionFile[] dated = AnswerParser.get_all_version_and_date(client.answer(RequestGenerator.request_all_version_with_dates_json()));
            assertEquals(2, dated.length);
            assertTrue(dated[0].get_create_time().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));

            // The file answer must carry exactly the bytes of the archive in dist.
            byte[] zip = Files.readAllBytes(new File(dist, zipName("1.2.0")).toPath());
            JsonObject file = client.answer(RequestGenerator.download_version_json("1.2.0"));
            assertTrue(AnswerParser.is_answer_file(file));
            assertArrayEquals(zip, AnswerParser.get_file_from_answer(file));
            // The download is logged after the answer is sent.
            File log = new File(dist, EventLogger.UPDATE_EVENTS_FILE);
            String events = "";
            // Polls the event log up to 100 times at 50 ms for a tab-separated line ending in the
            // client address and the version; the file may not exist yet on the first reads.
            for (int i = 0; i < 100 && !events.contains("\t/127.0.0.1\t1.2.0\n"); i++, Thread.sleep(50)) {
                events = log.exists() ? Files.readString(log.toPath()) : "";
            }
            assertTrue(events.contains("\t/127.0.0.1\t1.2.0\n"), events);

            // V2: the dist request is answered with code 16, which echoes the app type and stage.
            JsonObject distAnswer = client.answer(RequestGeneratorV2.requestDist(AppType.JUPITER8_ARM, ReleaseStage.BETA, "1.2.0"));
            assertEquals(Constants.ANSWER_DIST, distAnswer.get(Constants.CODE_KEY).getAsInt());
            assertEquals("JUPITER8_ARM", distAnswer.get(Constants.APP_TYPE_KEY).getAsString());
            assertEquals("BETA", distAnswer.get(Constants.RELEASE_STAGE_KEY).getAsString());
            // The V2 answer carries the same archive bytes as the V1 download.
            assertArrayEquals(zip, AnswerParser.get_file_from_answer(distAnswer));

            // V3: the V1 parsers read the answers, which carry the app type and stage.
            JsonObject v3last = client.answer(RequestGeneratorV3.createLastVersionRequest(AppType.ARM_UPDATER_CLIENT, ReleaseStage.DEV));
            assertEquals("1.10.0", AnswerParser.get_last_version_form_answer(v3last));
            JsonObject v3all = client.answer(RequestGeneratorV3.createAllVersionsRequest(AppType.ARM_UPDATER_CLIENT, ReleaseStage.DEV));
            assertEquals("DEV", v3all.get(Constants.RELEASE_STAGE_KEY).getAsString());
            assertArrayEquals(new String[]{"1.2.0", "1.10.0"}, AnswerParser.get_all_versions_form_answer(v3all));
            JsonObject v3dated = client.answer(RequestGeneratorV3.createRequestAllVersionWithDates(AppType.ARM_UPDATER_CLIENT, ReleaseStage.DEV));
            assertEquals(2, AnswerParser.get_all_version_and_date(v3dated).length);
            JsonObject v3file = client.answer(RequestGeneratorV3.createDownloadVersionRequest(AppType.ARM_UPDATER_CLIENT, ReleaseStage.DEV, "1.2.0"));
            assertEquals("ARM_UPDATER_CLIENT", v3file.get(Constants.APP_TYPE_KEY).getAsString());
            assertArrayEquals(zip, AnswerParser.get_file_from_answer(v3file));
        }
    }

    @Test
    void answersTwoRequestsSentInOneWrite() throws Exception {
        try (Client client = new Client()) {
            // Both requests in one write check that the server splits its input on newlines, not
            // on reads.
            client.out.write((RequestGenerator.request_ping() + "\n" + RequestGenerator.request_ping() + "\n").getBytes(StandardCharsets.UTF_8));
            assertTrue(AnswerParser.is_answer_pong(AnswerParser.convert_to_JSON(client.in.readLine())));
            assertTrue(AnswerParser.is_answer_pong(AnswerParser.convert_to_JSON(client.in.readLine())));
        }
    }

    @Test
    void downloadOfMissingOrOutsideFileClosesTheConnection() throws Exception {
        // Puts a file with the 9.9.9 archive name one level above dist, so a version of "../" plus
        // that name without ".zip" would reach a real file if the server followed the relative
        // path.
        Files.writeString(tmp.resolve(zipName("9.9.9")), "outside");
        try (Client client = new Client()) {
            // A null line means the server closed the connection without answering.
            assertNull(client.ask(RequestGenerator.download_version_json("../" + zipName("9.9.9").replace(".zip", ""))));
        }
        try (Client client = new Client()) {
            // No archive for 7.7.7 exists in dist, so this request is also expected to end the
            // connection.
            assertNull(client.ask(RequestGenerator.download_version_json("7.7.7")));
        }
    }

    @Test
    void mirrorFetchesOnlyTheVersionsItLacks() throws Exception {
        // The mirror already holds its own 1.2.0 file, with content that differs from the server's
        // archive.
        File local = tmp.resolve("mirror").toFile();
        local.mkdirs();
        File own = new File(local, zipName("1.2.0"));
        Files.writeString(own.toPath(), "local copy");

        // Runs the mirror task on this thread against the shared server, so its files are complete
        // when run returns.
        new LocalDistUpdateTask("127.0.0.1", port, local).run();

        assertArrayEquals(Files.readAllBytes(new File(dist, zipName("1.10.0")).toPath()),
                Files.readAllBytes(new File(local, zipName("1.10.0")).toPath()));
        // The local 1.2.0 file keeps its own content, so only the missing 1.10.0 was fetched.
        assertEquals("local copy", Files.readString(own.toPath()));
    }

    @Test
    void consoleUpdaterBacksUpDownloadsUnzipsAndRestores() throws Exception {
        // Sets AWT headless mode before the console updater runs, so no display is needed.
        System.setProperty("java.awt.headless", "true");
        File arm = tmp.resolve("arm").toFile();
        new File(arm, "logs").mkdirs();
        Files.write(new File(arm, "branora.jar").toPath(), jar("1.2.0"));
        Files.writeString(new File(arm, "logs/arm.log").toPath(), "log");
        Files.writeString(new File(arm, "smpo.properties").toPath(), "user settings");
        File downloads = tmp.resolve("updates").toFile();
        File armJar = new File(arm, "branora.jar");

        // Arguments: server address, port, target version, path of the installed jar, and the
        // folder for downloads and backups.
        ArmUpdateController.main(new String[]{"127.0.0.1", String.valueOf(port), "1.10.0", armJar.getPath(), downloads.getPath()});

        assertEquals("1.10.0", CurrentVersionChecker.get_version(armJar));
        assertTrue(new File(arm, "readme-1.10.0.txt").exists());
        // The archive's default settings must not replace the user's file, and the existing log
        // must survive the unzip.
        assertEquals("user settings", Files.readString(new File(arm, "smpo.properties").toPath()));
        assertEquals("log", Files.readString(new File(arm, "logs/arm.log").toPath()));
        assertTrue(new File(downloads, "download/" + zipName("1.10.0")).exists());

        // Everything in the downloads folder except download is a backup; exactly one is expected,
        // holding backup.zip with the old jar and logs, and a separate copy of the settings.
        File[] backups = downloads.listFiles((dir, name) -> !name.equals("download"));
        assertEquals(1, backups.length);
        try (ZipFile backup = new ZipFile(new File(backups[0], "backup.zip"))) {
            assertTrue(backup.getEntry("branora.jar") != null);
            assertTrue(backup.getEntry("logs/arm.log") != null);
        }
        assertEquals("user settings", Files.readString(new File(backups[0], "smpo.properties").toPath()));
    }

    @Test
    void consoleUpdateStopsWhenTheBackupFails() throws Exception {
        System.setProperty("java.awt.headless", "true");
        File arm = tmp.resolve("arm-unsaved").toFile();
        new File(arm, "logs").mkdirs();
        File armJar = new File(arm, "branora.jar");
        Files.write(armJar.toPath(), jar("1.2.0"));
        Files.writeString(new File(arm, "smpo.properties").toPath(), "user settings");
        // a log link whose file is gone: the folder cannot be archived
        Files.createSymbolicLink(new File(arm, "logs/current.log").toPath(), tmp.resolve("removed.log"));
        String[] args = {"127.0.0.1", String.valueOf(port), "1.10.0", armJar.getPath(), tmp.resolve("updates-unsaved").toString()};

        // The update must throw, and the jar must still report 1.2.0 with the user's settings
        // unchanged.
        assertThrows(RuntimeException.class, () -> ArmUpdateController.main(args));
        assertEquals("1.2.0", CurrentVersionChecker.get_version(armJar));
        assertEquals("user settings", Files.readString(new File(arm, "smpo.properties").toPath()));
    }

    @Test
    void consoleUpdateAndInstallStopWhenTheUnzipFails() throws Exception {
        System.setProperty("java.awt.headless", "true");
        File arm = tmp.resolve("arm-unzip").toFile();
        new File(arm, "logs").mkdirs();
        File armJar = new File(arm, "branora.jar");
        Files.write(armJar.toPath(), jar("1.2.0"));
        Files.writeString(new File(arm, "smpo.properties").toPath(), "user settings");
        // A file under the 1.3.0 archive name that is not a zip lets the download succeed and
        // makes the unzip fail.
        File broken = new File(dist, zipName("1.3.0"));
        Files.writeString(broken.toPath(), "not a zip archive");
        String[] args = {"127.0.0.1", String.valueOf(port), "1.3.0", armJar.getPath(), tmp.resolve("updates-unzip").toString()};
        try {
            assertThrows(RuntimeException.class, () -> ArmUpdateController.main(args));
            assertEquals("1.2.0", CurrentVersionChecker.get_version(armJar));
            assertEquals("user settings", Files.readString(new File(arm, "smpo.properties").toPath()));

            // The install path must fail the same way on the broken archive.
            assertThrows(RuntimeException.class, () -> UpdateController.start_install("1.3.0", tmp.resolve("install-unzip").toString()));
        } finally {
            // Deletes the file PathCollection names for 1.3.0, and the broken archive, which would
            // otherwise stay in the shared dist for later tests.
            PathCollection.generateCollection("1.3.0").download_file.delete();
            broken.delete();
        }
    }

    @Test
    void installUnzipsTheVersionIntoTheChosenFolder() throws Exception {
        // Installs into a folder other than the jar's own; the settings are first pointed at the
        // shared server and this jar.
        File armJar = tmp.resolve("arm-installed/branora.jar").toFile();
        armJar.getParentFile().mkdirs();
        Files.write(armJar.toPath(), jar("1.2.0"));
        SettingsController.getInstance().set_connection_address("127.0.0.1");
        SettingsController.getInstance().set_connection_port(port);
        SettingsController.getInstance().set_arm_path(armJar.getPath());
        File chosen = tmp.resolve("install-chosen").toFile();
        try {
            UpdateController.start_install("1.10.0", chosen.getPath());

            assertEquals("1.10.0", CurrentVersionChecker.get_version(new File(chosen, "branora.jar")));
            assertTrue(new File(chosen, "readme-1.10.0.txt").exists());
            // The jar the settings point at keeps 1.2.0, so the install wrote only into the chosen
            // folder.
            assertEquals("1.2.0", CurrentVersionChecker.get_version(armJar));
        } finally {
            PathCollection.generateCollection("1.10.0").download_file.delete();
        }
    }

    @Test
    void consoleUpdateToAVersionTheServerLacksFails() throws Exception {
        System.setProperty("java.awt.headless", "true");
        File armJar = tmp.resolve("arm-lacking/branora.jar").toFile();
        armJar.getParentFile().mkdirs();
        Files.write(armJar.toPath(), jar("1.2.0"));
        String[] args = {"127.0.0.1", String.valueOf(port), "7.7.7", armJar.getPath(), tmp.resolve("updates-lacking").toString()};

        try {
            assertThrows(RuntimeException.class, () -> ArmUpdateController.main(args));
        } finally {
            // Reconnects the shared socket whether or not the assertion holds, so later tests
            // start with a fresh connection.
            SocketController.getInstance().reconnect();
        }
    }

    @Test
    void socketControllerReconnectsAfterAFailedWrite() throws Exception {
        // A local server that accepts one connection and closes it at once, leaving the
        // controller's socket with a closed peer.
        try (ServerSocket server = new ServerSocket(0)) {
            SettingsController.getInstance().set_connection_address("127.0.0.1");
            SettingsController.getInstance().set_connection_port(server.getLocalPort());
            SocketController.getInstance().reconnect();
            server.accept().close();
            boolean sent = true;
            // Sends until a write fails, at most 50 tries 20 ms apart; on TCP a write to a closed
            // peer can succeed a few times before the error appears.
            for (int i = 0; i < 50 && sent; i++, Thread.sleep(20)) {
                sent = SocketController.getInstance().send_data("ping");
            }
            assertFalse(sent);
            // The ServerSocket still listens, so the next send can reconnect and must succeed.
            assertTrue(SocketController.getInstance().send_data("ping"));
        } finally {
            // Points the settings and the socket back at the shared update server.
            SettingsController.getInstance().set_connection_port(port);
            SocketController.getInstance().reconnect();
        }
    }
}
