package smpo.server.primitives;

/**
 * Flat summary of one watcher (security company) for listings.
 */
public class WatcherShort {

    private long watcherID;
    private String name;
    private String inn;
    private String address;
    private String ports;
    private int contractsCount;
    private int objectsCount;
    private int devicesCount;

    public long getWatcherID() {
        return watcherID;
    }

    public void setWatcherID(long watcherID) {
        this.watcherID = watcherID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPorts() {
        return ports;
    }

    public void setPorts(String ports) {
        this.ports = ports;
    }

    public int getContractsCount() {
        return contractsCount;
    }

    public void setContractsCount(int contractsCount) {
        this.contractsCount = contractsCount;
    }

    public int getObjectsCount() {
        return objectsCount;
    }

    public void setObjectsCount(int objectsCount) {
        this.objectsCount = objectsCount;
    }

    public int getDevicesCount() {
        return devicesCount;
    }

    public void setDevicesCount(int devicesCount) {
        this.devicesCount = devicesCount;
    }
}
