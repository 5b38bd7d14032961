// Stands in for a GSM modem reached over TCP (the driver's IP_OUT channel): listens on a port and
// answers AT commands from its own state (settings, signal level, SIM id, an SMS store of 50 PDUs,
// SMS sent through AT+CMGS, an incoming call). Lines from the driver may end in CR or LF.
// Console: java -cp stubs/target/classes stubs.gsmmodem.GsmModem PORT, then type
//   sms FROM TEXT | data FROM HEX | call FROM | csq N | drop | sent | quit
package stubs.gsmmodem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ajwcc.pduUtils.gsm3040.Pdu;
import org.ajwcc.pduUtils.gsm3040.PduParser;

public class GsmModem implements AutoCloseable {

    private static final int STORAGE_SIZE = 50;
    private static final int UNREAD = 0;
    private static final int READ = 1;

    /** One stored incoming SMS: status (0 unread, 1 read) and its SMS-DELIVER PDU. */
    private static class StoredSms {
        int status = UNREAD;
        final String pdu;

        StoredSms(String pdu) {
            this.pdu = pdu;
        }
    }

    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final Map<Integer, StoredSms> storage = new TreeMap<>();
    private final List<String> sentSms = new CopyOnWriteArrayList<>();
    private final List<String> commandLog = new CopyOnWriteArrayList<>();
    /**
     * Echo starts off here, while a modem following V.250 starts with echo on (ATE1) until ATE0 is
     * sent.
     */
    private volatile boolean echo = false;
    private volatile int cmgf = 0;
    private volatile int crc = 0;
    private volatile int clip = 1;
    private volatile int signal = 20;
    private volatile String ccid = "89701990000000000017";
    private volatile Thread ringThread;
    private int messageReference = 0;

    public GsmModem(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(this::acceptLoop, "gsm-modem-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Every AT command line received, in order. */
    public List<String> getCommandLog() {
        return commandLog;
    }

    /** "NUMBER: TEXT" of each SMS the driver sent through AT+CMGS. */
    public List<String> getSentSms() {
        return sentSms;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public int getConnectionCount() {
        return clients.size();
    }

    /** Stores an incoming text SMS (UCS2) and reports it with +CMTI. */
    public void receiveSms(String from, String text) {
        storeIncoming(from, 0x08, text.getBytes(StandardCharsets.UTF_16BE));
    }

    /** Stores an incoming 8-bit data SMS and reports it with +CMTI. */
    public void receiveData(String from, byte[] data) {
        storeIncoming(from, 0x04, data);
    }

    /** Rings with caller id every 2 s until ATA/ATH, 5 rings at most. */
    public void call(String from) {
        Thread thread = new Thread(() -> {
            try {
                for (int i = 0; i < 5 && ringThread == Thread.currentThread(); i++) {
                    sendToAll(crc == 1 ? "+CRING: VOICE" : "RING");
                    if (clip == 1) {
                        sendToAll("+CLIP: \"" + from + "\"," + (from.startsWith("+") ? 145 : 129));
                    }
                    Thread.sleep(2000);
                }
                if (ringThread == Thread.currentThread()) {
                    ringThread = null;
                    sendToAll("NO CARRIER");
                }
            } catch (InterruptedException ignored) {
            }
        }, "gsm-modem-ring");
        thread.setDaemon(true);
        ringThread = thread;
        thread.start();
    }

    /** Closes the open connections, as a modem that resets does; the port keeps listening. */
    public void dropConnections() {
        for (Socket client : clients) {
            closeQuietly(client);
        }
        clients.clear();
    }

    @Override
    public void close() {
        ringThread = null;
        closeQuietly(serverSocket);
        dropConnections();
    }

    private synchronized void storeIncoming(String from, int dcs, byte[] userData) {
        int index = 1;
        while (storage.containsKey(index)) {
            index++;
        }
        if (index > STORAGE_SIZE) {
            return;
        }
        storage.put(index, new StoredSms(deliverPdu(from, dcs, userData)));
        sendToAll("+CMTI: \"SM\"," + index);
    }

    /** SMS-DELIVER with the SMSC address, the sender, the coding and a time stamp of now. */
    private static String deliverPdu(String from, int dcs, byte[] userData) {
        StringBuilder pdu = new StringBuilder("07917999000000F0"); // SMSC +79990000000
        pdu.append("04");
        String digits = from.replace("+", "");
        pdu.append(hex(digits.length())).append(from.startsWith("+") ? "91" : "81");
        pdu.append(semiOctets(digits));
        pdu.append("00").append(hex(dcs));
        ZonedDateTime now = ZonedDateTime.now();
        int[] stamp = {now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute(), now.getSecond(), 0};
        for (int value : stamp) {
            pdu.append(semiOctets(String.format("%02d", value)));
        }
        pdu.append(hex(userData.length));
        for (byte b : userData) {
            pdu.append(hex(b & 0xFF));
        }
        return pdu.toString();
    }

    private static String semiOctets(String digits) {
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        StringBuilder swapped = new StringBuilder();
        for (int i = 0; i < padded.length(); i += 2) {
            swapped.append(padded.charAt(i + 1)).append(padded.charAt(i));
        }
        return swapped.toString();
    }

    private static String hex(int value) {
        return String.format("%02X", value);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread reader = new Thread(() -> serve(client), "gsm-modem-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (InputStream in = client.getInputStream()) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int pduLength = -1;
            int b;
            while ((b = in.read()) >= 0) {
                if (pduLength >= 0) {
                    if (b == 0x1A) {
                        submit(client, line.toString(StandardCharsets.ISO_8859_1).replaceAll("\\s", ""));
                        line.reset();
                        pduLength = -1;
                    } else if (b == 0x1B) {
                        line.reset();
                        pduLength = -1;
                        send(client, "OK");
                    } else {
                        line.write(b);
                    }
                } else if (b == '\r' || b == '\n') {
                    String command = line.toString(StandardCharsets.ISO_8859_1).trim();
                    line.reset();
                    if (!command.isEmpty()) {
                        pduLength = answer(client, command);
                    }
                } else {
                    line.write(b);
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    /**
     * Answers one command line; returns the announced PDU length after AT+CMGS, else -1.
     */
    private int answer(Socket client, String command) {
        commandLog.add(command);
        if (echo) {
            send(client, command);
        }
        String upper = command.toUpperCase();
        if (!upper.startsWith("AT")) {
            send(client, "ERROR");
            return -1;
        }
        String body = upper.substring(2);
        List<String> reply = new ArrayList<>();
        boolean ok = true;
        // +CBST settings are accepted with any values and not kept, so +CBST? always answers 7,0,1
        // whatever was set, unlike a real modem, which reports the stored setting.
        if (body.isEmpty() || body.equals("I") || body.equals("&F") || body.startsWith("+CBST=") && !body.endsWith("?")) {
            if (body.equals("I")) {
                reply.add("GSM MODEM STAND-IN");
            }
        } else if (body.equals("E0") || body.equals("E1")) {
            echo = body.equals("E1");
        } else if (body.equals("A") || body.equals("H")) {
            ringThread = null;
        } else if (body.equals("+CSQ")) {
            reply.add("+CSQ: " + signal + ",0");
        } else if (body.equals("+CCID")) {
            reply.add("+CCID: \"" + ccid + "\"");
        } else if (body.equals("+CMGF?") || body.equals("+CRC?") || body.equals("+CLIP?")) {
            String name = body.substring(1, body.length() - 1);
            int value = name.equals("CMGF") ? cmgf : name.equals("CRC") ? crc : clip;
            reply.add("+" + name + ": " + value + (name.equals("CLIP") ? ",1" : ""));
        } else if (body.matches("\\+(CMGF|CRC|CLIP)=\\?")) {
            reply.add("+" + body.substring(1, body.indexOf('=')) + ": (0,1)");
        } else if (body.matches("\\+(CMGF|CRC|CLIP)=[01]")) {
            int value = body.charAt(body.length() - 1) - '0';
            if (body.startsWith("+CMGF")) {
                cmgf = value;
            } else if (body.startsWith("+CRC")) {
                crc = value;
            } else {
                clip = value;
            }
        } else if (body.equals("+CBST=?")) {
            reply.add("+CBST: (0,7,71),(0),(1)");
        } else if (body.equals("+CBST?")) {
            reply.add("+CBST: 7,0,1");
        } else if (body.equals("+CPMS=?")) {
            reply.add("+CPMS: (\"SM\"),(\"SM\"),(\"SM\")");
        } else if (body.equals("+CPMS?")) {
            int used;
            synchronized (this) {
                used = storage.size();
            }
            String one = "\"SM\"," + used + "," + STORAGE_SIZE;
            reply.add("+CPMS: " + one + "," + one + "," + one);
        } else if (body.equals("+CMGL=?")) {
            reply.add("+CMGL: (0-4)");
        } else if (body.matches("\\+CMGL=[0-4]") && cmgf == 0) {
            reply.addAll(list(body.charAt(body.length() - 1) - '0'));
        } else if (body.matches("\\+CMGD=\\d+(,[0-4])?")) {
            delete(body.substring(6));
        } else if (body.matches("\\+CMGS=\\d+") && cmgf == 0) {
            sendRaw(client, "> ");
            // The announced length serves only as a flag to enter PDU input. A real modem uses it
            // to check the TPDU that follows, but this stub never compares it with what arrives
            // before Ctrl-Z.
            return Integer.parseInt(body.substring(6));
        } else {
            ok = false;
        }
        for (String line : reply) {
            send(client, line);
        }
        send(client, ok ? "OK" : "ERROR");
        return -1;
    }

    private synchronized List<String> list(int status) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<Integer, StoredSms> entry : storage.entrySet()) {
            StoredSms sms = entry.getValue();
            if (status == 4 || sms.status == status) {
                int tpduLength = sms.pdu.length() / 2 - 8;
                lines.add("+CMGL: " + entry.getKey() + "," + sms.status + ",," + tpduLength);
                lines.add(sms.pdu);
                sms.status = READ;
            }
        }
        return lines;
    }

    private synchronized void delete(String arguments) {
        String[] parts = arguments.split(",");
        int index = Integer.parseInt(parts[0]);
        int flag = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        if (flag == 0) {
            storage.remove(index);
        } else if (flag == 4) {
            storage.clear();
        } else {
            // Flags 1 to 3 all remove only read messages. In 3GPP TS 27.005, flags 2 and 3 also
            // delete sent and unsent stored outgoing messages, which this store never holds.
            storage.values().removeIf(sms -> sms.status == READ);
        }
    }

    private void submit(Socket client, String pduHex) {
        try {
            Pdu pdu = new PduParser().parsePdu(pduHex);
            sentSms.add(pdu.getAddress() + ": " + pdu.getDecodedText());
            int reference;
            synchronized (this) {
                reference = ++messageReference % 256;
            }
            send(client, "+CMGS: " + reference);
            send(client, "OK");
        } catch (RuntimeException ex) {
            send(client, "+CMS ERROR: 304");
        }
    }

    private void sendToAll(String line) {
        for (Socket client : clients) {
            send(client, line);
        }
    }

    private void send(Socket client, String line) {
        // Every line ends in CR LF but has no leading CR LF, unlike V.250 verbose responses, which
        // start with CR LF as well.
        sendRaw(client, line + "\r\n");
    }

    private void sendRaw(Socket client, String text) {
        try {
            OutputStream out = client.getOutputStream();
            synchronized (client) {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException ex) {
            clients.remove(client);
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        try (GsmModem modem = new GsmModem(port)) {
            System.out.println("GSM modem stand-in listening on 127.0.0.1:" + modem.getPort());
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String input;
            while ((input = console.readLine()) != null) {
                String[] words = input.trim().split("\\s+", 3);
                switch (words[0]) {
                    case "sms": modem.receiveSms(words[1], words.length > 2 ? words[2] : ""); break;
                    case "data": modem.receiveData(words[1], parseHex(words[2])); break;
                    case "call": modem.call(words[1]); break;
                    case "csq": modem.setSignal(Integer.parseInt(words[1])); break;
                    case "drop": modem.dropConnections(); break;
                    case "sent": modem.getSentSms().forEach(System.out::println); break;
                    case "quit": return;
                    default: System.out.println("sms FROM TEXT | data FROM HEX | call FROM | csq N | drop | sent | quit");
                }
            }
            // stdin closed (e.g. started in the background): keep serving
            Thread.currentThread().join();
        }
    }

    private static byte[] parseHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
