/*
 * Remote control of output `index`, code 0x50b: `on` gives status 1, otherwise status 2.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandRemoteControlOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandRemoteControlOutSubpacket(int marker, int index, boolean on)
    {
        super(marker, 0x50b, on ? 1 : 2, index);
    }
}
