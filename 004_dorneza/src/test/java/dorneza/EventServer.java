/*
 * The test server listens on a free loopback port and, on each connection, reads one message,
 * records it, writes one answer and closes. stop and restart close and then rebind the same port,
 * so a test can simulate the server being away and coming back. Each accept loop runs on its own
 * daemon thread, bound to the socket that was current when it started.
 */
package dorneza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The receiving end of the driver's events: reads each "json\n\0" message and answers it with a
 * queued answer or {"ticket":"ok"}.
 */
class EventServer implements AutoCloseable {

    /**
     * Messages are kept in arrival order. The accept thread adds to the list while test threads
     * read it.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Queued answers are used one per message, in order. When the queue is empty, the default ok
     * ticket is sent instead.
     */
    final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<>();
    private volatile ServerSocket serverSocket;
    private final int port;

    EventServer() throws IOException {
        // Port 0 lets the system pick a free port, and the later restart rebinds to that same
        // port.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = serverSocket.getLocalPort();
        startAccepting();
    }

    int getPort() {
        return port;
    }

    /** Closes the port, as a server that is away. */
    void stop() throws IOException {
        serverSocket.close();
    }

    void restart() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        // Reuse-address allows rebinding the port soon after close, while earlier connections may
        // still be lingering.
        socket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket = socket;
        startAccepting();
    }

    private void startAccepting() {
        // The socket is captured once, so when stop closes it, accept throws, the isClosed check
        // ends the loop, and a later restart starts a fresh thread.
        ServerSocket socket = serverSocket;
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    String message = readMessage(client.getInputStream());
                    received.add(message);
                    String answer = answers.poll();
                    client.getOutputStream().write(((answer != null ? answer : "{\"ticket\":\"ok\"}") + "\n\0").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }
        }, "test-event-server");
        // As a daemon thread, it does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    private static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            bytes.write(b);
            // The end marker is checked after every byte. The text is returned without "\n\0", or
            // in full if the stream ends first.
            String text = bytes.toString(StandardCharsets.UTF_8);
            if (text.endsWith("\n\0")) {
                return text.substring(0, text.length() - 2);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        stop();
    }
}
