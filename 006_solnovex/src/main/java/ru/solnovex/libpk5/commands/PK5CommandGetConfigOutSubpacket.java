/*
 * Config request, code 0xE20. Any positive `refresh` gives status 1; zero or a negative value
 * gives 0.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandGetConfigOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandGetConfigOutSubpacket(int marker, int refresh)
    {
        super(marker, 0xE20, refresh > 0 ? 1 : 0, null);
    }
}
