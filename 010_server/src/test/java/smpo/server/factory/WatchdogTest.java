/*
 * Runs the watchdog and killer jobs against a live PostgreSQL database that ApiFixture prepares.
 * Private Watchdog methods are called by reflection on its singleton, so one pass of each job runs
 * inside the test thread. The object and device built once in start are shared by every test, so
 * online state, the channel's last packet time and faults carry over in whatever order JUnit runs
 * the tests. Effects that the event pipeline writes later are not asserted at once: waitFor polls
 * the database through stored until they appear.
 */
package smpo.server.factory;

import static smpo.server.api.utils.services.ApiFixture.waitFor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.enums.ChannelType;
import smpo.common.enums.ContractPayment;
import smpo.common.enums.ContractStatus;
import smpo.common.enums.Event;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.SensorType;
import smpo.common.toolbox.AtomTime;
import smpo.server.api.utils.services.ApiFixture;
import smpo.server.data.convert.EventConverter;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardObject;

/**
 * Watchdog tasks on PostgreSQL, each run as the watchdog loop runs it: a silent device goes
 * offline with a fault, a delayed entry becomes an alarm, the daily backup runs once a day and the
 * killer purges data past its storage period.
 */
@Timeout(120)
public class WatchdogTest {

    /**
     * Shared by every test; created once in start and never removed.
     */
    static GuardObject object;
    static Device device;

    /**
     * Order matters: the fixture comes up before EventConverter.init reads the conversion tables,
     * and the object is saved with update before it is registered with GuardFactory and given its
     * device.
     */
    @BeforeAll
    static void start() throws Exception {
        ApiFixture.start();
        // as at the server's start: the conversion tables load once the database is ready
        EventConverter.getInstance().init();
        // Called only so that the EventFactory singleton exists before any test hands it
        // envelopes.
        EventFactory.getInstance();

        object = new GuardObject();
        object.setWatcherId(ApiFixture.watcher().getId());
        object.setName("Офис");
        object.update();
        GuardFactory.getInstance().addObject(object);

        Channel c = new Channel();
        c.setDriverName("TcpProbe");
        c.setChannelType(ChannelType.CID);
        // A one-second fault timeout is what makes a last packet a minute old count as silence in
        // silentDeviceGoesOfflineWithFault.
        c.setFaultTimeout(1000);
        device = ApiFixture.device(object, "7002", 3, SensorType.TYPE_ENTRANCE, c);
    }

    /**
     * Looks a method up by name and parameter types, makes it reachable even when private, and
     * invokes it on the Watchdog singleton with no arguments. Because invoke gets no arguments,
     * only no-argument tasks can run this way; checkDeviceOnline, which takes a device, is called
     * directly in its own test.
     */
    static void run(String task, Class<?>... types) throws Exception {
        Method m = Watchdog.class.getDeclaredMethod(task, types);
        m.setAccessible(true);
        m.invoke(Watchdog.getInstance());
    }


    /**
     * True when the query yields a non-null first value. Any exception counts as false, so waitFor
     * keeps polling instead of aborting.
     */
    static boolean stored(String sql, Object... p) {
        try {
            return ApiFixture.queryString(sql, p) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    void silentDeviceGoesOfflineWithFault() throws Exception {
        // last heard a minute ago, its channel waits one second
        device.getChannels().iterator().next().setLastPacketTime(new Timestamp(AtomTime.currentTime().getTime() - 60_000));
        // Set online first, so the check has a change from online to offline to make.
        device.setOnline(true);
        Method m = Watchdog.class.getDeclaredMethod("checkDeviceOnline", smpo.common.interfaces.IDevice.class);
        m.setAccessible(true);
        m.invoke(Watchdog.getInstance(), device);

        // Going offline, the channel fault and the Fault status all come from that single call.
        assertFalse(device.isOnline());
        assertTrue(device.isChanFault());
        assertEquals(FaultStatus.Fault, device.getFaultStatus());
        // (flags & 1) = 1 picks only event rows with the lowest flag bit set, which the messages
        // call processed.
        waitFor(() -> stored("SELECT id FROM events WHERE id_device = ? AND id_code = ? AND (flags & 1) = 1",
                device.getId(), Event.CHANNEL_FAIL.getCode()), "CHANNEL_FAIL processed");
        waitFor(() -> stored("SELECT id FROM faults WHERE id_object = ?", object.getId()), "fault raised");
        // The object's fault status is read only after the fault row has been seen.
        assertEquals(FaultStatus.Fault, object.getFaultStatus());
    }

    @Test
    void lastPacketTimeIsStored() throws Exception {
        Channel c = (Channel) device.getChannels().iterator().next();
        // Cut to whole seconds and moved 30 s back so the epoch read from the column matches
        // exactly; e.g. 1700000012345 becomes 1700000012000, then 1699999982000, and t / 1000
        // gives 1699999982.
        long t = AtomTime.currentTime().getTime() / 1000 * 1000 - 30_000;
        c.updateLastPacketTime(new Timestamp(t));
        assertEquals(String.valueOf(t / 1000), ApiFixture.queryString("SELECT extract(epoch FROM last_packet)::bigint FROM channels WHERE id = ?", c.getId()));
    }

    @Test
    void delayedEntryBecomesAlarm() throws Exception {
        // The area is armed and its event awaited before the entry is sent, so the entry arrives
        // after arming.
        Envelope arm = new Envelope(1L, Event.AREA_ARMED.getCode());
        arm.setDeviceID(device.getId());
        arm.setObjectID(object.getId());
        arm.setSection(1);
        EventFactory.getInstance().handle(arm);
        waitFor(() -> stored("SELECT id FROM events WHERE id_device = ? AND id_code = ? AND (flags & 1) = 1",
                device.getId(), Event.AREA_ARMED.getCode()), "armed");

        Envelope enter = new Envelope(1L, Event.ENTER.getCode());
        enter.setDeviceID(device.getId());
        enter.setObjectID(object.getId());
        enter.setSection(1);
        enter.setSensor(3);
        EventFactory.getInstance().handle(enter);
        waitFor(() -> {
            // The read is synchronized on the collection itself, so it does not interleave with
            // code that locks the same object.
            synchronized (Watchdog.getInstance().getEnters()) {
                return !Watchdog.getInstance().getEnters().isEmpty();
            }
        }, "entry waits in the watchdog");
        // Checked while the entry is still queued: the alarm may appear only after enterThread has
        // run.
        assertFalse(stored("SELECT id FROM alarms WHERE id_object = ?", object.getId()), "no alarm before the delay ends");

        // One pass is expected to take the pending entry off the queue and raise the penetration
        // alarm, as the next assertions check.
        run("enterThread");
        assertTrue(Watchdog.getInstance().getEnters().isEmpty());
        waitFor(() -> stored("SELECT id FROM events WHERE id_device = ? AND id_code = ? AND (flags & 1) = 1",
                device.getId(), Event.ALARM_PENETRATION.getCode()), "penetration alarm processed");
        waitFor(() -> stored("SELECT id FROM alarms WHERE id_object = ?", object.getId()), "alarm raised");
    }

    @Test
    void dailyBackupRunsOncePerDay() throws Exception {
        File dir = Files.createTempDirectory("smpo-system-backup").toFile();
        Settings s = Settings.getInstance();
        s.put("db.backup.system.path", dir.getPath());
        s.put("db.backup.daily.system.enable", true);
        s.put("db.backup.daily.system.time", "00:00");
        // The last backup is set two days back and the time to 00:00, so the first pass finds a
        // run due. A second pass on the same day is expected to add no file.
        s.put("db.backup.daily.system.last", new Timestamp(AtomTime.currentTime().getTime() - 2 * 24 * 3600_000L));
        try {
            run("dailyBackupThread");
            // Only files ending in .backup are counted.
            String[] files = dir.list((d, n) -> n.endsWith(".backup"));
            assertEquals(1, files.length);
            assertTrue(new File(dir, files[0]).length() > 0);

            // not again on the same day
            run("dailyBackupThread");
            assertEquals(1, dir.list((d, n) -> n.endsWith(".backup")).length);
        } finally {
            // The switch is turned off and the folder emptied and deleted whatever the outcome.
            s.put("db.backup.daily.system.enable", false);
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }

    @Test
    void contractResumedByBalanceIsNotChargedForThePause() throws Exception {
        // One day in milliseconds: 24 * 3600_000 = 86_400_000.
        long day = 24 * 3600_000L;
        long now = AtomTime.currentTime().getTime();
        Contract c = new Contract();
        c.setExecutorID(ApiFixture.watcher().getId());
        c.setNumber("П-3");
        c.setDateStart(new Timestamp(now - 365 * day));
        c.setDateEnd(new Timestamp(now + 365 * day));
        c.setBalanceControl(true);
        c.setCost(30);
        c.setPaymentPeriod(ContractPayment.Month);
        // paused for low balance three months ago, then topped up
        c.setPaymentDay(new Timestamp(now - 90 * day));
        c.setStatus(ContractStatus.Pause);
        // At a cost of 30 per month, charging the three paused months would take 90 and leave 10;
        // the expected 100 means none were charged.
        c.setBalance(100);
        c.update();
        GuardFactory.getInstance().addContract(c);

        // Three passes rather than one show that repeating the task does not charge for the pause
        // either.
        for (int i = 0; i < 3; i++) {
            run("startContractsThread");
        }
        assertEquals(ContractStatus.Active, c.getStatus());
        assertEquals(100.0, c.getBalance(), "the months of the pause are not charged");
    }

    @Test
    void killerPurgesOldData() throws Exception {
        // With a limit of 1, the rows dated 800 days back are expected to go and the row dated now
        // to stay.
        Settings.getInstance().put("db.killer.storage.limit", 1);
        ApiFixture.queryString("INSERT INTO events (id_code, flags, id_device, receive_time, time) VALUES (?, 1, ?, now() - interval '800 days', now()) RETURNING id",
                Event.ENTER.getCode(), device.getId());
        ApiFixture.queryString("INSERT INTO fiscal (time, description) VALUES (now() - interval '800 days', 'старое') RETURNING id");
        ApiFixture.queryString("INSERT INTO fiscal (time, description) VALUES (now(), 'свежее') RETURNING id");

        // Called directly on the Killer singleton, not through the watchdog loop.
        Killer.getInstance().killData();

        // No event older than 700 days may remain, which covers the 800-day row inserted above.
        assertNull(ApiFixture.queryString("SELECT id FROM events WHERE receive_time < now() - interval '700 days'"));
        assertNull(ApiFixture.queryString("SELECT id FROM fiscal WHERE description = 'старое'"));
        assertNotNull(ApiFixture.queryString("SELECT id FROM fiscal WHERE description = 'свежее'"));
    }
}
