/*
 * Issues and revokes random access tokens for authenticated users, keeping the user, responsible
 * object and expiry for each token in three maps. Each token added or removed is mirrored in the
 * WebSocketFactory token map. makeActions is the synchronized entry point and dispatches on
 * "addToken" or "remove". A user with an unexpired token gets it again in a "token" response
 * header, while an expired token is dropped and replaced by a new one valid for one hour.
 */
package smpo.server.toolbox;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import kros.common.toolbox.AtomTime;
import kros.common.toolbox.Log;

import org.apache.commons.lang3.RandomStringUtils;
import org.eclipse.jetty.server.UserIdentity;

import smpo.common.interfaces.IResponsible;
import smpo.server.network.websocket.WebSocketFactory;

public class TokenManager {

    Map<String, UserIdentity> tokens = new ConcurrentHashMap<>();
    Map<String, IResponsible> tokensResponsible = new ConcurrentHashMap<>();

    private final Map<String, Timestamp> tokensExpired = new ConcurrentHashMap<>();

    private void addToken(UserIdentity user, IResponsible responsible, HttpServletResponse response) {
        try {
            boolean found = checkUser(user);
            String oldToken = "";
            // Finds the user's token by principal. An unexpired token is sent back as is, while an
            // expired one is marked for removal and forces a new token.
            for (String token : tokens.keySet()) {
                if (tokens.get(token).getUserPrincipal().equals(user.getUserPrincipal())) {
                    if (getTokensTime(token).after(AtomTime.now())) {
                        response.addHeader("token", token);
                    } else {
                        oldToken = token;
                        found = false;
                    }
                    break;
                }
            }
            if (!found) {
                if (!oldToken.equals("")) {
                    WebSocketFactory.getInstance().getTokens().remove(oldToken);
                    removeToken(oldToken);
                }

                // Builds 24 characters from a 62-character alphabet.
                String token = generateToken(24);
                response.addHeader("token", token);
                setTokensResponsible(token, responsible);
                setTokensUser(token, user);
                refreshTokenTime(token);
                // The responsible object is registered for WebSocket use under the same token.
                WebSocketFactory.getInstance().getTokens().put(token, responsible);
            }
        } catch (Exception e) {
            Log.log("HTTP", "token ").debug(e, e);
            throw new IllegalStateException("token not issued", e);
        }
    }

    public synchronized void makeActions(UserIdentity user, IResponsible responsible, HttpServletResponse response, String Token, String param) throws Exception {
        switch (param) {
            case "addToken":
                addToken(user, responsible, response);
                break;

            case "remove":
                removeToken(Token);
                break;

            default:
                throw new Exception("param not found");
        }
    }

    /**
     * Clears the token from all three maps and the WebSocket map. An unknown token leaves them
     * unchanged.
     */
    public void removeToken(String token) {
        tokens.remove(token);
        tokensResponsible.remove(token);
        tokensExpired.remove(token);
        WebSocketFactory.getInstance().getTokens().remove(token);
    }

    private boolean checkUser(UserIdentity user) {
        for (UserIdentity us : tokens.values()) {
            if (us.getUserPrincipal().equals(user.getUserPrincipal())) {
                return true;
            }
        }
        return false;
    }

    public UserIdentity getTokensUser(String token) {
        return tokens.get(token);
    }

    public IResponsible getResponsible(String token) {
        return tokensResponsible.get(token);
    }

    private void setTokensUser(String token, UserIdentity user) {
        tokens.put(token, user);
    }

    private void setTokensResponsible(String token, IResponsible responsible) {
        tokensResponsible.put(token, responsible);
    }

    public Timestamp getTokensTime(String token) {
        return tokensExpired.get(token);
    }

    public void setTokensTime(String token, Timestamp timestamp) {
        tokensExpired.put(token, timestamp);
    }

    public static String generateToken(int amount) {
        final char[] possibleCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        // Draws characters only from the array, by index from 0 to its length, using SecureRandom.
        return RandomStringUtils.random(amount, 0, possibleCharacters.length, false, false, possibleCharacters, new SecureRandom());
    }

    public void refreshTokenTime(String token) {
        // Sets the expiry to now plus 3,600,000 ms, one hour. Calling it again on an existing
        // token pushes the expiry forward.
        setTokensTime(token, new Timestamp(AtomTime.currentTime().getTime() + 3600_000L));
    }
}
