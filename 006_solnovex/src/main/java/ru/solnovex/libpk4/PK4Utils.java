package ru.solnovex.libpk4;

import java.util.Date;

import smpo.common.toolbox.Toolbox;

public class PK4Utils {

    /**
     * Байты в шестнадцатеричную строку заглавными буквами, без разделителей; null даёт пустую
     * строку.
     */
    public static String bytesToHex(byte[] bytes) {
        return Toolbox.toHex(bytes);
    }

    /**
     * Число целых секунд между двумя моментами, в любом порядке аргументов.
     */
    public static long secondsBetween(Date a, Date b) {
        return Math.abs(a.getTime() - b.getTime()) / 1000;
    }
}
