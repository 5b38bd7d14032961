/*
 * Events request with code 0xE30 and no parameter. The one-argument constructor sends status 1.
 */
package ru.solnovex.libpk5.commands;

public class PK5CommandGetEventsOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandGetEventsOutSubpacket(int marker)
    {
        super(marker, 0xE30, 1, null);
    }

    /**
     * This overload sends status 2 instead.
     */
    public PK5CommandGetEventsOutSubpacket(int marker, int stop)
    {
        super(marker, 0xE30, 2, null);
    }
}
