/*
 * Log request, code 0x804. With a date it sends status 1 and the timestamp in seconds; without one
 * it sends status 2 and no parameter.
 */
package ru.solnovex.libpk5.commands;

import java.sql.Timestamp;

public class PK5CommandGetLogOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandGetLogOutSubpacket(int marker, Timestamp date)
    {
        super(marker, 0x804, 1, date);
    }

    public PK5CommandGetLogOutSubpacket(int marker)
    {
        super(marker, 0x804, 2, null);
    }
}
