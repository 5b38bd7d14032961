/*
 * Wraps one TCP or TLS socket in a buffered DataInputStream and a DataOutputStream, and offers
 * typed reads and writes over them: bytes, words, double words, doubles, strings and
 * length-prefixed data. Every connecting constructor ends in construct. It records the socket, its
 * local port and its remote address, builds both streams and marks the input so that reset can
 * rewind. The no-argument constructor skips construct, leaving the socket, the streams and the
 * protocol unset. TLS client sockets take their SSLContext from a process-wide slot in
 * GuardFactoryAbstract, which is filled from a JKS keystore on first use. Multi-byte numbers are
 * packed and unpacked by Toolbox, and text is sent as windows-1251 unless writeUTF is used.
 */
package smpo.common.network;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.ITCPConnector;
import smpo.common.prototypes.GuardFactoryAbstract;
import smpo.common.toolbox.Toolbox;

public class TCPConnector implements ITCPConnector {

    private Socket sessionSocket;

    private DataInputStream reader;

    private DataOutputStream writer;

    private Protocol protocol;

    private int port;

    private java.net.InetAddress address;

    private Object resource;

    public TCPConnector()
    {
    }

    public TCPConnector(Socket s) throws IOException
    {
        construct(s);
    }

    /**
     * Plain TCP client. The timeout, in milliseconds, bounds both the connect and every later
     * blocking read, so a read that waits longer than that throws SocketTimeoutException.
     */
    public TCPConnector(String addr, int port, int timeout) throws IOException
    {
        Socket s = new Socket();
        s.connect(new java.net.InetSocketAddress(addr, port),timeout);
        s.setSoTimeout(timeout);
        construct(s);
    }

    /**
     * Loads the JKS keystore at keyfile and uses that one store both for the local key and as the
     * trust store, so a peer is accepted only if its certificate chains to an entry in that file.
     * The password unlocks both the store and its keys. Passing null as the SecureRandom lets the
     * TLS context use its default.
     */
    private static SSLContext initSSL(String keyfile, String password) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, IOException, CertificateException {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyfile)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext sc = SSLContext.getInstance("TLS");
        TrustManager[] trustManagers = tmf.getTrustManagers();
        sc.init(kmf.getKeyManagers(), trustManagers, null);
        return sc;
    }    
    
    /**
     * TLS client. The first call that finds no shared context builds one from keyfile and password
     * and stores it, and later calls reuse it and ignore their own keyfile and password. The
     * timeout here bounds only the connect; the read timeout stays at the socket default until
     * setSoTimeout is called.
     */
    public TCPConnector(String addr, int port, String keyfile, String password, int timeout) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException  
    {
        SSLContext c = GuardFactoryAbstract.getSslContext();
        if (c == null)
        {
            c = initSSL(keyfile, password);
            GuardFactoryAbstract.setSslContext(c);
        }
        SSLSocketFactory ssf = c.getSocketFactory();
        SSLSocket s = (SSLSocket) ssf.createSocket();
        s.connect(new java.net.InetSocketAddress(addr, port),timeout);
        construct(s);
    }    

    /**
     * Uses 120000 ms, two minutes, for both the connect and the read timeout.
     */
    public TCPConnector(String addr, int port) throws IOException
    {
        this(addr,port,120000);
    }

    /**
     * Builds a new SSLContext from the keystore on each call instead of using the shared one, so
     * the server key always comes from the keyfile given here.
     */
    public static SSLServerSocket createSSLServerSocket(int port, String keyfile, String password) throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException 
    {
        SSLServerSocketFactory ssf = initSSL(keyfile, password).getServerSocketFactory();        
        return (SSLServerSocket) ssf.createServerSocket(port);
    }    
    
    /**
     * port holds the local port while address holds the remote peer, so getPort and getAddress
     * describe different ends of the connection. reset can only return to the mark set here while
     * fewer than 8192 bytes have been read since it; after that BufferedInputStream drops the mark
     * and reset throws IOException.
     */
    private void construct(Socket s) throws SocketException, IOException
    {
        this.sessionSocket = s;
        this.port = s.getLocalPort();
        this.address = s.getInetAddress();        
        this.reader  = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        this.writer  = new DataOutputStream(s.getOutputStream());
        this.protocol = Protocol.TCP;
        this.resource = null;        
        // Запоминаем позицию, чтобы reset() мог вернуться к ней
        reader.mark(8192);
    }

    @Override
    public int readByte() throws IOException
    {
        // Returns the next byte as a value from 0 to 255 and throws EOFException at end of stream.
        return reader.readUnsignedByte();
    }

    @Override
    public int readWord() throws IOException
    {
        byte[] tmp= new byte[2];
        reader.readFully(tmp,0,2);
        // readFully blocks until both bytes arrive or throws EOFException; the byte order is
        // whatever Toolbox.unpackWord applies.
        return Toolbox.unpackWord(tmp);
    }

    @Override
    public double readDouble() throws IOException
    {
        byte[] tmp= new byte[8];
        reader.readFully(tmp,0,8);
        return Toolbox.unpackDouble(tmp);
    }

    @Override
    public byte[] readData(int size) throws IOException
    {
        if(size < 0)
        {
            throw new IOException("Invalid data size " + size);
        }
        // Starts with at most 8192 bytes, so a large declared size is not allocated in full before
        // any data arrives; a size of 0 skips the loop and returns an empty array.
        byte[] data = new byte[Math.min(size, 8192)];

        int len;
        int offset = 0;

        // Узнаем, сколько реально байт нам передали
        while(offset < size)
        {
            if(offset == data.length)
            {
                // Doubles the buffer when it is full, capped at size; the long arithmetic keeps
                // the doubling from overflowing int. For a size of 20000 the buffer grows 8192,
                // 16384, 20000.
                data = Arrays.copyOf(data, (int) Math.min((long) size, (long) data.length * 2));
            }
            len = reader.read(data, offset, data.length - offset);
            // read returns -1 at end of stream, so a peer that closes early causes an EOFException
            // rather than a short array.
            if(len <= 0)
            {
                throw new EOFException("Expect " + size +", Received " + len);
            }
            offset += len;
        }

        return data;
    }

    @Override
    public byte[] readDataRaw(int size) throws IOException
    {
        if(size < 0)
        {
            throw new IOException("Invalid data size " + size);
        }
        byte[] data = new byte[Math.min(size, 8192)];

        int len;
        int offset = 0;

        // Узнаем, сколько реально байт нам передали
        while(offset < size)
        {
            if(offset == data.length)
            {
                data = Arrays.copyOf(data, (int) Math.min((long) size, (long) data.length * 2));
            }
            len = reader.read(data, offset, data.length - offset);

            // Unlike readData, end of stream before size bytes returns the bytes received so far,
            // trimmed to their count, instead of throwing.
            if(len <= 0)
            {
                // Обрезаем массив
                return Toolbox.copy(data, 0, offset);
            }

            offset += len;
        }

        return data;
    }

    @Override
    public long readDWord() throws IOException
    {
        byte[] tmp = new byte[4];
        reader.readFully(tmp,0,4);
        return Toolbox.unpackDWord(tmp);
    }

    @Override
    public String readString(String until) throws IOException
    {
        // Each byte becomes one char of the same value (0 to 255). The loop stops once the text
        // read so far contains until, and until is kept in the result: with CR LF as until and the
        // input OK CR LF X, it returns OK CR LF and leaves X unread. End of stream throws
        // EOFException.
        String str = "";
        do
        {
            str+=(char)reader.readUnsignedByte();
        } while(!str.contains(until));

        return str;
    }

    @Override
    public String readString(char until) throws IOException
    {
        // Works like the string-terminated variant with a single terminator char, which is kept at
        // the end of the result.
        String str = "";
        do
        {
            str+=(char)reader.readUnsignedByte();
        } while(str.indexOf(until)==-1);
        return str;
    }

    @Override
    public String readString(int len) throws IOException
    {
        String str = "";
        int value;

        // Consumes exactly len bytes but drops zero bytes, so the fixed field A B 0 0 gives "AB";
        // a len of 0 or less reads nothing.
        for(int i=0;i<len;i++)
        {
            value = reader.readUnsignedByte();
            if(value != 0)
            {
                str += (char)value;
            }
        }

        return str;
    }

    @Override
    public String readString() 
    {
        String str = "";
        int value;
        
        // Читаем до конца потока, пропуская нулевые байты
        try
        {
            // Loops until readUnsignedByte throws, which happens at end of stream, on a read
            // timeout or on any other failure. Each case returns what was collected, so the caller
            // cannot tell them apart.
            while(true)
            {
                value = reader.readUnsignedByte();
                if(value != 0)
                {
                    str += (char)value;
                }
            }
        }
        catch(Exception ex)
        {
        }

        return str;
    }    

    @Override
    public void writeByte(int b) throws IOException
    {
        writer.writeByte(b);
    }

    @Override
    public void writeDouble(double b) throws IOException
    {
        // Toolbox.packDouble must return at least 8 bytes, and only the first 8 are sent.
        writer.write(Toolbox.packDouble(b),0,8);
    }

    @Override
    public void writeWord(int b) throws IOException
    {
        writer.write(Toolbox.packWord(b),0,2);
    }

    @Override
    public void writeDWord(long b) throws IOException
    {
        writer.write(Toolbox.packDWord(b),0,4);
    }

    @Override
    public void writeString(String s) throws IOException
    {
        // A character that windows-1251 cannot encode is written as the charset's replacement
        // byte.
        writer.write(s.getBytes("windows-1251"));
    }

    @Override
    public void writeUTF(String s) throws IOException
    {
        writer.write(s.getBytes("UTF-8"));
    }

    @Override
    public void writeData(byte[] b) throws IOException
    {
        writer.write(b);
    }

    @Override
    public void writeData(byte[] b, int len) throws IOException
    {
        writer.write(b,0,len);
    }

    @Override
    public void flush() throws IOException
    {
        writer.flush();
    }

    @Override
    public void reset() throws IOException
    {
        // Only construct sets protocol, so on an instance made with the no-argument constructor
        // both reset and close do nothing.
        if(this.protocol==Protocol.TCP)
        {
            reader.reset();
        }
    }

    @Override
    public void close()
    {
        if(this.protocol==Protocol.TCP)
        {
            try
            {
                // Any IOException during teardown is swallowed, so close never reports failure;
                // the socket is shut down only if closing the streams has not already closed it.
                reader.close();
                writer.flush();
                writer.close();
                if(!sessionSocket.isClosed())
                {
                    sessionSocket.shutdownInput();
                    sessionSocket.shutdownOutput();
                    sessionSocket.close();
                }
            }  catch(IOException e){}
        }
    }

    @Override
    public String readClientString() throws IOException
    {
        // Reads a word length prefix and then exactly that many bytes, decoded as windows-1251; a
        // prefix of 0 gives an empty string.
        int len = this.readWord();
        return new String(this.readData(len),"windows-1251");
    }

    @Override
    public void writeClientString(String str) throws IOException
    {
        if(str==null)
        {
            str="";
        }
        // The prefix is the char count, which equals the byte count because writeString sends one
        // windows-1251 byte per char; null is sent as an empty string with prefix 0.
        this.writeWord(str.length());
        this.writeString(str);
    }

    @Override
    public void setSoTimeout(int t) throws SocketException
    {
        this.sessionSocket.setSoTimeout(t);
    }

    @Override
    public int available() throws IOException
    {
        return this.reader.available();
    }

    @Override
    public boolean isConnected()
    {
        // True only while the socket has connected, is not closed, and neither direction has been
        // shut down, so it becomes false after close.
        return sessionSocket.isConnected() &&
                    !sessionSocket.isClosed() &&
                    !sessionSocket.isInputShutdown() &&
                    !sessionSocket.isOutputShutdown();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException
    {
        sessionSocket.setKeepAlive(on);
    }

    @Override
    public Socket getSocket()
    {
        return this.sessionSocket;
    }

    @Override
    public Protocol getProtocol()
    {
        // Returns the TCP constant directly rather than the protocol field, so the answer is TCP
        // even when construct never ran.
        return Protocol.TCP;
    }

    @Override
    public InetAddress getAddress()
    {
        return this.address;
    }

    @Override
    public int getPort()
    {
        return this.port;
    }

    @Override
    public Object getResource() {
        return this.resource;
    }

    @Override
    public void setResource(Object resource) {
        this.resource = resource;
    }

    @Override
    public DataInputStream getReader()
    {
        // Reads made through the returned stream share its buffer and mark with this connector's
        // own reads.
        return reader;
    }

    @Override
    public DataOutputStream getWriter()
    {
        return writer;
    }
}
