/*
 * Turns a line of panel command text into an outgoing packet: compile wraps the text with a marker
 * drawn from the device and lets PK4Protocol.makeIpCommandOutPacket frame and encrypt it.
 */
package ru.solnovex.libpk4.commands;

import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4OutPacket;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.packets.out.PK4IpCommandOutSubpacket;

/**
 * Текстовая команда ВП (например "ar r1"), отправляемая по IP.
 */
public class PK4TextCommand extends PK4BaseCommand {

    private final String text;

    public PK4TextCommand(String text, IPK4CommandCallback callback) {
        super(callback);
        this.text = text;
    }

    @Override
    public PK4OutPacket compile(PK4Device device) throws PK4Exception {
        // The packet takes the device's current label, protocol type and key, not those of a
        // received packet.
        return PK4Protocol.makeIpCommandOutPacket(device, new PK4IpCommandOutSubpacket(device.emitSubpacketMarker(), text));
    }

    @Override
    public String toString() {
        return "PK4TextCommand{" + text + '}';
    }
}
