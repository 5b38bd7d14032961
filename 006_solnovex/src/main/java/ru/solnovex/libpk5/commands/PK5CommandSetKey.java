/*
 * Wraps a subpacket, typically a key subpacket, as a command. The packet is built through
 * `PK4Protocol.makeIpCommandOutPacket` for the given device.
 */
package ru.solnovex.libpk5.commands;

import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4OutPacket;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libpk4.commands.PK4BaseCommand;
import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;

public class PK5CommandSetKey extends PK4BaseCommand
{
    private IPK4OutSubpacket packet;

    public PK5CommandSetKey(IPK4OutSubpacket packet, IPK4CommandCallback callback)
    {
        super(callback);
        this.packet = packet;
    }

    public PK5CommandSetKey(IPK4OutSubpacket packet)
    {
        // In this form no completion callback is passed to the base command.
        super(null);
        this.packet = packet;
    }

    @Override
    public PK4OutPacket compile(PK4Device device) throws PK4Exception
    {
        // The wrapped subpacket's `compile` supplies the bytes.
        return PK4Protocol.makeIpCommandOutPacket(device, packet);
    }
}
