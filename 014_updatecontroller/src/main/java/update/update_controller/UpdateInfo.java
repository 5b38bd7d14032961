/*
 * Immutable holder of an update record with ip, hash, version and date strings; the three-argument
 * constructor sets the hash to an empty string.
 */
package update.update_controller;

public class UpdateInfo {

    private String ip;
    private String hash;
    private String version;
    private String date;

    public UpdateInfo(String ip, String version, String date) {
        this(ip, "", version, date);
    }

    public UpdateInfo(String ip, String hash, String version, String date) {
        this.ip = ip;
        this.hash = hash;
        this.version = version;
        this.date = date;
    }

    public String getIp() {
        return ip;
    }

    public String getHash() {
        return hash;
    }

    public String getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }
}
