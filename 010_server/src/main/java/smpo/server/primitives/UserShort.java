package smpo.server.primitives;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Flat summary of one console user for the users list.
 */
public class UserShort {

    private long userID;
    private String login;
    private String name;
    private String armVersion;
    private Timestamp lastArmActivity;
    private boolean online;
    private List<String> roles = new ArrayList<>();
    private String watcher;
    private int consoleMode;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArmVersion() {
        return armVersion;
    }

    public void setArmVersion(String armVersion) {
        this.armVersion = armVersion;
    }

    public Timestamp getLastArmActivity() {
        return lastArmActivity;
    }

    public void setLastArmActivity(Timestamp lastArmActivity) {
        this.lastArmActivity = lastArmActivity;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public String getWatcher() {
        return watcher;
    }

    public void setWatcher(String watcher) {
        this.watcher = watcher;
    }

    public int getConsoleMode() {
        return consoleMode;
    }

    public void setConsoleMode(int consoleMode) {
        this.consoleMode = consoleMode;
    }

    public void addRole(String role) {
        roles.add(role);
    }
}
