/*
 * Runs the UDP side of a session with a licensing server. It picks out datagrams by an eight-byte
 * signature, rebuilds fragmented messages per sender address, and answers each rebuilt command
 * with the next request of the exchange. receive() is the entry point and dispatches on the first
 * word of the message; most cases send one reply, so the server's answer drives the next step: key
 * negotiation (56797, 16, 256, 240), version and module delivery (48, 64, 80), watcher and device
 * lists (212, 214), update news (96, 192) and a chunked server upgrade (112, 128, 144) that
 * processUpgrade() installs. Replies go out through send(), which fragments them with the header
 * receive() parses, and sendOk() picks what to send when a chain ends. Fragment buffers, the
 * chosen key and the info-request timer are static, so all instances share them.
 */
package smpo.server.drivers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kros.common.exceptions.OutOfBufferException;
import kros.common.tariff.interfaces.IBilling;
import kros.common.tariff.interfaces.ITariff;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.tariff.primitives.Billing;
import kros.common.tariff.primitives.Tariff;
import kros.common.tariff.primitives.TariffOption;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Interval;
import kros.common.toolbox.Key;

import org.apache.commons.lang3.ArrayUtils;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IConnector;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IWatcher;
import smpo.common.network.UDPConnector;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Receivers;
import smpo.server.factory.Root;
import smpo.server.factory.Settings;
import smpo.server.factory.Transmitters;
import smpo.server.factory.Watchdog;
import smpo.server.primitives.Watcher;
import smpo.server.prototypes.RCPrototype;

/**
 * Receiver driver registered under the name "UdpRoot"; it accepts only UDP connectors whose
 * payload starts with the signature, and leaves other traffic to other receivers by returning
 * false.
 */
public class RCUdpRoot extends RCPrototype {

    /**
     * Logger name, built in the constructor as "rc-" plus the driver name, giving "rc-UdpRoot".
     */
    private String logName = "";
    /**
     * Fixed prefix of every frame in both directions; receive() compares it byte by byte, and
     * send(), acks and retransmission requests all prepend it.
     */
    private final byte[] signature = new byte[]{25, 100, 2, 7, 0, 0, (byte) 255, (byte) 255};
    /**
     * File names of key files the server has refused in ROOT_REJECT; ROOT_REQUEST_KEY skips them.
     * It belongs to the instance, and nothing in this class ever clears it, so a refused key stays
     * skipped for the life of the object.
     */
    private final Set<String> rejected = new HashSet<>();
    /**
     * Fragments awaiting reassembly, keyed by the sender's host address (the port is ignored) and
     * then by fragment index. It is static and concurrent, so every instance and thread shares one
     * buffer per host.
     */
    private static final Map<String, Map<Integer, byte[]>> packets = new ConcurrentHashMap<>();
    /**
     * Minimum gap in milliseconds between update-info requests in sendOk(): 21,600,000 ms = 6
     * hours.
     */
    private static final long INFO_REQUEST_PERIOD = 21_600_000;
    /**
     * Time of the last update-info request, compared against AtomTime. It starts at 0, so the
     * first sendOk() with an empty out queue always sends the 96 request.
     */
    private static long lastInfoRequest = 0;
    /**
     * Pending "release@nest" names whose news still have to be fetched; ROOT_GET_SERVER_VERSION
     * fills it and each 192 exchange takes one item.
     */
    private static final Queue<String> infoQueue = new ConcurrentLinkedQueue<>();
    /**
     * Key chosen during negotiation and passed to every Root.store call. It stays null until a key
     * file has been chosen in case 240 or 16.
     */
    private static Key validKey = null;

    public RCUdpRoot() {
        this.name = "UdpRoot";
        this.protocol = Protocol.UDP;
        // The version is "1.2." plus the number left after the keyword text and dollar signs are
        // stripped; here that gives "1.2.7325".
        this.version = "1.2." + Integer.parseInt("$LastChangedRevision: 7325 $".replace("$LastChangedRevision:", "").replace("$", "").trim());
        this.description = "Поддержка Сервера Лицензирования";
        // Only a two-element default; load() replaces it with the list expanded from the
        // configured port interval.
        this.ports = new int[]{10000, 19999};
        this.ssl = false;
        this.protect = true;
        this.active = true;
        this.auto = true;
        this.preloaded = true;
        this.channelType = ChannelType.UNKNOWN;
        this.logName = "rc-" + this.name;
    }

    @Override
    public boolean load(Map<String, Object> context) {
        // Ports are overwritten only when the parent load succeeds; on failure the method returns
        // false and keeps the constructor's ports.
        if (super.load(context)) {
            // The interval string, for example "10000-19999", is turned into the int port array
            // through Interval.expandInterval.
            String p = Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", "10000-19999");
            ports = ArrayUtils.toPrimitive(Interval.expandInterval(p).toArray(new Integer[0]));
            return true;
        }
        return false;
    }

    /**
     * Ends an exchange chain. It sends, in priority order, the next queued outgoing packet from
     * Root, a periodic update-info request, or word 0, which closes the UDP session.
     */
    private void sendOk(IConnector cc, String logContext) throws IOException, InterruptedException, LicenseErrorException {
        // The queue is polled, so each queued packet is sent once. The session stays open because
        // the server answers it and sendOk() runs again.
        byte[] pt = (byte[]) Root.getInstance().getOutQueue().poll();
        if (pt != null) {
            ByteBuffer resp = new ByteBuffer(pt);
            send((UDPConnector) cc, resp);
            Log.log(logName, logContext).debug("Отправлен пакет");
            Toolbox.dump(Log.log(logName, logContext), pt);
        } else if (lastInfoRequest + INFO_REQUEST_PERIOD < AtomTime.currentTime().getTime()) {
            send((UDPConnector) cc, new ByteBuffer().putWord(96).putString(Root.getInstance().getCurrentServerRelease()));
            lastInfoRequest = AtomTime.currentTime().getTime();
            Log.log(logName, logContext).debug("Отправлен запрос на информацию об обновлениях");
        } else {
            send((UDPConnector) cc, new ByteBuffer().putWord(0));
            Log.log(logName, logContext).debug("ROOT_OK: Завершение UDP сессии");
        }
    }

    /**
     * Always returns true once the signature matches, even after an error, because the frame is
     * known to belong to this driver.
     */
    @Override
    public boolean receive(IConnector cc, Map<String, Object> context) {

        if (cc.getProtocol() != Protocol.UDP) return false;

        byte[] raw = ((UDPConnector) cc).getDataPacket();

        // A payload shorter than eight bytes or with any differing byte is declined, so other
        // receivers get the datagram.
        for (int i = 0; i < signature.length; i++) {
            if (i >= raw.length || raw[i] != signature[i]) return false;
        }

        InetAddress addr = ((UDPConnector) cc).getAddress();
        String logContext = addr.getHostAddress() + ":" + ((UDPConnector) cc).getPort();

        try {

            // Frame layout after the signature is fragment index byte, fragment count byte, then
            // the data. For count 3 the sender sends indexes 0, 1 and 2 with data, then index 3
            // with count 3 and no data as the terminator.
            ByteBuffer p = new ByteBuffer(raw).setPos(signature.length);
            int current = (int) p.getByte();
            int count = (int) p.getByte();
            byte[] block = p.getRest();

            // Creates the per-host fragment map on the first fragment from an address. Later
            // fragments reuse it until it is removed after assembly or a retransmission request.
            if (!packets.containsKey(addr.getHostAddress()))
                packets.put(addr.getHostAddress(), new ConcurrentHashMap<>());

            Map<Integer, byte[]> ps = packets.get(addr.getHostAddress());

            // Any frame carrying data, or whose index differs from the count, is buffered and
            // acknowledged by nothing; processing continues only on the empty terminator.
            if (current != count || block.length != 0) {
                ps.put(current, block);
                Log.log(logName, logContext).debug("Получена часть пакета " + (current + 1) + " из " + count);
                return true;
            } else if (ps.size() != count) {
                ByteBuffer packet = new ByteBuffer().append(signature).putByte(7);
                ((UDPConnector) cc).send(packet.getBuffer(), packet.length());
                Log.log(logName, logContext).warn("Запрос повторной передачи блока. Получено " + ps.size() + " частей из " + count);
                packets.remove(addr.getHostAddress());
                return true;
            }

            // Delivery is acknowledged with the signature plus byte 1, sent raw without index and
            // count bytes, before the command is processed.
            ByteBuffer packet = new ByteBuffer().append(signature).putByte(1);
            ((UDPConnector) cc).send(packet.getBuffer(), packet.length());
            Log.log(logName, logContext).debug("Пакет получен полностью " + count + " из " + count);
            Log.log(logName, logContext).debug("Отправка подтверждения получения");

            ByteBuffer packet1 = new ByteBuffer();

            // Joins fragments in index order 0..count-1. This relies on the size check above,
            // which together with the terminator implies the indexes seen were those expected.
            for (int i = 0; i < count; i++) {
                packet1.append(ps.get(i));
            }

            packets.remove(addr.getHostAddress());

            /* Собираем информацию о ключах */
            List<String> keys = new ArrayList<>();
            // Key files are the ".key" files in the working directory. The list is rebuilt on
            // every message and the server refers to keys by their position in it; File.list()
            // does not promise any order.
            for (String s : new File(Toolbox.getWorkingDir()).list()) {
                if (s.endsWith(".key")) keys.add(s);
            }

            // Dispatches on the first word of the rebuilt message. Each case reads its own fields
            // from packet1 in a fixed order.
            switch (packet1.getWord()) {

                case 48: // ROOT_SET_VERSION

                    // The first field is the core module bytes, passed to Root.init below only
                    // when key files exist.
                    byte[] data = packet1.getBytes();
                    Log.log(logName, logContext).debug("ROOT_SET_VERSION: Номер версии подтвержден. Получен модуль RootCoreUdp@smpo-core.jar. " + data.length + " байт");

                    boolean wasDebug = Root.getInstance().isDebugMoode();

                    // The key chosen during negotiation is handed to Root only when key files
                    // exist; with none (test mode), Root's key is left unchanged.
                    if (!keys.isEmpty())
                        Root.getInstance().setValidKey(validKey);

                    // The tariff section is optional and is present only when bytes remain. Any
                    // failure while reading it is logged, and processing continues with the
                    // watcher section.
                    if (!packet1.isEod()) {

                        try {
                            boolean isPK4 = false;
                            boolean isPK5 = false;

                            ITariff tariff = new Tariff().apply(packet1);
                            Log.log(logName, logContext).debug("ROOT_SET_VERSION: Тариф: " + tariff);
                            Root.getInstance().setTariff(tariff);
                            Root.getInstance().store(validKey, "tariff", "tariff", ((Tariff) tariff).pack().getBuffer());
                            // Stored and in-memory tariff options are both cleared before the
                            // reload, so options the server no longer sends do not survive.
                            Root.getInstance().clear("tariff-options");
                            Root.getInstance().getTariffOptions().clear();

                            int cnt = packet1.getWord();

                            for (int i = 0; i < cnt; i++) {

                                ITariffOption o1 = new TariffOption().apply(packet1);
                                Log.log(logName, logContext).debug("ROOT_SET_VERSION: Опция: " + o1);
                                Root.getInstance().store(validKey, o1.getName(), "tariff-options", ((TariffOption) o1).pack().getBuffer());
                                Root.getInstance().getTariffOptions().add(o1);

                                // Option id 6 turns on the PK4 flag and id 7 the PK5 flag. Both
                                // flags are set after the loop, so a missing option turns its flag
                                // off.
                                if (o1.getId() == 6) isPK4 = true;
                                if (o1.getId() == 7) isPK5 = true;

                            }

                            Root.getInstance().setPk5Enable(isPK5);
                            Root.getInstance().setPk4Enable(isPK4);


                        } catch (Exception ex) {
                            Log.log(logName, logContext).warn(ex, ex);
                        }

                    }

                    List<IWatcher> watchers = new ArrayList<>();

                    // Optional list of watcher UUIDs the server asks about. UUIDs unknown to
                    // GuardFactory are logged and skipped instead of ending the message.
                    if (!packet1.isEod()) {

                        int cnt = packet1.getWord();

                        for (int i = 0; i < cnt; i++) {

                            UUID uuid = UUID.fromString(packet1.getString());

                            try {

                                IWatcher w = GuardFactory.getInstance().getWatcher(uuid);
                                Log.log(logName, logContext).debug("ROOT_SET_VERSION: Запрос ОО: " + w);
                                watchers.add(w);

                            } catch (WatcherNotFoundException ex) {
                                Log.log(logName, logContext).warn(ex, ex);
                            }

                        }
                    }

                    // The udpmode setting is put before Root.init runs on the received module.
                    if (!keys.isEmpty()) {
                        Settings.getInstance().put("server.root.udpmode", true);
                        Root.getInstance().init(data);
                    }

                    // Only one follow-up is sent per message: the watcher list (212) if any were
                    // requested, otherwise devices (214), otherwise the driver list request (64)
                    // in debug mode, otherwise sendOk(). The server's 212 and 214 answers continue
                    // the chain in the cases below.
                    if (!watchers.isEmpty()) {
                        ByteBuffer resp = new ByteBuffer().putWord(212).putWord(watchers.size());
                        // Reply 212 layout: word 212, word count, then each watcher's packed
                        // company info.
                        for (IWatcher w : watchers) resp.append(((Watcher) w).getCompanyInfo().pack(null));
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_SET_VERSION: Отправлен список запроценных объектов " + watchers.size());
                        break;
                    }

                    // Reply 214 layout: word 214, word count, then each stored device buffer. It
                    // is built while locked on the store list so the count matches the entries
                    // written.
                    if (!Watchdog.getInstance().getDevicesStore().isEmpty()) {
                        List<ByteBuffer> devs = Watchdog.getInstance().getDevicesStore();
                        ByteBuffer resp = new ByteBuffer().putWord(214);
                        synchronized (devs) {
                            resp.putWord(devs.size());
                            for (ByteBuffer bb : devs) resp.putBytes(bb.getBuffer());
                            Log.log(logName, logContext).debug("Devices packet size " + resp.getBuffer().length + " bytes");
                        }
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_SET_VERSION: Отправлен список зарегистрированных приборов " + devs.size());
                        break;
                    }

                    if (wasDebug) {
                        ByteBuffer resp = new ByteBuffer().putWord(64).putString("smpo-drivers.jar");
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_SET_VERSION: Отправлен запрос на получение списка драйверов библиотеки smpo-drivers.jar");
                        break;
                    }

                    sendOk(cc, logContext);

                    break;

                case 64: // ROOT_GET_OBJECTS_LIST

                    // The library name is followed by a comma-separated list of driver names
                    // allowed for that library.
                    String lib = packet1.getString();
                    String list = packet1.getString();

                    Log.log(logName, logContext).debug("ROOT_GET_OBJECTS_LIST: Получен список драйверов для библиотеки " + lib);
                    Log.log(logName, logContext).debug("ROOT_GET_OBJECTS_LIST: " + list);

                    // The list is stored under "objects" for the library, and ROOT_GET_OBJECT
                    // reads it back to find the next missing module.
                    Root.getInstance().store(validKey, "objects", lib, list.getBytes());

                    List<IReceiver> toStop = new ArrayList<>();

                    for (IReceiver r : Receivers.getInstance().getReceiversList()) {
                        if (r.isActive()) {
                            boolean found = false;
                            for (String s : list.split(",")) {
                                if (!s.trim().isEmpty() && s.trim().equals(r.getName())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) toStop.add(r);
                        }
                    }

                    String str = "";

                    // Finds the first listed driver with no stored module, skipping
                    // RCTcpSurgardDecID. Empty items are not skipped here, so a trailing comma
                    // yields an empty name that str.isEmpty() then treats as "nothing missing".
                    for (String s : list.split(",")) {
                        if ("RCTcpSurgardDecID".equals(s)) continue;
                        if (Root.getInstance().load(s, lib) == null) {
                            str = s;
                            break;
                        }
                    }

                    ByteBuffer resp = new ByteBuffer();

                    // A missing module is requested as "name@lib" with command 80, so modules
                    // arrive one per exchange until none is missing.
                    if (!str.isEmpty()) {
                        resp.putWord(80).putString(str + "@" + lib);
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_GET_OBJECT: Запрос модуля " + str);
                    } else {
                        Log.log(logName, logContext).warn("ROOT_GET_OBJECT: Нет разрешенных драйверов");
                        sendOk(cc, logContext);
                    }

                    break;

                case 80: // ROOT_GET_OBJECT

                    // The module id has the form "name@library"; the part before "@" names the
                    // module and the part after names its library store.
                    String name = packet1.getString();

                    String modName = name.split("@")[0];
                    String libName = name.split("@")[1];

                    try {

                        data = packet1.getBytes();

                        // An empty module is only logged; the scan below still runs and asks for
                        // the next missing module, which may be the same one again.
                        if (data.length > 0) {

                            Log.log(logName, logContext).debug("ROOT_GET_OBJECT: Получен модуль " + name + ", " + data.length + " байт");

                            Root.getInstance().store(validKey, modName, libName, data);

                            /* Загрузить полученный модуль */
                            String n = name.substring(2).split("\\@")[0];

                            // Driver modules of smpo-drivers.jar are acted on by prefix: "RC…"
                            // names are loaded as receivers and "TR…" names started as
                            // transmitters, with the two-letter prefix stripped, so
                            // "RCTcpX@smpo-drivers.jar" gives "TcpX".
                            if (name.endsWith("smpo-drivers.jar") && name.startsWith("RC")) {
                                Receivers.getInstance().load(n);
                                Log.log(logName, logContext).debug("ROOT_GET_OBJECT: Загружен драйвер приемника " + n);
                            } else if (name.endsWith("smpo-drivers.jar") && name.startsWith("TR")) {
                                Transmitters.getInstance().start(n);
                                Log.log(logName, logContext).debug("ROOT_GET_OBJECT: Активирован драйвер передатчика " + n);
                            }

                        } else {
                            Log.log(logName, logContext).warn("ROOT_GET_OBJECT: Не получен модуль " + name);
                        }

                        str = "";

                        // Re-reads the stored driver list for this library and repeats the
                        // missing-module scan from case 64. When nothing is missing the receiver
                        // system is restarted once and the chain ends with sendOk().
                        list = new String(Root.getInstance().load("objects", libName));

                        for (String s : list.split(",")) {
                            if ("RCTcpSurgardDecID".equals(s)) continue;
                            if (Root.getInstance().load(s, libName) == null) {
                                str = s;
                                break;
                            }
                        }

                        resp = new ByteBuffer();

                        if (!str.isEmpty()) {
                            resp.putWord(80).putString(str + "@" + libName);
                            send((UDPConnector) cc, resp);
                            Log.log(logName, logContext).debug("ROOT_GET_OBJECT: Запрос модуля " + str);
                        } else {
                            Receivers.getInstance().start();
                            Log.log(logName, logContext).debug("ROOT_GET_OBJECT: Система драйверов приемников перезапущена");
                            sendOk(cc, logContext);
                        }

                    } catch (OutOfBufferException ex) {
                        // A truncated module makes getBytes throw, and the same module is
                        // requested again instead of ending the session.
                        Log.log(logName, logContext).debug("ROOT_GET_OBJECT: Повторный запрос модуля " + modName + "@" + libName);
                        resp = new ByteBuffer().putWord(80).putString(modName + "@" + libName);
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_GET_OBJECT: Оправлен запрос на получение модуля " + modName + "@" + libName);
                    }

                    break;

                case 240: // ROOT_ACCEPT

                    Log.log(logName, logContext).debug("Авторизация пройдена успешно");

                    // The server names the accepted key by its index in the keys list built above.
                    int index = packet1.getWord();
                    Log.log(logName, logContext).debug("ROOT_ACCEPT: index=" + index + ", " + keys.get(index));
                    Log.log(logName, logContext).debug("ROOT_ACCEPT: Rejected: " + String.join(",", rejected));

                    // An unused double word and string are read past to reach the optional
                    // activation time.
                    packet1.getDWord();
                    packet1.getString();

                    // Activation time arrives in seconds and is multiplied by 1000 for the
                    // millisecond Timestamp, so 1,000 seconds becomes 1,000,000 ms.
                    if (!packet1.isEod()) {
                        long activationTime = packet1.getDWord();
                        Timestamp ts = new Timestamp(activationTime * 1000);
                        Root.getInstance().setLicenseActivated(ts);
                    }

                    if (!keys.isEmpty())
                        validKey = new Key(Toolbox.getWorkingDir() + File.separatorChar + keys.get(index));

                    // Reply 48 layout: word 48, double word version, nest string, word billing
                    // count, packed billing records, word watcher count, then per watcher its UUID
                    // string and update time in seconds.
                    resp = new ByteBuffer()
                            .putWord(48)
                            .putDWord(Root.getInstance().getVersion())
                            .putString(Settings.getInstance().getNest().toString());

                    List<IBilling> list1 = Watchdog.getInstance().getBillingStore();

                    Log.log(logName, logContext).debug("ROOT_ACCDEPT: Подготовлена информация о биллинге, " + list1.size() + " записей");

                    // The billing store is locked while it is written so the count word matches
                    // the records that follow.
                    synchronized (list1) {
                        resp.putWord(list1.size());
                        for (IBilling b : list1) resp.append(((Billing) b).pack());
                    }

                    List<IWatcher> lst = GuardFactory.getInstance().getWatcherList();

                    resp.putWord(lst.size());

                    for (IWatcher w : lst) {
                        resp.putString(w.getUuid().toString());
                        resp.putDWord(w.getUpdated().getTime() / 1000);
                    }

                    send((UDPConnector) cc, resp);
                    Log.log(logName, logContext).debug("ROOT_ACCEPT: Отправлена информация о номере версии");

                    break;

                case 256: // ROOT_REJECT

                    // With no key files a rejection means the test period is over, and word 0
                    // closes the session.
                    if (keys.isEmpty()) {
                        Log.log(logName, logContext).debug("ROOT_REJECT. No keys. Send OK to close session");
                        resp = new ByteBuffer().putWord(0);
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).warn("Тестовый период истек");
                        break;
                    }

                    // Marks the refused key by index, then falls through into ROOT_REQUEST_KEY to
                    // offer the next one not yet refused.
                    int x = packet1.getWord();
                    rejected.add(keys.get(x));
                    Log.log(logName, logContext).warn("ROOT_REJECT: index=" + x + ", " + keys.get(x));
                    Log.log(logName, logContext).warn("ROOT_REJECT: " + String.join(",", rejected));

                    // далее предлагается следующий неотклоненный ключ

                case 16: // ROOT_REQUEST_KEY
                    try {

                        // Picks the first key file not in rejected. For files [a.key, b.key] with
                        // a.key refused, index becomes 1.
                        index = -1;

                        for (int i = 0; i < keys.size(); i++) {
                            if (rejected.contains(keys.get(i))) continue;
                            index = i;
                            break;
                        }

                        Log.log(logName, logContext).debug("ROOT_REQUEST_KEY: index=" + index + (index == -1 ? "" : ", " + keys.get(index)));

                        if (index != -1) {

                            validKey = new Key(Toolbox.getWorkingDir() + File.separatorChar + keys.get(index));

                            // The server's challenge bytes are signed with the chosen key, and
                            // reply 32 carries the key index so ROOT_ACCEPT or ROOT_REJECT can
                            // refer back to it.
                            byte[] digit = packet1.getBytes();
                            byte[] sign = validKey.signPacket(digit);

                            resp = new ByteBuffer()
                                    .putWord(32)
                                    .putWord(index)
                                    .putBytes(sign);

                            send((UDPConnector) cc, resp);
                            Log.log(logName, logContext).debug("Отправлена подпись");

                        } else {

                            // When every key has been refused, word 0 ends the session.
                            resp = new ByteBuffer()
                                    .putWord(0);
                            send((UDPConnector) cc, resp);
                            Log.log(logName, logContext).warn("Ни один ключ не принят сервером лицензирования");

                        }

                    } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException | InvalidKeyException |
                             SignatureException ex) {
                        Log.log(logName, logContext).error(ex, ex);
                    }

                    break;

                // The error text is read and dropped; nothing is sent back.
                case 65535: // ROOT_ERROR

                    packet1.getString();
                    break;

            /* Тестовый ключ */
                case 56797: // ROOT_SET_AUTH_INFO_NO_KEY

                    resp = new ByteBuffer();

                    // The server's opening prompt: with no key files the driver asks for a test
                    // key (160), otherwise it starts negotiation by sending 16.
                    if (keys.isEmpty()) {
                        resp.putWord(160);
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("Отправлен запрос на тестовый ключ");
                        break;
                    }

                    resp.putWord(16);
                    send((UDPConnector) cc, resp);
                    Log.log(logName, logContext).debug("Отправлен запрос на ключ");

                    break;

            /* Информация о версии */
                case 96: // ROOT_GET_SERVER_VERSION

                    // Clears news requests left from an earlier exchange before queueing the new
                    // ones.
                    infoQueue.clear();

                    String names = packet1.getString();

                    // Each ";"-separated item has the form "rel1,rel2@nest". For "1.2,1.3@main"
                    // the queue gets "1.2@main" and "1.3@main", and "1.2,1.3" is stored as the
                    // release list for nest "main".
                    for (String s : names.split(";")) {
                        String nest = s.split("\\@")[1];
                        String srel = s.split("\\@")[0];
                        for (String r : srel.split(",")) {
                            if (!r.trim().isEmpty()) infoQueue.add(r + "@" + nest);
                        }
                        Root.getInstance().store(validKey, nest, "versions", srel.getBytes());
                    }

                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_VERSION: Получена информация о версиях обновлений");
                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_VERSION: " + names);

                    // News is fetched one release per exchange; case 192 takes the following items
                    // until the queue is empty.
                    if (!infoQueue.isEmpty()) {
                        String n = infoQueue.poll();
                        send((UDPConnector) cc, new ByteBuffer().putWord(192).putString(n));
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_NEWS: Запрос информации об обновлении " + n);
                    } else {
                        sendOk(cc, logContext);
                    }

                    break;

                case 112: // ROOT_GET_SERVER_PCOUNT

                    // Start of the upgrade download: 112 gives the part count, 128 the total size,
                    // and each 144 one part. Every reply echoes the same "version@nest" string.
                    String tmp = packet1.getString();
                    String version = tmp.split("@")[0];
                    String nest = tmp.split("@")[1];

                    int cnt = packet1.getWord();

                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_PCOUNT: Получена информация о количесиве блоков для " + version + "@" + nest + ": " + cnt);

                    // The part count is kept in Root, and case 144 uses it to decide when the
                    // download is complete.
                    Root.getInstance().setPartsCount(cnt);

                    resp = new ByteBuffer().putWord(128).putString(tmp);
                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_SIZE: Оправлен запрос на получение размера обновления для " + version + "@" + nest);

                    send((UDPConnector) cc, resp);

                    break;

                case 128: // ROOT_GET_SERVER_SIZE

                    tmp = packet1.getString();
                    version = tmp.split("@")[0];
                    nest = tmp.split("@")[1];

                    long size = packet1.getDWord();

                    Root.getInstance().setUpgradeSize(size);
                    // Clears the upgrade buffer before part 0 is requested, so parts from an
                    // earlier download are not mixed in.
                    Root.getInstance().getUpgradeData().clear();

                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_SIZE: Размер обновления для " + version + "@" + nest + ": " + size + " байт");

                    resp = new ByteBuffer().putWord(144).putString(tmp).putWord(0);

                    send((UDPConnector) cc, resp);
                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Оправлен запрос на получение обновления для " + version + "@" + nest + ": блок 0");

                    break;

                case 144: // ROOT_GET_SERVER_PART

                    tmp = packet1.getString();
                    version = tmp.split("@")[0];
                    nest = tmp.split("@")[1];

                    // Part number of the block just received. It is incremented only after a
                    // successful read, so after a truncated block the retry asks for the same
                    // number.
                    int part = packet1.getWord();

                    try {
                        data = packet1.getBytes();
                        Root.getInstance().getUpgradeData().append(data);

                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Получение обновления для " + version + "@" + nest + ": блок " + part);

                        // With 5 parts, receiving part 4 makes part 5, which is not below 5, so
                        // the installation runs. Otherwise the next part is requested after a 100
                        // ms pause.
                        if (++part < Root.getInstance().getPartsCount()) {
                            Thread.sleep(100);
                            resp = new ByteBuffer().putWord(144).putString(tmp).putWord(part);
                            send((UDPConnector) cc, resp);
                            // The status shows whole kilobytes from integer division, so 1,500 of
                            // 10,000 bytes reads "1 из 9".
                            Root.getInstance().setServerStatus("Получено " + Root.getInstance().getUpgradeData().length() / 1024 + " из " + Root.getInstance().getUpgradeSize() / 1024 + " КБ");
                            Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Оправлен запрос на получение обновления для " + version + "@" + nest + ": блок " + part);
                            break;
                        }

                        Root.getInstance().setServerStatus("Получено " + Root.getInstance().getUpgradeData().length() + " байт");

                        // Any failure in the installation propagates to the outer catch, which
                        // logs it and closes the session with word 0.
                        processUpgrade();

                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Обновление завершено");

                        sendOk(cc, logContext);

                    } catch (OutOfBufferException ex) {

                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Повторный запрос блока " + part);
                        resp = new ByteBuffer().putWord(144).putString(tmp).putWord(part);
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Оправлен запрос на получение обновления для " + version + "@" + nest + ": блок " + part);


                    }

                    break;

                case 192: // ROOT_GET_SERVER_NEWS

                    tmp = packet1.getString();
                    version = tmp.split("@")[0];
                    nest = tmp.split("@")[1];

                    try {
                        String text = packet1.getString();
                        Root.getInstance().store(validKey, version + "@" + nest, "news", text.getBytes());
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_NEWS: Получена информация о версиии " + version + "@" + nest);
                        // Requests news for the next queued release; when the queue is empty the
                        // chain ends through sendOk().
                        if (!infoQueue.isEmpty()) {
                            String n = infoQueue.poll();
                            send((UDPConnector) cc, new ByteBuffer().putWord(192).putString(n));
                            Log.log(logName, logContext).debug("ROOT_GET_SERVER_NEWS: Запрос информации об обновлении " + n);
                            break;
                        }
                        sendOk(cc, logContext);
                    } catch (OutOfBufferException ex) {
                        // A truncated news text makes the same release be requested again.
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_NEWS: Повторный запрос новостей " + version + "@" + nest);
                        resp = new ByteBuffer().putWord(192).putString(version + "@" + nest);
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_NEWS: Оправлен запрос на получение новостей для " + version + "@" + nest);
                    }

                    break;

                // The server's answer to the watcher list continues the same chain as
                // ROOT_SET_VERSION: devices first, then the driver list request in debug mode,
                // then sendOk().
                case 212: // ROOT_PUSH_WATCHERS

                    wasDebug = Root.getInstance().isDebugMoode();

                    if (!Watchdog.getInstance().getDevicesStore().isEmpty()) {
                        List<ByteBuffer> devs = Watchdog.getInstance().getDevicesStore();
                        resp = new ByteBuffer().putWord(214);
                        synchronized (devs) {
                            resp.putWord(devs.size());
                            for (ByteBuffer bb : devs) resp.putBytes(bb.getBuffer());
                            Log.log(logName, logContext).debug("Devices packet size " + resp.getBuffer().length + " bytes");
                        }
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_SET_VERSION: Отправлен список зарегистрированных приборов " + devs.size());
                        break;
                    }

                    if (wasDebug) {
                        resp = new ByteBuffer().putWord(64).putString("smpo-drivers.jar");
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_PUSH_WATCHERS: Отправлен запрос на получение списка драйверов библиотеки smpo-drivers.jar");
                        break;
                    }

                    sendOk(cc, logContext);

                    break;

                // After the device list only the debug-mode driver request or sendOk() remain.
                case 214: // ROOT_PUSH_DEVICES

                    wasDebug = Root.getInstance().isDebugMoode();
                    if (wasDebug) {
                        resp = new ByteBuffer().putWord(64).putString("smpo-drivers.jar");
                        send((UDPConnector) cc, resp);
                        Log.log(logName, logContext).debug("ROOT_PUSH_WATCHERS: Отправлен запрос на получение списка драйверов библиотеки smpo-drivers.jar");
                        break;
                    }

                    sendOk(cc, logContext);

                    break;

                // Unknown commands get no reply. The datagram was already acknowledged with byte 1
                // above.
                default:
                    break;
            }

        } catch (Exception ex) {
            // Any failure after the signature check is logged and answered with word 0 so the
            // server closes the session instead of waiting.
            Log.log(logName, logContext).error(ex, ex);
            try {
                send((UDPConnector) cc, new ByteBuffer().putWord(0));
                Log.log(logName, logContext).warn("ROOT_OK: Завершение UDP сессии");
            } catch (IOException exx) {
                Log.log(logName, logContext).error(exx, exx);
            } catch (InterruptedException exx) {
                Log.log(logName, logContext).error(exx, exx);
            }
        }

        Log.log(logName, logContext).warn("Переход в режим ожидания пакета...");

        return true;
    }

    /**
     * Installs the downloaded upgrade archive in two passes. The first extracts everything into a
     * scratch folder, so an unreadable archive or a rejected entry throws before the working
     * directory is touched; the scratch folder is then deleted and the archive extracted again
     * over the working directory. The upgrade buffer is cleared only after both passes succeed.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void processUpgrade() throws FileNotFoundException, IOException, LicenseErrorException {

        // Пробная распаковка во временную папку для проверки архива
        String targetPath = Toolbox.getWorkingDir() + "/xxx/";
        // Removes any scratch folder left by an earlier attempt that failed before its own
        // cleanup.
        Toolbox.removeFolder(new File(targetPath));

        ByteArrayInputStream bi = new ByteArrayInputStream(Root.getInstance().getUpgradeData().getBuffer());
        ZipInputStream zis = new ZipInputStream(bi);
        ZipEntry entry;

        new File(targetPath).mkdirs();

        Root.getInstance().setServerStatus("Проверка файлов...");

        while ((entry = zis.getNextEntry()) != null) {

            // Every entry path goes through entryFile, so a name resolving outside the target
            // folder aborts the whole installation with an IOException.
            File out = entryFile(targetPath, entry.getName());

            if (entry.isDirectory()) {
                out.mkdirs();
            } else {
                // Parent folders are derived from the entry name using either "/" or "\\" as
                // separator, so "lib\\a.jar" creates "lib" under the scratch folder.
                int pos = Math.max(entry.getName().lastIndexOf("/"), entry.getName().lastIndexOf("\\"));
                String dirPart = pos == -1 ? "" : entry.getName().substring(0, pos);
                new File(targetPath + dirPart).mkdirs();
                try (FileOutputStream f = new FileOutputStream(out)) {
                    byte[] buffer = new byte[1024];
                    int l = 0;
                    while ((l = zis.read(buffer)) > 0) f.write(buffer, 0, l);
                }
            }

        }

        zis.close();

        // Удалить временную папку
        Root.getInstance().setServerStatus("Удаление временных файлов...");
        // The scratch copy serves only as a check, so it is deleted before the real extraction.
        Toolbox.removeFolder(new File(targetPath));

        // Распаковать в рабочую директорию
        Root.getInstance().setServerStatus("Установка новой версии...");
        bi = new ByteArrayInputStream(Root.getInstance().getUpgradeData().getBuffer());
        zis = new ZipInputStream(bi);

        // The second pass writes over files of the same name in the working directory.
        targetPath = Toolbox.getWorkingDir() + "/";

        while ((entry = zis.getNextEntry()) != null) {
            File out = entryFile(targetPath, entry.getName());
            if (entry.isDirectory()) {
                out.mkdirs();
            } else {
                out.getParentFile().mkdirs();
                try (FileOutputStream f = new FileOutputStream(out)) {
                    byte[] buffer = new byte[1024];
                    int l = 0;
                    while ((l = zis.read(buffer)) > 0) f.write(buffer, 0, l);
                }
            }
        }

        zis.close();

        // The buffer is cleared only after a successful install; on failure it keeps the
        // downloaded data.
        Root.getInstance().getUpgradeData().clear();
        Root.getInstance().setServerStatus("");
    }

    /**
     * Resolves an archive entry against the base folder and returns its canonical file, throwing
     * IOException when the result is not inside the base.
     */
    private static File entryFile(String base, String name) throws IOException {
        File dir = new File(base).getCanonicalFile();
        File f = new File(base + name).getCanonicalFile();
        // Path.startsWith compares whole name elements. With base "/work/", "../x" resolves to
        // "/x" and "/work-b/x" does not count as inside "/work", so both throw.
        if (!f.toPath().startsWith(dir.toPath())) throw new IOException("Invalid archive entry: " + name);
        return f;
    }

    /**
     * Sends a message as a sequence of frames: signature, index byte, count byte, then that slice
     * of the message, the layout receive() reassembles.
     */
    private void send(UDPConnector c, ByteBuffer p) throws IOException, InterruptedException {
        // Each slice leaves room for the signature and the two header bytes within the configured
        // UDP buffer; with the default 8192 a slice holds 8182 bytes.
        int packetSize = Settings.getInstance().get("server.udp.buffersize", 8192) - signature.length - 2;
        int cnt = p.getPartsCount(packetSize);
        for (int i = 0; i < cnt; i++) {
            ByteBuffer packet = new ByteBuffer()
                    .append(signature)
                    .putByte(i)
                    .putByte(cnt)
                    .append(p.getPart(i, packetSize));
            c.send(packet.getBuffer(), packet.length());
        }
    }
}
