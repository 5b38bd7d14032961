/*
 * Answers the GET requests under /query/ that the web interface sends for server status, report
 * templates, built reports, object info and filter values. It first requires a session user who is
 * not blocked. It then dispatches on the path info, and an unknown or missing path is answered as
 * a bad request. Any exception while building an answer is logged and its text is sent as the
 * error, so a missing or non-numeric parameter surfaces that way. Every POST is refused.
 * initiateSuperUser is a separate helper that creates and registers the administrator user of a
 * given watcher.
 */
package smpo.servlets;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.interfaces.ReportTemplate;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.report_generator.QueryMaker;
import smpo.report_generator.ReportHelper;
import smpo.server.ServerStatus;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.User;
import smpo.server.primitives.Watcher;
import smpo.server.toolbox.HttpHelper;

/**
 * The /query/* requests of the web interface that no other servlet takes: the server status, the
 * report templates and the reports built from them.
 */
public class ServletOldServer extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        User u = HttpHelper.getCurrentUser(req, resp);
        if (u == null) {
            HttpHelper.sendError(resp, "Пользователь не авторизован");
            return;
        }
        if (u.isKrosBlocked()) {
            HttpHelper.sendError(resp, "Недостаточно прав доступа. Авторизуйтесь, чтобы продолжить");
            return;
        }
        // A request to the bare servlet has no path info; it becomes "" and falls to the default
        // branch.
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        try {
            switch (path) {
                case "/status":
                    // The server administrator (-1) sees every watcher
                    HttpHelper.sendJson(resp, Toolbox.createJsonPacket(u.getTimeZone(), new ServerStatus(u.getWatcherId()).getCounters()));
                    break;
                case "/reports":
                    HttpHelper.sendJson(resp, ReportHelper.makeReports(u));
                    break;
                case "/report": {
                    // A missing or non-numeric "id" throws here and is answered by the catch below
                    // with the exception text.
                    ReportTemplate template = GuardFactory.getInstance().getReportTemplate(Long.parseLong(req.getParameter("id")));
                    // Templates with watcher -1 are open to every user. Others are served only to
                    // users of the same watcher.
                    if (template.getWatcherId() != -1 && template.getWatcherId() != u.getWatcherId()) {
                        HttpHelper.sendError(resp, "Нет доступа");
                        return;
                    }
                    // The query is built for the user's watcher and time zone, not the template's.
                    QueryMaker maker = new QueryMaker(template, u.getWatcherId(), u.getTimeZone());
                    HttpHelper.sendJson(resp, Toolbox.createJsonPacket(u.getTimeZone(), maker.getQueryResult(maker.makeQuery())));
                    break;
                }
                case "/object":
                    HttpHelper.sendJson(resp, ReportHelper.makeObjectInfo(req.getParameter("number"), u));
                    break;
                case "/filters": {
                    // Values the report filters offer for the user's watcher
                    Map<String, Object> values = new HashMap<>();
                    values.put("contracts", ReportHelper.getContractNumbers(u));
                    values.put("objects", ReportHelper.getObjectsIN(u));
                    values.put("names", ReportHelper.getObjectsNames(u));
                    values.put("devices", ReportHelper.getDevicesIN(u));
                    values.put("types", ReportHelper.getDevicesTypes(u));
                    values.put("tags", ReportHelper.getTags(u));
                    HttpHelper.sendJson(resp, Toolbox.createJsonPacket(u.getTimeZone(), values));
                    break;
                }
                default:
                    // Also reached when the path is empty.
                    HttpHelper.sendError(resp, "Неверный запрос");
            }
        } catch (Exception ex) {
            Log.log("HTTP", "query").warn(ex, ex);
            HttpHelper.sendError(resp, ex.toString());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // This servlet takes no POST requests at all.
        HttpHelper.sendError(resp, "Неверный запрос");
    }

    /**
     * Creates the administrator of a new watcher. Its password is random: the server administrator
     * sets one through /query/user.
     */
    public static User initiateSuperUser(Watcher watcher) throws Exception {
        User u = new User();
        // The role comes first, so initParameters gives the administrator's console mode
        u.addRole(GuardFactory.getInstance().getRole(1L));
        u.initParameters();
        // The login is derived from the watcher id, so watcher 7 gets "admin7".
        u.setWatcherId(watcher.getId());
        u.setLogin("admin" + watcher.getId());
        u.setName("Администратор");
        // An MD5 of a random UUID, so no one knows the password until it is set again.
        u.setMd5Password(Toolbox.getMD5(UUID.randomUUID().toString()));
        u.setTimeZone(watcher.getTimeZone());
        // Saved before it is added to the factory's users.
        u.update();
        GuardFactory.getInstance().addUser(u);
        return u;
    }
}
