/*
 * Starts the test server, an RCGsmModem receiver on one port, and a device that the receiver can
 * reach by SMS through its SIM. The tests then drive the receiver with raw JSON messages, each
 * over a new socket. exchange writes one message and reads a fixed number of answers, each ended
 * by a newline and a NUL, while event and sms build the messages. The tests cover SMS becoming
 * events and carrying queued commands back, one-off SMS commands, commands held until the device
 * is reached by SMS, voice calls mapped to actions, PK4 frames carried in SMS, and status
 * requests. The static device and modem are shared across tests.
 */
import smpo.server.api.utils.services.ApiFixture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dorneza.event_handlers.DeltaModemEventHandler;
import garnolor.sms.SMSParser;
import ru.solnovex.gost28147_89.GostKey256;
import ru.solnovex.libpk4.BinaryScan;

import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.LinkStatus;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.DevicePhone;

import stubs.pk4panel.PK4Panel;

/**
 * The modem controller link as the server runs it: RCGsmModem on a port of the watcher, talked to
 * as the modem driver does (one JSON message per connection, ending in "\n\0", each answer ending
 * the same way). The device's SIM is +79001112233; the modem's channel is +79005550000.
 */
@Timeout(60)
public class RCGsmModemTest {

    static final String DEVICE_PHONE = "+79001112233";
    static final String CHANNEL = "+79005550000";
    static int port;
    static Device device;
    static RCGsmModem modem;

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        port = Server.port();
        // a call to the modem's channel means "armed"
        Settings.getInstance().put("receiver.GsmModem." + CHANNEL.substring(1) + ".action", "Arm");
        // Kept in a field so a test can queue an SMS through the receiver directly.
        modem = Server.receiver(new RCGsmModem(), port);
        // distconf 5555 is the control code that starts each command SMS, as in "5555 ar r1".
        device = Server.device("3001", new Channel("GsmModem").setParameter("distconf", "5555"));
        // The SIM is stored normalized, so an SMS from DEVICE_PHONE can be matched to this device.
        device.addPhone(new DevicePhone(1, Toolbox.normalizePhoneNumber(DEVICE_PHONE)));
        device.update();
        GuardFactory.getInstance().addDevice(device);
    }

    /** Sends one message and reads the given number of answers. */
    static JsonObject[] exchange(String json, int answers) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write((json + "\n\0").getBytes(StandardCharsets.UTF_8));
            InputStream in = s.getInputStream();
            JsonObject[] r = new JsonObject[answers];
            for (int i = 0; i < answers; i++) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                int c;
                // Reads byte by byte until the buffer ends in newline and NUL or the stream
                // closes, so one answer never swallows the start of the next.
                while (!b.toString(StandardCharsets.UTF_8).endsWith("\n\0") && (c = in.read()) != -1) {
                    b.write(c);
                }
                // The NUL is removed and whitespace trimmed before each answer is parsed as a JSON
                // object.
                r[i] = JsonParser.parseString(b.toString(StandardCharsets.UTF_8).replace("\0", "").trim()).getAsJsonObject();
            }
            return r;
        }
    }

    static String event(String type, String extra) {
        // The extra part must be empty or start with a comma to keep the JSON valid.
        return "{\"channelKey\":\"" + CHANNEL + "\",\"eventType\":\"" + type + "\"" + extra + "}";
    }

    static String sms(String text, int id) {
        // SMS content travels as Base64 of the UTF-8 text.
        return event("sms", ",\"phoneNumber\":\"" + DEVICE_PHONE + "\",\"smsID\":" + id + ",\"content\":\""
                + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"");
    }

    @Test
    void smsBecomesEventsAndIsAnsweredWithTheDeviceCommands() throws Exception {
        // An SMS gets two answers: first the commands for the device (none yet), then the ok
        // ticket.
        JsonObject[] r = exchange(sms("\"Дом\" Тревога ШЛ1 РЗД1", 1), 2);
        assertEquals(0, r[0].getAsJsonArray("commands").size());
        assertEquals("ok", r[1].get("ticket").getAsString());
        ApiFixture.waitFor(() -> Server.events(device, Event.ALARM) == 1, "event of the SMS");
        ApiFixture.waitFor(() -> Server.events(device, Event.CHANNEL_SMS) == 1, "link by SMS noted");

        // a command waiting for the device goes back by SMS to its SIM, after its control code
        device.getCommandQueue().add(new CommandDescriptor(Command.Arm, "1"));
        // The Arm command queued with argument 1 must come back with this second SMS as "5555 ar
        // r1" and leave the queue.
        r = exchange(sms("\"Дом\" Тревога ШЛ1 РЗД1", 2), 2);
        JsonArray commands = r[0].getAsJsonArray("commands");
        assertEquals(1, commands.size());
        JsonObject c = commands.get(0).getAsJsonObject();
        assertEquals("sms", c.get("eventType").getAsString());
        assertEquals(Toolbox.normalizePhoneNumber(DEVICE_PHONE), Toolbox.normalizePhoneNumber(c.get("phoneNumber").getAsString()));
        assertEquals("5555 ar r1", new String(Base64.getDecoder().decode(c.get("content").getAsString()), StandardCharsets.UTF_8));
        assertTrue(device.getCommandQueue().isEmpty());
    }

    @Test
    void anSmsToSendGoesToTheModemOnce() throws Exception {
        // A queued text SMS goes out on the first commands request only; the second request no
        // longer carries it.
        modem.addSMSCommandToDevice("check 1", DEVICE_PHONE);
        String content = Base64.getEncoder().encodeToString("check 1".getBytes(StandardCharsets.UTF_8));
        assertTrue(exchange("{\"request\":\"commands\"}", 1)[0].toString().contains(content));
        assertFalse(exchange("{\"request\":\"commands\"}", 1)[0].toString().contains(content));
    }

    @Test
    void aCommandStaysQueuedUntilTheDeviceIsReachedBySms() throws Exception {
        Device d = Server.device("3003", new Channel("GsmModem").setParameter("distconf", "6666"));
        d.addPhone(new DevicePhone(1, Toolbox.normalizePhoneNumber("+79001114455")));
        d.update();
        GuardFactory.getInstance().addDevice(d);
        // With the link on GPRS, the queued Disarm is not handed to the modem until an SMS from
        // the device arrives.
        d.setLinkStatus(LinkStatus.GPRS);
        d.getCommandQueue().add(new CommandDescriptor(Command.Disarm, "1"));
        // The expected SMS is control code 6666 followed by the Disarm command, Base64-encoded to
        // match the JSON answer.
        String content = Base64.getEncoder().encodeToString("6666 da r1".getBytes(StandardCharsets.UTF_8));

        assertFalse(exchange("{\"request\":\"commands\"}", 1)[0].toString().contains(content));
        assertEquals(1, d.getCommandQueue().size());

        // its SMS makes SMS the link and its SIM the active one
        exchange(event("sms", ",\"phoneNumber\":\"+79001114455\",\"smsID\":4,\"content\":\""
                + Base64.getEncoder().encodeToString("\"Дом\" Тревога ШЛ1 РЗД1".getBytes(StandardCharsets.UTF_8)) + "\""), 2);
        assertTrue(exchange("{\"request\":\"commands\"}", 1)[0].toString().contains(content));
        assertTrue(d.getCommandQueue().isEmpty());
    }

    @Test
    void voiceCallToTheChannelTakesItsAction() throws Exception {
        // A voice call from the SIM to the channel whose action is Arm, set in start, must arm the
        // device.
        JsonObject[] r = exchange(event("voice-call", ",\"phoneNumber\":\"" + DEVICE_PHONE + "\""), 2);
        assertTrue(r[0].has("commands"));
        assertEquals("ok", r[1].get("ticket").getAsString());
        ApiFixture.waitFor(() -> Server.events(device, Event.AREA_ARMED) == 1, "armed by the call");
    }

    @Test
    void pk4SmsGoesToThePk4Driver() throws Exception {
        // Makes sure the PK4 listener is running, since a PK4 SMS is handed to the PK4 driver.
        Server.pk4Port();
        Device d = Server.device("3002", new Channel("UdpPK4Jupiter").setParameter("id6", 0x5001L).setParameter("sn6", 0x6001L)
                .setParameter("keyCipher", Toolbox.defaultKeyCipher()).setParameter("PK5", false));
        // an SMS carries the frame without its tail and escapes (here one with a 0xC0 byte inside); the
        // modem driver takes its last two bytes as the CRC
        PK4Panel panel = new PK4Panel(0x5001, 0x6001, 2, GostKey256.DEFAULT);
        byte[] packet;
        // The loop keeps building event packets until one has the escape pair DB DC within its
        // first 20 bytes, so unescaping is exercised.
        do {
            packet = panel.eventPacket("\"Дом\" Взятие РЗД1");
        } while (BinaryScan.indexOf(Arrays.copyOf(packet, 20), new byte[]{(byte) 0xDB, (byte) 0xDC}) < 0);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Undoes the escapes: DB DC becomes C0, and DB followed by any other byte becomes DB. The
        // loop stops one byte short, so the frame's last byte is dropped.
        for (int i = 0; i < packet.length - 1; i++) {
            plain.write(packet[i] == (byte) 0xDB ? (packet[++i] == (byte) 0xDC ? 0xC0 : 0xDB) : packet[i]);
        }
        byte[] frame = plain.toByteArray();
        // The header hex is followed by the frame length as two hex digits, so a 40-byte frame
        // adds "28".
        String head = "00040B919700112132F3000400000000000000" + String.format("%02X", frame.length);
        // With one bit flipped inside the frame, isPk4SMS must reject it; the bit is restored
        // before the real send.
        frame[10] ^= 1;
        assertFalse(DeltaModemEventHandler.isPk4SMS(head + Toolbox.toHex(frame)).isSMS(), "one byte changed");
        frame[10] ^= 1;
        JsonArray content = new JsonArray();
        // The content is sent as a JSON array of byte values, taken from the parsed SMS text
        // without its header.
        for (Integer b : SMSParser.getTextWithoutHead(DeltaModemEventHandler.isPk4SMS(head + Toolbox.toHex(frame)).getSmsValue())) {
            content.add(b);
        }
        JsonObject[] r = exchange(event("pk4-SMS", ",\"phoneNumber\":\"" + DEVICE_PHONE + "\",\"smsID\":3,\"content\":" + content), 1);
        // A pk4-SMS gets a single answer, the ticket.
        assertEquals("ok", r[0].get("ticket").getAsString());
        ApiFixture.waitFor(() -> Server.events(d, Event.AREA_ARMED) == 1, "arming by PK4 SMS");
    }

    @Test
    void channelStateMessagesAreAnswered() throws Exception {
        // The signal level, SIM CCID, SMS storage and ready messages must each get one ok ticket.
        for (String m : new String[]{event("signal-level", ",\"level\":20"), event("ccid", ",\"content\":\"8970199000000000017\""),
                event("sms_storage", ",\"current_capacity\":1,\"max_capacity\":50"), event("ready", "")}) {
            assertEquals("ok", exchange(m, 1)[0].get("ticket").getAsString(), m);
        }
    }

    @Test
    void requestsAreAnswered() throws Exception {
        // version must answer 1, channels must list the modem's channel number, and commands must
        // have a commands field.
        assertEquals(1, exchange("{\"request\":\"version\"}", 1)[0].get("version").getAsInt());
        JsonArray channels = exchange("{\"request\":\"channels\"}", 1)[0].getAsJsonArray("channels");
        assertEquals(CHANNEL, channels.get(0).getAsJsonObject().get("phoneNumber").getAsString());
        assertTrue(exchange("{\"request\":\"commands\"}", 1)[0].has("commands"));
    }
}
