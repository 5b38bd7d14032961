/*
 * Extends IConnector and AutoCloseable for a TCP link. It exposes the socket, address, port and
 * protocol, and primitive reads and writes for bytes, 16- and 32-bit words, doubles, strings and
 * raw buffers. getReader and getWriter expose the underlying DataInputStream and DataOutputStream,
 * so callers can mix those streams with the typed methods. Most operations declare IOException for
 * link failures.
 */
package smpo.common.interfaces;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import smpo.common.enums.Protocol;

public interface ITCPConnector extends AutoCloseable, IConnector
{

    int available() throws IOException;

    /**
     * Redeclared without a throws clause, which narrows AutoCloseable.close. try-with-resources
     * blocks on an ITCPConnector therefore need not catch Exception.
     */
    @Override
    void close();

    void flush() throws IOException;

    @Override
    InetAddress getAddress();

    @Override
    int getPort();

    @Override
    Protocol getProtocol();

    @Override
    Object getResource();

    Socket getSocket();

    boolean isConnected();

    int readByte() throws IOException;

    String readClientString() throws IOException;

    long readDWord() throws IOException;

    byte[] readData(int size) throws IOException;

    /**
     * Takes the same size argument as readData; both return byte arrays, and the interface keeps
     * them as separate operations.
     */
    byte[] readDataRaw(int size) throws IOException;

    double readDouble() throws IOException;

    /**
     * Four readString overloads exist: up to a String delimiter, up to a char delimiter, a fixed
     * size, and one with no argument and no declared IOException.
     */
    String readString(String delimeter) throws IOException;

    String readString(char delimeter) throws IOException;

    String readString(int size) throws IOException;

    String readString();
    
    int readWord() throws IOException;

    void reset() throws IOException;

    void setKeepAlive(boolean responseKeepAlive) throws SocketException;

    @Override
    void setResource(Object resource);

    @Override
    void setSoTimeout(int timeout) throws SocketException;

    void writeByte(int value) throws IOException;

    void writeClientString(String value) throws IOException;

    void writeDWord(long value) throws IOException;

    void writeData(byte[] buf) throws IOException;

    /**
     * Writes the buffer starting at the given offset; the plain overload takes only the buffer.
     */
    void writeData(byte[] buf, int offset) throws IOException;

    void writeDouble(double value) throws IOException;

    void writeString(String string) throws IOException;

    void writeUTF(String string) throws IOException;

    void writeWord(int value) throws IOException;

    DataInputStream getReader();

    DataOutputStream getWriter();
}
