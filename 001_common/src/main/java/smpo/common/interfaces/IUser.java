/*
 * Describes a nested, identifiable account with a login, a password hash, a name, a time zone, a
 * status, parameters, roles, permissions and ARM activity. Most setters return the IUser so calls
 * can be chained, while setDeleted, setApiAccess and setStatisticDontShowAgain return void and
 * cannot be chained.
 */
package smpo.common.interfaces;

import java.util.Set;

public interface IUser extends INested<IUser>, IIdentifiable<IUser> {

    public String getLogin();

    /**
     * Returns the stored MD5 hash, so comparing it against a login attempt needs the attempt
     * hashed the same way.
     */
    public String getMd5Password();

    public String getName();

    public IUser setLogin(String value);

    public IUser setMd5Password(String value);

    public IUser setName(String value);

    public String getTimeZone();

    public IUser setTimeZone(String timeZone);

    public int getStatus();

    public IUser setStatus(int status);

    public long getConditionID();

    public IUser setConditionID(long conditionID);

    public java.util.List<IParameter> getParams();

    public IUser setParams(java.util.List<IParameter> params);

    public Set<Long> getRoles();

    public IUser setRoles(Set<Long> roles);

    public Set<Long> getPermissions();

    public IUser setPermissions(Set<Long> permissions);

    /**
     * Checks a single permission ID, and whether roles count toward the answer is decided by the
     * implementation.
     */
    public boolean isPermitted(long permID);

    public IUser setEmail(String email);

    public String getEmail();

    public void setDeleted(boolean deleted);

    public boolean isDeleted();

    public String getArmVersion();

    public IUser setArmVersion(String version);

    public java.sql.Timestamp getLastArmActivity();

    public IUser setLastArmActivity(java.sql.Timestamp lastActivity);

    public boolean isOnline();

    public boolean isApiAccess();

    public void setApiAccess(boolean isApiAccess);

    public boolean isKrosBlocked();

    public IUser setKrosBlocked(boolean isKrosBlocked);

    public boolean isStatisticShowAgain();

    public void setStatisticDontShowAgain(boolean showAgain);

    public boolean isAdmin();
}
