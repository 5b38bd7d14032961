/*
 * Authenticates a web client from a single form-encoded body line, carrying either login and
 * password or a previously issued token. On success it stores the user in the response, issues a
 * token and replies with JSON containing the user's time zone and "OK". It also records a login
 * entry with the remote host. DELETE removes the request's session from the shared session
 * collection.
 */
package smpo.servlets;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.enums.LogStatus;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.NetFactory;
import smpo.server.primitives.Fiscal;
import smpo.server.toolbox.HttpHelper;
import smpo.server.toolbox.webarm.WebArmTokenManager;

public class ServletLogin extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET is handled exactly like POST, so both read the same body format.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The current user is dropped first, so a failed or rejected attempt leaves the client
        // logged out.
        HttpHelper.dropCurrentUser(resp);
        // Only the first line of the body is read; credentials must arrive on one line.
        String data = req.getReader().readLine();
        if (data != null && data.contains("login=") && data.contains("&password=")) {
            try {
                // For example, "login=op1&password=pw" splits into "login=op1" and "pw", giving
                // login "op1" and password "pw".
                String[] array = data.split("\\&password=");
                String login = array[0].replace("login=", "");
                String password = array[1];
                IUser user = GuardFactory.getInstance().getUser(login, password);
                // A blocked user gets an error message, and no user or token is stored.
                if (!user.isKrosBlocked()) {
                    HttpHelper.putCurrentUser(login, password, resp);
                    HttpHelper.putToken(user.getId(), resp, req);

                    HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), "OK"));
                    // The IPv6 loopback address is recorded as "localhost"; any other host is
                    // recorded as given.
                    new Fiscal(LogStatus.Info, user).setDescription("WEB: Вход в систему " + (req.getRemoteHost().equals("0:0:0:0:0:0:0:1") ? "localhost" : req.getRemoteHost())).update();
                } else {
                    HttpHelper.sendError(resp, "Доступ к серверу КРОС ограничен");
                }
            } catch (SQLException ex) {
                Log.log("HTTP", "server").debug("REQUEST: " + req.getRequestURI());
                HttpHelper.sendError(resp, "Ошибка базы данных");
            } catch (UserNotFoundException ex) {
                HttpHelper.sendError(resp, "Введен неправильный логин или пароль");
            }
        } else if (data != null && data.contains("token=")) {
            try {
                // Everything on the line after removing "token=" is taken as the token.
                String token = data.replace("token=", "");
                long userID = WebArmTokenManager.getInstance().findUserByToken(token);
              
                IUser user = GuardFactory.getInstance().getUser(userID);

                // The stored MD5 password is passed where the password branch passes the plain
                // one.
                HttpHelper.putCurrentUser(user.getLogin(), user.getMd5Password(), resp);
                HttpHelper.putToken(user.getId(), resp, req);
                HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), "OK"));
                new Fiscal(LogStatus.Info, user).setDescription("WEB: Вход в систему " + (req.getRemoteHost().equals("0:0:0:0:0:0:0:1") ? "localhost" : req.getRemoteHost())).update();

                
                
            } catch (SQLException ex) {
                Log.log("HTTP", "server").debug("REQUEST: " + req.getRequestURI());
                HttpHelper.sendError(resp, "Ошибка базы данных");
            } catch (UserNotFoundException ex) {
                HttpHelper.sendError(resp, "Введен неправильный логин или пароль");
            }
        } else {
            HttpHelper.sendError(resp, "Недостаточно авторизационных данных");
        }

    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // No response body is written; only the session is removed from the shared collection.
        NetFactory.getInstance().getSessions().remove(req.getSession());
    }
}
