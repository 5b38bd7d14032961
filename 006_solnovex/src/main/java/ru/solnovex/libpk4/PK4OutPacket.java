/*
 * Pairs the bytes to send with the descriptor they were built from; PK4Device sends getData and
 * reads the command marker from getDescriptor.
 */
package ru.solnovex.libpk4;

public class PK4OutPacket {
    private final byte[] data;
    private final PK4PacketDescriptor descriptor;

    public PK4OutPacket(PK4PacketDescriptor descriptor, byte[] data) {
        this.data = data;
        this.descriptor = descriptor;
    }

    public byte[] getData() {
        return data;
    }

    public PK4PacketDescriptor getDescriptor() {
        return descriptor;
    }        
}
