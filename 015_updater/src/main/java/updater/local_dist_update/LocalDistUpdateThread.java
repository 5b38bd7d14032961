/*
 * Creates the hourly update timer from a named thread; run returns as soon as the timer is
 * scheduled, and the updates themselves run on the timer's own thread.
 */
package updater.local_dist_update;

/**
 * Thread that starts the periodic local dist update timer.
 */
public class LocalDistUpdateThread extends Thread {
    String distFolderText;
    String serverAddress;
    int serverPort;
    public LocalDistUpdateThread(String serverAddress, int serverPort, String distFolderText){
        super("LocalDistUpdateThread");
        this.distFolderText = distFolderText;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }
    
    @Override
    public void run(){
        // The returned timer is not kept; its non-daemon thread keeps running the task regardless.
        LocalDistUpdateTimer.createTimer(serverAddress, serverPort, distFolderText);
    }
}
