import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.interfaces.IReceiver;
import smpo.common.toolbox.DriverLoader;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.factory.Transmitters;

import stubs.surgard.SurgardSender;

/**
 * The server's folder path for drivers (setting DEBUG_1964_MODULES_PATH): Receivers and
 * Transmitters take the RC and TR classes of the compiled 002 classes folder through DriverLoader.
 */
@Timeout(60)
public class DriverLoaderTest {

    @Test
    void driversComeFromTheFolder() throws Exception {
        String folder = new File(RCTcpSurgard.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Server.start("DEBUG_1964_MODULES_PATH=" + folder.replace("\\", "\\\\") + "\n");
        int port = Server.port();
        Settings.getInstance().put("receiver.TcpSurgard.ports", port + "");

        Receivers.getInstance().load();
        IReceiver rc = Receivers.getInstance().getReceiver("TcpSurgard");
        assertTrue(rc.getClass().getClassLoader() instanceof DriverLoader);
        for (String name : new String[]{"GsmModem", "DeltaGSMModem", "TcpPK4Jupiter", "UdpPK4Jupiter", "Uarm"}) {
            assertTrue(Receivers.getInstance().getReceiver(name).getClass().getClassLoader() instanceof DriverLoader, name);
        }
        // a driver from the folder works with the server's classes: it answers on its port
        assertTrue(Receivers.getInstance().start("TcpSurgard"));
        try (SurgardSender s = new SurgardSender("127.0.0.1", port, 5000)) {
            assertEquals(SurgardSender.ACK, s.send(SurgardSender.PING));
        }

        Transmitters.getInstance().start();
        for (String name : new String[]{"TcpSurgard", "TcpSurgardV4", "Uarm"}) {
            assertTrue(Transmitters.getInstance().getTransmitter(name).getClass().getClassLoader() instanceof DriverLoader, name);
        }
    }
}
