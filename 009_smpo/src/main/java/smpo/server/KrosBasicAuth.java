/*
 * A Jetty authenticator built on Basic auth that tries several credential forms in a fixed order.
 * A request that does not require authentication gets a deferred result. When the Authorization
 * header is missing or "undefined", a "token" header is checked against the TokenManager bean with
 * expiry and refresh, or else a "TokenAB" header is matched by MD5 against responsibles with
 * alarm-button access. A "Basic user:password" header logs in with the MD5 of the password, and
 * non-root users also get a TokenManager token. Any other non-empty header value with no leading
 * scheme word is looked up as a raw token in the UserStore bean filled by HttpServerJetty.
 */
package smpo.server;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kros.common.toolbox.AtomTime;
import kros.common.toolbox.Log;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.B64Code;
import org.eclipse.jetty.util.security.Credential;

import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.interfaces.IResponsible;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.toolbox.TokenManager;

public class KrosBasicAuth extends BasicAuthenticator {

    private static long time = 0;
    private static long delay = 1000 * 60;

    @Override
    public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        String credentials = request.getHeader(HttpHeader.AUTHORIZATION.asString());

        try {

            // When authentication is optional, the result is deferred and no headers are
            // inspected.
            if (!mandatory) {
                return new DeferredAuthentication(this);
            }

            if (credentials == null || credentials.equals("undefined")) {

                if (request.getHeader("token") != null) {

                    String token = request.getHeader("token");

                    // Returns null both for an unknown token and for any exception, because
                    // getUserFromToken catches everything.
                    UserIdentity userIdentity = getUserFromToken(token);

                    if (userIdentity != null) {
                        TokenManager bean = HttpServerJetty
                                .getInstance()
                                .getServer()
                                .getBean(TokenManager.class);

                        // A token is accepted only while its stored time is after now, and each
                        // accepted use extends that time. An expired token is removed and answered
                        // with 401.
                        if (bean.getTokensTime(token).after(AtomTime.now())) {
                            bean.refreshTokenTime(token);
                            return new UserAuthentication(getAuthMethod(), userIdentity);
                        } else {
                            bean.makeActions(null, null, null, token, "remove");
                            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                            return Authentication.SEND_FAILURE;
                        }

                    } else {
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                        return Authentication.SEND_FAILURE;
                    }

                } else if (request.getHeader("TokenAB") != null) {

                    String token = request.getHeader("TokenAB");

                    if (token != null) {

                        IResponsible resp = getResponsibleFromToken(token);

                        if (resp != null) {
                            // The responsible's stored MD5 password is passed with the "MD5:"
                            // prefix, matching the form used for Basic logins below.
                            UserIdentity userIdentity = login(resp.getLogin(), Credential.getCredential("MD5:" + resp.getMd5Password()), request);
                            if (userIdentity != null) {
                                return new UserAuthentication(getAuthMethod(), userIdentity);
                            }
                        }
                    }

                    // Every failure on the TokenAB path, whether no matching responsible or a
                    // failed login, ends with 403.
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return Authentication.SEND_FAILURE;

                }

            } else {

                // A scheme word is required before the first space. For example, "Basic
                // dXNlcjpwYXNz" gives the method "Basic", and the rest is decoded and split at the
                // first colon, so a password may itself contain colons and the username must not
                // be empty.
                int space = credentials.indexOf(' ');
                if (space > 0) {
                    String method = credentials.substring(0, space);
                    if ("basic".equalsIgnoreCase(method)) {
                        credentials = credentials.substring(space + 1);
                        credentials = B64Code.decode(credentials, StandardCharsets.UTF_8);

                        int i = credentials.indexOf(':');
                        if (i > 0) {
                            String username = credentials.substring(0, i);
                            String password = credentials.substring(i + 1);
                            // The plain password is hashed with Toolbox.getMD5 and prefixed
                            // "MD5:", so the login service must hold MD5 credentials.
                            UserIdentity user = login(username, Credential.getCredential("MD5:" + Toolbox.getMD5(password)), request);


                            if (user != null) {
                                // Users in the "root" role are authenticated without a token. All
                                // others first get one through generateToken, and any exception
                                // from it fails the request.
                                if (!user.isUserInRole("root", null)) {
                                    generateToken(username, password, user, response);
                                    return new UserAuthentication(getAuthMethod(), user);
                                } else {
                                    return new UserAuthentication(getAuthMethod(), user);
                                }

                            } else {
                                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                                return Authentication.SEND_FAILURE;
                            }
                        }
                    }
                } else if (!credentials.isEmpty()) {

                    UserStore bean = HttpServerJetty
                            .getInstance().getServer().getBean(UserStore.class);

                    UserIdentity userIdentity = bean.getUserIdentity(credentials);

                    if (userIdentity != null) {
                        return new UserAuthentication(getAuthMethod(), userIdentity);
                    } else {

                        // Unlike the other failures, this one writes a JSON body with the 401
                        // status.
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        response.getWriter().write("{\"result\": \"error\", \"description\":\"Token not finded\"}");

                        return Authentication.SEND_FAILURE;
                    }
                }


            }


            // Reached when no token header was present, the scheme was not Basic, or the Basic
            // value had no colon after a non-empty username.
            if (DeferredAuthentication.isDeferred(response)) {
                return Authentication.UNAUTHENTICATED;
            }


            // A challenge header is always set, but the status is 401 only for paths containing
            // "alarmbutton" and 409 otherwise. If getPathInfo is null, the resulting exception is
            // caught and 401 is sent.
            response.setHeader(HttpHeader.WWW_AUTHENTICATE.asString(), "basic realm=\"" + _loginService.getName() + '"');

            try {

                if (request.getPathInfo().contains("alarmbutton")) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                } else {
                    response.sendError(HttpServletResponse.SC_CONFLICT);
                }
            } catch (Exception e) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return Authentication.SEND_CONTINUE;
        } catch (Exception e) {

            // Any exception, including an IOException from sendError, is rethrown wrapped as a
            // ServerAuthException.
            throw new ServerAuthException(e);
        }
    }


    /**
     * Looks the token up in the TokenManager bean and returns null if the lookup throws.
     */
    private UserIdentity getUserFromToken(String token) {
        UserIdentity userIdentity = null;
        try {

            TokenManager bean = HttpServerJetty
                    .getInstance()
                    .getServer()
                    .getBean(TokenManager.class);

            userIdentity = bean.getTokensUser(token);
        } catch (Exception e) {
            Log.log("HTTP", "token").debug(e, e);
        }
        return userIdentity;
    }

    /**
     * Resolves the responsible from the same username and password, then hands the user, the
     * responsible and the response to TokenManager with the action "addToken".
     */
    private void generateToken(String username, String password, UserIdentity user, HttpServletResponse response) throws ResponsibleNotFoundException, Exception {
        IResponsible responsible = GuardFactory.getInstance().getResponsible(username, password);
        TokenManager tokenbean = HttpServerJetty.getInstance()
                .getServer()
                .getBean(TokenManager.class);

        tokenbean.makeActions(user, responsible, response, null, "addToken");
    }

    /**
     * Hashes the incoming token with MD5 and compares it with getToken of each responsible that
     * has alarm-button access. The first match is returned, or null if none matches, so stored
     * tokens must already be in hashed form.
     */
    public static IResponsible getResponsibleFromToken(String token) {
        token = Toolbox.getMD5(token);
        for (IResponsible resp : GuardFactory.getInstance().getResponsibleList()) {

            if (resp.isAccessAlarmbutton()) {

                if (resp.getToken().equals(token)) {
                    return resp;
                }
            }
        }
        return null;
    }

}
