/*
 * Disarm request: code 0x400, status 0, with the section as an Integer parameter.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandDisarmOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandDisarmOutSubpacket(int marker, int section)
    {
        super(marker, 0x400, 0, section);
    }
}
