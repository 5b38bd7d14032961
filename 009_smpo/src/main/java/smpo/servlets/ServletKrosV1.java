/*
 * Routes the web client's REST-style API calls to the service classes that do the work. Each HTTP
 * method resolves the current user, logs the call and splits the path info into segments. The
 * first segment picks the resource, and an id derived from the segments goes to an ApiGetService,
 * ApiPostService, ApiUpdateService or ApiDeleteService handler that writes the response itself.
 * Listed not-found exceptions become a not-found reply, and any other exception becomes a server
 * error.
 */
package smpo.servlets;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.APIHelper;
import smpo.server.api.utils.APIUtils;
import smpo.server.api.utils.services.ApiDeleteService;
import smpo.server.api.utils.services.ApiGetService;
import smpo.server.api.utils.services.ApiPostService;
import smpo.server.api.utils.services.ApiUpdateService;
import smpo.server.toolbox.HttpHelper;

/**
 * Stateless apart from the servlet base: every request is handled entirely within one method call,
 * with no fields shared between requests.
 */
public class ServletKrosV1 extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {

            // The user is resolved before logging so that the log line can name them; a null
            // result means no logged-in user.
            IUser user = HttpHelper.getCurrentUser(req, resp);
            // Logging happens before dispatch, so the status written is whatever the response
            // holds at this point, not the status the handler later sets.
            log(req, resp, user);
            // Reads demand a watcher id other than -1, which is stricter than POST and DELETE,
            // where any non-null user passes.
            if (user != null && (-1) != user.getWatcherId()) {

                // An empty segment list, for example from a bare servlet path, falls through to
                // the bad-request branch below.
                List<String> path = APIUtils.getPartsOfPath(req.getPathInfo());

                if (!path.isEmpty()) {
                    String operation = path.get(0);
                    // The id is computed once from the whole segment list and handed to handlers
                    // that take it; tables, timeZones and statistics do not receive it.
                    Long id = APIHelper.calcId(path);
                    switch (operation) {
                        case "objects":
                            ApiGetService.getObjects(resp, user, path, id);
                            break;
                        case "tables":
                            ApiGetService.getTables(resp, user);
                            break;
                        case "contracts":
                            ApiGetService.getContracts(resp, user, path, id);
                            break;
                        case "devices":
                            ApiGetService.getDevices(resp, user, path, id);
                            break;
                        case "timeZones":
                            ApiGetService.getTimeZones(resp);
                            break;
                        case "responsibles":
                            ApiGetService.getResponsible(resp, user, id);
                            break;
                        case "statistics":
                            // contains() searches every segment, so a GET on
                            // /statistics/dontShowAgain updates the user's statistics flag instead
                            // of reading statistics.
                            if (path.contains("dontShowAgain")) {
                                ApiUpdateService.updateFlagOfStatistic(resp, user);
                            } else {
                                ApiGetService.getStatistics(resp, user);
                            }
                            break;
                        default:
                            // Any resource name not listed here is answered with bad request
                            // rather than not found.
                            APIUtils.sendBadRequest(resp);
                            break;
                    }
                } else {
                    APIUtils.sendBadRequest(resp);
                }
            } else {
                APIUtils.sendNotAllowed(resp, "Пользователь не авторизирован");
            }

        } catch (ObjectNotFoundException | DeviceNotFoundException | CustomerNotFoundException | WatcherNotFoundException | WatchNotFoundException onfe) {
            // Only these five exception types become not found on GET; ContractNotFoundException
            // and the others reach the general catch and become a server error.
            Log.log("rc-ServletKrosV1", "DoGet not found by id").error(onfe, onfe);
            APIUtils.sendNotFound(resp, onfe);
        } catch (Exception ex) {
            Log.log("rc-ServletKrosV1", "DoGet").error(ex, ex);
            APIUtils.sendServerError(resp);
        }

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {
            IUser user = HttpHelper.getCurrentUser(req, resp);
            log(req, resp, user);
            // Writes accept any resolved user, with no watcher-id check.
            if (null != user) {

                List<String> path = APIUtils.getPartsOfPath(req.getPathInfo());

                if (!path.isEmpty()) {
                    String operation = path.get(0);
                    Long id = APIHelper.calcId(path);
                    switch (operation) {
                        case "contracts":
                            // contracts is the only handler here that takes the response before
                            // the request.
                            ApiPostService.postContracts(resp, req, user, path, id);
                            break;
                        case "objects":
                            ApiPostService.postObjects(req, resp, user, path, id);
                            break;
                        case "responsibles":
                            ApiPostService.postResponsibles(req, resp, user, path, id);
                            break;
                        case "devices":
                            ApiPostService.postDevices(req, resp, user, path, id);
                            break;
                        case "addresses":
                            // Address formalizing uses only the request body and ignores the user,
                            // path and id.
                            ApiPostService.postFormalize(req, resp);
                            break;
                        default:
                            APIUtils.sendBadRequest(resp);
                            break;
                    }
                } else {
                    APIUtils.sendBadRequest(resp);
                }
            } else {
                APIUtils.sendNotAllowed(resp, "Пользователь не авторизирован");
            }
        } catch (WatcherNotFoundException | ObjectNotFoundException | ContractNotFoundException
                | SectionNotFoundException | DeviceNotFoundException | WatchNotFoundException onfe) {
            Log.log("rc-ServletKrosV1", "doPost not found by id").error(onfe, onfe);
            // For POST, contract and section lookups also map to not found, alongside the watcher,
            // object, device and watch exceptions.
            APIUtils.sendNotFound(resp, onfe);
        } catch (Exception ex) {
            Log.log("rc-ServletKrosV1", "doPost").error(ex, ex);
            APIUtils.sendServerError(resp);
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            IUser user = HttpHelper.getCurrentUser(req, resp);
            log(req, resp, user);
            if (null != user) {

                List<String> path = APIUtils.getPartsOfPath(req.getPathInfo());

                if (!path.isEmpty()) {
                    String operation = path.get(0);
                    // Deletion handlers receive only the user and the computed id; any further
                    // path segments are ignored.
                    Long id = APIHelper.calcId(path);
                    switch (operation) {
                        case "responsibles":
                            ApiDeleteService.deleteResponsible(resp, user, id);
                            break;
                        case "contracts":
                            ApiDeleteService.deleteContract(resp, user, id);
                            break;
                        case "devices":
                            ApiDeleteService.deleteDevice(resp, user, id);
                            break;
                        case "objects":
                            ApiDeleteService.deleteObject(resp, user, id);
                            break;
                        default:
                            APIUtils.sendBadRequest(resp);
                            break;
                    }
                } else {
                    APIUtils.sendBadRequest(resp);
                }
            } else {
                APIUtils.sendNotAllowed(resp, "Пользователь не авторизирован");
            }
        } catch (WatcherNotFoundException | ResponsibleNotFoundException | ContractNotFoundException
                | DeviceNotFoundException | ObjectNotFoundException onfe) {
            Log.log("rc-ServletKrosV1", "doDelete not found by id").error(onfe, onfe);
            // For DELETE, a missing responsible maps to not found, while a missing watch falls to
            // the general server-error branch.
            APIUtils.sendNotFound(resp, onfe);
        } catch (Exception ex) {
            Log.log("rc-ServletKrosV1", "doDelete").error(ex, ex);
            APIUtils.sendServerError(resp);
        }
    }

    /**
     * Writes one info line per request: the user's string form and HTTP method as the header, then
     * path info and the current status.
     */
    private void log(HttpServletRequest req, HttpServletResponse resp, IUser user) {
        Log.log("rc-ServletKrosV1", user + " " + req.getMethod()).info(req.getPathInfo() + " " + resp.getStatus());
    }
}
