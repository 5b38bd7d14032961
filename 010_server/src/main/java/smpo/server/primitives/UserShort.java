/*
 * Collects one user's row for the list: the scalar setters overwrite their field, while roles
 * accumulate through addRole into a list that starts empty. A user given no roles therefore
 * carries an empty list rather than null.
 */
package smpo.server.primitives;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Flat summary of one console user for the users list, which HandlerUsers sends as JSON.
 */
public class UserShort {

    private long userID;
    private String login;
    private String name;
    private String armVersion;
    private Timestamp lastArmActivity;
    private boolean online;
    /**
     * Created empty with the object, so addRole never needs a null check.
     */
    private List<String> roles = new ArrayList<>();
    private String watcher;
    private int consoleMode;

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArmVersion(String armVersion) {
        this.armVersion = armVersion;
    }

    public void setLastArmActivity(Timestamp lastArmActivity) {
        this.lastArmActivity = lastArmActivity;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setWatcher(String watcher) {
        this.watcher = watcher;
    }

    public void setConsoleMode(int consoleMode) {
        this.consoleMode = consoleMode;
    }

    /**
     * Appends without checking for duplicates, so adding the same role twice lists it twice; call
     * order sets list order.
     */
    public void addRole(String role) {
        roles.add(role);
    }
}
