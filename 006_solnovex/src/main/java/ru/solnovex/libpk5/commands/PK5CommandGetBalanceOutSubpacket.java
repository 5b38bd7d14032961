/*
 * Balance request: code 0xf33, status 0, with no parameter, so it is header only.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandGetBalanceOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandGetBalanceOutSubpacket(int marker)
    {
        super(marker, 0xf33, 0, null);
    }
}
