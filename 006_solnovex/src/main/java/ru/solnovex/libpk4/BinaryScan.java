package ru.solnovex.libpk4;

import smpo.server.toolbox.Http;

public class BinaryScan {

    /**
     * Позиция первого вхождения needle в hay, или -1.
     */
    public static int indexOf(byte[] hay, byte[] needle) {
        return Http.indexOf(hay, needle);
    }
}
