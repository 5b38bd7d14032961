/*
 * Unit tests of Toolbox helpers and ByteArray: interval strings, little-endian unsigned numbers,
 * length-prefixed strings with their long header, a record's size header and text utilities. Each
 * test builds its own inputs, so none of them depends on another.
 */
package smpo.common.toolbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import smpo.common.enums.Protocol;
import smpo.common.primitives.Address;

class ToolboxTest {

    @Test
    void intervalsExpandAndCollapse() {
        // Spaces are allowed and a range may be written backwards: "10-9" expands to 9 and 10, and
        // the result is ascending.
        assertEquals(List.of(1, 2, 3, 5, 9, 10), Toolbox.expandInterval("1-3, 5,10-9"));
        assertTrue(Toolbox.expandInterval("").isEmpty());
        assertTrue(Toolbox.expandInterval(null).isEmpty());
        // Collapsing sorts the values and drops duplicates: 10,3,1,2,5,9,2 becomes the runs 1-3, 5
        // and 9-10.
        assertEquals("1-3,5,9-10", Toolbox.collapseInterval(Arrays.asList(10, 3, 1, 2, 5, 9, 2)));
        assertEquals("", Toolbox.collapseInterval(List.of()));
        assertEquals("7", Toolbox.collapseInterval(List.of(7)));
        // the user-id list must stay searchable for "[id]"
        String read = Toolbox.collapseIntervalLong("[", "]", Arrays.asList(3L, 1L, 2L));
        assertTrue(read.contains("[2]"));
        assertEquals(List.of(1L, 2L, 3L), Toolbox.expandIntervalLong("[", "]", read));
        assertTrue(Toolbox.expandIntervalLong("[", "]", null).isEmpty());
    }

    @Test
    void numbersRoundTripUnsignedAndLittleEndian() {
        // Words are little-endian: 0x1234 packs as 34 12.
        assertArrayEquals(new byte[]{0x34, 0x12}, Toolbox.packWord(0x1234));
        // Unpacking is unsigned: -1 packs to FF FF and reads back as 65535, and a dword of -1
        // reads back as 0xFFFFFFFF in a long.
        assertEquals(0xFFFF, Toolbox.unpackWord(Toolbox.packWord(-1)));
        assertEquals(0xFFFF_FFFFL, Toolbox.unpackDWord(Toolbox.packDWord(-1L)));
        assertEquals(Long.MIN_VALUE + 5, Toolbox.unpackLong(Toolbox.packLong(Long.MIN_VALUE + 5), 0));
        assertEquals(-2.25f, Toolbox.unpackFloat(Toolbox.packFloat(-2.25f), 0));
        assertEquals(Math.PI, Toolbox.unpackDouble(Toolbox.packDouble(Math.PI)));
        assertEquals(0x0000A1B2C3D4L, Toolbox.unpackId6(Toolbox.packId6(0x0000A1B2C3D4L), 0));
        // The six packed bytes print as twelve hex digits, most significant first, with leading
        // zeros kept.
        assertEquals("0000A1B2C3D4", Toolbox.toHex(Toolbox.packId6(0xA1B2C3D4L)));
        // toBytes accepts lower-case digits and spaces between byte pairs.
        assertArrayEquals(new byte[]{(byte) 0xA1, 0x0B}, Toolbox.toBytes("a1 0b"));
        assertArrayEquals(new byte[]{3, 2, 1}, Toolbox.reverse(new byte[]{1, 2, 3}));
    }

    @Test
    void stringsUseTheLongHeaderFrom0xFFFFBytes() {
        byte[] shortOne = Toolbox.packString("Дом");
        // Three two-byte UTF-8 characters: a two-byte length word plus six bytes of text.
        assertEquals(2 + 6, shortOne.length);
        assertEquals(shortOne.length, Toolbox.packedStringSize(shortOne, 0));
        assertEquals("", Toolbox.unpackString(Toolbox.packString(null), 0));

        // 0xFFFF bytes is the first size that takes the long header, a 0xFFFF marker word followed
        // by a dword length, so 6 + 65535 bytes in all.
        char[] big = new char[0xFFFF];
        Arrays.fill(big, 'x');
        byte[] longOne = Toolbox.packString(new String(big));
        assertEquals(0xFFFF, Toolbox.unpackWord(longOne, 0));
        assertEquals(0xFFFF, Toolbox.unpackDWord(longOne, 2));
        assertEquals(6 + 0xFFFF, Toolbox.packedStringSize(longOne, 0));
        assertEquals(new String(big), Toolbox.unpackString(longOne, 0));

        // A record whose body reaches 0xFFFF bytes switches to 0xFFFF plus a dword size
        Address a = new Address();
        a.setStreet(new String(big));
        byte[] packet = a.createPacket();
        assertEquals(0xFFFF, Toolbox.unpackWord(packet, 0));
        // In the long record header, the dword after the marker holds the whole packet length,
        // header included.
        assertEquals(packet.length, Toolbox.unpackDWord(packet, 2));
        Address b = new Address(packet, 0);
        assertEquals(packet.length, b.getPackedSize());
        assertEquals(a.getStreet(), b.getStreet());
    }

    @Test
    void byteArrayReadsSignedWordsAndZeroStrings() {
        ByteArray w = new ByteArray().packWord(0xFFFF).packByte(0xF0).packZString("abc").packWord(7);
        // Two filler bytes ahead, with reading from offset 2, check the ByteArray reader's start
        // offset.
        ByteArray r = new ByteArray(Toolbox.append(new byte[]{1, 2}, w.getBytes()), 2);
        // Unlike Toolbox.unpackWord, ByteArray reads words as signed: FF FF gives -1.
        assertEquals(-1, r.unpackWord());
        assertEquals(0xF0, r.unpackByte() & 0xFF);
        assertEquals("abc", r.unpackZString(8));
        // The zero-terminated string is read only up to its terminator, so the word 7 after it
        // still reads correctly and the reader ends at end of data.
        assertEquals(7, r.unpackWord());
        assertTrue(r.isEod());
        byte[] p = new ByteArray().packDWord(5).createPacket();
        // createPacket puts the total packet length, header included, in its first word.
        assertEquals(p.length, Toolbox.unpackWord(p, 0));
    }

    @Test
    void textHelpers() {
        // A leading 8 and +7 both normalize to a leading 7 with punctuation dropped, and a bare
        // ten-digit number gets the same form.
        assertEquals("79161234567", Toolbox.normalizePhoneNumber("8 (916) 123-45-67"));
        assertEquals(Toolbox.normalizePhoneNumber("+7 916 123 45 67"), Toolbox.normalizePhoneNumber("9161234567"));
        assertEquals("1,b,3", Toolbox.joinObjects(Arrays.asList(1, "b", 3)));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Toolbox.getMD5("hello"));
        // parseTime gives milliseconds since midnight: 19 h 30 min is 70,200,000 ms.
        assertEquals(19 * 3600_000L + 30 * 60_000L, Toolbox.parseTime("19:30"));
        assertEquals(2.35, Toolbox.round(2.345, 2));
        assertEquals(Protocol.UDP, Toolbox.extractProtocol("UDP:10001"));
        assertEquals(10001, Toolbox.extractPort("UDP:10001"));
        assertEquals(32, Toolbox.generateKeyCipher().length);
        assertNotNull(Toolbox.getWorkingDir());
        // The working directory is returned without a trailing slash.
        assertTrue(!Toolbox.getWorkingDir().endsWith("/"));
    }
}
