package ru.solnovex.libpk4driver;

import com.google.gson.JsonObject;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import kros.common.toolbox.HttpHelper;

import org.apache.log4j.Logger;
import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libsender.BaseSocketSender;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Event;
import smpo.common.enums.Protocol;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IReceiver;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Envelope;
import smpo.server.prototypes.RCPrototype;
import smpo.server.toolbox.BurnVCKey;

public class PK4BaseDriver extends RCPrototype implements IReceiver, BaseSocketSender.IErrorNotifier, 
        PK4Protocol.IDeviceManager, IPK4CommandCallback {

    private final Map<String, PK4Device> devices = new ConcurrentHashMap<>();
    private final static Object findLocker = new Object();

    private void checkBattery(String token, IDevice device, Logger log, PK4Device dev) {
        try {
            boolean boccurrs = false;
            // The same token is accepted in Cyrillic or in Latin transliteration. Only a whole
            // trimmed token matches.
            Pattern pt = Pattern.compile("^БАТАРЕЯ-(.+)$");
                                Matcher mt = pt.matcher(token.trim());
            if (mt.find()) {
                boccurrs = true;
            } else {
                pt = Pattern.compile("^BATAREYA-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    boccurrs = true;
                }
            }
            if (boccurrs) {
                // The version is the text after the first dot of the captured part. "БАТАРЕЯ-x.85"
                // gives "85". Without a dot the index fails, and the error is logged by the catch
                // below.
                String value = mt.group(1).split("\\.")[1];
                // In engineer mode one envelope is sent with object id -1. Otherwise one is sent
                // per object, so a device with no objects produces none.
                if (device.isEngineerMode()) {
                    generateEnvelope(Event.BATTERY_CAPACITY, dev, device, -1L, value);
                } else {
                    for (long id : (Set<Long>) (Set) device.getObjects()) {
                        generateEnvelope(Event.BATTERY_CAPACITY, dev, device, id, value);
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    private void generateEnvelope(Event event, PK4Device dev, IDevice d, Long objectID, String description)
                      throws TableNotFoundException, ConvertNotFoundException, SQLException {
        Envelope env = new Envelope(1L, event.getCode());
        env.setDeviceID(d.getId());
        env.setInfo(description);
        env.setObjectID(objectID);
        env.setChannelType(channelType);
        env.setPort(dev.getPort());
        env.setProtocol(dev.getProtocol());
        env.setLinkStatus(d.getLinkStatus());
        // The envelope is dumped before it is handed to the event factory.
        dumpEnvelope(dev, env);
        EventFactory.getInstance().handle(env);
    }

    @Override
    public Object getKeyIdent(IChannel channel) {
        // A missing id6 or sn6 becomes "0". For example, id6 "12" with no sn6 gives "12:0". The
        // devices map is keyed by this value, so both halves must match for lookup and removal.
        return (channel.getParameter("id6") == null ? "0" : channel.getParameter("id6")) + 
                ":" + (channel.getParameter("sn6") == null ? "0" : channel.getParameter("sn6"));
    }

    @Override
    public Object getComparableIdent(IChannel channel) {
        return (channel.getParameter("id6") == null ? "0" : channel.getParameter("id6") + "");
    }

    @Override
    public Object getHardwareIdent(IChannel channel) {
        return (channel.getParameter("sn6") == null ? "0" : channel.getParameter("sn6") + "");
    }

    private String getLogName(Protocol p) {
        return "rc-" + getDriverName(p);
    }

    private String getDriverName(Protocol p) {
        // Every protocol other than TCP is named as UDP.
        return p == Protocol.TCP ? "TcpPK4Jupiter" : "UdpPK4Jupiter";
    }

    private static String getContext(PK4Device dev) {
        // A null device still yields a log context rather than failing.
        if (dev != null) {
            return Toolbox.toHex(Toolbox.packId6(dev.getIdLong())) + ":" + 
                  Toolbox.toHex(Toolbox.packId6(dev.getHwLong())) + " " + dev.getVersion();
        } else {
            return "null device";
        }
    }

    @Override
    public void unregister(IDevice dev) {
        try {
            // findLocker is static, so all driver instances serialize registration changes on one
            // lock.
            synchronized(findLocker) {
                Object ident = dev.getChannel(channelType).getKeyIdent();
                PK4Device d = devices.get(ident);
                if (d != null) {
                    d.setDescriptor(null);
                    // A key drop is sent only to an online device that is neither in engineer mode
                    // nor marked as keeping its key. The channel's temporary key is reset to the
                    // default before the change is started.
                    if (d.isOnline() && ! (dev.isEngineerMode() || dev.isKeyNoChange())) {
                        Channel channel = (Channel) dev.getChannel(ChannelType.PK4);
                        channel.setParameter("keyTemporary", Toolbox.defaultKeyCipher());

                        d.setTodelete(true);
                        Log.log(getLogName(d.getProtocol())
                              , getContext(d)
                        ).info(d.getId() + ": device unregistered and key drop");

                        try {
                            initiateKeyChange(d, Toolbox.defaultKeyCipher());
                        } catch (PK4Exception ex) {
                            Log.log(getLogName(d.getProtocol())
                                  , getContext(d)
                            ).warn(ex, ex);
                        }
                        devices.remove(ident);
                    } else {
                        devices.remove(ident);
                        Log.log(getLogName(d.getProtocol())
                              , getContext(d)
                        ).info(d.getId() + ": device unregistered");
                    }
                }
            }
        } catch (ChannelNotFoundException ex) {}
    }

    @Override
    public boolean isRegistered(IDevice dev) {
        // A device without this driver's channel type counts as unregistered.
        try {
            return devices.containsKey(dev.getChannel(channelType).getKeyIdent());
        } catch (ChannelNotFoundException ex) {
            return false;
        }
    }

    @Override
    public boolean wakeUp(Map<String, Object> context) {
        // A null context skips all timer checks but still reports success.
        if (context == null) {
            return true;
        }
        if (!context.containsKey("lastCheck")) {
            context.put("lastCheck", new Timestamp(0l));
        }
        // Because lastCheck is overwritten on every call, the timers run only when this call comes
        // at least 1000 ms after the previous call, not after the previous run. On the first call
        // lastCheck is 0, so all three run at once.
        long period = AtomTime.currentTime().getTime() - ((Timestamp) context.get("lastCheck")).getTime();
        if (period >= 1000) {
            checkWatchdogTimer();
        }
        if (period >= 1000) {
            checkKeyTimer();
        }
        if (period >= 1000) {
            checkCommandTimer();
        }
        context.put("lastCheck", AtomTime.currentTime());
        return true;
    }

    @Override
    public boolean isCommandSupport() {
        return true;
    }
    
    @Override
    public String getAvailableVersion(String deviceType) {
        PK4DeviceType type = PK4DeviceType.getValue(deviceType);
        // Known device types take priority over burn keys. When a coprocessor version exists the
        // result is "base,coprocessor", for example "2.1,1.0". An unknown type gives "".
        if (type != null) {
            if (type.getVersionSoprocessor().isEmpty()) {
                return type.getVersion();
            } else {
                return type.getVersion() + ","+type.getVersionSoprocessor();
            }
        }
        for (BurnVCKey key : GuardFactory.getInstance().getBurnVCKeys()) {
            if (key.getValue().equals(deviceType)) {
                if (key.getCoprocessorVersion().isEmpty()) {
                    return key.getFirmwareVersion();
                } else {
                    return key.getFirmwareVersion() + ","+key.getCoprocessorVersion();
                }
            }
        }
        return "";
    }

    @Override
    public void checkAvailableVersions() {
        for (final PK4DeviceType type : PK4DeviceType.values()) {
            // One unjoined thread is started per type and per burn key, so this returns before any
            // check finishes.
            new Thread(() -> {
                checkAvailableVersion(type);
            }).start();
        }
        for (final BurnVCKey key : GuardFactory.getInstance().getBurnVCKeys()) {
            new Thread(() -> {
                checkAvailableVersion(key);
            }).start();
        }
    }

    private void checkAvailableVersion(PK4DeviceType type) {
        if (type != null) {
            StringBuilder url = new StringBuilder();
            StringBuilder urlcoproccesor = new StringBuilder();
            Log.log("server-firmware", name)
                    .debug("Проверка наличия обновлений для прибора " + type.name() + "(" + type.getDescription() + ")");
            if (Settings.getInstance().get("server.firmware.option.local", false)) {
                Log.log("server-firmware", name)
                        .debug("Используется локальный репозиторий");
                // The local repository is reached on localhost, port 9990 unless configured.
                int port = Settings.getInstance().get("server.firmware.local.port", 9990);
                url.append("http://localhost:").append(port).append("/firmware/");
                urlcoproccesor.append("http://localhost:").append(port).append("/firmware/");
            } else {
                String firmwareUrl = Settings.getInstance().get("server.firmware.url", "http://download.firmware-vendor.example/firmware/");
                url.append(firmwareUrl);
                urlcoproccesor.append(firmwareUrl);
            }
            // For category "A" and code 7 this gives ".../a-7/update.txt", and the coprocessor
            // file is ".../a-7/1/update.txt".
            url.append(type.getCategory().name().toLowerCase()).append("-").append(type.getCode()).append("/update.txt");
            urlcoproccesor.append(type.getCategory().name().toLowerCase()).append("-").append(type.getCode()).append("/1/update.txt");
            Log.log("server-firmware", name).debug("URL Базовый    : " + url);
            Log.log("server-firmware", name).debug("URL Сопроцессор: " + urlcoproccesor);
            // The base and coprocessor requests share one try, so a failure on the base file also
            // skips the coprocessor check. FileNotFoundException is dropped without logging; any
            // other error is logged as a warning.
            try {
                String str = HttpHelper.httpRequest(url.toString(), null, "utf-8");
                Log.log("server-firmware", name).debug("Базовый: " + str);
                // The greedy prefix jumps to the last underscore, and the lazy group stops at the
                // first non-word character after it. "a_b_105.bin" yields "105", while
                // "fw_1.2.bin" yields only "1". A line with no non-word character after the
                // version does not match.
                Pattern pattern = Pattern.compile(".*_(.*?)[\\W].*");
                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    String version = matcher.group(1);
                    Log.log("server-firmware", name).debug("Базовый: версия: " + version);
                    if (!version.equals(type.getVersion())) {
                        type.setVersion(version);
                        Log.log("server-firmware", name).debug("Версия для обновления " + type.getDescription() + ": " + version);
                    }
                } else {
                    Log.log("server-firmware", name).warn("Базовый: версия в строке не найдена");
                }

                String str2 = HttpHelper.httpRequest(urlcoproccesor.toString(), null, "utf-8");
                Log.log("server-firmware", name).debug("Сопроцессор: " + str2);
                Matcher matcher2 = pattern.matcher(str2);
                if (matcher2.find()) {
                    String version = matcher2.group(1);
                    Log.log("server-firmware", name).debug("Сопроцессор: версия: " + version);
                    if (!version.equals(type.getVersionSoprocessor())) {
                        type.setVersionSoprocessor(version);
                        Log.log("server-firmware", name).debug("Версия сопроцессора для обновления " + type.getDescription() + ": " + version);
                    }
                } else {
                    Log.log("server-firmware", name).warn("Сопроцессор: версия в строке не найдена");
                }

            } catch (FileNotFoundException ex) {
            } catch (Exception ex) {
                Log.log("server-firmware", name).warn(ex, ex);
            }
        }
    }

    private void checkAvailableVersion(BurnVCKey key) {
        if (key != null) {
            StringBuilder url = new StringBuilder();
            StringBuilder urlcoproccesor = new StringBuilder();
            if (Settings.getInstance().get("server.firmware.option.local", false)) {
                Log.log("server-firmware", name)
                        .debug("Используется локальный репозиторий");
                int port = Settings.getInstance().get("server.firmware.local.port", 9990);
                url.append("http://localhost:").append(port).append("/firmware/");
                urlcoproccesor.append("http://localhost:").append(port).append("/firmware/");
            } else {
                String firmwareUrl = Settings.getInstance().get("server.firmware.url", "http://download.firmware-vendor.example/firmware/");
                url.append(firmwareUrl);
                urlcoproccesor.append(firmwareUrl);
            }
            // Burn keys use their lowercased value as the directory, with "/1/" for the
            // coprocessor.
            url.append(key.getValue().toLowerCase()).append("/").append("update.txt");
            urlcoproccesor.append(key.getValue().toLowerCase()).append("/1/").append("update.txt");
            Log.log("server-firmware", name).debug("URL Базовый    : " + url);
            Log.log("server-firmware", name).debug("URL Сопроцессор: " + urlcoproccesor);
            try {
                String str = HttpHelper.httpRequest(url.toString(), null, "utf-8");
                Log.log("server-firmware", name).debug("Базовый: " + str);
                Pattern pattern = Pattern.compile(".*_(.*?)[\\W].*");
                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    String v = matcher.group(1);
                    Log.log("server-firmware", name).debug("Базовый: версия: " + v);
                    if (!v.equals(key.getFirmwareVersion())) {
                        key.setFirmwareVersion(v);
                    }
                } else {
                    Log.log("server-firmware", name).warn("Базовый: версия в строке не найдена");
                }

                String str2 = HttpHelper.httpRequest(urlcoproccesor.toString(), null, "utf-8");
                Log.log("server-firmware", name).debug("Сопроцессор: " + str2);
                Matcher matcher2 = pattern.matcher(str2);
                if (matcher2.find()) {
                    String cv = matcher2.group(1);
                    Log.log("server-firmware", name).debug("Сопроцессор: версия: " + cv);
                    if (!cv.equals(key.getCoprocessorVersion())) {
                        key.setCoprocessorVersion(cv);
                    }
                } else {
                    Log.log("server-firmware", name).warn("Сопроцессор: версия в строке не найдена");
                }

            } catch (FileNotFoundException ex) {
            } catch (Exception ex) {
                Log.log("server-firmware", name).warn(ex, ex);
            }

        }
    }

    @Override
    public String getTypeDescription(String deviceType) {
        PK4DeviceType type = PK4DeviceType.getValue(deviceType);
        if (type != null) {
            return type.getDescription();
        } else if (!deviceType.isEmpty()) {
            // For unknown types a leading j or s labels the rest of the code. "j12" gives "Юпитер
            // (12)". Other or empty values are returned unchanged.
            switch (deviceType.toLowerCase().charAt(0)) {
                case 'j': {
                    return "Юпитер (" + deviceType.substring(1) + ")";
                }
                case 's': {
                    return "Сатурн (" + deviceType.substring(1) + ")";
                }
            }
        }
        return deviceType;
    }

    @Override
    public Map<Long, Integer> getResetCounter() {
        return resetCounter;
    }

    private final Map<Long, Integer> resetCounter = new ConcurrentHashMap<>();

    /**
     * The part after the first dot is hex. It is cut into 15-byte records keyed by their "id". For
     * example, 90 hex characters make 3 records. Input without a dot or with bad hex throws before
     * the try.
     */
    private static Map<Long, JsonObject> extractDataEventsFromPK4Array(String data, String logName, PK4Device dev) {
        Map<Long, JsonObject> result = new ConcurrentHashMap<>();
        String[] split = data.split("\\.");
        byte[] body = DatatypeConverter.parseHexBinary(split[1]);
        try {
            for (int i = 0; i < body.length; i += 15) 
            {
                ByteArray currentMessage = new ByteArray().copy(body, i, 15);
                JsonObject message = extractDataEventsFromPK4Array(currentMessage);
                // A repeated id replaces the earlier record. An error stops the loop but keeps the
                // records already parsed.
                result.put(message.get("id").getAsLong(), message);
            }
        }
        catch (Exception ex) {
            Log.log(logName, getContext(dev)).error(ex, ex);
        }
        return result;
    }
}
