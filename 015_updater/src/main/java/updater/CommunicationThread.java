/*
 * Serves one client connection on its own thread. It reads one line per request, passes it to
 * AnswerController together with the distribution folder, pauses 200 ms and repeats. The loop ends
 * on an exception or when the socket reports that it is no longer connected, and the socket is
 * closed in every case.
 */
package updater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class CommunicationThread extends Thread {
	
	private Socket client_socket;
	private String arm_path;
	private BufferedReader in;
	
	public CommunicationThread(Socket client_socket, String arm_path) {
		this.client_socket = client_socket;
		this.arm_path = arm_path;
	}
	
	private void listen_commands() throws IOException {
		
		EventLogger.getInstance().logEvent("accepted: " + client_socket.getInetAddress().toString());
		// The reader is created once and kept, because a new reader for each request would lose
		// any bytes the previous one had already buffered from the stream.
		if (in == null) {
			in = new BufferedReader(new InputStreamReader(client_socket.getInputStream()));
		}
		
		String request = in.readLine();
		AnswerController.answer(request, arm_path, client_socket);
	}
	
	/**
	 * Whatever ends the loop, the connection is closed, so a client waiting for an answer that
	 * will not come sees the end of the stream.
	 */
	@Override
	public void run() {
		try {
			listen_until_closed();
		} finally {
			try {
				client_socket.close();
			} catch (IOException e) {
				EventLogger.getInstance().logExceptionWithStackTrace(CommunicationThread.class.getName(), "run", e);
			}
		}
	}

	private void listen_until_closed() {
		while (client_socket != null && client_socket.isConnected()) {
			try {
				listen_commands();
				Thread.sleep(200);
			} catch (SocketTimeoutException e) {
				EventLogger.getInstance().logEvent("connection closed [timeout]");
				EventLogger.getInstance().logExceptionWithStackTrace(CommunicationThread.class.getName(), "run", e);
				return;
			} catch (InterruptedException e) {
				EventLogger.getInstance().logEvent("connection closed [interrupt]");
				EventLogger.getInstance().logExceptionWithStackTrace(CommunicationThread.class.getName(), "run", e);
				return;
			} catch (IOException e) {
				EventLogger.getInstance().logEvent("connection closed [error]");
				EventLogger.getInstance().logExceptionWithStackTrace(CommunicationThread.class.getName(), "run", e);
				return;
			} catch (Exception e) {
				EventLogger.getInstance().logExceptionWithStackTrace(CommunicationThread.class.getName(), "run", e);
				return;
			}
		}
		
		EventLogger.getInstance().logEvent("connection closed [disconnect]");
	}
}
