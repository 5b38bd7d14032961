package ru.solnovex.libpk4;

public class Crc16 {

    /**
     * функция для расчета контрольной суммы массива байтов. CRC16 может не
     * только использоваться для контроля целостности данных, но и становиться
     * основой для генерации ключей ГОСТ для шифрования данных.
     *
     * @param bytes данные.
     * @return контрольная сумма.
     */
    public static int calc(byte[] bytes) {
        int t;
        int crc = 0xFFFF;
        int count;
        for (count = 0; count < bytes.length; ++count) {
            t = (int) (bytes[count]) & 0xFF;
            crc = (crc ^ t) & 0xFFFF;
            for (int i = 0; i < 8; i++) {
                int a = crc & 0x0001;
                if (a > 0) {
                    int b = (crc >>> 1) & 0xFFFF;
                    crc = (b ^ 0xA001) & 0xFFFF;
                } else {
                    crc = (crc >>> 1) & 0xFFFF;
                }
            }
        }
        return crc;
    }
}
