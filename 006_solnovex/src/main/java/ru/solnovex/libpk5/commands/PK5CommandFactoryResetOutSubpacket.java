/*
 * Factory reset: code 0x508, status 0, no parameter, so only the ten-byte header is sent.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandFactoryResetOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandFactoryResetOutSubpacket(int marker)
    {
        super(marker, 0x508, 0, null);
    }
}
