import static smpo.server.api.utils.services.ApiFixture.waitFor;
import smpo.server.api.utils.services.ApiFixture;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.enums.Event;
import smpo.common.enums.SensorType;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.ResponsiblePhone;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.DB;

import stubs.voicemodem.VoiceModem;

/**
 * The panic-button check over the voice modem, as the server runs it: RCTorlaRia loaded and started
 * by Receivers on free ports, woken up as the watchdog does, the voice modem stand-in calling from
 * the phone of the object's responsible and pressing 1; the object's panic-button sensor reports
 * (or not) through EventFactory, against PostgreSQL.
 */
@Timeout(120)
public class RCTorlaRiaTest {

    static final String PHONE = "+79005551234";

    static Watcher watcher;
    static Device device;
    static int channelPort;
    static int servicePort;
    static VoiceModem modem;
    static volatile boolean running = true;

    @BeforeAll
    static void start() throws Exception {
        ApiFixture.startDatabase("");
        // as at the server's start: the model loads once the database is ready
        GuardFactory.setBlocked(false);
        GuardFactory.getInstance();
        EventConverter.getInstance().init();
        EventFactory.getInstance();

        watcher = new Watcher().initParameters();
        watcher.setName("ОО Тест");
        watcher.update();
        GuardFactory.getInstance().addWatcher(watcher);

        GuardObject object = new GuardObject();
        object.setWatcherId(watcher.getId());
        object.setName("Банк");
        object.update();
        GuardFactory.getInstance().addObject(object);

        device = ApiFixture.device(object, "7301", 1, SensorType.TYPE_KTS);

        Responsible r = new Responsible();
        r.setWatcherId(watcher.getId());
        r.setLastName("Кассир");
        r.getObjects().add(object.getId());
        r.addPhone(new ResponsiblePhone(-1, PHONE));
        r.update();
        GuardFactory.getInstance().addResponsible(r);

        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            channelPort = a.getLocalPort();
            servicePort = b.getLocalPort();
        }
        Settings.getInstance().put("receiver.TorlaRia.ports", channelPort + "," + servicePort);
        Settings.getInstance().put("receiver.TorlaRia.servicePorts", servicePort + "");
        assertTrue(Receivers.getInstance().load(new RCTorlaRia()));
        assertTrue(Receivers.getInstance().start("TorlaRia"));

        // the watchdog wakes the receivers up every second
        Thread wakeUp = new Thread(() -> {
            while (running) {
                try {
                    Receivers.getInstance().getReceiver("TorlaRia").wakeUp(Receivers.getContext("TorlaRia"));
                    Thread.sleep(200);
                } catch (Exception ex) {
                    return;
                }
            }
        });
        wakeUp.setDaemon(true);
        wakeUp.start();

        modem = new VoiceModem("127.0.0.1", channelPort, servicePort);
        // the receiver's channel thread sets the modem up and stores its nine prompts
        waitFor(() -> modem.getFiles().size() == 9, "prompts stored");
    }

    @AfterAll
    static void stop() throws Exception {
        running = false;
        modem.close();
        Receivers.getInstance().stop("TorlaRia");
    }

    /** The caller hangs up if a call is still on; the modem waits for the next call. */
    @AfterEach
    void endCall() throws Exception {
        if (modem.isCallActive()) {
            modem.hangup();
        }
        waitFor(() -> !modem.isBusy(), "waiting for calls");
    }

    @Test
    void checkSucceedsWhenThePanicButtonReports() throws Exception {
        call();
        Envelope env = new Envelope(1L, Event.ALARM.getCode());
        env.setDeviceID(device.getId());
        env.setSection(1);
        env.setSensor(1);
        EventFactory.getInstance().handle(env);
        waitPlayed("3.amr");
        hangUpWith2();
    }

    @Test
    void checkFailsWhenNothingReportsInTime() throws Exception {
        Settings.getInstance().put("server.kts.ckeck.period", 1500L);
        try {
            call();
            waitPlayed("4.amr");
            assertFalse(modem.getPlayed().contains("3.amr"));
            hangUpWith2();
        } finally {
            Settings.getInstance().put("server.kts.ckeck.period", 120000L);
        }
    }

    @Test
    void checkRefusedWithoutTheLicenceOption() throws Exception {
        sql("INSERT INTO tariffs (id, name) VALUES (0, 'Тариф') ON CONFLICT (id) DO NOTHING");
        watcher.setTarificated(true);
        try {
            ringAndPress1();
            // "check not started": the prompt of a refused start, then the menu again
            waitPlayed("7.amr");
            assertFalse(modem.getPlayed().contains("2.amr"));
            hangUpWith2();
        } finally {
            watcher.setTarificated(false);
        }
    }

    @Test
    void tooLongPinIsRefusedAndTheMenuGoesOn() throws Exception {
        // two panic-button sensors on the caller's object: the PIN is asked
        GuardObject office = new GuardObject();
        office.setWatcherId(watcher.getId());
        office.setName("Офис");
        office.update();
        GuardFactory.getInstance().addObject(office);
        ApiFixture.device(office, "7302", 1, SensorType.TYPE_KTS);
        ApiFixture.device(office, "7303", 1, SensorType.TYPE_KTS);
        Responsible r = new Responsible();
        r.setWatcherId(watcher.getId());
        r.setLastName("Охранник");
        r.getObjects().add(office.getId());
        r.addPhone(new ResponsiblePhone(-1, "+79005554321"));
        r.update();
        GuardFactory.getInstance().addResponsible(r);

        modem.getPlayed().clear();
        modem.ring("+79005554321");
        waitPlayed("1.amr");
        waitFor(() -> !modem.isPlaying(), "menu played");
        modem.dtmf("1");
        waitPlayed("8.amr");
        waitFor(() -> !modem.isPlaying(), "PIN prompt played");
        modem.dtmf("12345678901234567890*");
        waitPlayed("9.amr");
        hangUpWith2();
    }

    @Test
    void servicePingIsAnswered() throws Exception {
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFF, 1}, modem.ping());
    }

    /** A call from the responsible's phone; 1 starts the check ("press the panic button"). */
    static void call() throws Exception {
        ringAndPress1();
        waitPlayed("2.amr");
    }

    static void ringAndPress1() throws Exception {
        modem.getPlayed().clear();
        modem.ring(PHONE);
        waitPlayed("1.amr");
        // the caller presses once the menu prompt has played: a key sent with the prompt's echo is not read
        waitFor(() -> !modem.isPlaying(), "menu played");
        modem.dtmf("1");
    }

    /** Back at the menu, 2 ends the call: the goodbye prompt and the modem hangs up. */
    static void hangUpWith2() throws Exception {
        waitFor(() -> modem.getPlayed().lastIndexOf("1.amr") > 0 && !modem.isPlaying(), "menu again");
        modem.dtmf("2");
        waitPlayed("6.amr");
        waitFor(() -> !modem.isCallActive() && !modem.isBusy(), "hang-up, waiting for calls");
    }

    static void waitPlayed(String name) throws InterruptedException {
        waitFor(() -> modem.getPlayed().contains(name), "prompt " + name + ", played " + modem.getPlayed());
    }


    static void sql(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = DB.connect("data").prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }}
