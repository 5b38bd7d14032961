/*
 * Raw text command: code 0xe27, status 1, with `cmd` packed as a string parameter.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandRawOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandRawOutSubpacket(int marker, String cmd)
    {
        super(marker, 0xe27, 1, cmd);
    }
}
