/*
 * Starts the updater's HTTP status server over a temporary dist folder that holds one version
 * file, then fetches each page over loopback and checks its shape: the links on the main page, the
 * pid format, the dist version list, the server's own version, and the memory and thread JSON.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import update.update_controller.UpdateController;
import updater.http_server.UpdaterHttpServer;

class StatusPageTest {

    /**
     * Fails the test unless the status is 200, then reads the whole body as UTF-8; the 5-second
     * timeouts stop a silent server from stalling the run.
     */
    static String get(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void servesEveryPage(@TempDir Path dist) throws Exception {
        // The content is three plain bytes, not an archive, and the test expects the dist listing
        // to work from the file name alone.
        Files.writeString(dist.resolve(UpdateController.get_full_zip_file_name("1.2.0")), "zip");
        // Port 0 is passed, and the bound port is read back with getPort once the server has
        // started.
        UpdaterHttpServer server = new UpdaterHttpServer(dist.toFile(), 0);
        server.start();
        int port = server.getPort();

        String main = get(port, "/");
        for (String link : new String[]{"/dist_versions", "/own_version", "/pid", "/memory_info", "/thread_info"}) {
            assertTrue(main.contains("href=\"" + link + "\""), link);
        }
        assertTrue(get(port, "/pid").matches("\\d+@.+"));
        assertTrue(get(port, "/dist_versions").startsWith("{\"result\":[\"1.2.0 ["));
        assertTrue(get(port, "/own_version").contains("<p>" + ArmUpdaterServer.getVersion() + "</p>"));

        JsonObject memory = JsonParser.parseString(get(port, "/memory_info")).getAsJsonObject();
        // The heap size is expected as a number and a unit, such as "512.0 Mb".
        assertTrue(memory.get("maxHeap").getAsString().matches("[\\d.]+ (b|Kb|Mb|Gb)"));
        JsonObject threads = JsonParser.parseString(get(port, "/thread_info")).getAsJsonObject();
        // The reported total must equal the number of entries in the threads array.
        assertEquals(threads.get("total").getAsInt(), threads.get("threads").getAsJsonArray().size());
    }
}
