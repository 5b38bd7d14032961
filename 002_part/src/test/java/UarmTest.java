/*
 * Tests both directions of the REST link. call() drives RCUarm in-process through proxy-built
 * servlet request and response objects and returns the status and body it produced, so RCUarm
 * needs no socket. Those tests post configuration, objects, contracts and messages, then check the
 * watcher's model or the database. The TRUarm tests start a Broadcast whose transmitter talks to a
 * UarmPeer stub, wait for its handshake, then trigger an event or a broadcast and wait for the
 * stub to record the message or patch.
 */
import smpo.server.api.utils.services.ApiFixture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.enums.Event;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IGuardObject;
import smpo.common.network.HttpConnector;
import smpo.server.factory.Broadcast;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.primitives.Contract;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;

import stubs.uarm.UarmPeer;

/**
 * The Uarm REST link. RCUarm is called as the server's driver servlet calls it (Basic user
 * "WATCHER.name", password = token); TRUarm runs in a broadcast of the watcher and pushes to the
 * Uarm peer stand-in on this machine.
 */
@Timeout(60)
public class UarmTest {

    static RCUarm rc;

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        // With no ports given, Server.receiver only loads the driver and skips starting it, so
        // requests reach it through call() alone.
        rc = Server.receiver(new RCUarm());
    }

    /** One request to RCUarm; returns {status, body}. */
    static String[] call(String method, String path, String body, String token) {
        // A null body becomes an empty stream, which is what the GET and DELETE calls pass.
        ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        // Reads are synchronous only: isFinished turns true once the array is used up, isReady is
        // always true, and a read listener is ignored.
        ServletInputStream sin = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public int available() {
                return in.available();
            }

            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener l) {
            }
        };
        // Only the method, the path (the same for getPathInfo and getRequestURI), the body stream
        // and the remote address are answered. Any other call returns false, 0 or null by its
        // return type, so headers and parameters read as absent.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(UarmTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return method;
                        case "getPathInfo":
                        case "getRequestURI":
                            return path;
                        case "getInputStream":
                            return sin;
                        case "getRemoteAddr":
                            return "127.0.0.1";
                        default:
                            return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                    }
                });
        StringWriter out = new StringWriter();
        // The one-element array lets the lambda record the status. It starts at 200, so a reply
        // that never calls setStatus reports 200.
        int[] status = {200};
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(UarmTest.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getWriter":
                            // Every writer wraps the same StringWriter, so the body collects
                            // everything written, however often getWriter is called.
                            return new PrintWriter(out, true);
                        case "setStatus":
                            status[0] = (Integer) a[0];
                            return null;
                        default:
                            return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                    }
                });
        // The user passed is the watcher id followed by .uarm, the token stands as the password,
        // and the context is the one Receivers keeps for this driver.
        rc.receive(new HttpConnector(req, resp), Server.watcher.getId() + ".uarm", token, Receivers.getContext(rc.getName()));
        return new String[]{status[0] + "", out.toString()};
    }

    @Test
    void rcUarmTakesConfigurationObjectsAndMessages() throws Exception {
        String token = "token-rc";
        // A message that comes before any configuration is only answered with the waiting text,
        // which is why configuration is posted before objects and messages.
        assertTrue(call("POST", "/uarm/message", "{\"time\":1,\"object\":\"U100\",\"message\":123}", token)[1]
                .contains("Waiting for configuration"));

        assertEquals("200", call("POST", "/uarm/configuration",
                "{\"uri\":\"http://127.0.0.1/uarm/{number}\",\"commands\":\"http://127.0.0.1/uarm/{number}\",\"format\":\"json\",\"enabled\":true}", token)[0]);
        assertTrue(call("GET", "/uarm/configuration", null, token)[1].contains("\"enabled\":true"));

        // 201 means the object was created; the watcher then finds it by its number, carrying the
        // posted name.
        assertEquals("201", call("POST", "/uarm/objects", "{\"number\":\"U100\",\"name\":\"Склад\",\"sections\":[{\"number\":1,\"name\":\"Зал\"}]}", token)[0]);
        IGuardObject o = Server.watcher.getObject("U100");
        assertEquals("Склад", o.getName());
        assertTrue(call("GET", "/uarm/objects", null, token)[1].contains("\"number\":\"U100\""));

        // message 123 (ESOP) is an alarm of the object's device
        call("POST", "/uarm/message", "{\"time\":" + System.currentTimeMillis() / 1000 + ",\"object\":\"U100\",\"section\":1,\"zone\":0,\"message\":123}", token);
        // The alarm is counted on the first device of the object that the POST created.
        Device d = (Device) GuardFactory.getInstance().getDevice(o.getDeviceList().iterator().next());
        ApiFixture.waitFor(() -> Server.events(d, Event.ALARM) == 1, "alarm of the Uarm object");
    }

    @Test
    void rcUarmAnswersAnObjectWithoutNumberOnlyWithTheError() {
        String[] r = call("POST", "/uarm/objects", "{\"name\":\"Склад\"}", "token-rc");
        // Both parts must hold: the error text in the body and any status but 201, so an object
        // created alongside the error text fails too.
        assertTrue(r[1].contains("'number' is empty") && !"201".equals(r[0]), r[0] + " " + r[1]);
    }

    @Test
    void rcUarmDeletesAnObjectWithoutContract() throws Exception {
        assertEquals("201", call("POST", "/uarm/objects", "{\"number\":\"U200\"}", "token-rc")[0]);
        call("DELETE", "/uarm/objects/U200", null, "token-rc");
        // After the DELETE the watcher no longer knows the number, and getObject throws.
        assertThrows(ObjectNotFoundException.class, () -> Server.watcher.getObject("U200"));
    }

    @Test
    void rcUarmTakesATrustedPersonByNameAlone() throws Exception {
        // A trusted person with only a name must not stop the object from being created.
        assertEquals("201", call("POST", "/uarm/objects", "{\"number\":\"U400\",\"trusted_persons\":[{\"name\":\"Петров Пётр Петрович\"}]}", "token-rc")[0]);
        assertEquals("U400", Server.watcher.getObject("U400").getNumber());
    }

    @Test
    void rcUarmUpdatesTheObjectsContract() throws Exception {
        String body = "{\"number\":\"U300\",\"contract\":{\"number\":\"Д-300\",\"signdate\":\"2024-01-10\",\"status\":1}}";
        assertEquals("201", call("POST", "/uarm/objects", body, "token-rc")[0]);
        // Posting the same body twice must update rather than duplicate. Both answers are 201, one
        // contract row with that number remains, and its start date is the posted sign date.
        assertEquals("201", call("POST", "/uarm/objects", body, "token-rc")[0]);
        assertEquals("1", Server.query("SELECT count(*) FROM contracts WHERE contract_number = ?", "Д-300"));
        IContract c = GuardFactory.getInstance().getContract(Server.watcher.getObject("U300").getContractId());
        assertEquals("2024-01-10", new SimpleDateFormat("yyyy-MM-dd").format(c.getDateStart()));
    }

    @Test
    void trUarmPushesObjectsAndEventsToThePeer() throws Exception {
        // No channels are given; the device only has to belong to the watcher so that the
        // handshake lists its object 4001.
        Device d = Server.device("4001");
        try (UarmPeer peer = new UarmPeer(0, "token-tr")) {
            Broadcast b = new Broadcast();
            b.setName("УАРМ");
            b.setWatcherId(Server.watcher.getId());
            b.setTransmitter(new TRUarm());
            b.setContextValue("address", "http://127.0.0.1:" + peer.getPort());
            b.setContextValue("uuid", "token-tr");
            b.setActive(true);
            b.update();
            b.start();
            BroadcastFactory.getInstance().getBroadcasts().add(b);
            try {
                // the handshake sends the configuration and the watcher's objects
                ApiFixture.waitFor(() -> peer.getConfiguration() != null && peer.getObjects().containsKey("4001"), "handshake, got " + peer.getRequests());

                Envelope env = new Envelope(1L, Event.ALARM.getCode());
                env.setDeviceID(d.getId());
                env.setSection(1);
                env.setSensor(1);
                EventFactory.getInstance().handle(env);
                // The message names the object as the bare number 4001 and carries code 123, the
                // code the RCUarm test turns into an alarm.
                ApiFixture.waitFor(() -> peer.getMessages().stream().anyMatch(m -> m.contains("\"object\":4001") && m.contains("\"message\":123")),
                        "alarm at the peer, got " + peer.getMessages());

                // a change of the device patches its object there (PATCH needs java.net opened to the server, see the pom)
                BroadcastFactory.getInstance().broadcast(d);
                ApiFixture.waitFor(() -> peer.getPatches().containsKey("4001"), "object patched, got " + peer.getRequests());
            } finally {
                // The broadcast is stopped and unregistered even when a wait fails, and before
                // try-with-resources closes the peer, so it cannot keep pushing into later tests.
                b.stop();
                BroadcastFactory.getInstance().getBroadcasts().remove(b);
            }
        }
    }

    @Test
    void trUarmSendsItsUriAndPatchesAContractsObjectByNumber() throws Exception {
        Server.device("4002");
        // Server.device numbers the object with the same string, so the watcher finds it as 4002.
        IGuardObject o = Server.watcher.getObject("4002");
        try (UarmPeer peer = new UarmPeer(0, "token-tr")) {
            Broadcast b = new Broadcast();
            b.setName("УАРМ 2");
            b.setWatcherId(Server.watcher.getId());
            b.setTransmitter(new TRUarm());
            b.setContextValue("address", "http://127.0.0.1:" + peer.getPort());
            b.setContextValue("uuid", "token-tr");
            // The handshake's configuration must carry this uri value, as the assertion below
            // checks.
            b.setContextValue("uri", "http://127.0.0.1/events/{number}");
            b.setActive(true);
            b.update();
            b.start();
            BroadcastFactory.getInstance().getBroadcasts().add(b);
            try {
                ApiFixture.waitFor(() -> peer.getConfiguration() != null && peer.getObjects().containsKey("4002"), "handshake, got " + peer.getRequests());
                assertTrue(peer.getConfiguration().contains("/events/{number}"), peer.getConfiguration());

                Contract c = new Contract();
                c.setNumber("K-4002");
                c.setExecutorID(Server.watcher.getId());
                c.update();
                c.addObject(o);
                GuardFactory.getInstance().addContract(c);
                // Broadcasting the contract, not the device, is what must produce the patch of
                // object 4002.
                BroadcastFactory.getInstance().broadcast(c);
                // the contract's own patch: the object's short form (no sections) with the contract
                ApiFixture.waitFor(() -> peer.getPatches().getOrDefault("4002", List.of()).stream().anyMatch(p -> p.contains("K-4002") && !p.contains("sections")),
                        "contract patched, got " + peer.getRequests());
            } finally {
                b.stop();
                BroadcastFactory.getInstance().getBroadcasts().remove(b);
            }
        }
    }
}
