/*
 * The tests run the whole driver in-process, pointed through settings.json at a GsmModem on
 * loopback and at an EventServer. The driver, modem and server start once for the class and are
 * shared by every test. Because of that, assertions look for their own messages among everything
 * received so far, and several tests wait on timed driver behaviour through await. settings.json
 * and http.txt live in the working directory and are deleted after all tests.
 */
package dorneza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dorneza.channel.channel_controller.ChannelController;
import dorneza.channel.channel_state.ChannelStateType;
import dorneza.channel.connection.IConnection;
import dorneza.event_handlers.SendingEventsQueueController;
import dorneza.http_server.handlers.ConnectionListHandler;
import dorneza.http_server.handlers.ProcessedEventsHandler;
import dorneza.prototypes.SendEventResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.gsmmodem.GsmModem;

/**
 * The driver as started from the command line with a settings.json that points one IP_OUT
 * channel at the modem stand-in and the events at a local event server.
 */
class GsmModemDriverTest {

    /**
     * The channel key is the phone number. It appears in settings.json and is matched in event
     * JSON and in the state lookup.
     */
    private static final String CHANNEL = "79001112233";

    private static GsmModem modem;
    private static EventServer server;
    private static String startOutput;

    @BeforeAll
    static void startDriver() throws Exception {
        modem = new GsmModem(0);
        server = new EventServer();
        // The file must exist before the driver starts: one server address and one IP_OUT port
        // entry aimed at the modem's port.
        Files.writeString(new File("settings.json").toPath(),
                "{\"server\":{\"address\":\"127.0.0.1\",\"port\":" + server.getPort() + "},\"ports\":[{\"phone\":\"" + CHANNEL
                        + "\",\"type\":\"IP_OUT\",\"port\":\"" + modem.getPort() + "\",\"address\":\"127.0.0.1\"}]}");
        // The pid and http arguments make the driver print its pid and write http.txt. commandLine
        // checks both.
        startOutput = runDriver("pid", "http");
    }

    @AfterAll
    static void stopDriver() throws IOException {
        // The HTTP server is stopped before the sockets it talks through are closed; then the
        // files are removed.
        GsmModemDriver.stopHttpServer();
        modem.close();
        server.close();
        new File("settings.json").delete();
        new File("http.txt").delete();
    }

    private static String runDriver(String... args) {
        // Only output printed during start is captured, and System.out is restored in finally even
        // if start throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            new GsmModemDriver().start(args);
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Conditions are polled every 100 ms for up to 20 seconds, after which an AssertionError
        // names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static JsonObject awaitEvent(String eventType, String text) throws InterruptedException {
        // The one-element array carries the match out of the lambda.
        JsonObject[] found = new JsonObject[1];
        await(eventType + " event", () -> {
            for (String message : server.received) {
                // This is a plain substring match on the raw JSON, so it expects "eventType":"x"
                // with no spaces. The first matching message in arrival order wins.
                if (message.contains("\"eventType\":\"" + eventType + "\"") && message.contains(text)) {
                    found[0] = JsonParser.parseString(message).getAsJsonObject();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static HttpResponse<String> get(String path) throws Exception {
        int port = Integer.parseInt(Files.readString(new File("http.txt").toPath()).replaceAll(".*:", ""));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void commandLine() {
        // The expected pid text is the RuntimeMXBean name of this JVM, because the driver runs
        // in-process.
        assertTrue(startOutput.contains("pid:" + java.lang.management.ManagementFactory.getRuntimeMXBean().getName()), startOutput);
        assertTrue(new File("http.txt").exists());

        String help = runDriver("help");
        assertTrue(help.contains("version\t\tget driver version"), help);
        assertTrue(runDriver("version").contains("v1.4.1.1.1[14110]-"));
        String config = runDriver("config");
        assertTrue(config.contains("Server:\t127.0.0.1:" + server.getPort()), config);
        assertTrue(config.contains(CHANNEL + ":\tIP_OUT " + modem.getPort()), config);
        // help, version and config stop before the channels are started again
        assertEquals("Инициализация параметров запуска", GsmModemDriver.getCurrentDriverState());
    }

    @Test
    void channelIsInitialisedPolledAndReconnects() throws Exception {
        // The modem's log must show the handshake and all three polling commands before the
        // channel is checked.
        await("init and polling", () -> modem.getCommandLog().containsAll(List.of("AT", "AT+CSQ", "AT+CPMS?", "AT+CCID")));
        await("channel working", () -> channelState() == ChannelStateType.Working);

        // The newest entry in the connection list is taken as the connection about to be dropped.
        IConnection dropped = ConnectionListHandler.connectionList.get(ConnectionListHandler.connectionList.size() - 1);
        modem.dropConnections();
        // The count is taken now, so a reconnect is proven only by commands sent after the drop.
        int commandsBefore = modem.getCommandLog().size();
        // After 60 s without a line from the modem the state check marks the channel Fault; the
        // test dates the dropped connection's last line back at once (a restart makes a new one).
        await("reconnect", () -> {
            dropped.setLastPacketTime(0);
            // A reconnect is proven by one live connection at the modem and new commands in its
            // log.
            return modem.getConnectionCount() == 1 && modem.getCommandLog().size() > commandsBefore;
        });
        await("channel working again", () -> channelState() == ChannelStateType.Working);
        // the server hears of the channel working at the start, of the fault once and of the recovery once
        await("fault, then ready", () -> faultsAndReadies().endsWith("FR"));
        // Waiting 3 more seconds lets any extra fault or ready event arrive, so the exact sequence
        // below is meaningful.
        Thread.sleep(3000);
        assertEquals("RFR", faultsAndReadies());
    }

    private static String faultsAndReadies() {
        // Each message becomes F, R or nothing, in arrival order, so ready, fault, ready reads
        // "RFR".
        return server.received.stream().map(m -> m.contains("\"eventType\":\"fault\",\"channelKey\":\"" + CHANNEL + "\"") ? "F"
                : m.contains("\"eventType\":\"ready\",\"channelKey\":\"" + CHANNEL + "\"") ? "R" : "").collect(Collectors.joining());
    }

    private static ChannelStateType channelState() {
        try {
            // A lookup that throws gives null, so await keeps polling instead of failing.
            return ChannelController.getInstance().getChannelState(CHANNEL).getChannelStateType();
        } catch (Exception ex) {
            return null;
        }
    }

    @Test
    void modemReportsBecomeEventsDeliveredWhenTheServerIsBack() throws Exception {
        // the server reads a report only with the channel it came from
        assertEquals(CHANNEL, awaitEvent("signal-level", "\"level\":20").get("channelKey").getAsString());
        // Channel initialisation is awaited here as a ccid event carrying the modem's card id.
        awaitEvent("ccid", "89701990000000000017");

        // With the server stopped, the events below cannot be delivered and have to wait in the
        // send queue.
        server.stop();
        modem.receiveSms("+79001234567", "Тревога 1");
        // 6 data octets and their CRC16, high octet first
        modem.receiveData("+79001234567", new byte[]{0x01, 0x10, 0x22, 0x33, 0x44, 0x55, 0x41, (byte) 0xC9});
        // A recorded failure proves that delivery was tried while the server was away, before it
        // comes back.
        await("a failed delivery", () -> !SendingEventsQueueController.getInstance().getLastFailEventSendResult().isEmpty());
        server.restart();

        JsonObject sms = awaitEvent("sms", "+79001234567");
        // SMS content travels as Base64 of the UTF-8 text.
        assertEquals("Тревога 1", new String(Base64.getDecoder().decode(sms.get("content").getAsString()), StandardCharsets.UTF_8));
        assertEquals(CHANNEL, sms.get("channelKey").getAsString());
        JsonObject pk4 = awaitEvent("pk4-SMS", "+79001234567");
        // The data octets arrive as a JSON array of unsigned values, so 0x41 becomes 65 and 0xC9
        // becomes 201.
        assertEquals("[1,16,34,51,68,85,65,201]", pk4.get("content").toString());

        // An incoming call must produce a voice-call event and make the driver answer (ATA) and
        // hang up (ATH).
        modem.call("+79005556677");
        awaitEvent("voice-call", "+79005556677");
        await("answer and hang up", () -> modem.getCommandLog().containsAll(List.of("ATA", "ATH")));
    }

    @Test
    void anyReplyCountsAsDelivered() throws Exception {
        // The newest failure is remembered so any new one can be detected afterwards.
        List<SendEventResult> fails = SendingEventsQueueController.getInstance().getLastFailEventSendResult();
        SendEventResult lastFail = fails.isEmpty() ? null : fails.get(fails.size() - 1);
        // With an empty answer queued, the server writes only "\n\0" back for the next event.
        server.answers.add("");
        modem.receiveSms("+79001230000", "empty reply");
        // The queue is empty once the server has used the answer on this SMS's event.
        await("empty reply taken", server.answers::isEmpty);
        // The 2-second pause gives a failure time to be recorded before the comparison.
        Thread.sleep(2000);
        fails = SendingEventsQueueController.getInstance().getLastFailEventSendResult();
        // An unchanged newest failure means the empty reply was taken as delivered.
        assertEquals(lastFail, fails.isEmpty() ? null : fails.get(fails.size() - 1));
    }

    @Test
    void unknownChannelAndBadParametersAreAnswered() throws Exception {
        // An unknown channel id gets a not-found text rather than an error status.
        assertTrue(get("/state?channel=0").body().contains("Канал не найден"));
        assertTrue(get("/connections?channel=" + CHANNEL).body().contains("<table>"));
        // A non-numeric CPU filter is answered with a JSON error result.
        assertTrue(get("/threads?filterCpuUsage=x").body().contains("\"result\":\"error\""));
        // /events is checked only once at least one processed event exists.
        await("a sent event", () -> !ProcessedEventsHandler.getLastEvents(1).isEmpty());
        // A negative limit falls back to the listing of the last 20.
        assertTrue(get("/events?limit=-1").body().contains("Последние 20"));
    }

    @Test
    void serverCommandsAreSentAsSms() throws Exception {
        String content = Base64.getEncoder().encodeToString("1234 Снять с охраны".getBytes(StandardCharsets.UTF_8));
        // This answer carries a commands array. The driver queues those commands, and
        // TranslationCommandsTask sends the SMS one per 5-second run.
        server.answers.add("{\"commands\":[{\"eventType\":\"sms\",\"phoneNumber\":\"79009998877\",\"content\":\"" + content + "\"}]}");
        modem.receiveSms("+79007654321", "event that the server answers");
        // The modem records a sent SMS as "number: text" after decoding the PDU it received.
        await("sms sent", () -> modem.getSentSms().contains("79009998877: 1234 Снять с охраны"));
    }

    @Test
    void everyListedRouteAnswersAndSendReachesTheModem() throws Exception {
        String all = get("/all").body();
        // Every href on /all is collected, and each route must answer 200 with a non-empty body.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(all);
        List<String> routes = new ArrayList<>();
        while (href.find()) {
            routes.add(href.group(1));
        }
        assertTrue(routes.containsAll(List.of("/", "/state", "/events", "/commands", "/unsaved", "/favicon.ico", "/task")), routes.toString());
        for (String route : routes) {
            if (route.equals("/stop")) {
                continue;
            }
            HttpResponse<String> response = get(route);
            assertEquals(200, response.statusCode(), route);
            assertFalse(response.body().isEmpty(), route);
        }
        // The task page for the channel must list SignalQualityTask as enabled.
        assertTrue(get("/task?channel=" + CHANNEL).body().contains("SignalQualityTask enable now"));

        // /send passes the raw AT text to the channel, and the modem's command log proves it
        // arrived.
        assertTrue(get("/send?channel=" + CHANNEL + "&command=AT+CGMI").body().contains("Успешно отправлена команда AT+CGMI"));
        await("raw command at the modem", () -> modem.getCommandLog().contains("AT+CGMI"));
    }
}
