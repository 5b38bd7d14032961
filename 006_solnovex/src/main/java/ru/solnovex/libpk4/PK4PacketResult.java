/*
 * Pairs a device with a success flag for one processed packet; the no-argument form means failure
 * with no device.
 */
package ru.solnovex.libpk4;

public class PK4PacketResult {
    private final PK4Device device;    
    private final boolean ok;

    public PK4PacketResult(PK4Device device, boolean ok) {
        this.device = device;
        this.ok = ok;
    }
    
    /**
     * For results made here, getDevice returns null.
     */
    public PK4PacketResult() {
        this.device = null;
        this.ok = false;
    }

    public PK4Device getDevice() {
        return device;
    }

    public boolean isOk() {
        return ok;
    }

    @Override
    public String toString() {
        return "PK4PacketResult{" + "device=" + device + ", ok=" + ok + '}';
    }       
}
