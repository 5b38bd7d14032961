package dorneza.configuration;

/**
 * Address of the server that receives the driver's events, with an optional alternative port
 * (0 = none) tried when the main one fails.
 */
public class ServerInfo {

    private final String serverAddress;
    private final int serverPort;
    private int serverAlternativePort = 0;

    public ServerInfo(String serverAddress, int serverPort) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getServerAlternativePort() {
        return serverAlternativePort;
    }

    public void setServerAlternativePort(int serverAlternativePort) {
        this.serverAlternativePort = serverAlternativePort;
    }
}
