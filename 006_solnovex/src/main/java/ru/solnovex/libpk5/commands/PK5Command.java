/*
 * Wraps one outgoing subpacket as a command. `compile` passes the stored subpacket and the target
 * device to `PK4Protocol.makeIpCommandOutPacket`, which builds the packet that is sent.
 */
package ru.solnovex.libpk5.commands;

import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4OutPacket;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libpk4.commands.PK4BaseCommand;
import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;

public class PK5Command extends PK4BaseCommand
{
    private IPK4OutSubpacket packet;

    public PK5Command(IPK4OutSubpacket packet, IPK4CommandCallback callback)
    {
        super(callback);
        this.packet = packet;
    }

    public PK5Command(IPK4OutSubpacket packet)
    {
        // This form registers no callback with the base command.
        super(null);
        this.packet = packet;
    }

    @Override
    public PK4OutPacket compile(PK4Device device) throws PK4Exception
    {
        // The subpacket's own `compile` decides the payload bytes.
        return PK4Protocol.makeIpCommandOutPacket(device, packet);
    }
}
