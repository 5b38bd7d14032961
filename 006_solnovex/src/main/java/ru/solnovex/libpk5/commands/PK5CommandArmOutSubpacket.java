/*
 * Arm request for a section: `safe` selects code 0x407, otherwise 0x401, and the status is 0.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandArmOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandArmOutSubpacket(int marker, int section, boolean safe)
    {
        super(marker, safe ? 0x407 : 0x401, 0, section);
    }
}
