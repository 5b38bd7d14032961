/*
 * Starts the shared test server and its PK4 port once. Each test then registers a device whose
 * channel carries PK4 parameters and has a simulated PK4 panel with the same ids send one alarm
 * over TCP or UDP. The test waits until the device has exactly one ALARM event. The two tests use
 * different ids, so their devices and events stay apart.
 */
import smpo.server.api.utils.services.ApiFixture;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.solnovex.gost28147_89.GostKey256;

import smpo.common.enums.Event;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.Settings;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;

import stubs.pk4panel.PK4Panel;

/**
 * The PK4 receivers the server names, RCTcpPK4Jupiter and RCUdpPK4Jupiter, loaded and started by
 * Receivers on the watcher's port: a panel's packet reaches PK4BaseDriver and becomes an event.
 */
@Timeout(60)
public class PK4JupiterTest {

    static final String ALARM = "\"Дом\" Тревога ШЛ1 РЗД1";

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        Server.pk4Port();
    }

    /**
     * The device is named by its id6 in upper-case hex; id6, sn6, the default cipher key and PK5
     * off must match the panel built with the same ids and the default GOST key.
     */
    static Device device(String driver, long id6, long sn6) throws Exception {
        return Server.device(Long.toHexString(id6).toUpperCase(), new Channel(driver).setParameter("id6", id6).setParameter("sn6", sn6)
                .setParameter("keyCipher", Toolbox.defaultKeyCipher()).setParameter("PK5", false));
    }

    @Test
    void tcpPacketBecomesAnEvent() throws Exception {
        Device d = device("TcpPK4Jupiter", 0x3001, 0x4001);
        try (PK4Panel panel = new PK4Panel(0x3001, 0x4001, 2, GostKey256.DEFAULT).connectTcp("127.0.0.1", Server.pk4Port())) {
            // The panel must report the send as done before its connection closes; the event
            // itself is then awaited separately, since it arrives asynchronously.
            assertTrue(panel.sendEvent(ALARM, 10000));
        }
        ApiFixture.waitFor(() -> Server.events(d, Event.ALARM) == 1, "alarm over TCP");
    }

    @Test
    void udpPacketBecomesAnEvent() throws Exception {
        Device d = device("UdpPK4Jupiter", 0x3002, 0x4002);
        try (PK4Panel panel = new PK4Panel(0x3002, 0x4002, 2, GostKey256.DEFAULT).connectUdp("127.0.0.1", Server.pk4Port())) {
            assertTrue(panel.sendEvent(ALARM, 10000));
        }
        ApiFixture.waitFor(() -> Server.events(d, Event.ALARM) == 1, "alarm over UDP");
    }
}
