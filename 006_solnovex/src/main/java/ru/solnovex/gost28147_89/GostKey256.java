package ru.solnovex.gost28147_89;

import java.util.Arrays;

import ru.solnovex.libpk4.Crc16;

import smpo.common.toolbox.Toolbox;

/**
 * ключ ГОСТ Ячейки хранения данных для 256-битного ГОСТ.
 *
 */
public class GostKey256 {

    public int[] blocks = new int[8];

    public GostKey256(int[] blocks) {
        this.blocks = blocks;
    }

    /**
     * ключ Д по умолчанию. у всех байты заполнены единицами.
     */
    public static final GostKey256 DEFAULT = new GostKey256(new int[]{16843009, 16843009, 16843009, 16843009, 16843009, 16843009, 16843009, 16843009});
    private final static byte[] DEFAULT_BYTES = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * преобразование ключа ГОСТ в шестнадцатеричную строку.
     *
     * @return строчное шестнадцатеричное представление ключа из восьми целых
     * чисел, из которых сделан ключ.
     */
    public String toHex() {
        String hex = "";
        for (int i : blocks) {
            hex += String.format("%08x", i);
        }

        return hex;
    }

    /**
     * метод для считывания ключа ГОСТ, расположенного в ячейке хранения даных.
     *
     * @param bytes байты ключа.
     * @return объект, хранящий ключ ГОСТ.
     */
    public static GostKey256 fromBytes(byte[] bytes) {
        int[] blocks = new int[8];
        int index = 0;
        for (int i = 0; i < 8; i++) {
            int block = 0;
            for (int j = 0; j < 4; j++) {
                block += (bytes[index] & 0xff) << (8 * j);
                index++;
            }
            blocks[i] = block;
        }
        return new GostKey256(blocks);
    }

    /**
     * генерация ключа из шестибайтного идентификатора устройства.
     *
     * @param id6 идентификатор устройства.
     * @return ключ для шифрования данных с помощью ГОСТ-шифрования.
     * @throws java.lang.Exception
     */
    public static GostKey256 fromId6(long id6) throws Exception {
        byte[] packet = Toolbox.packId6(id6);
        return fromId6(packet);
    }

    /**
     * генерация ключа из упакованного идентификатора устройства. Пока длина
     * данных меньше 32 байт, к ним добавляется CRC, спереди дописываются байты
     * ключа по умолчанию до кратности восьми, и результат шифруется ключом по
     * умолчанию.
     *
     * @param packet байты идентификатора.
     * @return ключ для шифрования данных с помощью ГОСТ-шифрования.
     * @throws java.lang.Exception
     */
    public static GostKey256 fromId6(byte[] packet) throws Exception {

        int keyPos = 0;
        while (packet.length < 32) {
            int crc = Crc16.calc(packet);
            packet = Toolbox.append(packet, Toolbox.reverse(Toolbox.packWord(crc)));
            int cnt = 8 - (packet.length % 8);
            packet = Toolbox.append(Toolbox.copy(DEFAULT_BYTES, keyPos, cnt), packet);
            keyPos += cnt;
            packet = GostProvider.encrypt256(packet, DEFAULT);
        }
        return GostKey256.fromBytes(packet);
    }

    /**
     * получение массива байт целых числе, из которых сформирован ключ.
     *
     * @return сборный массив байтов.
     */
    public byte[] fromGostKey() {
        byte[] packet = new byte[32];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 4; j++) {
                packet[i * 4 + j] = (byte) (((this.blocks[i] >> (8 * j)) & 0xff));
            }
        }
        return packet;
    }

    @Override
    public boolean equals(Object compared) {

        if (compared == this) {
            return true;
        }
        if (!(compared instanceof GostKey256)) {
            return false;
        } else {
            GostKey256 comparedGostKey = (GostKey256) compared;
            return Arrays.equals(this.blocks, comparedGostKey.blocks);
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.blocks);
    }
}
