/*
 * Registers LKHandler as the WebSocket endpoint class for this servlet. If registration fails, the
 * error is logged and configure still returns normally.
 */
package smpo.servlets;

import kros.common.toolbox.Log;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import smpo.websocket.LKHandler;

public class ServletWebSocket extends WebSocketServlet {
    @Override
    public void configure(WebSocketServletFactory factory) {
        try {
            factory.register(LKHandler.class);
        } catch (Exception ex) {
            Log.log("rc-WebLK", "servlet start error").error(ex, ex);
        }
    }
}
