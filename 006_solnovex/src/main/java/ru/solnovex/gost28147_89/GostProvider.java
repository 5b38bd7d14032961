/*
 * Wraps a block cipher with a fixed 8-by-16 substitution table and a 256-bit key, and adds a
 * byte-chaining step around it. encrypt256 chains and rotates the bytes and then ciphers them.
 * decrypt256 deciphers first and then undoes the chaining in reverse order. Both go through
 * crypt256, which builds a new cipher instance from the key's eight ints and the table flattened
 * by getSbox.
 */
package ru.solnovex.gost28147_89;

public class GostProvider {

    private static final byte[][] CRY_GOST_CRYPTO_TABLE = {
        {0x6, 0x3, 0xE, 0x0, 0xB, 0xF, 0x5, 0x1, 0xC, 0x9, 0x2, 0xD, 0x8, 0xA, 0x7, 0x4},
        {0x1, 0x5, 0x8, 0x4, 0xE, 0xA, 0x2, 0x0, 0x7, 0x6, 0xD, 0x9, 0xB, 0xC, 0xF, 0x3},
        {0xB, 0xC, 0x6, 0x7, 0x8, 0x3, 0xA, 0x2, 0x1, 0x0, 0xD, 0xF, 0x4, 0xE, 0x5, 0x9},
        {0x7, 0x5, 0xB, 0x6, 0xA, 0x1, 0x8, 0x4, 0x2, 0x3, 0xD, 0xE, 0xF, 0xC, 0x9, 0x0},
        {0x8, 0xD, 0xA, 0xB, 0xE, 0x3, 0x4, 0xC, 0x2, 0x5, 0x7, 0x6, 0x9, 0x0, 0xF, 0x1},
        {0x7, 0x0, 0xC, 0x5, 0xA, 0x3, 0x2, 0x4, 0x9, 0xE, 0x6, 0xF, 0x8, 0x1, 0xD, 0xB},
        {0xD, 0xA, 0xE, 0x8, 0x0, 0x2, 0x9, 0xC, 0xF, 0x7, 0xB, 0x1, 0x4, 0x3, 0x5, 0x6},
        {0xB, 0x6, 0x1, 0x3, 0xC, 0xD, 0x2, 0x8, 0x0, 0xE, 0x9, 0x7, 0x5, 0xA, 0x4, 0xF}
    };

    public static byte[] encrypt256(byte[] source, GostKey256 key) throws Exception {

        // Works on a copy, so the caller's array stays unchanged. Each byte from index 1 on is
        // XORed with the already transformed byte before it and then rotated left one bit; for
        // example, {0x81, 0x00} becomes {0x81, 0x03}.
        byte[] prep = new byte[source.length];
        System.arraycopy(source, 0, prep, 0, prep.length);
        for (int i = 1; i < prep.length; i++) {
            prep[i] = (byte) ((prep[i] ^ prep[i - 1]) & 255);
            prep[i] = csh_l(prep[i]);
        }
        byte[] out = crypt256(prep, key, true);
        return out;
    }

    public static byte[] decrypt256(byte[] source, GostKey256 key) throws Exception {

        byte[] out = crypt256(source, key, false);
        // Runs from the end down, so that out[i-1] still holds the chained value when byte i is
        // restored: 0x03 rotates right to 0x81 and XORs with 0x81 back to 0x00. Neither step
        // changes byte 0.
        for (int i = out.length - 1; i > 0; i--) {
            out[i] = csh_r(out[i]);
            out[i] = (byte) ((out[i] ^ out[i - 1]) & 255);
        }
        return out;
    }

    public static byte[] crypt256(byte[] source, GostKey256 key, boolean encrypt) throws Exception {
        GOST cipher = new GOST();
        cipher.init(encrypt, key.blocks, GostProvider.getSbox());

        byte[] out = new byte[source.length];
        // Steps in 8-byte blocks and writes each to the same offset in out, so the length is taken
        // as a multiple of 8.
        for (int i = 0; i < source.length; i += 8) {
            cipher.processBlock(source, i, out, i);
        }
        return out;
    }

    private static byte TABLE_CHANGE(byte in, int iter) {
        byte t1 = (byte) (in & 15);
        byte t2 = (byte) (in >>> 4 & 15);
        t1 = (byte) GostProvider.CRY_GOST_CRYPTO_TABLE[(iter + 1)][t1];
        t2 = (byte) GostProvider.CRY_GOST_CRYPTO_TABLE[iter][t2];
        t2 = (byte) (t2 << 4 | t1);
        return t2;
    }

    public static byte[] getSbox() {
        byte[] sbox = new byte[128];
        int pos = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 16; j++) {
                sbox[pos] = GostProvider.CRY_GOST_CRYPTO_TABLE[i][j];
                pos++;
            }
        }
        return sbox;
    }

    private static String bin(int val) {
        return bin(val, 8);
    }

    private static String bin(int val, int size) {
        return String.format("%" + size + "s", Integer.toBinaryString(val)).replace(' ', '0');
    }

    private static String bin(long val, int size) {
        return String.format("%" + size + "s", Long.toBinaryString(val)).replace(' ', '0');
    }

    private static byte csh_r(byte b) {
        int i = b & 255;
        i >>>= 1;
        return (byte) (i | (b << 7) & 255);
    }

    private static byte csh_l(byte b) {
        int i = b & 255;
        i >>>= 7;
        return (byte) (b << 1 | i);
    }
}
