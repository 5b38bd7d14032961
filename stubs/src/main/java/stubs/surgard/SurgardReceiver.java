// Stands in for a central-station receiver that takes Contact ID in the Surgard TCP format (the
// peer of the server's TRTcpSurgard / TRTcpSurgardV4 transmitters): listens on a port, reads each
// packet up to 0x14, keeps it and answers 0x06.
// Console: java -cp stubs/target/classes stubs.surgard.SurgardReceiver PORT   (prints each packet)
package stubs.surgard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SurgardReceiver implements AutoCloseable {

    private final ServerSocket serverSocket;
    private final List<String> packets = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean print = false;

    public SurgardReceiver(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "surgard-receiver");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Every packet received (without the 0x14), in order. */
    public List<String> getPackets() {
        return packets;
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = serverSocket.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "surgard-receiver-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ex) {
            // closed
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == SurgardSender.DELIMITER) {
                    String p = packet.toString(StandardCharsets.ISO_8859_1);
                    packet.reset();
                    packets.add(p);
                    if (print) {
                        System.out.println(SurgardSender.PING.equals(p) ? "ping" : p);
                    }
                    s.getOutputStream().write(SurgardSender.ACK);
                    s.getOutputStream().flush();
                } else {
                    packet.write(b);
                }
            }
        } catch (IOException ex) {
            // connection closed
        }
        clients.remove(s);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SurgardReceiver PORT");
            System.exit(2);
        }
        SurgardReceiver r = new SurgardReceiver(Integer.parseInt(args[0]));
        r.print = true;
        System.out.println("listening on 127.0.0.1:" + r.getPort());
        Thread.currentThread().join();
    }
}
