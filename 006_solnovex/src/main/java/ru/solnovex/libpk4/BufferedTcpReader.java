package ru.solnovex.libpk4;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BufferedTcpReader {

    private final int sizeLimit;
    private final byte data[];
    private final ByteBuffer buffer;

    public BufferedTcpReader(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        this.data = new byte[sizeLimit];
        buffer = ByteBuffer.wrap(data);
    }

    public int freeSpace() {
        return buffer.remaining();
    }

    public void append(byte data[]) {
        buffer.put(data);
    }
    
    public int indexOf(byte[] b) {
        return BinaryScan.indexOf(Arrays.copyOf(data, buffer.position()), b);
    }
    
    /**
     * Takes the packet that ends with the byte at index out of the buffer; the bytes after it stay.
     */
    public byte[] extract(int index) {
        byte r[] = new byte[index + 1];
        buffer.flip();        
        buffer.get(r);
        buffer.compact();
        return r;
    }
}
