/*
 * Runs the PK4 driver end to end against a server started once for the whole class. Each test
 * registers a device with its own id6 and sn6 and lets a PK4Panel send events or take commands
 * over TCP, UDP or raw SMS bytes. It then polls with ApiFixture.waitFor until the events, channel
 * parameters or database rows appear. The server and its database are shared, so the distinct ids
 * keep each test's event counts apart.
 */
package ru.solnovex.libpk4driver;

import smpo.server.api.utils.services.ApiFixture;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.solnovex.gost28147_89.GostKey256;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.SensorType;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.Toolbox;
import smpo.server.primitives.Device;
import stubs.pk4panel.PK4Panel;

/**
 * PK4 panels (the stand-in, on the project's own codec) talking to the PK4 driver through the
 * server's listeners, model and database.
 */
@Timeout(60)
public class PK4BaseDriverTest {

    /**
     * Event text that the tests expect to be stored as one Event.ALARM.
     */
    static final String ALARM = "\"Дом\" Тревога ШЛ1 РЗД1";

    @BeforeAll
    static void start() throws Exception {
        PK4Server.start();
    }

    static PK4Panel tcpPanel(long id6, long sn6, int version, GostKey256 key) throws Exception {
        // Connects to the listener on the local host; callers close the panel with
        // try-with-resources.
        return new PK4Panel(id6, sn6, version, key).connectTcp("127.0.0.1", PK4Server.tcpPort);
    }

    @Test
    void tcpPacketIsDecryptedAcknowledgedAndBecomesEvents() throws Exception {
        Device d = PK4Server.device(PK4Server.TCP, 0x1001, 0x2001, Toolbox.defaultKeyCipher());
        try (PK4Panel panel = tcpPanel(0x1001, 0x2001, 2, GostKey256.DEFAULT)) {
            // the first packet is answered with an error ticket carrying a label; the event then goes again and is acknowledged
            assertTrue(panel.sendEvent(ALARM, 10000));
        }
        // Waits for exactly one alarm: the resend that follows the error ticket must not be stored
        // as a second event.
        ApiFixture.waitFor(() -> PK4Server.events(d, Event.ALARM.getCode()) == 1, "alarm stored for the device");
    }

    @Test
    void udpPacketAndSmsBecomeEvents() throws Exception {
        Device d = PK4Server.device(PK4Server.UDP, 0x1002, 0x2002, Toolbox.defaultKeyCipher());
        try (PK4Panel panel = new PK4Panel(0x1002, 0x2002, 2, GostKey256.DEFAULT).connectUdp("127.0.0.1", PK4Server.udpPort)) {
            assertTrue(panel.sendEvent(ALARM, 10000));
        }
        ApiFixture.waitFor(() -> PK4Server.events(d, Event.ALARM.getCode()) == 1, "alarm over UDP");

        // the modem receiver hands the bytes of a "pk4-sms" on without a connection
        byte[] sms = new PK4Panel(0x1002, 0x2002, 2, GostKey256.DEFAULT).eventPacket("\"Дом\" Взятие РЗД1");
        // No connection is passed; a frame with no trailing end byte is read by decodePacket as it
        // stands, as an SMS frame is.
        assertTrue(PK4Server.udp.processRawData(null, false, sms, PK4Server.context(PK4Server.udp)).isOk());
        ApiFixture.waitFor(() -> PK4Server.events(d, Event.AREA_ARMED.getCode()) == 1, "arming by SMS");
    }

    @Test
    void commandIsSentAndItsDeliveryReported() throws Exception {
        Device d = PK4Server.device(PK4Server.TCP, 0x1003, 0x2003, Toolbox.defaultKeyCipher());
        try (PK4Panel panel = tcpPanel(0x1003, 0x2003, 2, GostKey256.DEFAULT)) {
            assertTrue(panel.sendEvent(ALARM, 10000));
            CommandDescriptor arm = new CommandDescriptor(Command.Arm, "2");
            d.sendCommandNowait(arm);
            // The command is only queued here; nothing goes to the panel until the listener is
            // woken.
            assertEquals(1, d.getCommandQueue().size());

            PK4Server.wakeUp(PK4Server.tcp);
            ApiFixture.waitFor(() -> !panel.getCommands().isEmpty(), "command at the panel");
            // The panel records the command as the driver's createCommand text behind a fixed
            // prefix.
            assertEquals("00000 " + PK4BaseDriver.createCommand(arm), panel.getCommands().get(0));
            // the panel's acknowledgement completes the command: it leaves the device's queue
            ApiFixture.waitFor(() -> d.getCommandQueue().isEmpty(), "command delivered");
        }
    }

    @Test
    void newPanelGetsItsKeyAndWrongKeyIsRefused() throws Exception {
        long id6 = 0x1004;
        Device d = PK4Server.device(PK4Server.TCP, id6, 0x2004, Toolbox.defaultKeyCipher());
        // The panel starts on the key derived from its id6, which the server replaces.
        GostKey256 factoryKey = GostKey256.fromId6(id6);
        byte[] issued;
        try (PK4Panel panel = tcpPanel(id6, 0x2004, 10, factoryKey)) {
            // a panel still on its factory key is given a new one after a few packets
            for (int i = 0; i < 5; i++) {
                assertTrue(panel.sendEvent(ALARM, 10000));
            }
            // the key is made after the packet's acknowledgement has gone out
            ApiFixture.waitFor(() -> channelKey(d, "keyTemporary") != null, "key issued");
            // The issued key is read from the channel's keyTemporary parameter and must be 32
            // bytes, a 256-bit GOST key.
            issued = (byte[]) channelKey(d, "keyTemporary");
            assertEquals(32, issued.length);

            // Waking the listener lets it send the key commands to the connected panel.
            PK4Server.wakeUp(PK4Server.tcp);
            ApiFixture.waitFor(() -> Arrays.equals(issued, panel.getKey().fromGostKey()), "panel takes the new key");

            // its next packet, under the new key, makes the key the device's own
            assertTrue(panel.sendEvent(ALARM, 10000));
            // The server tries temporary keys after the stored ones, which is how this packet
            // decrypts before the key is stored.
            ApiFixture.waitFor(() -> Arrays.equals(issued, (byte[]) channelKey(d, "keyCipher")), "key stored");
            ApiFixture.waitFor(() -> PK4Server.events(d, Event.NEW_KEY_APPLIED.getCode()) == 1, "key applied event");
        }

        // a panel under a key the server does not hold is not answered, and nothing of it is taken
        int alarms = PK4Server.events(d, Event.ALARM.getCode());
        try (PK4Panel stranger = tcpPanel(id6, 0x2004, 10, GostKey256.fromBytes(Toolbox.generateKeyCipher()))) {
            // A shorter wait, since no answer is expected; sendEvent returns false when none
            // comes.
            assertFalse(stranger.sendEvent(ALARM, 2000));
        }
        assertEquals(alarms, PK4Server.events(d, Event.ALARM.getCode()));
        // The stored key stays the one issued above.
        assertArrayEquals(issued, (byte[]) channelKey(d, "keyCipher"));
    }

    @Test
    void commandQueuedDuringKeyChangeIsStillSent() throws Exception {
        long id6 = 0x1006;
        Device d = PK4Server.device(PK4Server.TCP, id6, 0x2006, Toolbox.defaultKeyCipher());
        try (PK4Panel panel = tcpPanel(id6, 0x2006, 10, GostKey256.fromId6(id6))) {
            for (int i = 0; i < 5; i++) {
                assertTrue(panel.sendEvent(ALARM, 10000));
            }
            ApiFixture.waitFor(() -> channelKey(d, "keyTemporary") != null, "key issued");
            byte[] issued = (byte[]) channelKey(d, "keyTemporary");
            CommandDescriptor arm = new CommandDescriptor(Command.Arm, "2");
            // Queued while the key change is pending, after keyTemporary is set.
            d.sendCommandNowait(arm);
            PK4Server.wakeUp(PK4Server.tcp);
            ApiFixture.waitFor(() -> Arrays.equals(issued, panel.getKey().fromGostKey()), "panel takes the new key");
            // the key commands leave the user's command in the queue: it goes out next
            assertTrue(panel.sendEvent(ALARM, 10000));
            // Woken again after the packet under the new key, so the queue is served once more.
            PK4Server.wakeUp(PK4Server.tcp);
            ApiFixture.waitFor(() -> !panel.getCommands().isEmpty(), "queued command at the panel");
            assertEquals("00000 " + PK4BaseDriver.createCommand(arm), panel.getCommands().get(0));
        }
    }

    @Test
    void zoneListTokenAloneSavesNewSensors() throws Exception {
        Device d = PK4Server.device(PK4Server.TCP, 0x1007, 0x2007, Toolbox.defaultKeyCipher());
        try (PK4Panel panel = tcpPanel(0x1007, 0x2007, 2, GostKey256.DEFAULT)) {
            // The event text is only a zone-list token; the query then looks for sensor number 5.
            assertTrue(panel.sendEvent("\"Дом\" ZS-1.5", 10000));
        }
        ApiFixture.waitFor(() -> "1".equals(query("SELECT count(*) FROM sensors WHERE device_id = ? AND sensor_number = 5", d.getId())), "sensor 5 saved");
    }

    /**
     * Any failure yields null, so the waitFor condition stays false and polling continues instead
     * of the test failing.
     */
    static String query(String sql, long id) {
        try {
            return ApiFixture.queryString(sql, id);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null if reading the parameter throws, so waitFor keeps polling instead of failing.
     */
    static Object channelKey(Device d, String name) {
        try {
            return d.getChannel(ChannelType.PK4).getParameter(name);
        } catch (Exception ex) {
            return null;
        }
    }

    @Test
    void configurationTextIsReadIntoTheDevice() throws Exception {
        Device d = PK4Server.device(PK4Server.TCP, 0x1005, 0x2005, Toolbox.defaultKeyCipher());
        try (PK4Panel panel = tcpPanel(0x1005, 0x2005, 2, GostKey256.DEFAULT)) {
            // The configuration text sets the type id to 12, gives sensor 2 its section and type,
            // and creates group 2; these are checked straight after the panel closes, without
            // waitFor.
            assertTrue(panel.sendEvent("\"Дом\" TD-12 ZN1-1 ZN2-2 LM2-3", 10000));
        }
        assertEquals("12", d.getTypeID());
        assertEquals(2, d.getSensorByIndex(2).getSectionIndex());
        assertEquals(SensorType.values()[3], d.getSensorByIndex(2).getType());
        assertEquals("1", ApiFixture.queryString("SELECT count(*) FROM groups WHERE device_id = ? AND group_number = 2", d.getId()));
    }
}
