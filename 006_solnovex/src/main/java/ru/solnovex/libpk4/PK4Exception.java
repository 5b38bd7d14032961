/*
 * Exception for PK4 controller errors that can carry the raw packet being handled; only the
 * (String, PK4RawPacket) constructor sets that packet, and the other constructors leave it null.
 */
package ru.solnovex.libpk4;

import ru.solnovex.libpk4.packets.PK4RawPacket;

/**
 * класс исключения для всего, что связано с контроллером ПК4.
 *
 */
public class PK4Exception extends Exception {
    private final PK4RawPacket rawPacket;
    
    public PK4Exception(String string) {
        super(string);
        rawPacket = null;
    }
    public PK4Exception(String string, PK4RawPacket rawPacket) {
        super(string);
        this.rawPacket = rawPacket;
    }

    public PK4Exception(Exception ex) {
        super(ex);
        rawPacket = null;
    }
    public PK4Exception(String string, Exception e) {
        super(string, e);
        rawPacket = null;
    }

    /**
     * Null unless the exception was built with the packet constructor.
     */
    public PK4RawPacket getRawPacket() {
        return rawPacket;
    }
}
