/*
 * Receives a Surgard-style event stream over TCP, one packet per read ending in the 0x14
 * delimiter, and turns each packet into a Contact ID record. The ping string is acknowledged with
 * 0x06 at once; any other packet is acknowledged only after its event reaches EventFactory, and
 * rejected packets are logged and skipped without an acknowledgement. The object id is read as hex
 * or decimal depending on the port. The device is then found, or created in sandbox mode, and
 * missing sections and sensors are added before dispatch. The loop ends only when the connection
 * or a lookup throws.
 */
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.Map;

import smpo.common.enums.ChannelType;
import smpo.common.enums.Protocol;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.LicenseErrorException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TariffNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IConnector;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IResponsible;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.IWatcher;
import smpo.common.network.TCPConnector;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.data.convert.ContactIdRec;
import smpo.server.data.convert.EventConverter;
import smpo.server.factory.EventFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.primitives.Channel;
import smpo.server.primitives.Device;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;
import smpo.server.primitives.Watcher;
import smpo.server.prototypes.RCPrototype;

/**
 * Приемник для Surgard.
 */
public class RCTcpSurgard extends RCPrototype implements IReceiver {

    private static final String PING_PACKET = "1011           @    ";
    private static final char PACKET_DELIMITER = 0x14;
    private static final byte PACKET_ACK = 0x06;

    /**
     * isValidProtocol accepts a packet only when its second header token starts with one of these
     * two codes.
     */
    public static final String[] PROTOCOLS = {"18", "98"};

    /**
     * Receiver-level preset for EventConverter; -1 unless load finds "presetID" in the context,
     * and a preset on the device's own channel overrides it per packet.
     */
    private long presetID = -1;

    public RCTcpSurgard() {
        name = "TcpSurgard";
        protocol = Protocol.TCP;
        version = "1.2." + Integer.parseInt("$LastChangedRevision: 7206 $"
                .replace("$LastChangedRevision:", "")
                .replace("$", "").trim());
        description = "Прием потока данных Surgard TCP";
        ports = new int[]{20000, 29999};
        ssl = false;
        protect = false;
        auto = true;
        active = true;
        channelType = ChannelType.CID;
    }

    @Override
    public boolean load(Map<String, Object> context) {
        if (super.load(context)) {
            if (context.containsKey("presetID")) {
                presetID = Long.parseLong(context.get("presetID") + "");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean receive(IConnector c, Map<String, Object> context) {

        // Other protocols return false at once, since the reads below cast the connector to
        // TCPConnector.
        if (c.getProtocol() != Protocol.TCP) {
            return false;
        }

        String logName = "rc-" + name;
        String logDesc = c.getAddress().getHostAddress() + ":" + c.getPort();

        try {
            IWatcher w = GuardFactory.getInstance().getWatcherByPort(this.protocol, c.getPort());
            try {
                // A tarificated watcher without tariff option 1 refuses the connection with false;
                // a missing tariff is ignored and reception goes on.
                if (w.isTarificated() && !((Watcher) w).isTariffOptionIncluded(1L)) {
                    return false;
                }
            } catch (TariffNotFoundException e) {
            }

            while (true) {
                // Reads up to the delimiter and removes any delimiter left in the text, so raw
                // holds only the packet body.
                String raw = ((TCPConnector) c).readString(PACKET_DELIMITER).replace(new String(new byte[]{PACKET_DELIMITER}), "");
                Log.log(logName, logDesc).debug("input packet: " + raw);
                if ("null".equals(raw)) {
                    continue;
                }

                if (PING_PACKET.equals(raw)) {
                    ((TCPConnector) c).writeByte(PACKET_ACK);
                    continue;
                }

                String[] headarr = raw.split(" ");
                String head = headarr[0];

                // The header must be four characters, followed by a second token of at least two
                // characters. Example: "5011 181234E13001005" gives head "5011" and token
                // "181234E13001005".
                if (4 != head.length() || headarr.length < 2 || headarr[1].length() < 2) {
                    Log.log(logName, logDesc).warn("wrong header: " + raw);
                    continue;
                }

                // The first two characters of the token select the protocol, "18" in the example,
                // leaving tail "1234E13001005".
                String proto = headarr[1].substring(0, 2);
                if (!isValidProtocol(proto)) {
                    Log.log(logName, logDesc).warn("wrong protocol: " + raw);
                    continue;
                }

                ContactIdRec cir = new ContactIdRec();
                // OID
                String tail = headarr[1].substring(2);
                boolean alarm = false;
                // An "R" anywhere in the tail wins; only when there is none is the last "E" taken.
                // In the example there is no "R", so qpos is 4.
                int qpos = tail.lastIndexOf("R");

                if (-1 == qpos) {
                    qpos = tail.lastIndexOf("E");
                    alarm = true;
                }

                if (qpos < 0) {
                    Log.log(logName, logDesc).warn("wrong qualifier: " + raw);
                    continue;
                }

                cir.qualifier = String.valueOf(tail.charAt(qpos));
                // Everything before the qualifier is the object id, "1234" in the example.
                String objIdStr = tail.substring(0, qpos);
                Integer oid = guessOid(objIdStr, c.getPort(), context);

                if (null == oid) {
                    Log.log(logName, logDesc).warn("wrong object id: " + raw);
                    continue;
                }

                cir.oid = oid;

                // event code
                tail = tail.substring(qpos + 1);

                // After the qualifier come three event digits, two area digits and three zone
                // digits: "13001005" gives event 130, area 1, zone 5. A short or non-numeric part
                // makes substring or parseInt throw, and the packet is skipped.
                try {
                    cir.eventCode = Integer.parseInt(tail.substring(0, 3), 10);
                } catch (Exception e) {
                    Log.log(logName, logDesc).warn("wrong event: " + raw);
                    continue;
                }

                // section
                try {
                    cir.area = Integer.parseInt(tail.substring(3, 5), 10);
                } catch (Exception e) {

                    Log.log(logName, logDesc).warn("wrong area: " + raw);
                    continue;
                }

                // sensor
                try {
                    cir.zone = Integer.parseInt(tail.substring(5, 8), 10);
                } catch (Exception e) {
                    Log.log(logName, logDesc).warn("wrong zone: " + raw);
                    continue;
                }

                cir.ts = AtomTime.currentTime();

                IDevice dev = null;

                // The channel carries the same oid and port parameters that the ident methods
                // below read.
                IChannel channel = new Channel(name)
                        .setParameter("oid", cir.oid)
                        .setParameter("port", c.getPort())
                        .setParameter("protocol", this.protocol)
                        .setParameter("presetID", presetID);

                try {
                    // A null result becomes DeviceNotFoundException so it takes the sandbox branch
                    // too; a blocked device is set to null and its packet skipped.
                    dev = GuardFactory.getInstance().getDevice(channel);

                    if (dev == null) {
                        throw new DeviceNotFoundException();
                    }

                    if (dev.isBlocked()) {
                        Log.log(logName, logDesc).warn("Device " + dev.getNumber() + " is blocked. Connection rejected");
                        dev = null;
                    }
                } catch (DeviceNotFoundException ex) {
                    try {
                        // A device is created only when the watcher's "enableSandbox" parameter is
                        // true; a missing parameter leaves dev null without a log entry, and a
                        // license error is logged.
                        if ((boolean) w.getParam("enableSandbox")) {
                            dev = GuardFactory.getInstance().createDevice(channel);
                        } else {
                            Log.log(logName, logDesc).warn("Automatic device creation with engineer mode is disabled");
                        }
                    } catch (ParameterNotFoundException e) {
                    } catch (LicenseErrorException ex1) {
                        Log.log(logName, logDesc).warn(ex1, ex1);
                    }
                } catch (Exception ex) {
                    Log.log(logName, logDesc).warn(ex, ex);
                }

                // Without a device the packet is logged and skipped, and no acknowledgement is
                // sent.
                if (dev == null) {
                    Log.log(logName, logDesc).warn("DEVICE NOT FOUND: " + channel.toString());
                    continue;
                }

                ((Device) dev).updateLastPacketTime(channelType, AtomTime.currentTime());
                dev.setHost(Settings.getInstance().getNest());
                dev.setEPPSDevice(false);
                dev.addConnection(c.getAddress().getHostAddress(), c.getPort());
                dev.updateCondition();

                // This local copy shadows the field: a "presetID" parameter on the device's own
                // channel replaces the receiver-level value for this packet only.
                long presetID = this.presetID;
                try {
                    if (dev.getChannel(name).getParameter("presetID") != null) {
                        presetID = (long) dev.getChannel(name).getParameter("presetID");
                    }
                } catch (ChannelNotFoundException e) {
                }
                // A null envelope means the converter blocked the event; it is logged below and
                // not acknowledged.
                Envelope envelope = (Envelope) EventConverter.getInstance().fromAcid(presetID, cir);

                if (envelope != null) {
                    boolean changed = false;
                    envelope.setDeviceID(dev.getId());
                    try {
                        envelope.setObjectID(dev.getSectionByIndex(envelope.getSection()).getObjectID());
                    } catch (SectionNotFoundException ex) {
                        // An unknown section index above 0 is added to the device with the object
                        // id of the first section that has one, or -1 if none does; index 0 adds
                        // nothing.
                        if (envelope.getSection() > 0) {
                            long objectID = -1;
                            for (ISection s : dev.getSections()) {
                                if (s.getObjectID() != -1) {
                                    objectID = s.getObjectID();
                                    break;
                                }
                            }

                            Section sec = new Section();
                            sec.setIndex(envelope.getSection());
                            sec.setObjectID(objectID);
                            dev.addSection(sec);
                            changed = true;
                        }
                    }

                    try {
                        dev.getSensorByIndex(envelope.getSensor());
                    } catch (SensorNotFoundException ex) {
                        // Likewise an unknown sensor index above 0 is added as a security sensor
                        // in the envelope's section.
                        if (envelope.getSensor() > 0) {
                            Sensor se = new Sensor();
                            se.setSectionIndex(envelope.getSection());
                            se.setType(SensorType.TYPE_SECURITY);
                            se.setIndex(envelope.getSensor());
                            dev.addSensor(se);
                            changed = true;
                        }
                    }

                    // Device.update runs at most once per packet, only when a section or sensor
                    // was added.
                    if (changed) {
                        ((Device) dev).update();
                    }

                    try {
                        // The responsible is looked up by the user code as a string; any lookup
                        // failure leaves the envelope without one.
                        IResponsible e = ((Device) dev).getResponsible(envelope.getUserCode() + "");
                        envelope.setResponsibleID(e.getId());
                    } catch (ResponsibleNotFoundException | ObjectNotFoundException | WatcherNotFoundException e) {
                    }

                    envelope.setChannelType(channelType);
                    envelope.setProtocol(protocol);
                    envelope.setLinkStatus(dev.getLinkStatus());
                    envelope.setPort(c.getPort());
                    EventFactory.getInstance().handle(envelope);
                    ((TCPConnector) c).writeByte(PACKET_ACK);
                    Log.log(logName, logDesc).debug(envelope.getKey() + " " + envelope.getFormattedMessage());
                } else {
                    Log.log(logName, logDesc).warn("Message from " + cir.oid + " code "
                            + cir.qualifier + cir.eventCode + " blocked");
                }
            }
        } catch (SocketTimeoutException |
                EOFException |
                WatcherNotFoundException ex) {
            // Timeouts, end of stream and an unknown watcher are logged as warnings; other I/O,
            // SQL and receiver errors are logged as errors. Either way the method returns true.
            Log.log(logName, logDesc).warn(ex, ex);
        } catch (IOException | SQLException | ReceiverNotFoundException ex) {
            Log.log(logName, logDesc).error(ex, ex);

        }
        return true;
    }

    /**
     * Проверка типа протокола.
     */

    public static boolean isValidProtocol(String protocol) {
        // Exact string match against PROTOCOLS, so null or a one-character code returns false.
        for (String s : PROTOCOLS) {
            if (s.equals(protocol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверка квалификатора события
     */
    public static boolean isValidQualifier(String qualifier) {
        // Case-sensitive: only uppercase "E" or "R" pass.
        return "E".equals(qualifier) || "R".equals(qualifier);
    }

    /**
     * Определение кода объекта
     */
    protected Integer guessOid(String s, int port, Map<String, Object> context) {
        // Example with the default limit: "1234" gives 4660 on port 20001 and 1234 on port 25001.
        // Any parse failure, including a bad "decIdPort" value or an empty id, returns null.
        try {
            // на портах от decIdPort и выше код объекта десятичный, ниже - шестнадцатеричный
            int decIdPort = 25000;

            if (context.containsKey("decIdPort")) {
                decIdPort = Integer.parseInt(context.get("decIdPort") + "");
            }

            if (port >= decIdPort) {
                return Integer.parseInt(s, 10);
            } else {
                return Integer.parseInt(s, 16);
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getKeyIdent(IChannel channel) {
        // Key of object id and port, for example "4660:20001", so the same object id on another
        // port gives a different key.
        return channel.getParameter("oid") + ":" + channel.getParameter("port");
    }

    @Override
    public Object getComparableIdent(IChannel channel) {
        // Comparison and hardware identity use the object id alone, without the port.
        return channel.getParameter("oid");
    }

    @Override
    public Object getHardwareIdent(IChannel channel) {
        return channel.getParameter("oid");
    }
}
