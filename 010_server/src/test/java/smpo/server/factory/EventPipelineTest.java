/*
 * Starts the fixture, loads the event conversion tables and builds one object with device 7001 and
 * one broadcast whose transmitter is a Probe, all kept in static fields shared by the tests.
 * Events are sent through EventFactory.handle, which returns before processing ends, so every
 * check waits with waitFor until the events row has its processed bit or the Probe has received
 * the envelope. Arming, alarm and fault run in one test because each step starts from the
 * condition the one before left.
 */
package smpo.server.factory;

import static smpo.server.api.utils.services.ApiFixture.waitFor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.SensorType;
import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IPackable;
import smpo.server.api.utils.services.ApiFixture;
import smpo.server.data.convert.EventConverter;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardObject;
import smpo.server.prototypes.TRPrototype;

/**
 * The event pipeline against PostgreSQL: an envelope handed to EventFactory is processed by its
 * device's EventThread, changes the condition of the device and object, raises an alarm or a fault
 * where its code says so, is stored as processed and is held for the active broadcasts.
 */
@Timeout(60)
public class EventPipelineTest {

    /** A transmitter that takes envelopes and keeps what it is handed. */
    static class Probe extends TRPrototype {
        /**
         * The broadcast's thread appends here while the test thread reads inside waitFor, so the
         * list must accept writes and reads at the same time.
         */
        final List<Object> sent = new CopyOnWriteArrayList<>();

        Probe() {
            this.name = "Probe";
            this.active = true;
        }

        @Override
        public boolean isAccepted(IPackable data, Map<String, Object> context) {
            // Only envelopes are accepted, so anything else the broadcast offers is not handed to
            // transmit.
            return data instanceof IEnvelope;
        }

        @Override
        public boolean transmit(Object data, Map<String, Object> context) {
            // The data is recorded first and then passed to the base class, so the transmitter's
            // usual handling still runs.
            sent.add(data);
            return super.transmit(data, context);
        }
    }

    static Probe probe = new Probe();
    static Broadcast broadcast;
    static GuardObject object;
    static Device device;

    @BeforeAll
    static void start() throws Exception {
        // The database, model, watcher and user must exist before the conversion tables load,
        // which read from that database.
        ApiFixture.start();
        // as at the server's start: the conversion tables load once the database is ready
        EventConverter.getInstance().init();
        // Creates the EventFactory instance before any envelope is handled.
        EventFactory.getInstance();
        long w = ApiFixture.watcher().getId();

        object = new GuardObject();
        object.setWatcherId(w);
        object.setName("Магазин");
        object.update();
        GuardFactory.getInstance().addObject(object);

        device = ApiFixture.device(object, "7001", 1, SensorType.TYPE_SECURITY);

        broadcast = new Broadcast();
        broadcast.setName("Пульт");
        broadcast.setTransmitter(probe);
        broadcast.setActive(true);
        broadcast.update();
        // Registering the broadcast with BroadcastFactory makes it one of the active broadcasts
        // that events are held for; it is started only after it is stored and registered.
        BroadcastFactory.getInstance().getBroadcasts().add(broadcast);
        broadcast.start();
    }

    @AfterAll
    static void stop() {
        // The broadcast is stopped and taken out of the shared list so it does not stay active in
        // the model after this class.
        broadcast.stop();
        BroadcastFactory.getInstance().getBroadcasts().remove(broadcast);
    }


    /**
     * Builds an envelope for section 1 of the shared device and object with the given sensor, and
     * hands it to the pipeline without waiting for it to be processed.
     */
    static Envelope send(Event e, int sensor) throws Exception {
        Envelope env = new Envelope(1L, e.getCode());
        env.setDeviceID(device.getId());
        env.setObjectID(object.getId());
        env.setSection(1);
        env.setSensor(sensor);
        EventFactory.getInstance().handle(env);
        return env;
    }

    static boolean processed(long code) {
        try {
            // flags & 1 gives "1" once the newest event of that device and code is marked
            // processed; with no row yet the query gives null, which is also false.
            return "1".equals(ApiFixture.queryString("SELECT flags & 1 FROM events WHERE id_device = ? AND id_code = ? ORDER BY id DESC LIMIT 1",
                    device.getId(), (int) code));
        } catch (Exception ex) {
            // Any failure of the query counts as not yet processed, so waitFor keeps polling until
            // its timeout.
            return false;
        }
    }

    @Test
    void armAlarmAndFault() throws Exception {
        send(Event.AREA_ARMED, 0);
        waitFor(() -> processed(Event.AREA_ARMED.getCode()), "arming processed");
        // The test holds the same device and object instances the pipeline changes, so their state
        // is read without reloading.
        assertEquals(GuardStatus.Guard, device.getGuardStatus());
        assertEquals(GuardStatus.Guard, object.getGuardStatus());
        assertEquals("Guard", ApiFixture.queryString("SELECT guard_status::text FROM devices WHERE id = ?", device.getId()));

        send(Event.ALARM, 1);
        waitFor(() -> processed(Event.ALARM.getCode()), "alarm processed");
        assertEquals(AlarmStatus.Alarm, object.getAlarmStatus());
        assertEquals(2L, object.getConditionID());
        assertNotNull(ApiFixture.queryString("SELECT id FROM alarms WHERE id_object = ?", object.getId()), "alarm stored");
        // held for the active broadcast, whose thread hands it to the transmitter
        assertNotNull(ApiFixture.queryString("SELECT id FROM broadcast_holds WHERE id_broadcast = ?", broadcast.getBroadcastID()), "alarm held for the broadcast");
        // The broadcast hands the held alarm to the Probe on its own thread, so this must be
        // waited for rather than asserted at once.
        waitFor(() -> probe.sent.stream().anyMatch(d -> d instanceof IEnvelope && ((IEnvelope) d).getCode() == Event.ALARM.getCode()),
                "alarm handed to the transmitter");

        send(Event.FAILURE, 1);
        waitFor(() -> processed(Event.FAILURE.getCode()), "fault processed");
        assertEquals(FaultStatus.Fault, object.getFaultStatus());
        assertNotNull(ApiFixture.queryString("SELECT id FROM faults WHERE id_object = ?", object.getId()), "fault stored");

        // all three are in the device's events, newest first
        List<IEnvelope> cache = EventFactory.getEventsCache(device);
        // The cache is newest first, so index 0 is the fault, the last event sent.
        assertEquals(Event.FAILURE.getCode(), cache.get(0).getCode());
        assertTrue(cache.stream().allMatch(IEnvelope::isProcessed));
    }

    @Test
    void dynamicBroadcastWithoutBlockModeTransmits() throws Exception {
        // This broadcast is neither stored nor registered with BroadcastFactory; forceHold gives
        // it the envelope directly, and the finally block stops it even when the wait times out.
        Probe p = new Probe();
        Broadcast b = new Broadcast();
        b.setName("Динамика");
        b.setTransmitter(p);
        b.setActive(true);
        b.setDinamic(true);
        b.start();
        try {
            Envelope env = new Envelope(1L, Event.ALARM.getCode());
            env.setDeviceID(device.getId());
            b.forceHold(env);
            waitFor(() -> !p.sent.isEmpty(), "envelope handed to the transmitter");
        } finally {
            b.stop();
        }
    }
}
