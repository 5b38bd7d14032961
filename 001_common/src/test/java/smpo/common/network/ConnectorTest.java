/*
 * Pairs each connector with a peer on the loopback interface: a ServerSocket or DatagramSocket on
 * a free port answers from a CompletableFuture thread while the test thread acts as client. Both
 * sides read and write in the same order: word, dword, raw bytes, then a reply. The peer's result
 * is checked last through get, so an exception on the peer thread fails the test there. The class
 * timeout and the get timeouts stop a blocked read from hanging the run.
 */
package smpo.common.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** TCPConnector and UDPConnector exchange data with a peer on this machine. */
@Timeout(10)
class ConnectorTest {

    @Test
    void tcpSendsAndReceives() throws Exception {
        // Port 0 picks a free port; a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> peer = CompletableFuture.supplyAsync(() -> {
                TCPConnector c = null;
                try {
                    // accept blocks until the client below connects, which is why the peer runs on
                    // its own thread.
                    c = new TCPConnector(server.accept());
                    int w = c.readWord();
                    long d = c.readDWord();
                    byte[] data = c.readData(3);
                    // Answers with the dword plus one, so 0xFFFF_FFFE becomes 0xFFFF_FFFF, a value
                    // only an unsigned read returns intact.
                    c.writeDWord(d + 1);
                    c.writeData(new byte[]{9, 8});
                    // flush sends what the writes collected before the other side waits for it.
                    c.flush();
                    return w + ":" + d + ":" + data[0] + data[1] + data[2];
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                } finally {
                    // The finally block closes the accepted socket even when a read throws.
                    if (c != null) c.close();
                }
            });
            // Connects with a 5000 ms timeout.
            TCPConnector client = new TCPConnector("127.0.0.1", server.getLocalPort(), 5000);
            try {
                client.writeWord(0xBEEF);
                client.writeDWord(0xFFFF_FFFEL);
                client.writeData(new byte[]{1, 2, 3});
                client.flush();
                assertEquals(0xFFFF_FFFFL, client.readDWord());
                assertArrayEquals(new byte[]{9, 8}, client.readData(2));
            } finally {
                client.close();
            }
            // The peer joins word, dword and the three bytes as text: 48879:4294967294:123.
            assertEquals(0xBEEF + ":" + 0xFFFF_FFFEL + ":123", peer.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void tcpShortReadIsAnError() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The client connects before accept is called; the backlog holds the connection until
            // then.
            TCPConnector client = new TCPConnector("127.0.0.1", server.getLocalPort(), 5000);
            try (java.net.Socket peer = server.accept()) {
                // two bytes of a four-byte dword, then the peer closes
                peer.getOutputStream().write(new byte[]{1, 2});
                // readDWord must throw EOFException rather than return a value built from two
                // bytes.
                peer.shutdownOutput();
                assertThrows(java.io.EOFException.class, client::readDWord);
            } finally {
                client.close();
            }
        }
    }

    @Test
    void udpSendsAndReceives() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> peer = CompletableFuture.supplyAsync(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[256], 256);
                    server.receive(p);
                    // Built from the server socket and the received packet, the connector replies
                    // to that packet's sender.
                    UDPConnector c = new UDPConnector(server, p);
                    byte[] got = c.getDataPacket();
                    // Replies with the first byte plus one, so 41 becomes 42.
                    c.send(new byte[]{(byte) (got[0] + 1)}, 1);
                    return got;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            try (UDPConnector client = new UDPConnector("127.0.0.1", server.getLocalPort(), 5000)) {
                client.send(new byte[]{41, 42, 43}, 3);
                // recv returns only the byte received, not the whole 256-byte buffer.
                assertArrayEquals(new byte[]{42}, client.recv(256));
            }
            assertArrayEquals(new byte[]{41, 42, 43}, peer.get(5, TimeUnit.SECONDS));
        }
    }
}
