/*
 * Serves the class-path icon as an image/x-icon response. The resource is read again on each
 * request, and a missing resource becomes a bodiless 404 instead of an exception leaving the
 * handler.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.http_server.exception.ImageNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the page icon from the class path resource /favicon.ico.
 */
public class FavIconHandler extends BaseHttpHandler {

    private static final String ICON_NAME = "/favicon.ico";

    /**
     * Throws ImageNotFoundException when getResourceAsStream returns null. Try-with-resources
     * skips closing a null resource, so the throw happens before any close is attempted.
     */
    private static byte[] loadIcon() throws IOException, ImageNotFoundException {
        try (InputStream inputStream = FavIconHandler.class.getResourceAsStream(ICON_NAME)) {
            if (inputStream == null) {
                throw new ImageNotFoundException(ICON_NAME);
            }
            return inputStream.readAllBytes();
        }
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        try {
            byte[] icon = loadIcon();
            httpExchange.getResponseHeaders().set("Content-Type", "image/x-icon");
            // The length is the exact byte count, so the client knows where the body ends.
            httpExchange.sendResponseHeaders(200, icon.length);
            try (OutputStream os = httpExchange.getResponseBody()) {
                os.write(icon);
            }
        } catch (ImageNotFoundException ex) {
            // A length of -1 tells HttpServer there is no body. The exchange is closed here
            // because no response stream is opened and closed on this path.
            httpExchange.sendResponseHeaders(404, -1);
            httpExchange.close();
        }
    }
}
