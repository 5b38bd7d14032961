/*
 * Plain mutable holder for a condensed view of a guard object: identifiers, contract and naming
 * text, device info, status, four independent condition values, tags and two channel flags. It has
 * no logic; every field is read and written through a getter and setter pair that does no
 * validation or conversion.
 */
package smpo.server.primitives;

import smpo.server.data.ObjectCondition;

/**
 * Setters return void, so values are filled one call at a time rather than chained.
 */
public class GuardObjectShort {

    private long objectID;
    private String number;
    private String nContract;
    private String contractOwner;
    private String name;
    private String description;
    private String type;
    private String address;
    /**
     * Kept separately from the devices string; nothing here keeps the count and that text
     * consistent.
     */
    private int devicesCount;
    /**
     * Any int is accepted; no range is enforced.
     */
    private int status;
    /**
     * This and the alarm, fault and arm conditions are stored independently, with no rule tying
     * one to another.
     */
    private ObjectCondition condition;
    private ObjectCondition alarmCondition;
    private ObjectCondition faultCondition;
    private ObjectCondition armCondition;
    private String devices;
    private String tags;
    private boolean reservedChannel;
    private boolean chanFault;

    /**
     * Both channel flags start false, so an instance that nobody sets reports no reserved channel
     * and no channel fault.
     */
    public GuardObjectShort() {
        this.reservedChannel = false;
        this.chanFault = false;
    }

    public long getObjectID() {
        return objectID;
    }

    public void setObjectID(long objectID) {
        this.objectID = objectID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The lower-case n follows the field name nContract, giving the accessor pair getnContract and
     * setnContract.
     */
    public String getnContract() {
        return nContract;
    }

    public void setnContract(String nContract) {
        this.nContract = nContract;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getDevicesCount() {
        return devicesCount;
    }

    public void setDevicesCount(int devicesCount) {
        this.devicesCount = devicesCount;
    }

    public String getContractOwner() {
        return contractOwner;
    }

    public void setContractOwner(String contractOwner) {
        this.contractOwner = contractOwner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ObjectCondition getCondition() {
        return condition;
    }

    public void setCondition(ObjectCondition condition) {
        this.condition = condition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDevices() {
        return devices;
    }

    public void setDevices(String devices) {
        this.devices = devices;
    }

    public ObjectCondition getAlarmCondition() {
        return alarmCondition;
    }

    public void setAlarmCondition(ObjectCondition alarmCondition) {
        this.alarmCondition = alarmCondition;
    }

    public ObjectCondition getFaultCondition() {
        return faultCondition;
    }

    public void setFaultCondition(ObjectCondition faultCondition) {
        this.faultCondition = faultCondition;
    }

    public ObjectCondition getArmCondition() {
        return armCondition;
    }

    public void setArmCondition(ObjectCondition armCondition) {
        this.armCondition = armCondition;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public boolean isReservedChannel() {
        return reservedChannel;
    }

    public void setReservedChannel(boolean reservedChannel) {
        this.reservedChannel = reservedChannel;
    }

    public boolean isChanFault() {
        return chanFault;
    }

    public void setChanFault(boolean chanFault) {
        this.chanFault = chanFault;
    }
}
