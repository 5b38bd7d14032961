package ru.solnovex.libpk4;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.solnovex.gost28147_89.GostKey256;
import ru.solnovex.gost28147_89.GostProvider;
import ru.solnovex.libpk4.packets.PK4CrcPacket;
import ru.solnovex.libpk4.packets.PK4DecryptedCrcPacket;
import ru.solnovex.libpk4.packets.PK4DecryptedPacket;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libpk4.packets.PK4ReplacementControlPacket;
import ru.solnovex.libpk4.packets.PK4SenderPacket;
import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;
import ru.solnovex.libpk4.packets.out.PK4ApplyTemporaryKeyOutSubpacket;
import ru.solnovex.libpk4.packets.out.PK4CommandOutSubpacket;
import ru.solnovex.libpk4.packets.out.PK4ErrorTicketOutSubpacket;
import ru.solnovex.libpk4.packets.out.PK4TemporaryKeyOutSubpacket;
import ru.solnovex.libpk4.packets.parsed.PK4DeviceMessagePacket;
import ru.solnovex.libpk4.packets.parsed.PK4ParsedPacket;
import ru.solnovex.libpk5.PK5ErrorTicketOutSubpacket;
import ru.solnovex.libpk5.commands.PK5CommandOutSubpacket;

import smpo.common.interfaces.IConnector;
import smpo.common.toolbox.Toolbox;

/**
 * Кадр протокола ВП (в обе стороны):
 * <pre>
 *   id6 отправителя (6 байт, Toolbox.packId6) | флаги (1) | тело, зашифрованное ГОСТ (кратно 8) |
 *   CRC16 (слово, старшим байтом вперёд) всего, что перед ним
 * </pre>
 * и за ним PACKET_TAIL_BYTES; внутри кадра байт конца пишется как ESC ESC_END, а ESC - как ESC ESC_ESC.
 * В SMS кадр идёт как есть: без PACKET_TAIL_BYTES и без этих замен.
 * Тело до шифрования (GostProvider.encrypt256 ключом ВП):
 * <pre>
 *   версия (1) | число шумовых байтов n (1) | n случайных байтов | sn6 (6) | метка (двойное слово) |
 *   тип протокола (1) | сабпакеты | CRC16 (слово, старшим байтом вперёд) всего, что перед ним в теле
 * </pre>
 * n выбирается так, чтобы длина тела была кратна 8. Версия ВП - старшая тетрада флагов.
 * Сабпакеты от ВП: для протокола PROTOCOL_PK5 - слово длины всего сабпакета, тип (1), маркер
 * (двойное слово), остальное; тип сабпакета тогда 0x70 + тип. Для прочих - длина данных (1), тип (1),
 * маркер (1), данные (см. PK4MessageSubpacket.compile). Прочие слова - младшим байтом вперёд.
 */
public class PK4Protocol {

    /**
     * Конец кадра.
     */
    public static final byte[] PACKET_TAIL_BYTES = {(byte) 0xC0};
    private static final byte ESC = (byte) 0xDB;
    private static final byte ESC_END = (byte) 0xDC;
    private static final byte ESC_ESC = (byte) 0xDD;

    /**
     * Типы протокола содержимого: текстовые сабпакеты ВП и двоичные сабпакеты PK5.
     */
    public static final int PROTOCOL_PK4 = 0x10;
    public static final int PROTOCOL_PK5 = 0x20;

    private static final int HEAD_SIZE = 7;
    private static final int CONTROL_SIZE = 11;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Менеджер ВП: ключи для расшифровки и учёт повторов.
     */
    public interface IDeviceManager {

        /**
         * Ключи, которыми может быть зашифрован пакет ВП.
         */
        List<GostKey256> getDeviceKey(PK4SenderPacket sender);

        /**
         * Временные (ещё не принятые) ключи ВП.
         */
        List<GostKey256> getDeviceTemporaryKey(PK4SenderPacket sender);

        /**
         * Идентификатор "id6:sn6" ВП, которому принадлежит ключ, или null.
         */
        String getDeviceIdent(PK4SenderPacket sender, GostKey256 key);

        /**
         * ВП перешло на временный ключ.
         */
        void temporaryKeyPassed(String id);

        /**
         * true - пакет повторяет предыдущий и не обрабатывается.
         */
        boolean skipProcessing(String id, byte[] data);
    }

    public static int getDeviceVersionByFlags(int flags) {
        return (flags >> 4) & 0x0F;
    }

    public static boolean isInputProtocolAllowed(int protocolType) {
        return protocolType == PROTOCOL_PK4 || protocolType == PROTOCOL_PK5;
    }

    /**
     * Разбор сырого пакета ВП: кадр, CRC, отправитель, расшифровка одним из ключей менеджера,
     * контроль подмены и сабпакеты.
     *
     * @return разобранный пакет или null, если пакет не разобран, не расшифрован или повторный.
     */
    public static PK4ParsedPacket parseRawPacket(Logger log, byte[] raw, int port, IDeviceManager manager, IConnector c) {
        PK4ReplacementControlPacket rc = decodePacket(log, raw, port, manager);
        if (null == rc) {
            return null;
        }
        List<PK4MessageSubpacket> subpackets = parseSubpackets(rc);
        if (null == subpackets) {
            log.warn("port " + port + ": bad subpackets " + PK4Utils.bytesToHex(rc.getData()));
            return null;
        }
        return new PK4DeviceMessagePacket(subpackets, rc);
    }

    /**
     * Кадр до содержимого: CrcPacket -> SenderPacket -> расшифровка -> DecryptedCrcPacket ->
     * ReplacementControlPacket, данные которого - сабпакеты.
     */
    public static PK4ReplacementControlPacket decodePacket(Logger log, byte[] raw, int port, IDeviceManager manager) {
        int tail = BinaryScan.indexOf(raw, PACKET_TAIL_BYTES);
        byte[] frame = tail == raw.length - 1 ? unescape(Toolbox.copy(raw, 0, tail)) : raw;
        if (null == frame || frame.length < HEAD_SIZE + 16 + 2) {
            log.warn("port " + port + ": short packet " + PK4Utils.bytesToHex(raw));
            return null;
        }

        PK4CrcPacket crcPacket = new PK4CrcPacket(Toolbox.copy(frame, 0, frame.length - 2), Toolbox.unpackWord(Toolbox.reverse(Toolbox.copy(frame, frame.length - 2, 2))));
        if (Crc16.calc(crcPacket.getData()) != crcPacket.getCrc()) {
            log.warn("port " + port + ": CRC error " + PK4Utils.bytesToHex(raw));
            return null;
        }

        byte[] head = crcPacket.getData();
        PK4SenderPacket senderPacket = new PK4SenderPacket(crcPacket, Toolbox.copy(head, HEAD_SIZE, head.length - HEAD_SIZE),
                Toolbox.unpackId6(head, 0), head[6] & 0xFF);
        if (senderPacket.getData().length % 8 != 0) {
            log.warn("port " + port + ": body is not 8-byte aligned, sender " + senderPacket.getSender());
            return null;
        }

        List<GostKey256> keys = new ArrayList<>(manager.getDeviceKey(senderPacket));
        keys.addAll(manager.getDeviceTemporaryKey(senderPacket));

        PK4DecryptedCrcPacket decrypted = null;
        for (GostKey256 key : keys) {
            decrypted = decrypt(senderPacket, key);
            if (null != decrypted) {
                break;
            }
        }
        if (null == decrypted) {
            log.warn("port " + port + ": no key fits for sender " + senderPacket.getSender());
            return null;
        }

        String ident = manager.getDeviceIdent(senderPacket, GostKey256.fromBytes(decrypted.getKey()));
        if (null != ident && manager.skipProcessing(ident, frame)) {
            log.debug("port " + port + ": repeated packet from " + ident);
            return null;
        }

        byte[] d = decrypted.getData();
        return new PK4ReplacementControlPacket(decrypted, Toolbox.copy(d, CONTROL_SIZE, d.length - CONTROL_SIZE),
                Toolbox.unpackId6(d, 0), Toolbox.unpackDWord(d, 6), d[10] & 0xFF);
    }

    private static PK4DecryptedCrcPacket decrypt(PK4SenderPacket p, GostKey256 key) {
        byte[] plain;
        try {
            plain = GostProvider.decrypt256(p.getData(), key);
        } catch (Exception ex) {
            return null;
        }
        int crc = Toolbox.unpackWord(Toolbox.reverse(Toolbox.copy(plain, plain.length - 2, 2)));
        if (Crc16.calc(Toolbox.copy(plain, 0, plain.length - 2)) != crc) {
            return null;
        }
        int noise = plain[1] & 0xFF;
        int start = 2 + noise;
        int size = plain.length - 2 - start;
        if (size < CONTROL_SIZE) {
            return null;
        }
        byte[] k = key.fromGostKey();
        PK4DecryptedPacket dp = new PK4DecryptedPacket(p, Toolbox.copy(plain, start, size), plain[0] & 0xFF, noise, k);
        return new PK4DecryptedCrcPacket(dp, dp.getData(), crc, k);
    }

    private static List<PK4MessageSubpacket> parseSubpackets(PK4ReplacementControlPacket rc) {
        byte[] d = rc.getData();
        List<PK4MessageSubpacket> r = new ArrayList<>();
        int pos = 0;
        while (pos < d.length) {
            PK4MessageSubpacket s;
            if (rc.getProtocolType() == PROTOCOL_PK5) {
                if (pos + 7 > d.length) {
                    return null;
                }
                int len = Toolbox.unpackWord(d, pos);
                if (len < 7 || pos + len > d.length) {
                    return null;
                }
                s = new PK4MessageSubpacket(Toolbox.copy(d, pos, len), 0x70 + (d[pos + 2] & 0xFF), (int) Toolbox.unpackDWord(d, pos + 3));
                pos += len;
            } else {
                if (pos + 3 > d.length) {
                    return null;
                }
                int len = d[pos] & 0xFF;
                if (pos + 3 + len > d.length) {
                    return null;
                }
                s = new PK4MessageSubpacket(len == 0 ? null : Toolbox.copy(d, pos + 3, len), d[pos + 1] & 0xFF, d[pos + 2] & 0xFF);
                pos += 3 + len;
            }
            s.setRaw(rc);
            r.add(s);
        }
        return r;
    }

    /**
     * Кадр с содержимым payload по описателю: отправитель, sn6, флаги, версия, метка, тип протокола
     * и ключ берутся из него.
     */
    public static byte[] compilePacket(PK4PacketDescriptor d, byte[] payload) throws PK4Exception {
        byte[] control = Toolbox.append(Toolbox.append(Toolbox.packId6(d.getHw()), Toolbox.packDWord(d.getLabel())),
                new byte[]{(byte) d.getProtocol()});
        byte[] content = Toolbox.append(control, payload);
        int noise = 8 - (2 + content.length + 2) % 8;
        byte[] noiseBytes = new byte[noise];
        RANDOM.nextBytes(noiseBytes);
        byte[] plain = Toolbox.append(Toolbox.append(new byte[]{(byte) d.getVersion(), (byte) noise}, noiseBytes), content);
        plain = Toolbox.append(plain, Toolbox.reverse(Toolbox.packWord(Crc16.calc(plain))));
        byte[] body;
        try {
            body = GostProvider.encrypt256(plain, d.getKey());
        } catch (Exception ex) {
            throw new PK4Exception(ex);
        }
        byte[] frame = Toolbox.append(Toolbox.append(Toolbox.packId6(d.getSender()), new byte[]{(byte) d.getFlags()}), body);
        frame = Toolbox.append(frame, Toolbox.reverse(Toolbox.packWord(Crc16.calc(frame))));
        return Toolbox.append(escape(frame), PACKET_TAIL_BYTES);
    }

    private static byte[] escape(byte[] frame) {
        ByteArrayOutputStream r = new ByteArrayOutputStream(frame.length + 8);
        for (byte b : frame) {
            if (b == PACKET_TAIL_BYTES[0]) {
                r.write(ESC);
                r.write(ESC_END);
            } else if (b == ESC) {
                r.write(ESC);
                r.write(ESC_ESC);
            } else {
                r.write(b);
            }
        }
        return r.toByteArray();
    }

    private static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream r = new ByteArrayOutputStream(frame.length);
        for (int i = 0; i < frame.length; i++) {
            if (frame[i] != ESC) {
                r.write(frame[i]);
            } else if (i + 1 < frame.length && frame[i + 1] == ESC_END) {
                r.write(PACKET_TAIL_BYTES[0]);
                i++;
            } else if (i + 1 < frame.length && frame[i + 1] == ESC_ESC) {
                r.write(ESC);
                i++;
            } else {
                return null;
            }
        }
        return r.toByteArray();
    }

    /**
     * Ответ ВП на разобранный пакет (или, при parsed == null, пакет по текущему состоянию ВП).
     *
     * @return null, если отвечать нечем.
     */
    public static PK4OutPacket bakeOutPacket(PK4Device device, PK4ParsedPacket parsed, List<IPK4OutSubpacket> subpackets) throws PK4Exception {
        if (null == subpackets || subpackets.isEmpty()) {
            return null;
        }
        PK4PacketDescriptor d = null == parsed
                ? describe(device, device.getCurrentLabel(), device.getProtocolType(), device.getKey())
                : describe(device, parsed.getRaw().getLabel(), parsed.getRaw().getProtocolType(), GostKey256.fromBytes(parsed.getRaw().getKey()));
        byte[] payload = new byte[0];
        for (IPK4OutSubpacket s : subpackets) {
            payload = Toolbox.append(payload, s.compile());
        }
        return new PK4OutPacket(d, compilePacket(d, payload));
    }

    /**
     * Квитанция об ошибке: несёт временную метку, с которой ВП должно прислать пакет снова.
     */
    public static PK4OutPacket makeErrorTicketOutPacket(int protocolType, PK4Device device, PK4ParsedPacket parsed) throws PK4Exception {
        long label = null == device.getTemporaryLabel() ? device.getCurrentLabel() : device.getTemporaryLabel();
        IPK4OutSubpacket s = protocolType == PROTOCOL_PK5 ? new PK5ErrorTicketOutSubpacket(label) : new PK4ErrorTicketOutSubpacket();
        PK4PacketDescriptor d = describe(device, label, protocolType, GostKey256.fromBytes(parsed.getRaw().getKey()));
        return new PK4OutPacket(d, compilePacket(d, s.compile()));
    }

    public static PK4OutPacket makeApplyKeyOutPacket(PK4Device device) throws PK4Exception {
        return makeIpCommandOutPacket(device, new PK4ApplyTemporaryKeyOutSubpacket(device.emitSubpacketMarker()));
    }

    public static PK4OutPacket makeSetKeyOutPacket(PK4Device device, byte[] key) throws PK4Exception {
        return makeIpCommandOutPacket(device, new PK4TemporaryKeyOutSubpacket(device.emitSubpacketMarker(), key));
    }

    /**
     * Пакет с одной командой; маркер команды запоминается в описателе для сверки с квитанцией.
     */
    public static PK4OutPacket makeIpCommandOutPacket(PK4Device device, IPK4OutSubpacket subpacket) throws PK4Exception {
        PK4PacketDescriptor d = describe(device, device.getCurrentLabel(), device.getProtocolType(), device.getKey());
        if (subpacket instanceof PK4CommandOutSubpacket) {
            d.setCommandMarker(((PK4CommandOutSubpacket) subpacket).getMarker());
        } else if (subpacket instanceof PK5CommandOutSubpacket) {
            d.setCommandMarker(((PK5CommandOutSubpacket) subpacket).getMarker());
        } else if (subpacket instanceof PK4ApplyTemporaryKeyOutSubpacket) {
            d.setCommandMarker(((PK4ApplyTemporaryKeyOutSubpacket) subpacket).getMarker());
        }
        return new PK4OutPacket(d, compilePacket(d, subpacket.compile()));
    }

    private static PK4PacketDescriptor describe(PK4Device device, long label, int protocol, GostKey256 key) {
        return new PK4PacketDescriptor(device.getIdLong(), device.getHwLong(), device.getFlags(), device.getVersion(), label, protocol, key);
    }
}
