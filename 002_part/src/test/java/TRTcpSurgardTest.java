/*
 * Checks the Contact ID transmitters end to end. Each test starts a Broadcast of the shared
 * watcher whose transmitter sends to a SurgardReceiver stub on this machine. It then feeds
 * envelopes through EventFactory, or lets the test period run, and waits until the expected packet
 * text shows in the stub's packet list. The device and the stub are made once for all tests.
 * @AfterEach stops and unregisters each test's broadcast and empties the packet list, so each
 * test's contains checks see only its own packets.
 */
import smpo.server.api.utils.services.ApiFixture;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import smpo.common.enums.Event;
import smpo.common.interfaces.ITransmitter;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;

import stubs.surgard.SurgardReceiver;

/**
 * The Contact ID transmitters as the server runs them: a broadcast of the watcher with the
 * transmitter, pointed at the central-station stand-in on this machine; the device's Contact ID
 * account is 2001 (hex 7D1).
 */
@Timeout(60)
public class TRTcpSurgardTest {

    static SurgardReceiver station;
    static Device device;
    Broadcast broadcast;

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        int port = Server.surgardPort();
        device = Server.device("2001", new Channel("TcpSurgard").setParameter("oid", 2001L).setParameter("port", port));
        device.setOnline(true);
        // The stub's actual port is read back with getPort when the broadcast's context is filled.
        station = new SurgardReceiver(0);
    }

    @AfterEach
    void stop() {
        broadcast.stop();
        BroadcastFactory.getInstance().getBroadcasts().remove(broadcast);
        station.getPackets().clear();
    }

    void broadcast(ITransmitter tr, long testPeriod) throws Exception {
        broadcast = new Broadcast();
        broadcast.setName("Пульт " + tr.getName());
        broadcast.setWatcherId(Server.watcher.getId());
        broadcast.setTransmitter(tr);
        broadcast.setContextValue("address", "127.0.0.1");
        broadcast.setContextValue("port", station.getPort());
        // Zero is passed where only event packets are expected; the periodic test passes 1 so that
        // test messages and pings are sent.
        broadcast.setContextValue("testPeriod", testPeriod);
        broadcast.setActive(true);
        broadcast.update();
        broadcast.start();
        BroadcastFactory.getInstance().getBroadcasts().add(broadcast);
    }

    static ITransmitter transmitter(String name) throws Exception {
        // The tests sit in the default package, so the bare class names from the parameter sources
        // load as they stand.
        return (ITransmitter) Class.forName(name).getConstructor().newInstance();
    }

    /** The account goes as 4 hex digits, in V4 as 8. */
    @ParameterizedTest
    @CsvSource({"TRTcpSurgard, 5011 1807D1E13001001", "TRTcpSurgardV4, 5011 18000007D1E13001001"})
    void eventIsSentAndAcknowledged(String tr, String packet) throws Exception {
        broadcast(transmitter(tr), 0);
        Envelope env = new Envelope(1L, Event.ALARM.getCode());
        env.setDeviceID(device.getId());
        env.setSection(1);
        env.setSensor(1);
        EventFactory.getInstance().handle(env);
        // The expected packets differ only in the account's width, 07D1 against 000007D1, with
        // E130 for the alarm in both.
        ApiFixture.waitFor(() -> station.getPackets().contains(packet), "alarm at the station, got " + station.getPackets());
        // delivered (acknowledged): the broadcast keeps the time of its last packet sent
        ApiFixture.waitFor(() -> broadcast.getLastPacketSent() != null, "delivery noted");
    }

    @Test
    void collectorEventWithoutDigitsHoldsNoOtherBack() throws Exception {
        broadcast(new TRTcpSurgard(), 0);
        Envelope key = new Envelope(1L, Event.COLLECTOR_ON.getCode());
        key.setDeviceID(device.getId());
        key.setInfo("ключ");
        EventFactory.getInstance().handle(key);
        // The alarm must arrive exactly as in the plain case, so the collector event with a
        // digitless info string before it neither alters nor holds back the alarm's packet.
        Envelope env = new Envelope(1L, Event.ALARM.getCode());
        env.setDeviceID(device.getId());
        env.setSection(1);
        env.setSensor(1);
        EventFactory.getInstance().handle(env);
        ApiFixture.waitFor(() -> station.getPackets().contains("5011 1807D1E13001001"), "alarm at the station, got " + station.getPackets());
    }

    @ParameterizedTest
    @ValueSource(strings = {"TRTcpSurgard", "TRTcpSurgardV4"})
    void testPeriodSendsTestMessagesAndPings(String tr) throws Exception {
        broadcast(transmitter(tr), 1);
        // E602 under account 07D1 is the test message, matching the STANDBY row of Server.CODES;
        // the ping is matched as an exact string, spaces included.
        ApiFixture.waitFor(() -> station.getPackets().stream().anyMatch(p -> p.contains("07D1E602")), "test message, got " + station.getPackets());
        ApiFixture.waitFor(() -> station.getPackets().contains("1011           @    "), "link ping, got " + station.getPackets());
        // No alarm was handled in this test, so no E130 packet may show up among the periodic
        // traffic.
        assertTrue(station.getPackets().stream().noneMatch(p -> p.contains("E130")));
    }
}
