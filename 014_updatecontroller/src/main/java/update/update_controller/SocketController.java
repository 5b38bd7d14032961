/*
 * Lazily created singleton that owns one persistent TCP connection to the address and port held in
 * SettingsController. send_data opens the socket on demand and writes one newline-terminated text
 * message; read_data reads a single reply line. Callers pair a send with a read. sendCommand is a
 * separate static one-shot exchange on its own socket and does not touch the shared connection.
 */
package update.update_controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketController {

    /**
     * Connect timeout in milliseconds, used by both the shared socket and sendCommand.
     */
    private static final int SOCKET_TIMEOUT = 5000;

    /**
     * Closing first and then creating again picks up any address or port changed in
     * SettingsController since the last connect.
     */
    public void reconnect() throws IOException {
        close_socket();
        create_socket();
    }

    private void create_socket() throws IOException {
        String server_address = SettingsController.getInstance().get_connection_address();
        int port = SettingsController.getInstance().get_connection_port();

        InetAddress inetAddress;

        inetAddress = InetAddress.getByName(server_address);
        socket = new Socket();
        socket.connect(new InetSocketAddress(inetAddress, port), SOCKET_TIMEOUT);
    }

    private void close_socket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing the field makes the next send_data or read_data open a fresh connection.
        socket = null;
    }

    public boolean send_data(String data) {
        // isConnected stays true after the peer closes, so a dropped link is only noticed when the
        // write fails. That failure closes the socket, and the next call reconnects.
        if (socket == null || !socket.isConnected()) {
            try {
                create_socket();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Messages are framed by lines, as replies are read with readLine, so each message gets
        // exactly one trailing newline.
        if (!data.endsWith("\n")) {
            data += "\n";
        }
        try {
            OutputStream output_stream = socket.getOutputStream();
            // getBytes uses the platform default charset.
            output_stream.write(data.getBytes());
            return true;
        } catch (IOException e) {
            close_socket();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens its own socket, writes one line, reads one reply line and closes the streams and
     * socket in finally. If the server closes without replying, readLine gives null and replace
     * throws NullPointerException.
     */
    public static String sendCommand(String address, int port, String data) throws Exception {
        Socket socket = new Socket();
        InetAddress inetAddress;
        inetAddress = InetAddress.getByName(address);
        socket.connect(new InetSocketAddress(inetAddress, port), SOCKET_TIMEOUT);

        InputStreamReader inputStreamReader = new InputStreamReader(socket.getInputStream());
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        OutputStream outputStream = socket.getOutputStream();
        if (!data.endsWith("\n")) {
            data += "\n";
        }
        try
        {
            outputStream = socket.getOutputStream();
            outputStream.write(data.getBytes());
            outputStream.flush();
            String result = bufferedReader.readLine();
            result = result.replace("\n", "");
            System.out.println(result);
            return result;
        }
        finally
        {
            if (outputStream != null)
            {
                outputStream.close();
            }
            if (bufferedReader != null)
            {
                bufferedReader.close();
            }
            socket.close();
        }
    }

    public String read_data() throws IOException, NullPointerException {
        if (socket == null) {
            create_socket();
        }

        // readLine returns null at end of stream, and the replace call then throws the declared
        // NullPointerException.
        BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        return buffered_reader.readLine().replace("\n", "");
    }

    /**
     * Needs an existing socket, because a null socket throws NullPointerException before any
     * connect. Exceeding the timeout raises SocketTimeoutException, an IOException, and finally
     * still restores the old timeout.
     */
    public String read_data(int timeout) throws IOException, NullPointerException {
        int old_timeout = socket.getSoTimeout();
        try {
            socket.setSoTimeout(timeout);
            return read_data();
        } finally {
            socket.setSoTimeout(old_timeout);
        }
    }


    private Socket socket;

    private SocketController() {
    }

    private static SocketController INSTANCE = null;

    public static SocketController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SocketController();
        }
        return INSTANCE;
    }
}
