/*
 * Answers liveness probes with a small JSON object. Parameters come from the query string merged
 * with a form-encoded body, and the "op" value selects the reply. Op 1 echoes the numeric key with
 * op 0; any other or missing op gets op 0xFF.
 */
package smpo.servlets;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.toolbox.Log;
import smpo.server.toolbox.Http;
import smpo.server.toolbox.HttpHelper;

public class ServletPing extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            pingResponseJetty(req, resp);
        } catch (Exception e) {
            // Reporting is wrapped again so that a failure while sending the error or logging it
            // cannot escape doGet.
            try {
                HttpHelper.sendError(resp, "Error");
                Log.log("server", "server").error(e, e);
            } catch (Exception ignored) {
            }
        }
    }

    public static void pingResponseJetty(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String context = req.getRemoteAddr();
        Map<String,String> get = Http.getPostData(req.getQueryString());
        byte[] body = Http.readObject(req.getInputStream());
        // Body parameters are added after query parameters, so a key present in both takes the
        // body's value.
        get.putAll(Http.getPostData(new String(body)));
        Log.log("HTTP", context).debug("REQUEST: " + req.getRequestURI().toString());

        Map<String,Object> response = new HashMap<>();
        if(get.containsKey("op")) {
            // A non-numeric op throws NumberFormatException, which doGet turns into an error
            // reply.
            switch(Integer.parseInt(get.get("op"))) {
                case 1: // ping: echo the key back
                    response.put("op", 0);
                    // For example, "op=1&key=42" yields {"op":0,"key":42}; a missing or
                    // non-numeric key throws and ends in the error reply.
                    response.put("key", Long.parseLong(get.get("key")));
                    break;
                default:
                    response.put("op", 0xFF);
                    break;
            }
        } else {
            response.put("op", 0xFF);
        }

        HttpHelper.sendJson(resp, new Gson().toJson(response));
    }
}
