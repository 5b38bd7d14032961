/*
 * Runs the server program with options that print an answer and exit, without a running server.
 * One ServerProcess gives them a temporary folder and settings. close removes its folder and
 * database afterwards.
 */
package smpo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The options that answer without starting the server.
 */
public class CommandLineTest {

    static ServerProcess p;

    @BeforeAll
    static void folder() throws Exception {
        p = new ServerProcess();
    }

    @AfterAll
    static void clean() throws Exception {
        p.close();
    }

    @Test
    void stampAndVersion() throws Exception {
        // run waits for the end, so the waitFor calls below return the exit code at once.
        ServerProcess.Run r = p.run("-stamp");
        assertEquals(0, r.waitFor(10));
        assertEquals("02060001", r.output.toString().trim());
        r = p.run("-VERSION");
        assertEquals(0, r.waitFor(10));
        assertEquals("2.6.1.9613", r.output.toString().trim());
    }

    @Test
    void statusWithoutServer() throws Exception {
        // With no server started in this folder, -status must end with code 7 and say so.
        ServerProcess.Run r = p.run("-status");
        assertEquals(7, r.waitFor(10));
        assertTrue(r.output.toString().contains("The server was not started"), r.output.toString());
    }
}
