/*
 * An end-to-end test of the server program, run on its own database and ports with no licence
 * server available. Setup runs -fixdevices to create the schema, seeds the rows and adds report
 * templates and users. It then runs -fixdevices2 and starts the server. The tests run in @Order
 * sequence and share state. The REST API test stores the ids of a contract, an object, a device
 * and a responsible in static fields, and later tests for reports, the configurator, root binding
 * and the customer websocket rely on them. Each test that needs a user logs in again, because the
 * shared cookie session belongs to whoever logged in last.
 */
package smpo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.solnovex.gost28147_89.GostKey256;
import stubs.geoservice.GeoService;
import stubs.pk4panel.PK4Panel;

/**
 * The server started as the README says, on its own database and ports, with nothing granting a
 * licence: its web API, websockets and other servers, one job each.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ServerTest {

    static ServerProcess p;
    static GeoService geo;
    /**
     * Both ports are picked when the class loads and are handed to the server through its
     * settings.
     */
    static int appsPort = ServerProcess.freePort();
    static int firmwarePort = ServerProcess.freePort();
    /**
     * The output of the -fixdevices run, checked by the first test.
     */
    static String setupOutput;

    // made by the REST API test, used later
    static long contractId;
    static long objectId;
    static long deviceId;
    static long responsibleId;

    @BeforeAll
    static void startServer() throws Exception {
        // A stub on a free port; google.api.url below points the server at it.
        geo = new GeoService(0);
        p = new ServerProcess();
        p.settings.put("google.api.url", "http://127.0.0.1:" + geo.getPort());
        p.settings.put("server.apps.webserver.enable", "true");
        p.settings.put("server.apps.http.port", "" + appsPort);
        p.settings.put("server.firmware.option.local", "true");
        p.settings.put("server.firmware.local.port", "" + firmwarePort);
        // -fixdevices starts the server up to the integrity check (creating the schema) and stops
        ServerProcess.Run r = p.run("-fixdevices");
        assertEquals(0, r.waitFor(10), r.output.toString());
        setupOutput = r.output.toString();
        // Seeding needs the tables that -fixdevices has just created.
        p.seed();
        // Two templates for watcher 1: "Объекты" lists objects with their count, and "Дача" keeps
        // only objects named "Дача". The "api" user is given status 32, and watcher 5 gets the
        // user "guest".
        p.sql("INSERT INTO reports (name, template, id_watcher, updated) VALUES ('Объекты', "
                + "'{\"name\":\"Объекты\",\"baseTable\":\"objects\",\"data\":[{\"base\":\"objects\",\"name\":\"objectIN\",\"status\":true,\"value\":null},"
                + "{\"base\":\"objects\",\"name\":\"objectName\",\"status\":true,\"value\":null}],\"stats\":[{\"name\":\"OBJECTS_AMOUNT\",\"status\":true}]}', 1, now())",
                "INSERT INTO reports (name, template, id_watcher, updated) VALUES ('Дача', "
                + "'{\"name\":\"Дача\",\"baseTable\":\"objects\",\"data\":[{\"base\":\"objects\",\"name\":\"objectIN\",\"status\":true,\"value\":null},"
                + "{\"base\":\"objects\",\"name\":\"objectName\",\"status\":true,\"type\":\"SELECT\",\"value\":\"Дача\"}],\"stats\":[]}', 1, now())",
                // a watcher user with API access, and a user of another watcher
                "INSERT INTO users (id_watcher, login, password, fio, timezone, updated, last_arm_activity, status) VALUES "
                + "(1, 'api', md5('api'), 'API', 'Europe/Moscow', now(), 'epoch', 32)",
                "INSERT INTO watchers (id, watcher_name, timezone, passport_birth, passport_date, updated) VALUES (5, 'Другая', 'Europe/Moscow', now(), now(), now())",
                "INSERT INTO users (id_watcher, login, password, fio, timezone, updated, last_arm_activity) VALUES (5, 'guest', md5('guest'), 'Гость', 'Europe/Moscow', now(), 'epoch')");
        // Runs after the rows are in and must also end with 0 before the normal start.
        r = p.run("-fixdevices2");
        assertEquals(0, r.waitFor(10), r.output.toString());
        p.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (p != null) {
            p.close();
        }
        if (geo != null) {
            geo.close();
        }
    }

    static String body(HttpResponse<String> r) {
        return r.body();
    }

    /**
     * Reads one numeric field of a JSON object; for {"result":42} and "result" it gives 42.
     */
    static long id(String json, String name) {
        return JsonParser.parseString(json).getAsJsonObject().get(name).getAsLong();
    }

    static String login(String login, String password) throws Exception {
        // Form fields go unencoded, so logins and passwords here must need no escaping.
        return body(p.post("/query/login", "login=" + login + "&password=" + password));
    }

    static String basic(String login, String password) {
        // For example, "petr" and "petr1234" give "Basic " followed by the Base64 of
        // "petr:petr1234".
        return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String s) throws Exception {
        // The leading 1 keeps the BigInteger positive, and %032x keeps leading zeros, so the
        // result is always 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    /** The "root" service login's password of today: MD5 of the server UUID and the UTC date. */
    static String rootPassword() throws Exception {
        // The UUID is taken from the server's own startup output and fails the test if it is
        // absent.
        Matcher m = Pattern.compile("UUID Сервера: (\\S+)").matcher(p.server.output);
        assertTrue(m.find(), p.server.output.toString());
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        // The date is formatted in UTC, so it matches the server's whatever the local time zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return md5(m.group(1) + f.format(new Date()));
    }

    @Test
    @Order(1)
    void startMakesFoldersSchemaAndFlagUnderTheLocalCore() throws Exception {
        assertTrue(setupOutput.contains("FORCE REBOOT Server"), setupOutput);
        // The start creates these folders in its working folder.
        for (String d : new String[]{"conf", "logs", "templates", "firmware"}) {
            assertTrue(Files.isDirectory(p.dir.resolve(d)), d);
        }
        assertTrue(Files.exists(p.flag()));
        try (Statement st = p.db().createStatement()) {
            // All three tables must exist in the created schema.
            ResultSet rs = st.executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_name IN ('remote_cache', 'events_stat', 'orders')");
            rs.next();
            assertEquals(3, rs.getInt(1));
        }
        String out = p.server.output.toString();
        // no licence server: the local core gives the free gateway with its own drivers
        assertTrue(out.contains("Бесплатный шлюз") && out.contains("RCUdpPK4Jupiter"), out);
        assertTrue(out.contains("Server started at"), out);
    }

    @Test
    @Order(2)
    void statusAndPortsWhileRunning() throws Exception {
        ServerProcess.Run r = p.run("-status");
        // While the server runs, -status ends with 0.
        assertEquals(0, r.waitFor(10), r.output.toString());
        assertTrue(r.output.toString().contains("The server is already started"));
        // diagnostics need a licence: in gateway mode they end with 3
        r = p.run("-ports");
        assertEquals(3, r.waitFor(10), r.output.toString());
        assertTrue(r.output.toString().contains("режим Шлюза"), r.output.toString());
    }

    @Test
    @Order(3)
    void pingEchoesTheKeyAsJson() throws Exception {
        // the answer HttpServerJetty.isStarted() looks for
        assertTrue(body(p.get("/ping/?op=1&key=12345")).contains("\"key\":12345"));
        // Without a key the answer is a fixed op of 255.
        assertEquals("{\"result\":{\"op\":255}}", body(p.get("/ping/")));
    }

    @Test
    @Order(4)
    void loginVersionUserAndUsers() throws Exception {
        assertEquals("{\"result\":\"error\",\"description\":\"Введен неправильный логин или пароль\"}", login("admin", "wrong"));
        // The request before login finds no session user.
        assertEquals("{\"result\":\"error\",\"description\":\"Пользователь не авторизован\"}", body(p.get("/query/user")));
        assertEquals("{\"result\":\"OK\"}", login("admin", "admin"));
        assertTrue(body(p.get("/query/user")).contains("\"login\":\"admin\""));
        // The "operator" user comes from the seed rows.
        assertTrue(body(p.get("/query/users")).contains("\"login\":\"operator\""));
        assertEquals("{\"result\":\"2.6.1.9613\"}", body(p.get("/query/version")));
    }

    @Test
    @Order(5)
    void newOrderIsStored() throws Exception {
        // A name alone is refused, since contact details are required.
        assertEquals("{\"result\":\"error\",\"description\":\"Ошибка запроса: Необходимо указать имя и контактные данные\"}", body(p.get("/query/neworder?name=Ivan")));
        // The answer's "result" is the new order's id, used to find its row.
        long id = id(body(p.get("/query/neworder?name=Ivan&phone=79001234567&city=Tver")), "result");
        try (Statement st = p.db().createStatement()) {
            ResultSet rs = st.executeQuery("SELECT name, phone, city FROM orders WHERE id = " + id);
            assertTrue(rs.next());
            assertEquals("Ivan 79001234567 Tver", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
        }
    }

    @Test
    @Order(5)
    void newOrderWithAnEmptyEmailFieldIsStored() throws Exception {
        // the phone is contact enough: the answer is the new order's id
        assertTrue(id(body(p.get("/query/neworder?name=Ivan&phone=79001234567&email=")), "result") > 0);
    }

    @Test
    @Order(6)
    void hostOfADriver() throws Exception {
        assertEquals("{\"result\":\"http://localhost:" + p.settings.get("receiver.UdpPK4Jupiter.ports") + "/driver/udppk4jupiter\"}",
                body(p.get("/query/host?driver=UdpPK4Jupiter")));
        assertEquals("{\"result\":\"error\",\"description\":\"Драйвер не найден\"}", body(p.get("/query/host?driver=Nothing")));
    }

    @Test
    @Order(7)
    void restApiCreatesReadsAndDeletes() throws Exception {
        assertEquals("{\"result\":\"OK\"}", login("operator", "operator"));
        String api = "/kros/api/v1/";
        // Posting to id -1 creates a record, and the new ids are kept in the static fields for
        // later tests.
        contractId = id(body(p.post(api + "contracts/-1", "{\"contractNumber\":\"Д-1\",\"contractStatus\":\"Active\",\"dateStart\":\"2026-01-01\",\"dateEnd\":\"2027-01-01\"}")), "contractId");
        objectId = id(body(p.post(api + "objects/-1", "{\"objectNumber\":\"101\",\"name\":\"Дача\",\"contractId\":" + contractId + "}")), "objectId");
        responsibleId = id(body(p.post(api + "responsibles/-1", "{\"name\":\"Пётр\",\"surname\":\"Петров\",\"login\":\"petr\",\"newPassword\":\"petr1234\",\"accessCustomerAccount\":true}")), "responsibleId");
        deviceId = id(body(p.post(api + "devices/-1", "{\"deviceNumber\":\"D1\",\"description\":\"Прибор\"}")), "deviceId");
        assertTrue(body(p.post(api + "addresses", "{\"city\":\"Москва\",\"street\":\"Тверская\",\"house\":\"1\"}")).contains("\"city\":\"Москва\""));

        assertTrue(body(p.get(api + "contracts/" + contractId)).contains("\"contractNumber\":\"Д-1\""));
        assertTrue(body(p.get(api + "objects/" + objectId)).contains("Дача"));
        assertTrue(body(p.get(api + "devices/" + deviceId)).contains("D1"));
        assertTrue(body(p.get(api + "responsibles/" + responsibleId)).contains("petr"));
        assertTrue(body(p.get(api + "timeZones")).contains("Etc/GMT+12"));
        assertTrue(body(p.get(api + "statistics")).contains("\"watcherName\":\"Охрана\""));
        assertEquals(200, p.get(api + "tables").statusCode());

        // A second device is made only to be deleted, so D1 stays for the configurator test.
        long other = id(body(p.post(api + "devices/-1", "{\"deviceNumber\":\"D2\"}")), "deviceId");
        assertEquals("{\"result\":\"OK\"}", body(p.send("DELETE", p.httpPort, api + "devices/" + other, null)));
        try (Statement st = p.db().createStatement()) {
            // The DELETE leaves the row in place with the 0x8000 status bit set.
            ResultSet rs = st.executeQuery("SELECT status & x'8000'::integer FROM devices WHERE id = " + other);
            assertTrue(rs.next());
            assertEquals(0x8000, rs.getInt(1));
        }
        long otherResp = id(body(p.post(api + "responsibles/-1", "{\"name\":\"Иван\",\"login\":\"ivan\"}")), "responsibleId");
        assertEquals("{\"result\":\"OK\"}", body(p.send("DELETE", p.httpPort, api + "responsibles/" + otherResp, null)));
        // A deleted responsible is then not found.
        assertEquals(404, p.get(api + "responsibles/" + otherResp).statusCode());
        // An unknown resource is a bad request, not a missing record.
        assertEquals(400, p.get(api + "nothing").statusCode());
    }

    @Test
    @Order(8)
    void reportsAndStatusOfTheWebInterface() throws Exception {
        assertEquals("{\"result\":\"OK\"}", login("operator", "operator"));
        assertTrue(body(p.get("/query/reports")).contains("\"name\":\"Объекты\""));
        // Ids 1 and 2 are the two templates inserted at setup, in that order. The row "101"/"Дача"
        // is the object made by the REST test.
        String report = body(p.get("/query/report?id=1"));
        assertTrue(report.contains("[1,\"101\",\"Дача\"]") && report.contains("\"label\":\"Всего объектов\",\"value\":1"), report);
        assertTrue(body(p.get("/query/filters")).contains("\"contracts\":[\"Д-1\"]"));
        assertTrue(body(p.get("/query/status")).contains("\"version\":\"2.6.1.9613\""));
        assertEquals("{\"result\":\"error\",\"description\":\"Неверный запрос\"}", body(p.get("/query/nothing")));
    }

    @Test
    @Order(8)
    void reportFilteredByTheChosenObjectName() throws Exception {
        assertEquals("{\"result\":\"OK\"}", login("operator", "operator"));
        String report = body(p.get("/query/report?id=2"));
        // Only object "101" is named "Дача", so the filtered report has exactly that one row.
        assertTrue(report.contains("\"values\":[[1,\"101\",\"Дача\"]]"), report);
    }

    @Test
    @Order(9)
    void restoreIsForTheSuperadminOnly() throws Exception {
        assertEquals("{\"result\":\"OK\"}", login("api", "api"));
        // A restore request by a non-superadmin must not leave the conf/smpo.restore file.
        String answer = body(p.get("/query/version?restore=none.zip&system"));
        // deleteIfExists both tells whether the file was written and removes it for the next step.
        boolean written = Files.deleteIfExists(p.dir.resolve("conf/smpo.restore"));
        assertEquals("{\"result\":\"error\",\"description\":\"Восстановление сервера доступно только для superadmin\"}", answer);
        assertFalse(written);
        assertEquals("{\"result\":\"OK\"}", login("admin", "admin"));
        answer = body(p.get("/query/version?restore=none.zip&system"));
        // The administrator's request writes the file, and it is removed here.
        assertTrue(Files.deleteIfExists(p.dir.resolve("conf/smpo.restore")));
        assertEquals("{\"result\":\"OK\"}", answer);
    }

    @Test
    @Order(9)
    void usersOfAnotherWatcherAreNotDeleted() throws Exception {
        assertEquals("{\"result\":\"OK\"}", login("operator", "operator"));
        try (Statement st = p.db().createStatement()) {
            ResultSet rs = st.executeQuery("SELECT id FROM users WHERE login = 'guest'");
            rs.next();
            long guest = rs.getLong(1);
            // An operator of watcher 1 may not delete a user of watcher 5.
            assertTrue(body(p.get("/query/user?delete=" + guest)).startsWith("{\"result\":\"error\""));
            rs = st.executeQuery("SELECT status & x'8000'::integer FROM users WHERE id = " + guest);
            rs.next();
            // The guest row keeps a clear 0x8000 bit, so it was not marked deleted.
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    @Order(9)
    void configuratorOfAnOfflineDevice() throws Exception {
        assertEquals("{\"result\":\"OK\"}", login("operator", "operator"));
        // D1 from the REST test is offline, so the GET reports status 1 and the configurator
        // disabled.
        assertTrue(body(p.get("/tuning/" + deviceId)).contains("\"status\":1,\"enabled\":false"));
        // The POST is refused before its body is parsed.
        assertEquals("{\"result\":\"error\",\"description\":\"Конфигурирование прибора недоступно\"}", body(p.post("/tuning/" + deviceId, "gs1-1")));
    }

    @Test
    @Order(10)
    void rootRegistersBindsAndChangesPassword() throws Exception {
        String root = basic("root", rootPassword());
        // A wrong root password is rejected with 403.
        assertEquals(403, p.get("/root/register", "Authorization", basic("root", "wrong")).statusCode());
        // The registration takes the password in Base64, while changepassword below takes its MD5
        // hex.
        String password = Base64.getEncoder().encodeToString("secret1".getBytes(StandardCharsets.UTF_8));
        String contract = body(p.post("/root/register", "{\"login\":\"self1\",\"password\":\"" + password + "\"}", "Authorization", root));
        assertTrue(contract.startsWith("{\"result\":\"ДОЧ-"), contract);
        // the new watcher got its administrator
        try (Statement st = p.db().createStatement()) {
            ResultSet rs = st.executeQuery("SELECT count(*) FROM users u JOIN watchers w ON w.id = u.id_watcher JOIN roles_user r ON r.id_user = u.id "
                    + "WHERE w.watcher_name = 'Охранная организация Самоохраны' AND r.id_role = 1");
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        // The id6 and sn6 bound here are the ones the simulated panel uses in the customer
        // websocket test.
        assertEquals("{\"result\":\"OK\"}", body(p.post("/root/binddevice", "{\"responsible\":\"self1\",\"id6\":123456,\"sn6\":654321,\"objectID\":" + objectId + ",\"barcode\":\"B1\"}", "Authorization", root)));
        assertEquals("{\"result\":\"OK\"}", body(p.post("/root/changepassword", "{\"login\":\"self1\",\"password\":\"" + md5("secret2") + "\"}", "Authorization", root)));
        // the new password opens the customer's driver context
        assertEquals(200, p.get("/weblk/x", "Authorization", basic("self1", "secret2")).statusCode());
    }

    @Test
    @Order(11)
    void driverContextNeedsAResponsible() throws Exception {
        // Wrong credentials are refused before any driver lookup.
        assertEquals(403, p.get("/driver/udppk4jupiter", "Authorization", basic("petr", "wrong")).statusCode());
        // no HTTP driver is granted without a licence
        assertEquals("{\"result\":\"error\",\"description\":\"Не найден приемник сообщения\"}",
                body(p.get("/driver/udppk4jupiter", "Authorization", basic("petr", "petr1234"))));
    }

    @Test
    @Order(11)
    void unknownTokenIsUnauthorized() throws Exception {
        // A token the server never issued gets 401.
        assertEquals(401, p.get("/weblk/x", "Authorization", "nosuchtoken").statusCode());
    }

    @Test
    @Order(12)
    void uarmCommandFindsNoLicensedTransmitter() throws Exception {
        // No session or login is sent. The call answers 200 with an empty body when no transmitter
        // is found.
        HttpResponse<String> r = p.post("/uarm/", "{\"object\":\"101\",\"command\":\"1057\",\"section\":\"\"}");
        assertEquals(200, r.statusCode());
        assertEquals("", r.body());
    }

    @Test
    @Order(13)
    void operatorConsoleIsBehindTheLicence() throws Exception {
        // The login message has no id, so its answer is the first text that arrives.
        List<String> a = ServerProcess.websocket("ws://127.0.0.1:" + p.httpPort + "/arm",
                "{\"action\":\"login\",\"result\":{\"login\":\"operator\",\"password\":\"operator\",\"token\":\"\"}}");
        assertEquals("{\"action\":\"error\",\"result\":{\"description\":\"Ошибка лицензии\"}}", a.get(0));
    }

    @Test
    @Order(14)
    void stopsWhenTheFlagFileGoesAndStartsAgain() throws Exception {
        // Deleting the flag file ends the server with exit code 0.
        assertEquals(0, p.stop());
        assertTrue(p.server.output.toString().contains("FORCE REBOOT Server"));
        // the customer sees the object (as the operator's console would bind it)
        p.sql("INSERT INTO responsibles_objects (id_responsible, id_object) VALUES (" + responsibleId + ", " + objectId + ")");
        p.start();
    }

    @Test
    @Order(15)
    void customerWebsocketArmsThroughThePanel() throws Exception {
        String token = p.get("/weblk/token", "Authorization", basic("petr", "petr1234")).headers().firstValue("token").orElse("");
        // The token comes back in a "token" response header and has 24 characters.
        assertEquals(24, token.length());
        // the panel bound by /root/binddevice reports over UDP
        try (PK4Panel panel = new PK4Panel(123456, 654321, 2, GostKey256.DEFAULT)
                .connectUdp("127.0.0.1", Integer.parseInt(p.settings.get("receiver.UdpPK4Jupiter.ports")))) {
            // The panel's report must be accepted within the wait given (10000).
            assertTrue(panel.sendEvent("\"Дом\" Снятие РЗД1", 10000));
            // Messages 1 to 4 carry ids, so each answer runs up to the text with that id;
            // authorization has none and takes the first text.
            List<String> a = ServerProcess.websocket("ws://127.0.0.1:" + p.httpPort + "/lk",
                    "{\"action\":\"authorization\",\"result\":{\"token\":\"" + token + "\"}}",
                    "{\"action\":\"get\",\"result\":{\"objects\":{}},\"id\":\"1\"}",
                    "{\"action\":\"get\",\"result\":{\"devices\":{}},\"id\":\"2\"}",
                    "{\"action\":\"get\",\"result\":{\"events\":{}},\"id\":\"3\"}",
                    "{\"action\":\"arm\",\"result\":{\"object\":" + objectId + ",\"section\":-1},\"id\":\"4\"}");
            assertEquals("{\"action\":\"login\",\"result\":\"success\",\"id\":\"\"}", a.get(0));
            assertTrue(a.get(1).contains("\"objectID\":" + objectId) && a.get(1).contains("\"name\":\"Дача\""), a.get(1));
            assertTrue(a.get(2).startsWith("{\"action\":\"add\",\"result\":{\"devices\":["), a.get(2));
            assertTrue(a.get(3).startsWith("{\"action\":\"add\",\"result\":{\"events\":["), a.get(3));
            // Text sent before the info for id 4 may belong to the same answer, so only its end is
            // checked.
            assertTrue(a.get(4).endsWith("{\"action\":\"info\",\"result\":{\"description\":\"Команда отправлена на прибор\"},\"id\":\"4\"}"), a.get(4));
            // the command goes out with the answer to the panel's next packet
            long end = System.currentTimeMillis() + 20000;
            // The panel keeps reporting until a command arrives or 20 s pass.
            while (panel.getCommands().isEmpty() && System.currentTimeMillis() < end) {
                panel.sendEvent("\"Дом\" Снятие РЗД1", 5000);
            }
            // arm area 1
            assertEquals(List.of("00000 ar r1"), panel.getCommands());
        }
        // A new socket with an unknown token is answered "badToken".
        List<String> a = ServerProcess.websocket("ws://127.0.0.1:" + p.httpPort + "/lk", "{\"action\":\"authorization\",\"result\":{\"token\":\"bad\"}}");
        assertEquals("{\"action\":\"login\",\"result\":\"badToken\",\"id\":\"\"}", a.get(0));
    }

    @Test
    @Order(15)
    void customerSetsNoOtherWatch() throws Exception {
        String token = p.get("/weblk/token", "Authorization", basic("petr", "petr1234")).headers().firstValue("token").orElse("");
        List<String> a = ServerProcess.websocket("ws://127.0.0.1:" + p.httpPort + "/lk",
                "{\"action\":\"authorization\",\"result\":{\"token\":\"" + token + "\"}}",
                "{\"action\":\"set\",\"result\":{\"umka\":\"1234567890\",\"key\":\"FIND\"},\"id\":\"1\"}");
        // Index 1 is the answer to the "set" message with id 1.
        assertEquals("{\"action\":\"error\",\"result\":{\"description\":\"Отказано в доступе\"},\"id\":\"1\"}", a.get(1));
    }

    @Test
    @Order(16)
    void appsAndFirmwareServers() throws Exception {
        // The apps web server on its own port serves the customer page, issues tokens and runs the
        // /lk websocket.
        assertTrue(body(p.send("GET", appsPort, "/weblk/", null)).contains("<title>"));
        String token = p.send("GET", appsPort, "/weblk/token", null, "Authorization", basic("petr", "petr1234")).headers().firstValue("token").orElse("");
        assertEquals("{\"action\":\"login\",\"result\":\"success\",\"id\":\"\"}",
                ServerProcess.websocket("ws://127.0.0.1:" + appsPort + "/lk", "{\"action\":\"authorization\",\"result\":{\"token\":\"" + token + "\"}}").get(0));
        // A file written into the working folder's firmware folder is served as it is by the
        // firmware port.
        Files.writeString(p.dir.resolve("firmware/fw.bin"), "firmware 1");
        assertEquals("firmware 1", body(p.send("GET", firmwarePort, "/firmware/fw.bin", null)));
    }

    @Test
    @Order(17)
    void killerPurgesOldData() throws Exception {
        // -killer runs as a second process while the server is still running, and must end with 0
        // within 10 s.
        ServerProcess.Run r = p.run("-killer");
        assertEquals(0, r.waitFor(10), r.output.toString());
    }
}
