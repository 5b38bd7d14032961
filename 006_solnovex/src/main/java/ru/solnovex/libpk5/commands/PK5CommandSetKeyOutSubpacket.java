/*
 * Turns a key into one text command. Four 8-byte chunks each become "gkN-" plus hex, joined by
 * single spaces and followed by " ec". This is sent under code 0xE27, status 1, as a string-style
 * block.
 */
package ru.solnovex.libpk5.commands;

import ru.solnovex.libpk4.PK4Utils;

import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.Toolbox;

public class PK5CommandSetKeyOutSubpacket extends PK5CommandOutSubpacket
{
    public PK5CommandSetKeyOutSubpacket(int marker, byte[] key)
    {
        super(marker, 0xE27, 1, key);
    }
    
    @Override
    public byte[] compile()
    {
        ByteArray r = new ByteArray().packWord(10).packByte(1).packDWord(marker).packWord(code).packByte(status);
        if(param != null)
        {
            String cmds = "";
            // Reads key bytes 0 to 31; a shorter array makes `System.arraycopy` throw, and bytes
            // past 32 are ignored.
            for(int i = 0; i < 4; i++)
            {
                byte[] chunk = new byte[8];
                System.arraycopy((byte[]) param, i * 8, chunk, 0, 8);
                // запись ключа
                String cmd = "gk" + (i + 1) + "-" + PK4Utils.bytesToHex(chunk);
                // Spaces go only between commands, so the first command has no leading space.
                if(!cmds.isEmpty())
                    cmds += " ";
                cmds += cmd;
            }
            cmds += " ec";
            // The length counts the text, its terminator and four header bytes; 0x203 stands in
            // the type and subtype position.
            r.packWord(0x203).packWord(cmds.length() + 1 + 4).packZString(cmds);
            byte[] sz = Toolbox.packWord(r.length());
            r.getBytes()[0] = sz[0];
            r.getBytes()[1] = sz[1];
        }
        return r.getBytes();
    }
}
