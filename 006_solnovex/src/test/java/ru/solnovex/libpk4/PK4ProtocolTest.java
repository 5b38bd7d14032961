/*
 * Round-trips frames through PK4Protocol.compilePacket and parseRawPacket with an in-memory device
 * manager. The manager offers stored keys, then temporary ones, and reports a repeat when the same
 * ident and frame bytes come twice. Each test fills it before parsing. The last two tests check a
 * zone token in event text and the bytes of an outgoing temporary key.
 */
package ru.solnovex.libpk4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import ru.solnovex.gost28147_89.GostKey256;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;
import ru.solnovex.libpk4.packets.PK4SenderPacket;
import ru.solnovex.libpk4.packets.parsed.PK4DeviceMessagePacket;
import ru.solnovex.libpk5.PK5ResultMessage;

import smpo.common.toolbox.Toolbox;

/**
 * The frame a panel sends is read back only under a key the server holds, only undamaged and only
 * once; the two kinds of content (text subpackets, PK5 subpackets) are split as they were framed.
 */
public class PK4ProtocolTest {

    static final Logger LOG = Logger.getLogger("test");

    /** Keys as the driver gives them: the stored ones, then the temporary ones; repeats by ident. */
    static class Keys implements PK4Protocol.IDeviceManager {
        final List<GostKey256> keys = new ArrayList<>();
        final List<GostKey256> temporary = new ArrayList<>();
        /**
         * Each entry is the ident followed by the frame's hex, so only a byte-identical frame
         * under the same key counts as seen; entries are never removed.
         */
        final List<String> seen = new ArrayList<>();

        public List<GostKey256> getDeviceKey(PK4SenderPacket s) {
            return keys;
        }

        public List<GostKey256> getDeviceTemporaryKey(PK4SenderPacket s) {
            return temporary;
        }

        /**
         * Never null, so decodePacket always asks skipProcessing once a key fits; the key's hex in
         * the ident keeps the same sender under different keys apart.
         */
        public String getDeviceIdent(PK4SenderPacket s, GostKey256 key) {
            return s.getSender() + ":" + Toolbox.toHex(key.fromGostKey());
        }

        public void temporaryKeyPassed(String id) {
        }

        /**
         * The first call records the pair and lets the packet through; any later call with the
         * same pair returns true, and parseRawPacket then returns null.
         */
        public boolean skipProcessing(String id, byte[] data) {
            String k = id + Toolbox.toHex(data);
            if (seen.contains(k)) {
                return true;
            }
            seen.add(k);
            return false;
        }
    }

    static byte[] frame(GostKey256 key, int protocol, byte[] payload) throws Exception {
        // Sender 0x123456, sn6 0x654321, flags 0xA0, version byte 0, label 77; the random noise in
        // compilePacket makes two calls with the same payload give different bytes.
        return PK4Protocol.compilePacket(new PK4PacketDescriptor(0x123456L, 0x654321L, 0xA0, 0, 77L, protocol, key), payload);
    }

    @Test
    void frameIsReadOnlyUnderAHeldKeyUndamagedAndOnce() throws Exception {
        GostKey256 own = GostKey256.fromBytes(Toolbox.generateKeyCipher());
        byte[] raw = frame(own, PK4Protocol.PROTOCOL_PK4, new PK4MessageSubpacket("Взятие".getBytes("Windows-1251"), 2, 9).compile());

        Keys server = new Keys();
        server.keys.add(GostKey256.DEFAULT);
        // Only the stored default key is offered, and the body decrypted with it fails its CRC;
        // nothing goes into seen, because the ident is asked for only after a key fits.
        assertNull(PK4Protocol.parseRawPacket(LOG, raw, 0, server, null), "unknown key");

        // The temporary list is tried after the stored one, so the default key fails first and the
        // own key then fits.
        server.temporary.add(own);
        PK4DeviceMessagePacket p = (PK4DeviceMessagePacket) PK4Protocol.parseRawPacket(LOG, raw, 0, server, null);
        assertEquals(0x123456L, p.getRaw().getSender());
        assertEquals(0x654321L, p.getRaw().getSenderControl());
        assertEquals(77L, p.getRaw().getLabel());
        // Flags 0xA0: (0xA0 >> 4) & 0x0F = 10.
        assertEquals(10, PK4Protocol.getDeviceVersionByFlags(p.getRaw().getFlags()));
        assertArrayEquals(own.fromGostKey(), p.getRaw().getKey());
        assertEquals(1, p.getSubpackets().size());
        assertEquals(9, p.getSubpackets().get(0).getMarker());
        assertEquals("Взятие", new String(p.getSubpackets().get(0).getData(), "Windows-1251"));

        // The same bytes under the same key give the same ident and frame, so skipProcessing
        // returns true.
        assertNull(PK4Protocol.parseRawPacket(LOG, raw, 0, server, null), "the same packet again");

        byte[] damaged = frame(own, PK4Protocol.PROTOCOL_PK4, new byte[]{0, 4, 1});
        // The payload {0, 4, 1} is a valid empty subpacket, so only the flipped bit makes this
        // frame fail.
        damaged[10] ^= 1;
        assertNull(PK4Protocol.parseRawPacket(LOG, damaged, 0, server, null), "damaged packet");
    }

    @Test
    void contentIsSplitIntoSubpacketsOfItsProtocol() throws Exception {
        Keys server = new Keys();
        server.keys.add(GostKey256.DEFAULT);

        byte[] two = Toolbox.append(new PK4MessageSubpacket(new byte[]{'a', 'b'}, 2, 1).compile(), new PK4MessageSubpacket(null, 4, 2).compile());
        PK4DeviceMessagePacket p = (PK4DeviceMessagePacket) PK4Protocol.parseRawPacket(LOG, frame(GostKey256.DEFAULT, PK4Protocol.PROTOCOL_PK4, two), 0, server, null);
        assertEquals(2, p.getSubpackets().size());
        assertEquals(4, p.getSubpackets().get(1).getType());
        assertEquals(2, p.getSubpackets().get(1).getMarker());

        // a PK5 result: word size, type 0, the dword label as marker; its bytes are kept whole
        byte[] result = new PK5ResultMessage(true, 0x01020304L).compile();
        p = (PK4DeviceMessagePacket) PK4Protocol.parseRawPacket(LOG, frame(GostKey256.DEFAULT, PK4Protocol.PROTOCOL_PK5, result), 0, server, null);
        // 112 = 0x70 + type 0, as parseSubpackets numbers PK5 subpackets; the data is the whole
        // subpacket, size and header included.
        assertEquals(112, p.getSubpackets().get(0).getType());
        assertEquals(0x01020304, p.getSubpackets().get(0).getMarker());
        assertEquals(0x01020304L, new PK5ResultMessage(p.getSubpackets().get(0).getData()).getLabel());

        // a subpacket running past the end spoils the packet
        assertNull(PK4Protocol.parseRawPacket(LOG, frame(GostKey256.DEFAULT, PK4Protocol.PROTOCOL_PK4, new byte[]{5, 2, 1, 'a'}), 0, server, null));
    }

    /** The full word "зона" is followed by a space and the number, as "шлейф" is. */
    @Test
    void zoneWordWithSpaceGivesItsNumber() throws Exception {
        assertEquals(5L, ru.solnovex.libpk4.messages.parser.PK4DeviceMessageIdentParser.extractZone("зона 5 РЗД1", true).result);
    }

    /** A temporary key goes out byte for byte, 0x98 (no character in Windows-1251) too. */
    @Test
    void temporaryKeyGoesOutUnchanged() throws Exception {
        byte[] key = Toolbox.generateKeyCipher();
        key[21] = (byte) 0x98;
        byte[] c = new ru.solnovex.libpk4.packets.out.PK4TemporaryKeyOutSubpacket(7, key).compile();
        assertEquals(173, c[3] & 0xFF);
        assertArrayEquals(key, java.util.Arrays.copyOfRange(c, 4, c.length));
    }
}
