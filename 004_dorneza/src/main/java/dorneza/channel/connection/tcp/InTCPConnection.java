/*
 * Listens for incoming TCP clients and talks to all of them at once. When the configuration file
 * enables it, connect starts a background thread that opens a ServerSocket on the configured port
 * and appends each accepted client socket to a shared list. The send methods write to every client
 * in that list, read polls each one without blocking, and disconnect closes the server socket and
 * the clients and clears the list. The server socket and the list are written by the listener
 * thread and read by caller threads; the copy-on-write list can be iterated while clients are
 * being added.
 */
package dorneza.channel.connection.tcp;

import dorneza.channel.connection.ConnectionPrototype;
import dorneza.configuration.INetworkAddressConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import smpo.common.toolbox.Enums;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class InTCPConnection extends ConnectionPrototype {

    private ServerSocket serverSocket = null;

    private Thread listenConnectionsThread = null;

    private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

    public InTCPConnection(INetworkAddressConfig networkAddressConfig) {
        super(networkAddressConfig);
    }

    @Override
    public boolean connect() {
        // The listener binds asynchronously, so this pause lets it run for a second before the
        // state is read.
        initListenerThread();
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
            Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
        }
        return isConnected();
    }

    //return is configuration ok (input port is active)
    private boolean initListenerThread() {
        // The listener starts only if the properties file at the working directory plus
        // CONF_FILE_NAME, read as UTF-8, sets receiver.GsmModem.active to true, ignoring case. A
        // missing key, any other value or an unreadable file returns false with no thread.
        boolean enabled = false;
        try {
            Properties serverSettings = new Properties();
            String name = Toolbox.getWorkingDir() + Enums.CONF_FILE_NAME;
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(name), "UTF-8")) {
                serverSettings.load(reader);
            }
            if (serverSettings.containsKey("receiver.GsmModem.active")) {
                enabled = Boolean.parseBoolean(serverSettings.getProperty("receiver.GsmModem.active") + "");
            }
        } catch (IOException ex) {
            Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
        }
        if (enabled) {
            listenConnectionsThread = new Thread(() -> {
                try {
                    // A missing or non-numeric port is logged. A port outside 0 to 65535 makes
                    // ServerSocket throw IllegalArgumentException, and the second clause then ends
                    // the thread without logging.
                    int port = Integer.parseInt(networkAddressConfig.getPort());
                    serverSocket = new ServerSocket(port);
                } catch (NumberFormatException | NullPointerException | IOException ex) {
                    Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
                } catch (IllegalArgumentException ex) {
                    return;
                }
                try {
                    // Accepts clients until anything throws, pausing 100 ms between accepts. When
                    // disconnect closes the server socket, a blocked accept throws, which ends the
                    // loop, closes the socket and logs the cause.
                    while (true) {
                        Socket accept = serverSocket.accept();
                        connections.add(accept);
                        Thread.sleep(100);
                    }
                } catch (Exception ex) {
                    try {
                        serverSocket.close();
                    } catch (Exception ex1) {
                        Log.log("GSMModemDriver", "InTCPConnection").error(ex1, ex1);
                    }
                    Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
                }
            });
            listenConnectionsThread.start();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // Reports false until the listener thread has created the server socket.
        if (serverSocket == null) {
            return false;
        }
        if (connections.isEmpty()) {
            try {
                serverSocket.close();
            } catch (Exception ex) {
                Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
            }

            return false;
        }
        return serverSocket.isBound();
    }

    @Override
    public boolean disconnect() {
        // The server socket is closed first because interrupt does not stop a blocked accept,
        // while the close does. Failures closing a client are logged without stopping the rest.
        // Clearing the list means later sends and reads see no clients.
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
            Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
        }
        if (listenConnectionsThread != null) {
            listenConnectionsThread.interrupt();
        }
        connections.forEach((Socket t) -> {
            try {
                t.close();
            } catch (IOException ex) {
                Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
            }
        });
        connections.clear();
        return true;
    }

    @Override
    public boolean send(byte[] data) {
        // Each client gets the bytes decoded with the platform default charset plus a line
        // separator. A failing client is logged and skipped, and the result is true in every case,
        // including with no clients.
        connections.forEach((Socket t) -> {
            try {
                PrintWriter printWriter = new PrintWriter(t.getOutputStream());
                printWriter.println(new String(data));
                printWriter.flush();
            } catch (Exception ex) {
                Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
            }

        });
        return true;
    }

    public boolean sendBytes(byte[] data) {
        // Writes the raw bytes with no charset conversion and no line ending, with per-client
        // failures logged while the other clients still receive the data.
        connections.forEach((Socket t) -> {
            try {
                OutputStream outputStream = t.getOutputStream();
                outputStream.write(data);
                outputStream.flush();                
            } catch (Exception ex) {
                Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
            }

        });
        return true;        
    }
    
    private String readString(Socket socket) throws IOException{
        InputStream inputStream = socket.getInputStream();
        // A client with nothing waiting gives an empty string, so a silent client does not hold up
        // the others. Reads at most 256 bytes per call. ISO-8859-1 maps each byte to one char, so
        // binary data survives. End of stream gives -1, clamped to an empty string.
        if (inputStream.available() == 0) {
            return "";
        }
        byte[] bytes = new byte[256];
        int count = inputStream.read(bytes);
        return new String(bytes, 0, Math.max(count, 0), "ISO-8859-1");
    }

    @Override
    public String[] read() throws Exception {
        // Returns one chunk per client that had data, in list order. Chunks are not split into
        // lines, so one message may arrive over several calls or together with the next.
        List<String> receivedData = new ArrayList<>();
        for (Socket t : connections) {
            String data = readString(t);
            if(data != null && data.length()>0){
                receivedData.add(data);
            }
        }
        return receivedData.toArray(new String[0]);
    }

    @Override
    public int getTimeout() {
        return 60000;
    }

    @Override
    public boolean send(char[] data) {
        // Same per-client broadcast as the byte variant, but the characters are written directly,
        // followed by a line separator.
        connections.forEach((Socket t) -> {
            try {
                PrintWriter printWriter = new PrintWriter(t.getOutputStream());
                printWriter.println(data);
                printWriter.flush();
            } catch (IOException ex) {
                Log.log("GSMModemDriver", "InTCPConnection").error(ex, ex);
            }
        });
        return true;
    }

}
