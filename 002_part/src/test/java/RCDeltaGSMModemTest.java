import smpo.server.api.utils.services.ApiFixture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.server.factory.Receivers;

import stubs.gsmmodem.GsmModem;

/**
 * The modem controller hosted by the server: RCDeltaGSMModem, loaded by Receivers, runs the modem
 * driver in the server's process with the IP modems of the database (here one IP_OUT channel to
 * the GSM modem stand-in) and its HTTP status server; unloading stops the HTTP server.
 */
@Timeout(60)
public class RCDeltaGSMModemTest {

    static int status(int port) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/version").openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    @Test
    void runsTheModemDriverWithTheDatabaseChannelsAndStopsOnUnload() throws Exception {
        Server.start();
        try (GsmModem modem = new GsmModem(0)) {
            Server.sql("INSERT INTO watcher_phones (watcher_id, phone, ip, port) VALUES (?, '79007770000', '127.0.0.1', ?)",
                    Server.watcher.getId(), modem.getPort());
            Files.deleteIfExists(Path.of("http.txt"));
            assertTrue(Receivers.getInstance().load(new RCDeltaGSMModem()));

            // the driver opened the database's channel and set the modem up
            ApiFixture.waitFor(() -> modem.getCommandLog().contains("AT"), "AT at the modem, got " + modem.getCommandLog());
            // its HTTP server runs and tells its port in http.txt ("http://localhost:PORT")
            ApiFixture.waitFor(() -> Files.exists(Path.of("http.txt")), "http.txt");
            String url = Files.readString(Path.of("http.txt"));
            int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1).trim());
            assertEquals(200, status(port));

            Receivers.getInstance().stop("DeltaGSMModem");
            assertThrows(IOException.class, () -> status(port));
        }
    }
}
