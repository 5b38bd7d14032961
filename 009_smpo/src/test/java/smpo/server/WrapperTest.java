package smpo.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

/**
 * -wrapper runs the server jar of its folder as a child, starts it again when it stops by its
 * flag file, and stops it when the wrapper itself is stopped.
 */
public class WrapperTest {

    /** smpo-server.jar as the build makes it, here pointing at the test class path. */
    static void writeServerJar(ServerProcess p) throws Exception {
        // Each class path entry becomes an absolute file URI, so the manifest resolves from any
        // folder; existing directories get the trailing slash that Class-Path needs.
        List<String> urls = new ArrayList<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(e).toURI().toString());
        }
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "smpo.server.SmpoServer");
        m.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", urls));
        // The JVM applies Add-Opens only when this jar is started with -jar.
        m.getMainAttributes().putValue("Add-Opens", "java.base/java.nio.charset");
        // The jar holds only the manifest, which the JarOutputStream constructor writes; every
        // class comes from the Class-Path.
        try (OutputStream out = Files.newOutputStream(p.dir.resolve("smpo-server.jar")); JarOutputStream jar = new JarOutputStream(out, m)) {
            jar.flush();
        }
        // Gives the child JVM a hosts file in the folder's conf directory, which must already
        // exist because writeString creates no folders.
        Files.writeString(p.dir.resolve("conf/wrapper.conf"), "wrapper.java.additional.1=-Djdk.net.hosts.file=" + p.dir.resolve("conf/hosts") + "\n");
    }

    static void await(String what, long seconds, java.util.concurrent.Callable<Boolean> done, ServerProcess.Run r) throws Exception {
        // With seconds 120 the deadline is 120000 ms from now; done is polled every 200 ms.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                // On timeout the wrapper output so far is attached to the failure.
                throw new AssertionError(what + ":\n" + r.output);
            }
            Thread.sleep(200);
        }
    }

    @Test
    void restartsTheServerAndStopsIt() throws Exception {
        try (ServerProcess p = new ServerProcess()) {
            writeServerJar(p);
            ServerProcess.Run w = p.launch("-wrapper");
            await("the child did not start", 120, () -> Files.exists(p.flag()), w);
            // Removing the flag is the stop signal that the wrapper should answer with a restart.
            Files.delete(p.flag());
            // Both the log line and a new flag are required, so a restart that never brings the
            // child back up still fails.
            await("no restart", 120, () -> w.output.indexOf("WRAPPER: Restart server") >= 0 && Files.exists(p.flag()), w);
            // a service manager's stop: SIGTERM, leaving the output pipe open
            w.process.toHandle().destroy();
            w.waitFor(60);
            String out = w.output.toString();
            // endsWith makes sure nothing was written after the reboot line.
            assertTrue(out.indexOf("WRAPPER: Stop server") >= 0 && out.endsWith("FORCE REBOOT Server\n"), out);
            assertFalse(Files.exists(p.flag()));
            // A refused connection shows the child is no longer listening.
            assertThrows(ConnectException.class, () -> p.get("/query/version"));
        }
    }
}
