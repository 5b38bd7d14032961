/*
 * Registers WebARMHandler as the WebSocket endpoint class for this servlet. If registration fails,
 * the error is logged and configure still returns normally.
 */
package smpo.servlets;

import kros.common.toolbox.Log;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import smpo.websocket.WebARMHandler;

public class ServletWebSocketARM extends WebSocketServlet{
    @Override
    public void configure(WebSocketServletFactory factory) {
        try {
            factory.register(WebARMHandler.class);
        } catch (Exception ex) {
            Log.log("rc-WebARM", "servlet start error").error(ex, ex);
        }
    }
}
