/*
 * Keeps web client login tokens and the WebSocket sessions each user has open, and runs a
 * background loop that ages the tokens. Tokens come from the map GuardFactory hands over at
 * construction and are looked up by their string value. Each change to a token goes through
 * UserToken.update(), then GuardFactory.addUserToken, then a broadcast. Sessions are held only
 * here, keyed by user id, and they decide whether an expired token gets dropped. run() calls
 * checkTokens() every minute, which marks tokens older than a day as rotten and zeroes the time of
 * those whose user has no open session.
 */
package smpo.server.toolbox.webarm;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;

import smpo.common.interfaces.IToken;
import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.UserToken;

public class WebArmTokenManager extends Thread {
    private static final WebArmTokenManager instance = new WebArmTokenManager();
    /**
     * Smallest gap in ms between two written time refreshes of one token in updateTokensTime().
     */
    private static final long MIN_UPDATE_PERIOD = 10000;
    private static final String LOG_NAME = "rc-WebArm";

    /**
     * 86,400,000 ms, one day; checkTokens() flags a token as rotten once its time is older than
     * this.
     */
    private static final long TOKENS_LIFETIME = 1000 * 60 * 60 * 24;
    private static final long TOKEN_CHECK_PERIOD = 1000 * 60;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Runs this object's run(); the loop stops on this thread's interrupt flag.
     */
    private final Thread thread;

    private final Map<String, IToken> userTokens;

    /**
     * Maps user id to open sessions; the lists are only changed inside compute calls, so an add
     * and a remove for one user do not interleave.
     */
    private final Map<Long, List<Session>> usersSessions = new ConcurrentHashMap<>();

    public static WebArmTokenManager getInstance(){
        return instance;
    }

    private WebArmTokenManager(){
        userTokens = GuardFactory.getInstance().getUserTokens();

        thread = new Thread(this);
        thread.setName("WebArmTokenManager");
    }

    public  Long findUserByToken(String token){
        IToken userToken = userTokens.get(token);
        if (userToken != null) {
            // Rotten and unknown tokens both give -1, so callers cannot tell them apart.
            return userToken.isRotten() ? -1L : userToken.getUserId();
        }

        return -1L;
    }

    public boolean isTokenFreshEnough(String token){
        IToken userToken = userTokens.get(token);

        if (userToken != null) {
            return !userToken.isRotten();
        }

        return false;
    }

    public boolean addSessionToUser(long userID, Session session){

        usersSessions.compute(userID, (id, sessions) -> {
            List<Session> list = sessions != null ? sessions : new ArrayList<>();
            list.add(session);
            return list;
        });

        return true;
    }

    public boolean isUserHasActiveSessions(long userID){
        // computeIfAbsent stores an empty list for a user who has none, so this check itself adds
        // a key.
        return !usersSessions.computeIfAbsent(userID, id -> new ArrayList<>()).isEmpty();
    }

    public boolean isTokenHasActiveSessions(String token){
        IToken userToken = userTokens.get(token);

        if (userToken != null) {
            return !usersSessions.getOrDefault(userToken.getUserId(), new ArrayList<>()).isEmpty();
        }

        return false;
    }

    public boolean removeSessionFromUser(long userID, Session session){
        // The array holder lets the lambda report that the user had an entry; true does not mean
        // the session was in the list.
        boolean[] found = {false};
        usersSessions.computeIfPresent(userID, (id, sessions) -> {
            found[0] = true;
            sessions.remove(session);
            // Returning null removes the user's key once the last session is gone.
            return sessions.isEmpty() ? null : sessions;
        });

        return found[0];
    }

    /**
     * Synchronized so two logins of the same user do not both create a value; the search is a
     * linear scan over all tokens.
     */
    public synchronized String generateToken(IUser user) throws SQLException {

        IToken token = new UserToken();
        String oldValue = "";

        // reuse the user's existing token if there is one
        for ( IToken userToken : userTokens.values()) {
            if (userToken.getUserId() == user.getId()) {
                token = userToken;
                oldValue = token.getValue();
                break;
            }
        }

        // A new value is made when no token exists for the user (oldValue stays empty) or the one
        // found is rotten; a fresh existing token is returned unchanged.
        if (token.isRotten() || oldValue.isEmpty()) {

            token.setValue(generateTokenValue())
                    .setTime(System.currentTimeMillis())
                    .setWatcherId(user.getWatcherId())
                    .setUserId(user.getId())
                    .setRotten(false);

            ((UserToken)token).update();
            // Removes the entry under the replaced value so that value no longer resolves in this
            // map.
            userTokens.remove(oldValue);

            GuardFactory.getInstance().addUserToken(token);
            BroadcastFactory.getInstance().broadcast(token);
        }

        return token.getValue();
    }

    public boolean updateTokensTime(String token) throws SQLException {

        IToken userToken = userTokens.get(token);
        // Throttle: if the last refresh was 4,000 ms ago, which is below 10,000, nothing is
        // written; the method returns true either way.
        if ((System.currentTimeMillis() - userToken.getTime()) < MIN_UPDATE_PERIOD ) { return true; }

        userToken.setTime(System.currentTimeMillis());
        ((UserToken)userToken).update();
        GuardFactory.getInstance().addUserToken(userToken);
        BroadcastFactory.getInstance().broadcast(userToken);

        return true;
    }

    public boolean dropTokenTime(String token) throws SQLException {

        IToken userToken = userTokens.get(token);
        if (userToken != null) {
            // Time 0 makes checkTokens() skip this token from now on.
            userToken.setTime(0);

            ((UserToken)userToken).update();
            GuardFactory.getInstance().addUserToken(userToken);
            BroadcastFactory.getInstance().broadcast(userToken);
        }

        return true;
    }

    @Override
    public void run(){
        while ( ! thread.isInterrupted() ) {
            try {

                checkTokens();
                Thread.sleep(TOKEN_CHECK_PERIOD);

            } catch (InterruptedException ex) {
                // Restores the flag the exception cleared before leaving the loop; other
                // exceptions are logged and the loop goes on.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ex) { Log.log(LOG_NAME, "manager").error(ex, ex); }
        }
    }

    private void checkTokens() {
        userTokens.values().forEach(userToken -> {
            String token = userToken.getValue();
            long tokenTime = userToken.getTime();

            // Example: a token last touched 25 hours ago exceeds the one-day lifetime, so it is
            // flagged rotten; if its user still has a session it keeps its time and is checked
            // again each minute.
            if (tokenTime != 0 && isTokenRotten(tokenTime)) {
                userToken.setRotten(true);
                dropTokenIfInactive(token);
            }
        });
    }

    private String generateTokenValue(){
        // Mixes two SecureRandom longs in with the current time before hashing with
        // Toolbox.getMD5.
        return Toolbox.getMD5(System.currentTimeMillis() + "" + RANDOM.nextLong() + RANDOM.nextLong());
    }

    private boolean isTokenRotten(long tokenTime) {
        return (System.currentTimeMillis() - tokenTime) > TOKENS_LIFETIME;
    }

    private void dropTokenIfInactive(String token) {
        if (!isTokenHasActiveSessions(token)) {
            try {
                dropTokenTime(token);
                Log.log(LOG_NAME, "tokenManager").info("Dropped token time due to inactive: " + token);
            } catch (SQLException ex) {
                Log.log(LOG_NAME, "tokenManager").error(ex, ex);
            }
        }
    }

}
