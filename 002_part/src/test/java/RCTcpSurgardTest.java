/*
 * Runs RCTcpSurgard inside the shared in-process server. Server.start and surgardPort set up the
 * database, the watcher and one started receiver only once, and @BeforeAll makes device 1234 for
 * all tests to share. Each test opens a SurgardSender, sends one or more packets, and compares the
 * reply with SurgardSender.ACK, or with -1 where no acknowledgement may come. Stored events are
 * then read back through Server.events and Server.query.
 */
import smpo.server.api.utils.services.ApiFixture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.enums.Event;
import smpo.common.enums.Protocol;
import smpo.common.interfaces.IDevice;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;

import stubs.surgard.SurgardSender;

/**
 * The Contact ID receiver as the server runs it: RCTcpSurgard on the watcher's port (an account
 * on a port from 25000 up is decimal), a device known by its account, the Surgard sender stand-in.
 */
@Timeout(60)
public class RCTcpSurgardTest {

    static int port;
    static Device device;

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        port = Server.surgardPort();
        // The channel's oid is the account the packets carry and its port is the receiver's, so
        // packets for account 1234 on that port resolve to this device.
        device = Server.device("1234", new Channel("TcpSurgard").setParameter("oid", 1234L).setParameter("port", port));
    }

    @Test
    void contactIdBecomesAnEventAndIsAcknowledged() throws Exception {
        try (SurgardSender s = new SurgardSender("127.0.0.1", port, 5000)) {
            assertEquals(SurgardSender.ACK, s.send(SurgardSender.contactId("5011", "1234", 'E', 130, 1, 1)));
        }
        // The ACK alone doesn't show that the row is written, so the count is polled until the
        // single ALARM row appears. The query then checks that it was stored with sensor index 1.
        ApiFixture.waitFor(() -> Server.events(device, Event.ALARM) == 1, "alarm of the device stored");
        assertEquals("1", Server.query("SELECT sensor_index FROM events WHERE id_device = ? AND id_code = ?", device.getId(), Event.ALARM.getCode()));
    }

    @Test
    void malformedPacketIsSkippedAndTheLinkGoesOn() throws Exception {
        try (SurgardSender s = new SurgardSender("127.0.0.1", port, 1500)) {
            // A lone fragment gets no ACK, yet the PING on the same connection still does, so the
            // bad packet is dropped without closing the link.
            assertEquals(-1, s.send("5011"));
            assertEquals(SurgardSender.ACK, s.send(SurgardSender.PING));
        }
    }

    @Test
    void pingIsAnswered() throws Exception {
        try (SurgardSender s = new SurgardSender("127.0.0.1", port, 5000)) {
            assertEquals(SurgardSender.ACK, s.send(SurgardSender.PING));
        }
    }

    @Test
    void blockedDeviceIsNotAcknowledged() throws Exception {
        Device blocked = Server.device("5678", new Channel("TcpSurgard").setParameter("oid", 5678L).setParameter("port", port));
        // A blocked device's packet must be neither acknowledged nor stored, so both the -1 and
        // the zero count are checked.
        blocked.setBlocked(true);
        try (SurgardSender s = new SurgardSender("127.0.0.1", port, 1500)) {
            assertEquals(-1, s.send(SurgardSender.contactId("5011", "5678", 'E', 130, 1, 1)));
        }
        assertEquals(0, Server.events(blocked, Event.ALARM));
    }

    @Test
    void unknownAccountIsRegisteredInEngineerMode() throws Exception {
        // the watcher's sandbox (on by default) registers a device for an unknown account
        try (SurgardSender s = new SurgardSender("127.0.0.1", port, 5000)) {
            assertEquals(SurgardSender.ACK, s.send(SurgardSender.contactId("5011", "4321", 'E', 130, 1, 1)));
        }
        IDevice created = GuardFactory.getInstance().getDevice(new Channel("TcpSurgard").setParameter("oid", 4321)
                .setParameter("port", port).setParameter("protocol", Protocol.TCP).setParameter("presetID", -1L));
        assertTrue(created.isEngineerMode());
    }

    @Test
    void refusedWithoutTheLicenceOption() throws Exception {
        // a tariffed watcher whose tariff lacks the Surgard option (1)
        Server.sql("INSERT INTO tariffs (id, name) VALUES (0, 'Тариф') ON CONFLICT (id) DO NOTHING");
        // Tariffing is switched off again in finally, so the other tests, which share this watcher
        // and run in no fixed order, still get acknowledgements.
        Server.watcher.setTarificated(true);
        try (SurgardSender s = new SurgardSender("127.0.0.1", port, 1500)) {
            assertEquals(-1, s.send(SurgardSender.contactId("5011", "1234", 'E', 130, 1, 2)));
        } finally {
            Server.watcher.setTarificated(false);
        }
        // Sensor index 2 tells this packet apart from the index-1 alarm another test stores for
        // the same device; no row with index 2 may exist.
        assertEquals("0", Server.query("SELECT count(*) FROM events WHERE id_device = ? AND sensor_index = 2", device.getId()));
    }
}
