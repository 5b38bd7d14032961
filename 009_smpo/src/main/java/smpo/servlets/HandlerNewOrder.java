/*
 * Creates an order from request parameters and answers with the new order's id in a JSON packet.
 * createNewOrder checks the input and fills an Order, and doGet turns a validation failure into
 * its message and any other failure into a generic server error.
 */
package smpo.servlets;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.exceptions.RequestErrorException;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.primitives.Order;
import smpo.server.toolbox.DataValidator;
import smpo.server.toolbox.HttpHelper;

public class HandlerNewOrder extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            HttpHelper.sendJson(resp, Toolbox.createJsonPacket(Tz.getDefaultID(), createNewOrder(req)));
        } catch (RequestErrorException ex) {
            // The client gets the RequestErrorException text, while other exceptions are logged as
            // warnings and replaced with a generic message.
            HttpHelper.sendError(resp, ex.toString());
        } catch (Exception ex) {
            Log.log("server", "failed in create newOrder").warn(ex, ex);
            HttpHelper.sendError(resp, "Ошибка сервера");
        }
    }

    private static Object createNewOrder(HttpServletRequest req) throws RequestErrorException, SQLException {
        // Needs a non-empty name and at least one non-empty contact: name=A&phone=123 passes, but
        // name=A with phone and email both empty or missing is rejected.
        if (!req.getParameterMap().containsKey("name") || req.getParameter("name").isEmpty()
         || !(req.getParameterMap().containsKey("phone") && !req.getParameter("phone").isEmpty()
          || req.getParameterMap().containsKey("email") && !req.getParameter("email").isEmpty())) {
            throw new RequestErrorException("Необходимо указать имя и контактные данные");
        }

        Order o = new Order();
        o.setName(req.getParameter("name"));
        // Phone is set even when absent, so it may be null when only an email was given.
        o.setPhone(req.getParameter("phone"));
        // The email is checked only when it is non-empty, so a request with a phone and an empty
        // email still succeeds.
        if (req.getParameterMap().containsKey("email") && !req.getParameter("email").isEmpty()) {
            if (!DataValidator.validateEmail(req.getParameter("email"))) {
                throw new RequestErrorException("Необходим корректный email вида test@test.ru");
            } else {
                o.setEmail(req.getParameter("email"));
            }
        }
        // Region, city and remark are copied whenever the key is present, even when the value is
        // empty.
        if (req.getParameterMap().containsKey("region")) {
            o.setRegion(req.getParameter("region"));
        }
        if (req.getParameterMap().containsKey("city")) {
            o.setCity(req.getParameter("city"));
        }
        if (req.getParameterMap().containsKey("remark")) {
            o.setRemark(req.getParameter("remark"));
        }
        // The id is read only after update() has run, and any SQLException from it reaches doGet
        // as a server error.
        o.update();
        return o.getId();
    }
}
