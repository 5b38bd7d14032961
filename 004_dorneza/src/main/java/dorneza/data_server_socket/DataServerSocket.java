/*
 * Thread that opens a TCP server socket for one channel and sends each connected client the data
 * given to sendData. The constructor opens the socket; if that fails, the error is logged and
 * run() ends at once. Each accepted connection gets its own SendDataThread, and sendData queues
 * the same text on all of them. stopServer closes the socket, which ends the accept loop, and
 * interrupts the client threads. The static helpers choose ports from the range 2500–2700 through
 * a counter shared by all instances.
 */
package dorneza.data_server_socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import smpo.common.toolbox.Log;

/**
 * 
 * Creates serverSocket to send data from modem
 * 
 */
public class DataServerSocket extends Thread {

    private static final int MIN_PORT = 2500;
    private static final int MAX_PORT = 2700;
    
    /**
     * Next port that getNextPort hands out; getAssociatedPort also resets it.
     */
    private static int nextPort = MIN_PORT;

    private ServerSocket serverSocket;

    private final String channelName;

    /**
     * Synchronized list, because the accept loop adds to it while sendData and stopServer iterate
     * over it.
     */
    private final List<SendDataThread> threads = Collections.synchronizedList(new ArrayList<>());
    private final int port;

    public DataServerSocket(int port, String channelName, String type) {

        this.port = port;
        this.channelName = channelName;

        setName("data server socket thread, channel:" + channelName + ", type: " + type);
        init();
    }

    final void init() {
        try {
            serverSocket = new ServerSocket(port);

        } catch (IOException ex) {
            Log.log("GSMModemDriver", "DataServerSocket").error(ex, ex);
        }
    }

    /**
     * Clients that connect later do not receive earlier data.
     */
    public void sendData(String data) {
        threads.forEach(t -> t.addData(data));
    }

    @Override
    public void run() {
        super.run();
        if (serverSocket == null) {
            return;
        }
        try {
            // Closing the socket from stopServer makes accept() throw; that ends the loop through
            // the catch and finally blocks.
            while (!serverSocket.isClosed()) {
                Socket accept = serverSocket.accept();
                SendDataThread sendDataThread = new SendDataThread(accept, channelName);
                threads.add(sendDataThread);
                sendDataThread.start();
            }
        } catch (IOException ex) {
            Log.log("GSMModemDriver", "DataServerSocket").error(ex, ex);
        } finally {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                Log.log("GSMModemDriver", "DataServerSocket").error(ex, ex);
            }
        }
    }

    /**
     * Cycles from 2500 to 2700 inclusive. After 2700 is returned, the counter becomes 2701, and
     * the next call wraps back to 2500.
     */
    public static synchronized int getNextPort() {

        if (nextPort > MAX_PORT) {
            nextPort = MIN_PORT;
        }

        return nextPort++;
    }

    /**
     * Maps COM1–COM6 and a type to a fixed port. It adds 0 for "event", 10 for "data" and 1 for
     * anything else. For example, COM3 with type "data" gives 2500+2+10 = 2512, and the shared
     * counter moves to 2513. Any other port name falls back to getNextPort. The type must not be
     * null.
     */
    public static int getAssociatedPort(String comName, String type) {

        int addIndex = 1;

        if (type.toLowerCase().equals("event")) {
            addIndex = 0;
        }

        if (type.toLowerCase().equals("data")) {
            addIndex = 10;
        }

        int baseIndex = 0;

        switch (comName.toLowerCase()) {
            case "com1":
                baseIndex = 0;
                break;
            case "com2":
                baseIndex = 1;
                break;
            case "com3":
                baseIndex = 2;
                break;
            case "com4":
                baseIndex = 3;
                break;
            case "com5":
                baseIndex = 4;
                break;
            case "com6":
                baseIndex = 5;
                break;
            default:
                return getNextPort();
        }

        nextPort = MIN_PORT + baseIndex + addIndex + 1;

        return nextPort - 1;
    }

    public void stopServer() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
            Log.log("GSMModemDriver", "DataServerSocket").error(ex, ex);
        }

        // Interrupting wakes each client thread's sleep, which ends its run loop.
        threads.forEach(t -> t.interrupt());
    }
}
