/*
 * Frames one message as a one-byte ID, a two-byte length and the payload, and does all its I/O
 * through the connector. A length of 0xFFFF is a marker meaning that a four-byte length follows,
 * which lets payloads of 65535 bytes or more be sent and read. read fills the ID, length and data
 * fields from the connector, the write overloads send frames directly, and closing the packet
 * closes the connector.
 */
package smpo.common.network;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import smpo.common.interfaces.ITCPConnector;

public class TCPPacket implements AutoCloseable {

    ITCPConnector cn;

    int packetID=0;

    int packetLength=0;

    byte[] packetData = new byte[0];

    public TCPPacket (ITCPConnector c)
    {
        cn=c;
    }

    /**
     * For a header of ID, FFFF, then a DWord of 70000, packetLength becomes 70000 and 70000 bytes
     * are read. A DWord above Integer.MAX_VALUE is rejected before the int cast. A length of 0
     * leaves packetData null rather than empty.
     */
    public void read() throws IOException
    {
        packetID = cn.readByte();
        if(packetID==1);
        packetLength=cn.readWord();

        if (packetLength > 0)
        {
            // Длина не помещается в слово: далее следует DWord с настоящей длиной
            if(packetLength == 0xFFFF)
            {
                long fullLength = cn.readDWord();
                if(fullLength < 0 || fullLength > Integer.MAX_VALUE)
                {
                    throw new IOException("Invalid packet length " + fullLength);
                }
                packetLength = (int) fullLength;
            }
            packetData=cn.readData(packetLength);
        }
        else
        {
            packetData = null;
        }
    }

    public byte[] getData()
    {
        return packetData;
    }

    public int getID()
    {
        return packetID;
    }

    public int getLen()
    {
        return packetLength;
    }

    public void setData(byte[] b)
    {
        packetData = b;
    }

    public void setID(int id)
    {
        packetID = id;
    }

    public void setLen(int len)
    {
        packetLength = len;
    }

    public String getDataString()
    {
        if(this.packetData==null)
        {
            return "";
        }
        try
        {
            return new String(this.packetData,"windows-1251");
        }
        catch (UnsupportedEncodingException ex)
        {
            return "";
        }
    }

    public byte[] getData(int offset)
    {
        // Copies from offset to the end, so for 10 bytes and offset 4 it returns 6 bytes. With
        // null data, or an offset at or past the end, it returns an empty array.
        if (this.packetData != null && offset < this.packetData.length)
        {
            byte[] tmp = new byte[this.packetData.length - offset];
            System.arraycopy(this.packetData, offset, tmp, 0, this.packetData.length - offset);
            return tmp;
        }
        return new byte[0];
    }

    public String getDataString(int offset)
    {
        if (this.packetData != null && offset < this.packetData.length)
        {

            try
            {
                return new String(this.getData(offset), "windows-1251");
            }
            catch (UnsupportedEncodingException ex)
            {
                return "";
            }
        }
        return "";
    }

    public ITCPConnector getConnector()
    {
        return cn;
    }

    public void write(int id) throws IOException
    {
        cn.writeByte(id);
        cn.writeWord(0);
    }

    /**
     * Sends value in the two-byte slot that other frames use for the length, with nothing after
     * it.
     */
    public void write(int id, int value) throws IOException
    {
        cn.writeByte(id);
        cn.writeWord(value);
    }

    public void write(int id, int len, byte[] buf) throws IOException
    {
        cn.writeByte(id);
        // 0xFFFF itself is reserved as the marker, so a length of exactly 65535 also goes through
        // the DWord form.
        if (len >= 0xffff)
        {
            cn.writeWord(0xffff);
            cn.writeDWord(len);
        }
        else
        {
            cn.writeWord(len);
        }
        if (len > 0)
        {
            // Only the first len bytes of buf are sent, so buf must hold at least len bytes.
            cn.writeData(buf, len);
        }
    }

    public void write(int id, String str) throws IOException
    {
        cn.writeByte(id);
        // len counts chars; writeString sends one windows-1251 byte per char, so len equals the
        // payload byte count.
        int len = str.length();
        if (len >= 0xffff)
        {
            cn.writeWord(0xffff);
            cn.writeDWord(len);
        }
        else
        {
            cn.writeWord(len);
        }
        cn.writeString(str);
    }    

    public void write(int id, byte[] b) throws IOException
    {
        cn.writeByte(id);
        int len = b.length;
        if (len >= 0xffff)
        {
            cn.writeWord(0xffff);
            cn.writeDWord(len);
        }
        else
        {
            cn.writeWord(len);
        }
        cn.writeData(b);
    }
    
    @Override
    public void close() throws Exception
    {
        cn.close();
    }
}
