/*
 * Accepts client connections on a port and gives each one its own CommunicationThread. It also
 * provides the helper that sends one answer line back to a client.
 */
package updater;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

class SocketListener {

    private boolean run = true;

    public void stop() {
        this.run = false;
    }

    /**
     * Blocks the calling thread for as long as it runs. The run flag is checked only between
     * accepts, so stop takes effect after the next connection arrives. An error from one accept is
     * logged and the loop continues, but if the port cannot be bound the method logs and returns
     * at once.
     */
    void start_listen(int port, String arm_path) {

        ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(SocketListener.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        while (run) {
            try {
                Socket clientSocket = serverSocket.accept();
                new CommunicationThread(clientSocket, arm_path).start();
            } catch (Exception e) {
            	EventLogger.getInstance().logEvent("exception: " + e.toString());
            }
        }
    }

    static boolean send_data(String data, Socket socket) {

        // Answers end with a newline so a client can read each one as a single line, the same way
        // requests are read. The bytes use the platform default charset, and true only means the
        // write did not throw.
        if (!data.endsWith("\n")) {
            data = data + "\n";
        }

        try {
            OutputStream output_stream;
            output_stream = socket.getOutputStream();

            output_stream.write(data.getBytes());

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
