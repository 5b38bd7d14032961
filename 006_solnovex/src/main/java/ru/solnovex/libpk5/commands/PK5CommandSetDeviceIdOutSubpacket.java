/*
 * Sends the device id as the text "gi-" plus twelve upper-case hex digits. The text goes in a
 * string-style parameter block under code 0xE27, status 0, and the header length word is then
 * rewritten to the full size.
 */
package ru.solnovex.libpk5.commands;

import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Toolbox;

public class PK5CommandSetDeviceIdOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandSetDeviceIdOutSubpacket(int marker, long deviceId)
    {
        super(marker, 0xE27, 0, deviceId);
    }
    @Override
    public byte[] compile()
    {
        ByteArray r = new ByteArray().packWord(10).packByte(1).packDWord(marker).packWord(code).packByte(status);
        if(param != null)
        {
            // For example, deviceId 255 gives "gi-0000000000FF", which is 15 characters.
            String cmds = "gi-" + String.format("%012X", param);
            // The word 0x203 takes the place of the type and subtype bytes. The length for the
            // example above is 15+1+4 = 20.
            r.packWord(0x203).packWord(cmds.length() + 1 + 4).packZString(cmds);
            byte[] sz = Toolbox.packWord(r.length());
            r.getBytes()[0] = sz[0];
            r.getBytes()[1] = sz[1];
        }
        return r.getBytes();
    }
}
