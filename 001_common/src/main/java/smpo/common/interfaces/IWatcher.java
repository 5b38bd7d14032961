/*
 * Describes a nested, identifiable organisation record with two roles. It looks up its guarded
 * objects, devices, groups, customers, contracts and guard codes, each failing with its own
 * not-found exception. It also holds its own requisites, addresses, passport, licence and phones
 * through plain accessors. It also carries listening ports, a server status string, free-form
 * parameters, super users and a notification sender, with flags for deletion, temporary use and
 * tarification.
 */
package smpo.common.interfaces;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import smpo.common.enums.NotificationType;
import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.GroupNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.primitives.Address;
import smpo.common.primitives.Passport;

public interface IWatcher extends INested<IWatcher>, IIdentifiable<IWatcher> {

    /**
     * Ports are kept as a list, so one record may hold several.
     */
    public List<Integer> getPorts();

    public void setPorts(List<Integer> ports);

    public IGuardObject getObject(String name) throws ObjectNotFoundException; // если  ничего не находит - кидает исключение

    public IDevice getDevice(String imei) throws DeviceNotFoundException;        // если  ничего не находит - кидает исключение

    public List<IDevice> getDeviceByRemark(String search) throws DeviceNotFoundException; // если  ничего не находит - кидает исключение

    /**
     * Follows the same not-found contract as the lookups above, but with its own exception type,
     * so callers can tell a missing group from a missing object or device.
     */
    public IGuardGroup getGroup(String groupCode) throws GroupNotFoundException;

    public Set<Long> getResponsibleList();

    public ICustomer getCustomer(String customer) throws CustomerNotFoundException;

    public IContract getContract(String cont) throws ContractNotFoundException;

    /**
     * The result depends on the moment passed in, and a moment with no code is signalled by
     * CodeNotFoundException rather than by a special return value.
     */
    public int getGuardCode(Date time) throws CodeNotFoundException;

    /**
     * Unlike getDeviceList, the alarm and fault lists declare SQLException, so callers must handle
     * a database failure here.
     */
    public List<IAlarm> getAlarmList() throws SQLException;

    public List<IFault> getFaultList() throws SQLException;

    public List<IDevice> getDeviceList();

    public String getServerStatus();

    public void setServerStatus(String status);

    /**
     * An unknown key raises ParameterNotFoundException. Since setParam accepts any Object, callers
     * must cast what getParam returns to the type they expect.
     */
    public Object getParam(String param) throws ParameterNotFoundException;

    public void setParam(String key, Object value);

    public Set<IUser> getSuperUser();

    /**
     * Takes a notification type and two texts, and declares SQLException, so sending can fail on a
     * database error.
     */
    public void sendNotification(NotificationType type, String sText, String sMessage) throws SQLException;

    public String getAccount();

    public Address getAddress();

    public String getBik();

    public Date getBirthday();

    public String getBuchName();

    public String getChiefName();

    public int getFlags();

    public String getFullName();

    public String getInn();

    public String getKpp();

    public java.sql.Timestamp getLicenseDate();

    public java.sql.Timestamp getLicenseExpire();

    public String getLicenseNumber();

    public String getName();

    public String getOgrn();

    public String getOkpo();

    public Passport getPassport();

    public List<IPhone> getPhones();

    public Address getPostAddress();

    public String getRemark();

    public long getTypeID();

    public void setAccount(String Account);

    public void setAddress(Address Address);

    public void setBik(String Bik);

    public void setBirthday(Date Birthday);

    public void setBuchName(String BuchName);

    public void setChiefName(String ChiefName);

    public void setFlags(int flags);

    public void setFullName(String FullName);

    public void setInn(String INN);

    public void setKpp(String KPP);

    public void setLicenseDate(java.sql.Timestamp LicenseDate);

    public void setLicenseExpire(java.sql.Timestamp LicenseExpire);

    public void setLicenseNumber(String LicenseNumber);

    public void setName(String Name);

    public void setOgrn(String OGRN);

    public void setOkpo(String OKPO);

    public void setPassport(Passport Passport);

    public void setPhones(List<IPhone> phones);

    public void setPostAddress(Address PostAddress);

    public void setRemark(String Remark);

    public void setTypeID(long TypeID);

    public String getTimeZone();

    /**
     * Unlike the other setters in this interface, setTimeZone returns the IWatcher, so only it can
     * be chained.
     */
    public IWatcher setTimeZone(String timeZone);

    public void setEmail(String email);

    public String getEmail();

    public void setDeleted(boolean deleted);

    public boolean isDeleted();

    /**
     * Признак того что это временный walcher, без возможности сохранения
     */
    public boolean isTemporary();

    public void setTemporary(boolean temporary);

    /**
     * Receives another IWatcher named fresh, and which of its fields are carried over into this
     * one is left to implementations.
     */
    public void actualize(IWatcher fresh);

    public boolean isTarificated();

    public void setTarificated(boolean isTarificated);

    /**
     * No setter pairs with this list here, so it can only be read through this interface.
     */
    public List<IModem> getIpmodem();
}
