/*
 * Keeps one outgoing TCP socket to the configured address and exchanges newline-terminated text
 * over it. connect opens the socket with a read timeout and wraps its streams, and it must run
 * first: before it, send returns false. isConnected reports a disconnect flag, which a successful
 * connect clears and which any failed send or read, or disconnect, sets. read stamps the inherited
 * last packet time for each non-empty line, and that time feeds the channel state checks.
 */
package dorneza.channel.connection.tcp;

import dorneza.channel.connection.ConnectionPrototype;
import dorneza.channel.connection.exception.ConnectException;
import dorneza.configuration.INetworkAddressConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import smpo.common.toolbox.Log;

public abstract class SocketConnection extends ConnectionPrototype {

    private Socket socket;
    
    private OutputStream outputStream;    
    private PrintWriter printWriter;
    
    private InputStream inputStream;    
    private BufferedReader bufferedReader;
    
    private boolean disconnectFlag = false;
    
    public SocketConnection(INetworkAddressConfig networkAddressConfig) {
        super(networkAddressConfig);
    }
    
    @Override
    public boolean connect() throws ConnectException {
        String serverAddress = networkAddressConfig.getServerAddress();
        String portText = networkAddressConfig.getPort();
        try {
            // A null or non-numeric port text throws NumberFormatException, and that error and any
            // socket failure come back wrapped in ConnectException. With the 60 s read timeout set
            // below, a blocking read fails with SocketTimeoutException instead of waiting
            // indefinitely.
            int port = Integer.parseInt(portText);
            socket = new Socket(serverAddress, port);
            //timeout
            socket.setSoTimeout(getTimeout());
            
            outputStream = socket.getOutputStream();            
            printWriter = new PrintWriter(outputStream);

            inputStream = socket.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            
            // Clearing the flag here lets a connection that failed earlier report connected again
            // after it reconnects.
            resetDisconnectFlag();
            return true;
        } catch (NumberFormatException | NullPointerException | IOException ex) {
            throw new ConnectException(ex);
        }
    }

    @Override
    public boolean isConnected() {
        // True only after a successful connect with no failure or disconnect since then.
        return ((socket != null) && !disconnectFlag);
    }

    @Override
    public boolean send(byte[] data) throws Exception {
        if (printWriter == null) {
            return false;
        }

        try {
            // The bytes are decoded with the platform default charset and sent as one line.
            String sendingText = new String(data);            
            printWriter.println(sendingText);
            printWriter.flush();
            // PrintWriter hides write errors, so checkError is the only sign of a failure. Turning
            // it into an exception sends it to the catch, which sets the disconnect flag and
            // rethrows the error wrapped.
            if (printWriter.checkError()) {
                throw new IOException("socket write failed");
            }
            return true;
        } catch (Exception ex) {
            setDisconnectFlag();
            throw new Exception(ex);
        }
    }
    
    @Override
    public boolean send(char[] data) throws Exception {
        // Same flow as the byte variant, minus the charset decoding.
        if (printWriter == null) {
            return false;
        }

        try {
            String sendingText = new String(data);            
            printWriter.println(sendingText);
            printWriter.flush();
            if (printWriter.checkError()) {
                throw new IOException("socket write failed");
            }
            return true;
        } catch (Exception ex) {
            setDisconnectFlag();
            throw new Exception(ex);
        }
    }
    
    private void setDisconnectFlag(){
        Log.log("GSMModemDriver", "SocketConnection").info("set disconnect flag for port: " + socket.getPort());
        disconnectFlag = true;
    }
    
    private void resetDisconnectFlag(){
        Log.log("GSMModemDriver", "SocketConnection").info("reset disconnect flag for port: " + socket.getPort());
        disconnectFlag = false;
    }
    
    private boolean validReadString(String readString){
        // Null and empty lines are dropped, so blank lines do not refresh the last packet time.
        return ((readString != null) && (! readString.isEmpty()));
    }

    @Override
    public String[] read() throws Exception {
        try {
            // ready() covers both the socket and the lines the reader has already buffered, and
            // keeps an idle poll from blocking; readLine can still wait up to the timeout for the
            // rest of a partial line. Every line that has arrived is returned.
            List<String> readLines = new ArrayList<>();
            while (bufferedReader.ready()) {
                String readLine = bufferedReader.readLine();
                if(validReadString(readLine)){
                    // ChannelStateController measures this stamp against its 30 s and 60 s
                    // thresholds.
                    setLastPacketTime(Calendar.getInstance().getTime().getTime());
                    readLines.add(readLine);
                }
            }
            return readLines.toArray(new String[0]);
        } catch (IOException | NullPointerException ex) {
            setDisconnectFlag();
            throw new Exception(ex);
        }
    }

    @Override
    public boolean disconnect() throws ConnectException {
        // There is nothing to close when no connect ever created a socket.
        if (socket == null) {
            return true;
        }
        try {
            // The first close that fails skips the remaining closes and the flag, and is rethrown
            // as ConnectException. The socket reference is kept, so isConnected turns false
            // through the flag alone.
            bufferedReader.close();            
            printWriter.close();
            outputStream.close();            
            inputStream.close();            
            socket.close();
            setDisconnectFlag();
            return true;
        } catch (IOException ex) {
            Log.log("GSMModemDriver", "SocketConnection").error(ex, ex);
            throw new ConnectException(ex);
        }
    }

    @Override
    public int getTimeout() {
        // connect also sets this value as the socket's read timeout, 60000 ms.
        return 60000;
    }

}
