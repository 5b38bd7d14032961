/*
 * Firmware request, code 0x513: `phaze` fills the status byte and `what` is the Integer parameter.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandFirmwareOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandFirmwareOutSubpacket(int marker, int phaze, int what)
    {
        super(marker, 0x513, phaze, what);
    }
}
