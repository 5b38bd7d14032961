/*
 * Serialises a command subpacket as a fixed header (length word, byte 1, marker dword, code word,
 * status byte), optionally followed by one typed parameter block. Subclasses mostly choose only
 * the code, status and parameter; the device-id and key variants override `compile` to build a
 * text parameter themselves.
 */
package ru.solnovex.libpk5.commands;

import java.sql.Timestamp;

import ru.solnovex.libpk4.packets.out.IPK4OutSubpacket;

import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Toolbox;

public class PK5CommandOutSubpacket implements IPK4OutSubpacket
{
    protected final int marker;
    protected final int code;
    protected final int status;
    protected final Object param;

    public PK5CommandOutSubpacket(int marker, int code, int status, Object param)
    {
        this.marker = marker;
        this.code = code;
        this.status = status;
        this.param = param;
    }

    public int getMarker()
    {
        return marker;
    }

    @Override
    public byte[] compile()
    {
        // The header is 2+1+4+2+1 = 10 bytes, so the initial length 10 is already correct when no
        // parameter follows.
        ByteArray r = new ByteArray().packWord(10).packByte(1).packDWord(marker).packWord(code).packByte(status);
        // A parameter of any other type adds no block, and the rewritten length stays 10.
        if(param != null)
        {
            // A block is a type byte, a subtype byte, a length word counting those four bytes plus
            // the value, then the value. For example, "ab" gives 2+1+4 = 7, an Integer gives 5,
            // and a Timestamp gives 8, holding epoch seconds.
            if(param instanceof String)
                r.packByte(2).packByte(3).packWord(((String) param).length() + 1 + 4).packZString((String) param);
            else if(param instanceof Integer)
                r.packByte(1).packByte(2).packWord(5).packByte((Integer) param);
            else if(param instanceof Timestamp)
                r.packByte(4).packByte(1).packWord(8).packDWord(((Timestamp) param).getTime() / 1000);
            // overwrite the leading length word with the full size
            byte[] sz = Toolbox.packWord(r.length());
            r.getBytes()[0] = sz[0];
            r.getBytes()[1] = sz[1];
        }
        return r.getBytes();
    }
}
