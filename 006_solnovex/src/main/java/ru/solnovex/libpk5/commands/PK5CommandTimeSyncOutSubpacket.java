/*
 * Time-sync request, code 0xe29, status 0. The parameter is `AtomTime`'s local time for `tz`,
 * taken at construction rather than at compile.
 */
package ru.solnovex.libpk5.commands;

import java.util.TimeZone;

import smpo.common.toolbox.AtomTime;

public class PK5CommandTimeSyncOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandTimeSyncOutSubpacket(int marker, TimeZone tz)
    {
        super(marker, 0xe29, 0, AtomTime.toLocal(tz, AtomTime.localTime()));
    }
}
