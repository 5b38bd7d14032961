/*
 * Declares the contract for a guarded site record, which joins identity, nesting and host data
 * from its parent interfaces with contract, address, location, status flags, phones and
 * responsible parties. Most setters declared here return void. setContractId, setWatchID and
 * setJustCreated instead return IGuardObject. Track points go through writeTrack and readTrack,
 * and both can fail with SQLException. Routing pairs addRouteFromGroup, which takes a group id and
 * a reactor callback, with getRouteByGroup, which returns an IRouter for the same group id.
 */
package smpo.common.interfaces;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Set;

import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.primitives.Address;
import smpo.common.primitives.Location;

/**
 * Each generic parent that takes a type argument is given IGuardObject. As a result, their
 * setters, such as setUuid, setHost and setId, are typed to return IGuardObject.
 */
public interface IGuardObject extends INested<IGuardObject>, IHosted<IGuardObject>, IConditionSource, IIdentifiable<IGuardObject>, KtsEntity
{
    String getNumber();

    void setNumber(String n);

    String getnContract();

    void setnContract(String nContract);

    
    long getContractId();

    /**
     * Declared to return IGuardObject rather than void, unlike the neighbouring setters, so a call
     * can sit inside a chained expression.
     */
    IGuardObject setContractId(long contractId);

    Address getAddress();

    void setAddress(Address address);

    String getRemark();

    void setRemark(String remark);

    public Location getLocation();

    public void setLocation(Location loc);

    public Location getBaseLocation();

    void setBaseLocation(Location loc);

    /**
     * Two overloads exist: one takes no argument, the other takes an alarm Location as input for
     * the reset.
     */
    public void resetLocation();
    
    public void resetLocation(Location alarmLoc);

    String getDescription();

    void setDescription(String description);

    long getTypeID();

    void setTypeID(long typeID);

    Set<Long> getLinkedGroups();

    /**
     * IReactor is used as a raw type here, so its handle method erases to taking Object and the
     * handler type is not checked at compile time.
     */
    void findNearGroups(IReactor handler);

    void addRouteFromGroup(long groupID, IReactor reactor);

    IRouter getRouteByGroup(long groupID);

    Object getCluster();

    void setCluster(Object cluster);

    Set<Long> getSectionList();

    Set<Long> getDeviceList();

    Timestamp getLastPacketTime();

    void setLastPacketTime(Timestamp lastPacketTime);

    Timestamp getLastAlarmTime();

    void setLastAlarmTime(Timestamp lastAlarmTime);

    String getPhonesList();

    String getTimeZone();

    void setTimeZone(String timeZone);

    void setAlarmed(boolean alarmed);

    boolean isAlarmed();

    public void setArmAlarmed(boolean armAlarmed);

    public boolean isArmAlarmed();

    String getCustomName();

    void setCustomName(String customName);

    boolean isReservedPower();

    void setReservedPower(boolean reservedPower);

    /**
     * Reports its outcome as a boolean and separately declares SQLException, so callers must
     * handle a database failure apart from a false return.
     */
    boolean writeTrack(Location loc) throws SQLException;

    /**
     * Takes a begin and an end Timestamp and returns a List of Location, throwing SQLException
     * when the database read fails.
     */
    List<Location> readTrack(Timestamp begin, Timestamp end) throws SQLException;

    List<IResponsible> getResponsibles();

    public boolean isBlocked();

    public void setBlocked(boolean blocked);
    
    public boolean isDevBlocked();

    public void setDevBlocked(boolean devBlocked);

    public boolean isGraphControl();

    public void setGraphControl(boolean graphControl);

    public boolean isShowGraph();

    public void setShowGraph(boolean showGraph);
    
    public boolean isDevSuspended();

    public void setDevSuspended(boolean devSuspended);

    public long getBlockedTime();

    public void setBlockedTime(long blockedTime);

    public Timestamp getBlockedStart();

    public void setBlockedStart(Timestamp blockedStart);

    void setDeleted(boolean isDeleted);

    boolean isDeleted();

    String getName();

    void setName(String name);

    boolean isMobile();

    boolean isEPPSPObject();

    void setEPPSObject(boolean isEPPSPObject);

    boolean isTruncated();

    public void setTruncated(boolean isTruncated);

    /**
     * Maps a Date to an int code and declares the checked CodeNotFoundException, which every
     * caller must catch or pass on.
     */
    int getGuardCode(Date date) throws CodeNotFoundException;

    public IActivity getActivity();

    public long getResponsibleID();

    public void setResponsibleID(long responsibleID);

    String getRoute();

    public void setRoute(String route);

    String getDislocation();

    void setDislocation(String dislocation);
   
    String getDefenseless();

    void setDefenseless(String defenseless);

    abstract List<IPhone> getPhones();

    abstract void setPhones(List<IPhone> phones);

    String getLampPlace();

    String getPolice();

    void setLampPlace(String lampPlace);

    void setPolice(String police);

    Set<String> getTags();

    public boolean isLockLocation();

    public void setLockLocation(boolean isLocked);

    String getComment();

    void setComment(String comment);

    boolean isRemoveAllowed();

    void setLowBattery(boolean lowbattery);

    boolean isLowBattery();

    boolean isDevReserved();

    void setDevReserved(boolean devReserved);

    boolean isDevChanFault();

    void setDevChanFault(boolean devChanFault);


    String getServiceOrgName();
    void setServiceOrgName(String serviceOrgName);

    long getWatchID();
    /**
     * Like setContractId, this setter is typed to return IGuardObject so it can be chained.
     */
    IGuardObject setWatchID(long watchID);

    boolean isJustCreated();
    /**
     * Typed to return IGuardObject like the watch id setter, keeping the same chaining style.
     */
    IGuardObject setJustCreated(boolean justCreated);
}
