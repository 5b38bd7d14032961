package kros.common.toolbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Plain HTTP(S) requests: GET when there is no message, POST with the message otherwise. HTTPS
 * uses the JVM's default trust store.
 */
public class HttpHelper {
	private static final int DEFAULT_TIMEOUT = 30000;

	public static String httpRequest(String url, String message, String enc)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		return httpRequest(url, message, enc, DEFAULT_TIMEOUT, null);
	}

	/**
	 * @param timeout connect and read timeout in ms, 0 waits for ever
	 * @return the answer's body read in the given encoding
	 * @throws IOException when the host cannot be reached or answers with an error status
	 */
	public static String httpRequest(String url, String message, String enc, int timeout, Map<String, String> headers)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
		try {
			cn.setRequestMethod(message == null ? "GET" : "POST");
			cn.setDoOutput(message != null);
			cn.setUseCaches(false);
			cn.setReadTimeout(timeout);
			cn.setConnectTimeout(timeout);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					cn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			cn.connect();
			if (message != null) {
				OutputStreamWriter writer = new OutputStreamWriter(cn.getOutputStream(), enc);
				writer.write(message);
				writer.flush();
			}
			StringBuilder builder = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(cn.getInputStream(), enc))) {
				int ch;
				while ((ch = reader.read()) != -1) {
					builder.append((char) ch);
				}
			}
			return builder.toString();
		} finally {
			cn.disconnect();
		}
	}
}
