/*
 * Reboot request: code 0x501, status 0, with no parameter.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandRebootOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandRebootOutSubpacket(int marker)
    {
        super(marker, 0x501, 0, null);
    }
}
