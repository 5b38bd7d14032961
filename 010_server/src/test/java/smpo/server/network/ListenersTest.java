/*
 * Starts Probe receivers through Receivers on free local ports and talks to them over plain
 * sockets, to see what the listeners do before a receiver gets the data. A ping is built from a
 * constant, a byte 1 and a four-byte key, and is answered with a zero byte and the same key. Other
 * bytes reach Probe.receive, which accepts only "OK". The TCP test sends rejected connections to
 * drive the loopback address past the blocker limit. Receivers are held by name in shared
 * singletons, so stop in AfterAll shuts each down by name.
 */
package smpo.server.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.IConnector;
import smpo.common.toolbox.ByteArray;
import smpo.server.factory.NetFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Settings;
import smpo.server.prototypes.RCPrototype;

/**
 * TCP and UDP listeners as the receivers start them: the health ping is answered on the spot,
 * other traffic is handed to the receivers of the port, and an address that fails too often is
 * refused.
 */
public class ListenersTest {

    /** A receiver on one port that records what it is handed and accepts only "OK". */
    static class Probe extends RCPrototype {
        /**
         * Filled from listener threads and read by the tests with a timed poll, hence a blocking
         * queue.
         */
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        Probe(String name, Protocol protocol) {
            this.name = name;
            this.protocol = protocol;
        }

        /**
         * Takes the whole UDP payload, or reads two characters from a TCP connection and closes
         * it. Every outcome is queued, errors as "error ..." text, so a test waiting on poll
         * always sees something.
         */
        @Override
        public boolean receive(IConnector c, Map<String, Object> context) {
            try {
                String s;
                if (c instanceof smpo.common.network.UDPConnector) {
                    s = new String(((smpo.common.network.UDPConnector) c).getDataPacket());
                } else {
                    s = ((smpo.common.network.TCPConnector) c).readString(2);
                    ((smpo.common.network.TCPConnector) c).close();
                }
                got.add(s);
                return s.equals("OK");
            } catch (Exception ex) {
                got.add("error " + ex);
                return false;
            }
        }
    }

    /**
     * Binding port 0 lets the system choose a free port, which is released when the socket closes
     * and then reused for the receiver.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Nine bytes: the four-byte constant, a one-byte 1 and the four-byte key.
     */
    static byte[] ping(long key) {
        return new ByteArray().packDWord(19640702L).packByte(1).packDWord(key).getBytes();
    }

    /**
     * Five bytes, a zero byte then the key, which is why the TCP test reads exactly five.
     */
    static byte[] pong(long key) {
        return new ByteArray().packByte(0).packDWord(key).getBytes();
    }

    /**
     * The ports and active flag are put in Settings under receiver.<name>. before load and start,
     * and both calls must return true.
     */
    static Probe start(String name, Protocol protocol, int port) throws Exception {
        Probe p = new Probe(name, protocol);
        Settings.getInstance().put("receiver." + name + ".ports", port + "");
        Settings.getInstance().put("receiver." + name + ".active", true);
        assertTrue(Receivers.getInstance().load(p));
        assertTrue(Receivers.getInstance().start(name));
        return p;
    }

    @AfterAll
    static void stop() {
        Receivers.getInstance().stop("ProbeTcp");
        Receivers.getInstance().stop("ProbeUdp");
        Receivers.getInstance().stop("ProbeFirst");
        Receivers.getInstance().stop("ProbeSecond");
    }

    @Test
    void secondReceiverOnAServedPort() throws Exception {
        int port = freePort();
        start("ProbeFirst", Protocol.TCP, port);
        // the port already has its listener: the second receiver starts on it all the same
        start("ProbeSecond", Protocol.TCP, port);
    }

    @Test
    void tcpPingHandOverAndBlocking() throws Exception {
        int port = freePort();
        Probe probe = start("ProbeTcp", Protocol.TCP, port);
        assertTrue(NetFactory.getInstance().getTcpListeners().containsKey(port));

        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write(ping(123456L));
            byte[] answer = new byte[5];
            new DataInputStream(s.getInputStream()).readFully(answer);
            assertArrayEquals(pong(123456L), answer);
            // A read of -1 means the server closed the connection after sending the pong.
            assertEquals(-1, s.getInputStream().read(), "a ping connection is closed");
        }
        assertTrue(probe.got.isEmpty(), "a ping never reaches a receiver");

        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write("OK".getBytes());
            assertEquals("OK", probe.got.poll(5, TimeUnit.SECONDS));
        }

        // Past the limit of failures the address is refused before any receiver sees it
        Settings.getInstance().put("server.blocker.limit", 2);
        try {
            // Three rejected connections against a limit of 2 take the address past it.
            for (int i = 0; i < 3; i++) {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    s.getOutputStream().write("NO".getBytes());
                    assertEquals("NO", probe.got.poll(5, TimeUnit.SECONDS));
                    // Reading until the server drops the connection keeps the attempts strictly
                    // one after another.
                    s.getInputStream().read();
                }
            }
            // Waits up to five seconds for the TCP handler threads to drain before the blocked
            // connection is tried.
            long until = System.currentTimeMillis() + 5000;
            while (NetFactory.getInstance().getTcpThreads().size() > 0 && System.currentTimeMillis() < until) {
                Thread.sleep(10);
            }
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                s.getOutputStream().write("OK".getBytes());
                InputStream in = s.getInputStream();
                // With the timeout, a connection left open fails the read after five seconds
                // instead of hanging the test.
                s.setSoTimeout(5000);
                assertEquals(-1, in.read(), "a blocked address is disconnected");
            }
            // Nothing from the blocked address may reach the probe.
            assertEquals(null, probe.got.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            // The limit is raised back and the blocker emptied, so later tests from the loopback
            // address are not refused.
            Settings.getInstance().put("server.blocker.limit", 10000);
            NetFactory.getInstance().getTcpBlocker().clear();
        }
    }

    @Test
    void udpPingAndHandOver() throws Exception {
        // The free port is found with a datagram socket because this listener is UDP.
        int port;
        try (DatagramSocket d = new DatagramSocket(0)) {
            port = d.getLocalPort();
        }
        Probe probe = start("ProbeUdp", Protocol.UDP, port);
        assertTrue(NetFactory.getInstance().getUdpListeners().containsKey(port));

        try (DatagramSocket d = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            d.setSoTimeout(5000);
            byte[] p = ping(777L);
            d.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), port));
            // A 16-byte buffer; only the first getLength bytes hold the pong.
            DatagramPacket answer = new DatagramPacket(new byte[16], 16);
            d.receive(answer);
            assertArrayEquals(pong(777L), Arrays.copyOf(answer.getData(), answer.getLength()));

            byte[] data = "OK".getBytes();
            d.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            assertEquals("OK", probe.got.poll(5, TimeUnit.SECONDS));
        }
    }
}
