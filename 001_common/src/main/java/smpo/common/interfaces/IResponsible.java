/*
 * Describes a responsible person with name parts, title, address, time zone, login and password
 * hash, phones, push devices, pass keys and geozones. It also holds linked object and contract
 * ids, each of which has an int position that can be read or set. A group of boolean access and
 * role flags sits alongside an int flags value. Most setters are typed to return IResponsible for
 * chaining. Pass keys are managed through addPassKey and removePassKey rather than a setter.
 */
package smpo.common.interfaces;

import java.util.List;
import java.util.Set;

import smpo.common.primitives.Address;

public interface IResponsible extends INested<IResponsible>, IIdentifiable<IResponsible>
{

    Address getAddress();

    String getLastName();

    String getName();

    List<IPhone> getPhones();
    
    Set<Long> getObjects();

    Set<Long> getContracts();

    String getSurname();

    String getTitle();

    String getLogin();

    /**
     * The stored string is read through this getter and written through setMd5Password; the
     * interface itself performs no hashing.
     */
    String getMd5Password();

    String getTimeZone();

    IResponsible setAddress(Address address);

    IResponsible setLastName(String lastName);

    IResponsible setName(String name);

    IResponsible setPhones(List<IPhone> phones);

    IResponsible setSurname(String surname);

    IResponsible setTitle(String title);

    IResponsible setLogin(String login);

    IResponsible setMd5Password(String password);

    IResponsible setTimeZone(String timeZone);

    boolean isAccessAlarmbutton();
    boolean isAccessCustomeraccount();
    boolean isAccessUmka();
    boolean isWriteTrack();
    boolean isXo();
    boolean isDisabledControl();
    boolean isAccessSMS();
    boolean isCollector();
    boolean isImported();

    IResponsible setImported(boolean imported);
    IResponsible setAccessAlarmbutton(boolean enabled);
    IResponsible setAccessCustomeraccount(boolean enabled);
    IResponsible setAccessUmka(boolean enabled);
    IResponsible setWriteTrack(boolean enabled);
    IResponsible setXo(boolean enabled);
    IResponsible setDisabledControl(boolean enabled);
    IResponsible setAccessSMS(boolean enabled);
    IResponsible setCollector(boolean enabled);
    boolean isSelfGuard();
    IResponsible setSelfGuard(boolean selfGuard);

    /**
     * setFlags is typed to return int rather than IResponsible, so, unlike the neighbouring
     * setters, it cannot continue a chain.
     */
    int getFlags();
    int setFlags(int flags);

    String getUmkaKey();
    IResponsible setUmkaKey(String umkaKey);

    List<IPassKey> getPassKeys();
    /**
     * Both pass-key methods take an IPassKey and return an IPassKey, not the responsible, so they
     * end any chain.
     */
    IPassKey addPassKey(IPassKey key);
    IPassKey removePassKey(IPassKey key);

    /**
     * Two separate long ids are kept here, one read and written through the tableID pair and one
     * through the smsTableID pair.
     */
    IResponsible setTableID(long tableID);
    long getTableID();
    IResponsible setSmsTableID(long smsTableID);
    long getSmsTableID(); 

    List<IGeozone> getGeozone();
    IResponsible setGeozone(List<IGeozone> zones);
    IResponsible addPhone(IPhone phone);
    IResponsible setDeleted(boolean deleted);
    boolean isDeleted();
    List<IPushDevice> getPushDevices();
    IResponsible setToken(String token);
    String getToken();
    int getContractPosition(long contractID);
    /**
     * Takes the position first and the contract id second; getContractPosition takes only the id.
     */
    IResponsible setContractPosition(int pos, long contractID);

    int getObjectPosition(long objectID);
    /**
     * Same argument order as setContractPosition: position first, then object id.
     */
    IResponsible setObjectPosition(int pos, long objectID);

    IResponsible setUmkaID(long umkaID);
    long getUmkaID();

    IResponsible setAlarmButtonID(long buttonID);
    long getAlarmButtonID();
}
