/*
 * Holds one watcher's row as a mutable bean whose setters store values unchanged. The three counts
 * are plain ints supplied by the caller, not computed here, and stay 0 unless set.
 */
package smpo.server.primitives;

/**
 * Flat summary of one watcher (security company) for listings.
 */
public class WatcherShort {

    private long watcherID;
    private String name;
    private String inn;
    private String address;
    /**
     * Ports are kept as one text value, not as a list of numbers.
     */
    private String ports;
    private int contractsCount;
    private int objectsCount;
    private int devicesCount;

    public void setWatcherID(long watcherID) {
        this.watcherID = watcherID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPorts(String ports) {
        this.ports = ports;
    }

    public void setContractsCount(int contractsCount) {
        this.contractsCount = contractsCount;
    }

    public void setObjectsCount(int objectsCount) {
        this.objectsCount = objectsCount;
    }

    public void setDevicesCount(int devicesCount) {
        this.devicesCount = devicesCount;
    }
}
