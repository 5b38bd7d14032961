// Stands in for a Contact ID sender in the Surgard TCP format (an alarm receiver or panel that
// forwards events to the server's RCTcpSurgard): connects, sends each packet text followed by 0x14
// and waits for the 0x06 acknowledgement. "ping" sends the link-test packet.
// Console: java -cp stubs/target/classes stubs.surgard.SurgardSender HOST PORT [PACKET|ping ...]
// (no packets: one per line from stdin), e.g. "5011 181234E12301005" = account 1234, new event 123,
// area 01, zone 005. Prints ACK, NAK (another byte) or "no answer" (timeout or closed) for each.
package stubs.surgard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class SurgardSender implements AutoCloseable {

    public static final byte DELIMITER = 0x14;
    public static final byte ACK = 0x06;
    public static final String PING = "1011           @    ";

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public SurgardSender(String host, int port, int timeoutMs) throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(timeoutMs);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /** A Contact ID packet: receiver/line header, protocol 18, account, E (new) or R (restore), event, area, zone. */
    public static String contactId(String header, String account, char qualifier, int event, int area, int zone) {
        return String.format("%s 18%s%c%03d%02d%03d", header, account, qualifier, event, area, zone);
    }

    /** Sends the packet and returns the answer byte, or -1 when none came in time. */
    public int send(String packet) throws IOException {
        out.write(packet.getBytes(StandardCharsets.ISO_8859_1));
        out.write(DELIMITER);
        out.flush();
        try {
            return in.read();
        } catch (SocketTimeoutException ex) {
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: SurgardSender HOST PORT [PACKET|ping ...]");
            System.exit(2);
        }
        try (SurgardSender s = new SurgardSender(args[0], Integer.parseInt(args[1]), 5000)) {
            if (args.length > 2) {
                for (int i = 2; i < args.length; i++) {
                    report(s, args[i]);
                }
            } else {
                BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
                String l;
                while ((l = console.readLine()) != null) {
                    if (!l.isBlank()) {
                        report(s, l);
                    }
                }
            }
        }
    }

    private static void report(SurgardSender s, String packet) throws IOException {
        int a = s.send("ping".equals(packet) ? PING : packet);
        System.out.println(packet + " -> " + (a == ACK ? "ACK" : a == -1 ? "no answer" : String.format("NAK 0x%02X", a)));
    }
}
