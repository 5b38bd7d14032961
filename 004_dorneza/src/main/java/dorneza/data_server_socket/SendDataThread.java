/*
 * Per-client sender: other threads queue text with addData, and this thread's loop drains the
 * queue to the socket every 100 ms until the socket closes or the thread is interrupted. The
 * output stream is opened in the constructor through init.
 */
package dorneza.data_server_socket;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import smpo.common.toolbox.Log;

/**
 * Class to send data to client
 */
class SendDataThread extends Thread {
    private Socket socket = null;
    private DataOutputStream dataOutputStream = null;
    /**
     * A concurrent deque, because addData runs on other threads while run() polls it.
     */
    private final Deque<String> sendQueue = new ConcurrentLinkedDeque<>();

    public SendDataThread(Socket socket, String channel) {
        this.socket = socket;
        if (socket != null) {
            setName("send data thread from channel " + channel + " to " + socket.toString());
        }
        init();
    }

    final boolean init() {
        try {
            OutputStream outputStream = socket.getOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);
            return true;
        } catch (IOException ex) {
            Log.log("GSMModemDriver", "DataServerSocket").error(ex, ex);
            return false;
        }
    }

    /**
     * Adds a CRLF ending only when it is missing, so "abc" becomes "abc\r\n" and "abc\r\n" is left
     * unchanged.
     */
    public void addData(String data) {

        String end = "\r\n";
        boolean endsWithNR = data.endsWith(end);

        if (!endsWithNR) {
            data = data + end;
        }

        sendQueue.addLast(data);
    }

    /**
     * writeUTF writes a two-byte length and then modified UTF-8, so text over 65535 encoded bytes
     * fails and returns false.
     */
    private boolean sendData(String data) {
        if (dataOutputStream != null) {
            try {
                dataOutputStream.writeUTF(data);
                return true;
            } catch (IOException ex) {
                return false;
            }
        }

        return false;
    }

    @Override
    public void run() {
        
        // Checks only for local close; a peer disconnect shows up as write failures, which
        // sendData reports by returning false.
        while (!socket.isClosed()) {
            while (sendQueue.size() > 0) {
                String poll = sendQueue.poll();
                sendData(poll);
            }
            
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
