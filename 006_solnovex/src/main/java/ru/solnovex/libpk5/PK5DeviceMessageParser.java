/*
 * Turns one binary device message into a PK4DeviceMessage. parse(byte[]) reads a fixed header (id,
 * timestamp, code and status) and maps code and status to an event through ESOP. It then walks the
 * type-length-value parameters, setting message fields for some types and collecting the rest in a
 * list. A second switch on the code reinterprets or discards the collected parameters. Whatever
 * remains is joined into text that becomes the source message for unknown events, or the value
 * otherwise. The subpacket overload feeds its data into the same path, and
 * extractDataEventsFromArray renders an embedded event record as JSON.
 */
package ru.solnovex.libpk5;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kros.common.toolbox.ESOP;

import ru.solnovex.libpk4.messages.PK4DeviceAliasedEntity;
import ru.solnovex.libpk4.messages.PK4DeviceMessage;
import ru.solnovex.libpk4.messages.parser.PK4DeviceMessageException;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;

import smpo.common.enums.Event;
import smpo.common.toolbox.ByteArray;

public class PK5DeviceMessageParser {

    public static PK4DeviceMessage parse(byte[] buffer) throws PK4DeviceMessageException
    {
        ByteArray packet = new ByteArray(buffer);
        int event = Event.UNKNOWN_MESSAGE.getCode();
        // The first three bytes are skipped unread, and the header fields are read in fixed order
        // from offset 3.
        packet.setPos(3);
        long id = packet.unpackDWord();
        Timestamp time = packet.unpackTimestamp();

        int code = packet.unpackWord();
        int status = packet.unpackByte();
        // event keeps the ESOP result, and it is compared with UNKNOWN_MESSAGE at the end to
        // choose where the leftover parameter text goes.
        event = ESOP.fromEsop(code, status);
        // Event.getValue gives the initial type, and some code branches below replace it with
        // setType.
        PK4DeviceMessage msg = new PK4DeviceMessage(Event.getValue(event));
        msg.setTs(time);
        msg.setId(id);
        msg.setSourceCode(code);

        // Values are kept in arrival order because the code switch below reads them by index
        // (get(0), get(1), get(2)).
        List<Object> params = new ArrayList<Object>();

        // параметры: тип (word), длина (word), значение
        while (packet.length() - packet.getPos() >= 4)
        {
            int type = packet.unpackWord();
            int len = packet.unpackWord();

            switch (type)
            {
                case 0x101:
                    // Any nonzero byte becomes true.
                    params.add(packet.unpackByte() != 0);
                    break;
                case 0x102:
                    params.add(packet.unpackShortString());
                    break;
                // A six-byte composite: area, zone, extender, user, ust and one byte that is read
                // and dropped. A user or ust number of 0 is stored as null, which the 0x93, 0x400
                // and 0x401 branches treat as no user.
                case 0x103:
                    msg.setArea(new PK4DeviceAliasedEntity(packet.unpackByte(), ""));
                    msg.setZone(new PK4DeviceAliasedEntity(packet.unpackByte(), ""));
                    msg.setExt(new PK4DeviceAliasedEntity(packet.unpackByte(), ""));
                    msg.setUser(new PK4DeviceAliasedEntity(packet.unpackByte(), ""));
                    if (msg.getUser().getNum() == 0)
                        msg.setUser(null);
                    msg.setUst(new PK4DeviceAliasedEntity(packet.unpackByte(), ""));
                    if (msg.getUst().getNum() == 0)
                        msg.setUst(null);
                    packet.unpackByte();
                    break;
                case 0x104:
                    params.add(packet.unpackTimestamp());
                    break;
                case 0x105:
                    // Masking keeps only the low 8 bits, so the stored value is in 0..255.
                    params.add(packet.unpackByte() & 0xFF);
                    break;
                case 0x106:
                    // Overrides the timestamp read from the header.
                    msg.setTs(packet.unpackTimestamp());
                    break;
                case 0x201:
                    params.add(packet.unpackByte() & 0xFF);
                    break;
                case 0x202:
                    params.add(packet.unpackString());
                    break;
                case 0x204:
                    try
                    {
                        // Parses the string as year/month/day hours:minutes:seconds in the JVM
                        // default time zone; a parse failure aborts the whole message as
                        // PK4DeviceMessageException.
                        params.add(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(packet.unpackZString(len)));
                    }
                    catch (ParseException ex)
                    {
                        throw new PK4DeviceMessageException(ex);
                    }
                    break;
                case 0x205:
                    params.add(packet.unpackWord() & 0xFFFF);
                    break;
                case 0x206:
                    msg.setArea(new PK4DeviceAliasedEntity(packet.unpackByte(), ""));
                    break;
                case 0x301:
                    params.add(Integer.valueOf(packet.unpackByte()));
                    break;
                case 0x302:
                    params.add(packet.unpackZString(len));
                    break;
                case 0x305:
                    // ~0L has every bit set, so the mask leaves the DWord value unchanged and only
                    // boxes it as a Long.
                    params.add(Long.valueOf(packet.unpackDWord() & ~0L));
                    break;
                case 0x306:
                    msg.setZone(new PK4DeviceAliasedEntity(packet.unpackByte(), ""));
                    break;
                case 0x401:
                    params.add(packet.unpackWord() & 0xFFFF);
                    break;
                case 0x402:
                    // extractDataEventsFromArray expects a byte[] like this one as the second
                    // parameter.
                    params.add(packet.getRest());
                    break;
                case 0x406:
                    msg.setUser(new PK4DeviceAliasedEntity(packet.unpackByte(), ""));
                    break;
                case 0x501:
                    params.add(Integer.valueOf(packet.unpackWord()));
                    break;
                case 0x506:
                    msg.setExt(new PK4DeviceAliasedEntity(packet.unpackByte(), ""));
                    break;
                case 0x601:
                    params.add(Long.valueOf(packet.unpackDWord() & ~0L));
                    break;
                case 0x606:
                    params.add(Integer.valueOf(packet.unpackByte()));
                    break;
                case 0x701:
                    params.add(Long.valueOf(packet.unpackDWord()));
                    break;
                case 0x706:
                    params.add(Integer.valueOf(packet.unpackByte()));
                    break;
                default:
                    break;
            }
        }

        // Code-specific post-processing. Most branches clear params so that the generic join below
        // adds nothing, while unlisted codes keep their parameters for that join.
        switch (code)
        {
            case 0x32:
            case 0x33:
            case 0x91:
            case 0x514:
                params.clear();
                break;
            // A null user gives the plain type, and user numbers up to 250 give the by-user type.
            // Above 250, 0xFE gives the plain type, 0xFD gives remote and 0xFC gives SMS; any
            // other number keeps the ESOP type. In each of these cases above 250 the user is then
            // cleared.
            case 0x93: // Охранная зона не взята на охрану
                if (msg.getUser() == null)
                {
                    msg.setType(Event.ZONE_NOT_ARMED);
                }
                else if (msg.getUser().getNum() <= 250)
                {
                    msg.setType(Event.ZONE_NOT_ARMED_BY_USER);
                }
                else
                {
                    switch ((int)msg.getUser().getNum())
                    {
                        case 0xFE:
                            msg.setType(Event.ZONE_NOT_ARMED);
                            break;
                        case 0xFD:
                            msg.setType(Event.ZONE_NOT_ARMED_BY_REMOTE);
                            break;
                        case 0xFC:
                            msg.setType(Event.ZONE_NOT_ARMED_BY_SMS);
                            break;
                    }
                    msg.setUser(null);
                }
                params.clear();
                break;
            case 0x121:
            case 0x24B:
            case 0x24C:
            case 0x24D:
            case 0x606:
            case 0x607:
                if (!params.isEmpty())
                {
                    // The first parameter is turned into text and parsed as a long to get the ust
                    // number. A non-numeric first parameter, such as a string, makes
                    // Long.parseLong throw NumberFormatException out of parse.
                    msg.setUst(new PK4DeviceAliasedEntity(Long.parseLong(params.get(0) + ""), ""));
                    params.clear();
                }
                break;
            // The mapping matches 0x93 except that, here, 0xFE gives remote and 0xFD gives the
            // plain type.
            case 0x400: // снятие с охраны
                if (msg.getUser() == null)
                {
                    msg.setType(Event.AREA_DISARMED);
                }
                else if (msg.getUser().getNum() <= 250)
                {
                    msg.setType(Event.AREA_DISARMED_BY_USER);
                }
                else
                {
                    switch ((int)msg.getUser().getNum())
                    {
                        case 0xFE:
                            msg.setType(Event.AREA_DISARMED_BY_REMOTE);
                            break;
                        case 0xFD:
                            msg.setType(Event.AREA_DISARMED);
                            break;
                        case 0xFC:
                            msg.setType(Event.AREA_DISARMED_BY_SMS);
                            break;
                    }
                    msg.setUser(null);
                }
                params.clear();
                break;
            case 0x401: // взятие на охрану
                if (msg.getUser() == null)
                {
                    msg.setType(Event.AREA_ARMED);
                }
                else if (msg.getUser().getNum() <= 250)
                {
                    msg.setType(Event.AREA_ARMED_BY_USER);
                }
                else
                {
                    switch ((int)msg.getUser().getNum())
                    {
                        case 0xFE:
                            msg.setType(Event.AREA_ARMED_BY_REMOTE);
                            break;
                        case 0xFD:
                            msg.setType(Event.AREA_ARMED);
                            break;
                        case 0xFC:
                            msg.setType(Event.AREA_ARMED_BY_SMS);
                            break;
                    }
                    msg.setUser(null);
                }
                params.clear();
                break;
            case 0x506: // Версия ПО
                if (!params.isEmpty())
                {
                    // The value is set here, and because params is cleared, the final step leaves
                    // it as it is.
                    msg.setValue("Версия ПО " + params.get(0));
                }
                params.clear();
                break;
            case 0x513:
            case 0xE17:
                if (!params.isEmpty())
                {
                    // The text is "hm" plus the first parameter, then the second parameter if
                    // there are exactly two, or the third if there are more. For example, [3, 7]
                    // gives "hm3 7" and [3, 7, 9] gives "hm3 9".
                    msg.setSourceMessage("hm" + params.get(0) + (params.size() == 2 ? " " + params.get(1) : (params.size() > 2 ? " " + params.get(2) : "")));
                }
                params.clear();
                break;
            case 0x515:
                if (!params.isEmpty())
                {
                    msg.setValue(params.get(0) + " чел.");
                }
                params.clear();
                break;
            case 0x807:
                // первый параметр, являющийся числом, - номер SIM-карты
                for (Object p : params) {
                    // Each parameter's text is tried as an int. The first that parses sets the SIM
                    // card and ends the loop, so ["abc", 2] gives SIM 2. If none parses, the SIM
                    // card is left unset.
                    try {
                        msg.setSimCard(Integer.parseInt(p + ""));
                    } catch (NumberFormatException e) {
                       continue;
                    }
                    break;
                }
                params.clear();
                break;
            case 0xE16:
                if (params.size() >= 2)
                {
                    // For example, [1, 4] gives "sh1-4"; with fewer than two parameters nothing is
                    // set.
                    msg.setSourceMessage("sh" + params.get(0) + "-" + params.get(1));
                }
                params.clear();
                break;
            case 0xE26:
            {
                if (params.isEmpty())
                {
                    break;
                }
                // Text containing "??" becomes the undefined marker, the "Баланс " prefix is
                // dropped, and "р Sim" is rewritten with a closing parenthesis appended. For
                // example, "Баланс 100р Sim1" becomes "100 руб. (SIM1)".
                String balance = params.get(0) + "";
                if (balance.contains("??"))
                {
                    balance = "Неопределено";
                }
                if (balance.contains("Баланс "))
                {
                    balance = balance.replace("Баланс ", "");
                }
                if (balance.contains("р Sim"))
                {
                    balance = balance.replace("р Sim", " руб. (SIM") + ")";
                }
                msg.setBalance(balance);
                params.clear();
                break;
            }
            case 0xF32:
                if (!params.isEmpty())
                {
                    msg.setValue(params.get(0) + " %");
                }
                params.clear();
                break;
            case 0xF33:
                if (!params.isEmpty())
                {
                    msg.setBalance(params.get(0) + " руб.");
                }
                params.clear();
                break;
            case 0xF34:
                if (!params.isEmpty())
                {
                    msg.setValue(params.get(0) + " руб.");
                }
                params.clear();
                break;
        }

        String str = "";
        // Codes 0xE30, and 0x804 with a nonzero status, use a start/end format where status 1
        // means start and status 2 means end. For 0x804, any other status leaves str empty; for
        // 0xE30, other statuses render an embedded event record.
        if (code == 0xE30 || (code == 0x804 && status != 0))
        {
            if (code == 0x804)
            {
                switch (status)
                {
                    case 1:
                        str += "start:" + (params.isEmpty() ? "" : params.get(0));
                        break;
                    case 2:
                        str += "end";
                        break;
                }
            }
            else
            {
                switch (status)
                {
                    case 1:
                        str += "start:";
                        // A Number is appended only when it is the sole parameter: [5] gives
                        // "start:5", but [5, 6] gives just "start:".
                        for(Object o: params){
                            if (o instanceof Number)
                                if (params.size() == 1)
                                    str += o;
                        }
                        break;
                    case 2:
                        str += "end";
                        break;
                    default:
                        str += extractDataEventsFromArray(params);
                        break;
                }
            }
        }
        else
            for (Object o : params) {
                // The remaining parameters are joined with single spaces, skipping empty ones and
                // ones whose trimmed text is "0". For example, [0, "A", "", 12] gives "A 12".
                if ((o + "").isEmpty() || "0".equals((o + "").trim())){
                    continue;
                }
                if (!str.isEmpty())
                {
                    str += " ";
                }
                str += "" + o;
            }


        // When str is empty, the message is left as the code switch set it.
        if (!str.isEmpty()) {
            if (event == Event.UNKNOWN_MESSAGE.getCode()) {
                msg.setSourceMessage(str);
            } else {
                msg.setValue(str);
            }
        }

        return msg;
    }

    public static PK4DeviceMessage parse(PK4MessageSubpacket p) throws PK4DeviceMessageException {
        return parse(p.getData());
    }

    /**
     * Returns the first parameter's text. If the second parameter is a byte[], the text is
     * followed directly by JSON read from that array in this order: timestamp, DWord id, word
     * event, then the part, zone, user, extender and state bytes. Every number is stored as a
     * string.
     */
    private static String extractDataEventsFromArray(List<Object> params) {
        StringBuilder result = new StringBuilder();
        if (params.isEmpty()) {
            return "";
        }
        result.append(params.get(0));
        if (params.size() < 2 || !(params.get(1) instanceof byte[])) {
            return result.toString();
        }
        ByteArray by = new ByteArray((byte[]) params.get(1));

        Date d = new Date(by.unpackTimestamp().getTime());
        JsonObject jsonMessage = new JsonObject();
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        // The date and time strings are formatted in GMT, not in the default zone.
        formatDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        formatTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        jsonMessage.addProperty("date", formatDate.format(d));
        jsonMessage.addProperty("time", formatTime.format(d));
        jsonMessage.addProperty("id", by.unpackDWord() + "");
        jsonMessage.addProperty("event", by.unpackWord() + "");
        jsonMessage.addProperty("part", by.unpackByte() + "");
        jsonMessage.addProperty("zona", by.unpackByte() + "");
        jsonMessage.addProperty("user", by.unpackByte() + "");
        int extender = by.unpackByte();
        int state = by.unpackByte();
        // State bit 0x20 marks the extender byte as an rnet number, and the other field is set to
        // "0". For example, state 0x21 with extender 4 gives rnet "4" and ext "0".
        if ((state & 0x20) == 0x20) {
            jsonMessage.addProperty("rnet", extender + "");
            jsonMessage.addProperty("ext", "0");
        } else {
            jsonMessage.addProperty("rnet", "0");
            jsonMessage.addProperty("ext", extender + "");
        }
        jsonMessage.addProperty("state", state + "");
        result.append(jsonMessage.toString());
        return result.toString();
    }

}
