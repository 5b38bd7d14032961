// Stands in for a PK4 alarm panel on its IP link (TCP or UDP): frames its messages with the
// project's own PK4 codec (ru.solnovex.libpk4.PK4Protocol: labels, CRC, GOST key), sends an event
// text and waits for its acknowledgement (taking the new label from an error ticket), and answers
// the server's commands: a text command is kept and acknowledged, a temporary key is stored and
// taken into use when the apply-key command comes.
// Console: java -cp "stubs/pk4panel/target/classes:stubs/pk4panel/target/lib/*" stubs.pk4panel.PK4Panel
//   tcp|udp HOST PORT ID6 SN6 [VERSION [KEY]]   (KEY: default | id6 | 64 hex digits; VERSION 10)
// then type: event TEXT | commands | key | quit
package stubs.pk4panel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.solnovex.gost28147_89.GostKey256;
import ru.solnovex.libpk4.BinaryScan;
import ru.solnovex.libpk4.PK4PacketDescriptor;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.PK4Utils;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libpk4.packets.PK4ReplacementControlPacket;
import ru.solnovex.libpk4.packets.PK4SenderPacket;

public class PK4Panel implements AutoCloseable, PK4Protocol.IDeviceManager {

    private static final Charset CP1251 = Charset.forName("Windows-1251");
    private static final int TYPE_TEXT = 2;
    private static final int TYPE_COMMAND = 3;
    private static final int TYPE_ACK = 4;
    private static final int TYPE_ERROR_TICKET = 5;
    private static final int TYPE_APPLY_KEY = 6;
    private static final int SET_KEY = 173;

    private final Logger log = Logger.getLogger("PK4Panel");
    private final long id6;
    private final long sn6;
    private final int flags;
    private final int version;
    private volatile GostKey256 key;
    private volatile byte[] pendingKey;
    private volatile long label = 0;
    private int marker = 0;

    private Socket tcp;
    private DatagramSocket udp;
    private InetSocketAddress peer;

    private final List<String> commands = new CopyOnWriteArrayList<>();
    /** Answers to our messages: {type, marker}. */
    private final BlockingQueue<int[]> answers = new LinkedBlockingQueue<>();

    public PK4Panel(long id6, long sn6, int version, GostKey256 key) {
        this.id6 = id6;
        this.sn6 = sn6;
        this.version = version;
        this.flags = version << 4;
        this.key = key;
    }

    public PK4Panel connectTcp(String host, int port) throws IOException {
        tcp = new Socket(host, port);
        startReader();
        return this;
    }

    public PK4Panel connectUdp(String host, int port) throws IOException {
        udp = new DatagramSocket();
        peer = new InetSocketAddress(host, port);
        startReader();
        return this;
    }

    public GostKey256 getKey() {
        return key;
    }

    /** Text commands received, in order, as the server sent them. */
    public List<String> getCommands() {
        return commands;
    }

    /** One framed packet carrying the event text, with the panel's current label and key. */
    public synchronized byte[] eventPacket(String text) throws Exception {
        marker = (marker + 1) % 255;
        return frame(new PK4MessageSubpacket(text.getBytes(CP1251), TYPE_TEXT, marker).compile());
    }

    /**
     * Sends the event text and waits for its acknowledgement; an error ticket gives the panel a
     * new label, and the event goes again with it.
     */
    public synchronized boolean sendEvent(String text, long timeoutMs) throws Exception {
        marker = (marker + 1) % 255;
        byte[] sub = new PK4MessageSubpacket(text.getBytes(CP1251), TYPE_TEXT, marker).compile();
        long until = System.currentTimeMillis() + timeoutMs;
        for (int attempt = 0; attempt < 4; attempt++) {
            answers.clear();
            send(frame(sub));
            while (true) {
                int[] a = answers.poll(Math.max(1, until - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (a == null) {
                    return false;
                }
                if (a[0] == TYPE_ERROR_TICKET) {
                    break;
                }
                if (a[0] == TYPE_ACK && a[1] == marker) {
                    return true;
                }
            }
        }
        return false;
    }

    private byte[] frame(byte[] payload) throws Exception {
        PK4PacketDescriptor d = new PK4PacketDescriptor(id6, sn6, flags, version, label, PK4Protocol.PROTOCOL_PK4, key);
        return PK4Protocol.compilePacket(d, payload);
    }

    private void send(byte[] data) throws IOException {
        if (tcp != null) {
            synchronized (tcp) {
                tcp.getOutputStream().write(data);
                tcp.getOutputStream().flush();
            }
        } else {
            udp.send(new DatagramPacket(data, data.length, peer));
        }
    }

    private void startReader() {
        Thread reader = new Thread(this::read, "pk4panel-" + id6);
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try {
            if (tcp != null) {
                InputStream in = tcp.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    byte[] all = buf.toByteArray();
                    int end;
                    while ((end = BinaryScan.indexOf(all, PK4Protocol.PACKET_TAIL_BYTES)) >= 0) {
                        int size = end + PK4Protocol.PACKET_TAIL_BYTES.length;
                        handle(Arrays.copyOf(all, size));
                        all = Arrays.copyOfRange(all, size, all.length);
                    }
                    buf.reset();
                    buf.write(all);
                }
            } else {
                byte[] chunk = new byte[4096];
                while (!udp.isClosed()) {
                    DatagramPacket p = new DatagramPacket(chunk, chunk.length);
                    udp.receive(p);
                    handle(Arrays.copyOf(p.getData(), p.getLength()));
                }
            }
        } catch (IOException ex) {
            // the link is closed
        }
    }

    /** One packet from the server: out-subpackets are length (of what follows the type), type, marker, data. */
    private void handle(byte[] raw) {
        PK4ReplacementControlPacket rc = PK4Protocol.decodePacket(log, raw, 0, this);
        if (rc == null) {
            return;
        }
        label = rc.getLabel();
        byte[] d = rc.getData();
        int pos = 0;
        try {
            while (pos + 2 <= d.length) {
                int len = d[pos] & 0xFF;
                int type = d[pos + 1] & 0xFF;
                byte[] body = Arrays.copyOfRange(d, pos + 2, pos + 2 + len);
                pos += 2 + len;
                int m = len > 0 ? body[0] & 0xFF : -1;
                byte[] data = len > 1 ? Arrays.copyOfRange(body, 1, len) : new byte[0];
                switch (type) {
                    case TYPE_ERROR_TICKET:
                    case TYPE_ACK:
                        answers.add(new int[]{type, m});
                        break;
                    case TYPE_COMMAND:
                        if (data.length == 33 && (data[0] & 0xFF) == SET_KEY) {
                            pendingKey = Arrays.copyOfRange(data, 1, 33);
                        } else {
                            commands.add(new String(data, CP1251));
                        }
                        send(frame(new PK4MessageSubpacket(null, TYPE_ACK, m).compile()));
                        break;
                    case TYPE_APPLY_KEY:
                        send(frame(new PK4MessageSubpacket(null, TYPE_ACK, m).compile()));
                        if (pendingKey != null) {
                            key = GostKey256.fromBytes(pendingKey);
                            pendingKey = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            log.warn("PK4Panel: " + ex, ex);
        }
    }

    @Override
    public List<GostKey256> getDeviceKey(PK4SenderPacket sender) {
        return new ArrayList<>(List.of(key));
    }

    @Override
    public List<GostKey256> getDeviceTemporaryKey(PK4SenderPacket sender) {
        return new ArrayList<>();
    }

    @Override
    public String getDeviceIdent(PK4SenderPacket sender, GostKey256 key) {
        return null;
    }

    @Override
    public void temporaryKeyPassed(String id) {
    }

    @Override
    public boolean skipProcessing(String id, byte[] data) {
        return false;
    }

    @Override
    public void close() throws IOException {
        if (tcp != null) {
            tcp.close();
        }
        if (udp != null) {
            udp.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.out.println("usage: tcp|udp HOST PORT ID6 SN6 [VERSION [default|id6|HEXKEY]]");
            return;
        }
        long id6 = Long.parseLong(args[3]);
        int version = args.length > 5 ? Integer.parseInt(args[5]) : 10;
        String k = args.length > 6 ? args[6] : "default";
        GostKey256 key = "default".equals(k) ? GostKey256.DEFAULT : "id6".equals(k) ? GostKey256.fromId6(id6) : GostKey256.fromBytes(hex(k));
        try (PK4Panel panel = new PK4Panel(id6, Long.parseLong(args[4]), version, key)) {
            if ("udp".equals(args[0])) {
                panel.connectUdp(args[1], Integer.parseInt(args[2]));
            } else {
                panel.connectTcp(args[1], Integer.parseInt(args[2]));
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                line = line.trim();
                if (line.startsWith("event ")) {
                    System.out.println(panel.sendEvent(line.substring(6), 10000) ? "acknowledged" : "no acknowledgement");
                } else if (line.equals("commands")) {
                    panel.getCommands().forEach(System.out::println);
                } else if (line.equals("key")) {
                    System.out.println(PK4Utils.bytesToHex(panel.getKey().fromGostKey()));
                }
            }
        }
    }

    private static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }
}
