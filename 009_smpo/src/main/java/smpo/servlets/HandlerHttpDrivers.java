/*
 * Sends each request, whatever its HTTP method, to the receiver whose name appears in its URI,
 * after pulling credentials from the request headers. Every active HTTP receiver is checked, and
 * each match gets the request through receive, together with a connector wrapping the request and
 * response and the receiver's context map. An error is sent when no receiver matches or when
 * handling a match throws.
 */
package smpo.servlets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kros.common.toolbox.Log;

import org.eclipse.jetty.security.UserStore;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.IResponsible;
import smpo.common.network.HttpConnector;
import smpo.server.HttpServerJetty;
import smpo.server.KrosBasicAuth;
import smpo.server.factory.Receivers;
import smpo.server.toolbox.HttpHelper;
import smpo.server.toolbox.TokenManager;

public class HandlerHttpDrivers extends HttpServlet {

    /**
     * Logger name used for every error this servlet logs.
     */
    String logName = "smpo-HandlerHttpDrivers";

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        boolean isReceiverFound = false;
        for(IReceiver rc : Receivers.getInstance().getReceiversList()) {
            try {
                // Matching is by substring of the lowercased name, so "Sms" matches
                // "/driver/sms/send"; a URI that contains several receiver names is handed to each
                // of them.
                if (rc.isActive() && rc.getProtocol() == Protocol.HTTP && req.getRequestURI().contains(rc.getName().toLowerCase())) {
                    isReceiverFound = true;
                    Map<String, Object> context = Receivers.getContext(rc.getName());
                    HttpConnector cn = new HttpConnector(req, resp);

                    String authorization = req.getHeader("Authorization");
                    String token = req.getHeader("token");
                    String tokenAB = req.getHeader("TokenAB");

                    // Header precedence is Authorization, then token, then TokenAB; only the first
                    // one present is used.
                    if (authorization != null) {
                        if (authorization.toLowerCase().startsWith("basic")) {
                            String base64Credentials = authorization.substring("Basic".length()).trim();
                            byte[] credDecoded = Base64.getDecoder().decode(base64Credentials);
                            String credentials = new String(credDecoded, StandardCharsets.UTF_8);
                            // Splitting with limit 2 keeps any colon in the password:
                            // "operator:pw:1" gives user "operator" and password "pw:1";
                            // credentials without a colon throw, and the catch below answers
                            // "server error".
                            String username = credentials.split(":", 2)[0];
                            String password = credentials.split(":", 2)[1];
                            rc.receive(cn, username, password, context);
                        } else {
                            // Any Authorization value that is not Basic is used as a key into the
                            // server's UserStore; the user name is the private-credentials set
                            // printed as text with its square brackets removed.
                            UserStore bean = HttpServerJetty.getInstance().getServer().getBean(UserStore.class);
                            String user = bean.getUserIdentity(authorization).getSubject().getPrivateCredentials().toString().replaceAll("[\\]\\[]", "");
                            rc.receive(cn, user, authorization, context);
                        }
                    } else if (token != null) {
                        // The token is resolved through the TokenManager bean on the server, and
                        // the responsible's login and MD5 password are passed on as the
                        // credentials.
                        TokenManager tokens = HttpServerJetty.getInstance().getServer().getBean(TokenManager.class);
                        IResponsible responsible = tokens.getResponsible(token);
                        String username = responsible.getLogin();
                        String password = responsible.getMd5Password();
                        rc.receive(cn, username, password, context);
                    } else if (tokenAB != null) {
                        IResponsible responsible = KrosBasicAuth.getResponsibleFromToken(tokenAB);
                        String username = responsible.getLogin();
                        String password = responsible.getMd5Password();
                        rc.receive(cn, username, password, context);
                    } else {
                        HttpHelper.sendError(resp, "authorization required");
                    }
                }
            } catch (Exception e) {
                Log.log(logName, "HandlerHttpDrivers").error(e, e);
                HttpHelper.sendError(resp, "server error");
            }
        }
        if (!isReceiverFound) {
            HttpHelper.sendError(resp, "Не найден приемник сообщения");
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
