/*
 * Answers a GET with the local base URL of a receiver chosen by the "driver" parameter, wrapped in
 * a JSON packet. If the receiver is inactive, unknown, or a null shows up along the way, an error
 * message goes back instead.
 */
package smpo.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.interfaces.IReceiver;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.Receivers;
import smpo.server.toolbox.HttpHelper;

public class HandlerHost extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            IReceiver rc = Receivers.getInstance().getReceiver(req.getParameter("driver"));
            if (rc.isActive()) {
                String host = (rc.isSsl() ? "https://localhost:" : "http://localhost:") + rc.getPorts()[0] + (("true".equals(req.getParameter("origin"))) ? "" : "/driver/"+rc.getName().toLowerCase());
                HttpHelper.sendJson(resp, Toolbox.createJsonPacket(Tz.getDefaultID(), host));
            } else {
                HttpHelper.sendError(resp, "Драйвер неактивен");
            }
        } catch (ReceiverNotFoundException ex) {
            Log.log("HTTP", "server").debug("REQUEST: " + req.getRequestURI());
            HttpHelper.sendError(resp, "Драйвер не найден");
        } catch (NullPointerException ex) {
            Log.log("HTTP", "server").debug("REQUEST: " + req.getRequestURI());
            HttpHelper.sendError(resp, "Неверный запрос");
        }
    }
}
