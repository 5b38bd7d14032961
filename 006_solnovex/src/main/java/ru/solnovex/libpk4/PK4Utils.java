package ru.solnovex.libpk4;

import java.util.Date;

public class PK4Utils {

    /**
     * Байты в шестнадцатеричную строку заглавными буквами, без разделителей; null даёт пустую
     * строку.
     */
    public static String bytesToHex(byte[] bytes) {
        if (null == bytes) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Число целых секунд между двумя моментами, в любом порядке аргументов.
     */
    public static long secondsBetween(Date a, Date b) {
        return Math.abs(a.getTime() - b.getTime()) / 1000;
    }
}
