/*
 * Condition request: code 0xE22, status 0, with no parameter, so it is header only.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandGetConditionOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandGetConditionOutSubpacket(int marker)
    {
        super(marker, 0xE22, 0, null);
    }
}
