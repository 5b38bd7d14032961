package ru.solnovex.libpk4driver;

import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libsender.BaseSocketSender;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.LinkStatus;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.primitives.DutyModData;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Log;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventThread;
import smpo.server.primitives.Device;
import smpo.server.primitives.Extender;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;
import smpo.server.prototypes.RCPrototype;
import smpo.server.toolbox.kts.KtsHelper;

/**
 * Receiver driver that turns PK4 packets and configuration tokens into device, section, sensor and
 * extender state.
 */
public class PK4BaseDriver extends RCPrototype
        implements
        IReceiver,
        BaseSocketSender.IErrorNotifier,
        PK4Protocol.IDeviceManager,
        IPK4CommandCallback {

    private static JsonObject extractDataEventsFromPK4Array(ByteArray message) {
        JsonObject result = new JsonObject();

        // The unpack order must match the record layout: timestamp, DWord id, Word event, then the
        // part, zone, user, extender and state bytes.
        Date d = new Date(message.unpackTimestamp().getTime());

        // SimpleDateFormat is not thread-safe, so fresh instances are made on each call.
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        // Formatting in GMT keeps the date and time independent of the server's time zone.
        formatDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        formatTime.setTimeZone(TimeZone.getTimeZone("GMT"));

        result.addProperty("date", formatDate.format(d));
        result.addProperty("time", formatTime.format(d));

        result.addProperty("id", message.unpackDWord() + "");
        result.addProperty("event", message.unpackWord() + "");
        result.addProperty("part", message.unpackByte() + "");
        result.addProperty("zona", message.unpackByte() + "");
        result.addProperty("user", message.unpackByte() + "");

        int extender = message.unpackByte();

        int state = message.unpackByte();
        // бит 0x20 в состоянии: номер расширителя относится к радиосети
        if ((state & 0x20) == 0x20) {
            result.addProperty("rnet", extender + "");
            result.addProperty("ext", "0");
        } else {
            result.addProperty("rnet", "0");
            result.addProperty("ext", extender + "");
        }
        result.addProperty("state", state + "");

        return result;
    }

    public void isZS(IDevice d, String token, boolean changed,
            String logName, PK4Device dev) {
        // A token like "ZS-3.1,5,7" actualizes sensors 1, 5 and 7. Zones are ignored when the
        // count is 0, and zone 0 and empty entries are skipped.
        Pattern pt = Pattern.compile("^ZS-(\\d+)\\.(.+)$");
        Matcher mt = pt.matcher(token.trim());

        if (mt.find()) {
            int count = Integer.parseInt(mt.group(1));
            String[] zones = mt.group(2).split(",");
            if (count > 0) {
                for (String z : zones) {
                    if (!z.isEmpty()) {
                        int sCode = Integer.parseInt(z);
                        if (sCode != 0) {

                            ISensor s = null;
                            try {
                                s = d.getSensorByIndex(sCode);
                            } catch (SensorNotFoundException ex) {
                                // Sensors not yet known are created and always placed in section
                                // 1.
                                s = new Sensor();
                                s.setIndex(sCode);
                                s.setSectionIndex(1);

                                d.addSensor(s);
                                changed = true;

                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Sensor:" + sCode);
                            }

                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + sCode);
                        }
                    }
                }
            }
        }
    }

    private boolean isXXDS(IDevice d, String token, String logName, PK4Device dev) {
        boolean changed = false;
        Pattern pt = Pattern.compile("^XXDS(\\d+)-(.+)$");
        Matcher mt = pt.matcher(token.trim());

        if (mt.find()) {
            int code = Integer.parseInt(mt.group(1));
            String[] body = mt.group(2).split("\\.");

            IExtender e;

            try {
                e = d.getExtenderByIndex(ExtenderType.URadio, code);
            } catch (ExtenderNotFoundException ex) {
                e = new Extender();
                e.setIndex(code);

                d.getExtenders().add(e);
                changed = true;

                Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code);
            }

            // The type is forced on both found and newly created extenders.
            e.setType(ExtenderType.URadio);
            try {
                // Flags are the first comma-separated value of the sixth dot-separated field. Bit
                // 0x01 is box opened, 0x04 is reserved power and 0x100 is link fault. For example,
                // 261 (0x105) sets all three.
                int flags = Integer.parseInt(body[5].split("\\,")[0]);
                // The parser is called before "|| changed" so every flag parser always runs.
                // Reversing the operands would skip the rest once changed is true.
                changed = parseXXDSBoxOpened(e, flags) || changed;
                changed = parseXXDSReserverPower(e, flags) || changed;
                changed = parseXXDSChannelFail(d, e, flags) || changed;
            } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                Log.log(logName, getContext(dev)).error(token, ex);
            }

        }
        return changed;
    }

    private boolean parseXXDSBoxOpened(IExtender extender, int flags) {
        boolean changed = false;
        int isActive = flags & 0x01;
        if ((isActive != 0) && !extender.isBoxOpened()) {
            extender.setBoxOpened(true);
            changed = true;
        } else if ((isActive == 0) && extender.isBoxOpened()) {
            extender.setBoxOpened(false);
            changed = true;
        }
        return changed;
    }

    private boolean parseXXDSReserverPower(IExtender extender, int flags) {
        boolean changed = false;
        int isActive = flags & 0x04;
        if ((isActive != 0) && !extender.isReservedPower()) {
            extender.setReservedPower(true);
            changed = true;
        } else if ((isActive == 0) && extender.isReservedPower()) {
            extender.setReservedPower(false);
            changed = true;
        }
        return changed;
    }

    private boolean parseXXDSChannelFail(IDevice device, IExtender extender, int flags) {
        boolean changed = false;
        int isActive = flags & 0x100;
        if ((isActive != 0) && !extender.isLinkFault()) {
            ((Extender) extender).setLinkFault();
            changed = true;
        } else if ((isActive == 0) && extender.isLinkFault()) {
            ((Extender) extender).setLinkRestore(device);
            changed = true;
        }
        return changed;
    }

    private boolean parseUA(IDevice device, String token, String logName, PK4Device dev) {
        Pattern pt = Pattern.compile("^UA(\\d+)-(.*)$");
        Matcher mt = pt.matcher(token);
        if (mt.find()) {
            try {
                String keyNumber = mt.group(1);
                String data = mt.group(2);

                // A key is enabled only when its data has more than one character. "UA3-" and
                // "UA3-0" give false, and "UA3-12" gives true.
                KtsHelper.addKeyEnabledData(device.getId(), keyNumber, (data.length() > 1));
            } catch (Exception ex) {
                Log.log(logName, getContext(dev)).error(token, ex);
            }
            // True means the token matched, even if storing it failed and was logged.
            return true;
        } else {
            return false;
        }
    }

    private boolean parseUZ(IDevice device, String token, String logName, PK4Device dev) {
        Pattern pt = Pattern.compile("^UZ(\\d+)-(.*)$");
        Matcher mt = pt.matcher(token);
        if (mt.find()) {
            try {
                String keyNumber = mt.group(1);
                String data = mt.group(2);

                List<Integer> sections = new ArrayList<>();

                // An empty list goes to KtsHelper when nothing follows the dash. Any non-numeric
                // entry throws before KtsHelper is called, so nothing is stored for that token.
                if (!data.isEmpty()) {
                    for (String number : Arrays.asList(data.split(","))) {
                        sections.add(Integer.parseInt(number));
                    }
                }

                KtsHelper.addSectionsData(device.getId(), keyNumber, sections);
            } catch (Exception ex) {
                Log.log(logName, getContext(dev)).error(token, ex);
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean parseXXNB(IDevice device, String token, String logName, PK4Device dev) {
        Pattern pt = Pattern.compile("^XXNB(\\d+)-(\\d+)[\\\\.](.*)$");
        Matcher mt = pt.matcher(token);
        if (mt.find()) {
            try {
                String data = mt.group(3);

                if (!data.isEmpty()) {
                    List<String> splittedData = Arrays.asList(data.split(";"));
                    // Each ';'-separated button needs four comma fields: short function, short
                    // key, long function, long key. Keys whose function is "9" are registered. A
                    // short button entry throws, but buttons before it are already registered.
                    for (String buttonData : splittedData) {
                        String[] buttonModes = buttonData.split(",");
                        String functionShort = buttonModes[0];
                        String keyShort = buttonModes[1];

                        String functionLong = buttonModes[2];
                        String keyLong = buttonModes[3];

                        if (functionShort.equals("9")) {
                            KtsHelper.addKtsData(device.getId(), keyShort);
                        }

                        if (functionLong.equals("9")) {
                            KtsHelper.addKtsData(device.getId(), keyLong);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.log(logName, getContext(dev)).error(token, ex);
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean isXOType1(IDevice device, String token, String logName, PK4Device dev) {
        boolean changed = false;
        Pattern pt = Pattern.compile("^XO(\\d+)-(.*)$");
        Matcher mt = pt.matcher(token);

        if (mt.find()) {
            int sectionIndex = Integer.parseInt(mt.group(1));
            // The delay arrives in seconds and is stored in milliseconds. For example, "XO3-30"
            // sets section 3 to 30000.
            long delay = 1000 * Long.parseLong(mt.group(2));

            // Section index 0 is ignored.
            if (sectionIndex > 0) {
                Section section = null;

                try {
                    section = (Section) device.getSectionByIndex(sectionIndex);
                } catch (SectionNotFoundException ex) {
                    section = new Section();

                    section.setIndex(sectionIndex);
                    // A new section gets its delay here, so the comparison below reports no second
                    // change.
                    section.setDelay(delay);

                    changed = true;

                    device.addSection(section);

                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + sectionIndex + " Delay:" + delay);
                }

                if (section.getDelay() != delay) {
                    changed = true;
                    section.setDelay(delay);
                }

                section.setActualized(true);
                Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + sectionIndex + " Delay:" + delay);
            }
        }

        return changed;
    }

    private boolean isXOType2(IDevice device, String token, String logName, PK4Device dev) {
        boolean changed = false;
        // "XO-n", which has no index, applies one delay to all existing sections and never creates
        // any.
        Pattern pt = Pattern.compile("^XO-(.*)$");
        Matcher mt = pt.matcher(token);

        if (mt.find()) {

            long delay = 1000 * Long.parseLong(mt.group(1));

            List<ISection> sections = device.getSections();

            for (ISection section : sections) {
                if (section.getDelay() != delay) {
                    changed = true;
                    section.setDelay(delay);
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + section.getIndex() + " Delay:" + delay);
                }
            }
        }

        return changed;
    }

    private void parseTestPacket3(IDevice d, PK4Device device, PK4MessageSubpacket p, String logName) {

        if (d != null) {
            byte[] data = p.getData();

            // первый байт задаёт число бит, округляем вверх до целых байт
            byte infoByte = data[0];
            // The first byte is a bit count, rounded up to whole bytes. For example, 13 gives 1 +
            // 1 = 2 bytes, and 16 gives exactly 2.
            int bytes = (infoByte / 8) + (((infoByte % 8) > 0) ? 1 : 0);

            DutyModData dutyModData = d.getDutyModData();
            // The copy is taken before compile() changes the shared object. Without it,
            // broadcastDutyMode would compare the object with itself and never broadcast.
            DutyModData copy = dutyModData.copy();

            dutyModData.compile(bytes, data);

            // Device fields change only once the duty-mode data is complete. An incomplete packet
            // only refreshes the last-packet time below.
            if (dutyModData.isReady()) {
                setActiveChannel(d, dutyModData);

                setPowerState((Device) d, dutyModData);

                d.setBoxOpened(dutyModData.isTamperOpened());

                d.setReservedSim(dutyModData.isReservedSim());

                setMainChannel(d, dutyModData);

                broadcastDutyMode(dutyModData, copy, logName, d, device);
            }

            // The last-packet time is updated whether or not the data was ready. A failure here is
            // only logged as a warning.
            try {
                d.updateLastPacketTime(channelType, AtomTime.currentTime());
            } catch (Exception ex) {
                Log.log(logName, getContext(device)).warn(ex, ex);
            }
        }
    }

    private void setActiveChannel(IDevice d, DutyModData dutyModData) {
        // The link status changes only if the reported channel is allowed; otherwise the previous
        // status stays. SIM channels also switch which phone is active.
        switch (dutyModData.getActiveChannel()) {
            case ETHERNET:
                if (dutyModData.isEthernetAllowed()) {
                    d.setLinkStatus(LinkStatus.Ethernet);
                }
                break;
            case WIFI:
                if (dutyModData.isWifiAllowed()) {
                    d.setLinkStatus(LinkStatus.WIFI);
                }
                break;
            case GPRS_SIM1:
                if (dutyModData.isGprsSim1Allowed()) {
                    d.setLinkStatus(LinkStatus.GPRS);
                    changeActivePhones(d, 1);
                }
                break;
            case GPRS_SIM2:
                if (dutyModData.isGprsSim2Allowed()) {
                    d.setLinkStatus(LinkStatus.GPRS);
                    changeActivePhones(d, 2);
                }
                break;
            case SMS_SIM1:
                if (dutyModData.isSmsSim1Allowed()) {
                    d.setLinkStatus(LinkStatus.SMS);
                    changeActivePhones(d, 1);
                }
                break;
            case SMS_SIM2:
                if (dutyModData.isSmsSim2Allowed()) {
                    d.setLinkStatus(LinkStatus.SMS);
                    changeActivePhones(d, 2);
                }
                break;
            case CSD_SIM1:
                if (dutyModData.isCsdSim1Allowed()) {
                    d.setLinkStatus(LinkStatus.CSD);
                    changeActivePhones(d, 1);
                }
                break;
            case CSD_SIM2:
                if (dutyModData.isCsdSim2Allowed()) {
                    d.setLinkStatus(LinkStatus.CSD);
                    changeActivePhones(d, 2);
                }
                break;
        }
    }

    private void setPowerState(Device dev, DutyModData dutyModData) {
        switch (dutyModData.getPowerState()) {
            case POWERED_BATTERY_FINE:
                setReservedPower(dev, false);
                dev.setAKBConnected(true);
                break;
            // Running on battery leaves the AKB-connected flag as it was.
            case BATTERY:
                setReservedPower(dev, true);
                break;
            case POWERED_BATTERY_FAIL:
                setReservedPower(dev, false);
                dev.setAKBConnected(false);
                break;
            case ACCUMULATOR_BATTERY_FINE:
                setReservedPower(dev, true);
                dev.setAKBConnected(true);
                break;
            case ACCUMULATOR_BATTERY_FAIL:
                setReservedPower(dev, true);
                dev.setAKBConnected(false);
                break;
        }
    }

    /**
     * Установка работы от резервного питания, если состояние изменилось.
     *
     * @param on - включить или выключить
     */
    private void setReservedPower(Device dev, boolean on) {
        // EventThread is called only on an actual change, so repeated packets raise no duplicate
        // events.
        if (dev.isReservedPower() != on) {
            EventThread.setReservedPower(dev, on);
        }
    }

    private void changeActivePhones(IDevice device, int activePhone) {
        List<IPhone> phones = device.getPhones();
        // This acts only with exactly two phones holding SIM numbers 1 and 2, in either order.
        // Equal or other SIM numbers leave the flags unchanged.
        if (phones.size() == 2) {

            IPhone firstInList = phones.get(0);
            IPhone secondInList = phones.get(1);

            IPhone first = firstInList;
            IPhone second = secondInList;

            if (firstInList.getSimNumber() == secondInList.getSimNumber()) {
                return;
            }

            switch (firstInList.getSimNumber()) {
                case 1:
                    first = firstInList;
                    break;
                case 2:
                    second = firstInList;
                    break;
                default:
                    return;
            }

            switch (secondInList.getSimNumber()) {
                case 1:
                    first = secondInList;
                    break;
                case 2:
                    second = secondInList;
                    break;
                default:
                    return;
            }

            // Any activePhone other than 1 or 2 changes nothing.
            switch (activePhone) {
                case 1:
                    first.setActive(true);
                    second.setActive(false);
                    break;
                case 2:
                    first.setActive(false);
                    second.setActive(true);
                    break;
            }
        }
    }

    private void setMainChannel(IDevice device, DutyModData dutyModData) {
        switch (dutyModData.getMainChannel()) {
            case ETHERNET:
                changeMainChannel(device, LinkStatus.Ethernet);
                break;
            case WIFI:
                changeMainChannel(device, LinkStatus.WIFI);
                break;
            case GPRS:
                changeMainChannel(device, LinkStatus.GPRS);
                break;
        }
    }

    private void changeMainChannel(IDevice device, LinkStatus channel) {
        // This sets and locks the main channel when it differs or is not yet locked. Once it is
        // locked on the same channel, repeated packets change nothing.
        if ((device.getMainLinkStatus() != channel) || !device.isLockMainChannel()) {
            ((Device) device).setMainLinkStatus(channel);
            device.setLockMainChannel(true);
        }
    }

    private void broadcastDutyMode(DutyModData current, DutyModData old,
            String logName, IDevice d, PK4Device device) {
        // This relies on DutyModData.equals. A broadcast failure is logged and not passed on.
        if (!current.equals(old)) {
            try {
                BroadcastFactory.getInstance().broadcast(d);
            } catch (Exception ex) {
                Log.log(logName, getContext(device)).warn(ex, ex);
            }
        }
    }

    private void startDeviceConfiguring(IDevice device) {
        List<ISection> sections = device.getSections();

        // Clearing the flags lets the parsers mark, through setActualized(true), the sections and
        // sensors reported in the new configuration. Extenders are not reset here.
        for (ISection s : sections) {
            s.setActualized(false);
        }

        for (ISensor s : device.getSensors()) {
            s.setActualized(false);
        }
        device.setConfiguring(true);
    }
}
