/*
 * Holds the header values of one packet: sender and hw identifiers, flags, version, label,
 * protocol number and the 256-bit key. All fields are fixed at construction except the command
 * marker, which starts at 0 and is set afterwards. PK4Device stores that marker after a successful
 * send and matches later replies against it in isCommandSent.
 */
package ru.solnovex.libpk4;

import ru.solnovex.gost28147_89.GostKey256;

public class PK4PacketDescriptor {
    private final long sender;
    private final long hw;
    private final int flags;
    private final int version;
    private final long label;
    private final int protocol;
    private final GostKey256 key;
    private int commandMarker = 0;

    public PK4PacketDescriptor(long sender, long hw, int flags, int version, long label, int protocol, GostKey256 key) {
        this.sender = sender;
        this.hw = hw;
        this.flags = flags;
        this.version = version;
        this.label = label;
        this.protocol = protocol;
        this.key = key;
    }

    public long getSender() {
        return sender;
    }

    public long getHw() {
        return hw;
    }

    public int getFlags() {
        return flags;
    }

    public int getVersion() {
        return version;
    }

    public long getLabel() {
        return label;
    }

    public int getProtocol() {
        return protocol;
    }

    public GostKey256 getKey() {
        return key;
    }

    public int getCommandMarker() {
        return commandMarker;
    }

    public void setCommandMarker(int commandMarker) {
        this.commandMarker = commandMarker;
    }

    @Override
    public String toString() {
        // GostKey256 does not override toString, so this prints the key object's identity rather
        // than its bytes.
        return "PK4PacketDescriptor{" + "sender=" + sender + ", hw=" + hw + ", flags=" + flags + ", version=" + version + ", label=" + label + ", protocol=" + protocol + ", key=" + key + ", commandMarker=" + commandMarker + '}';
    }
    
    
}
