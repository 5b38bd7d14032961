/*
 * Holds two version strings, a minimum for updates and a minimum for configuration, set together
 * by the constructor and read or replaced through plain getters and setters; nothing here parses
 * or compares them.
 */
package smpo.server.toolbox.firmware;

import lombok.Data;

@Data
public class DeviceFirmwareVersion {
    private String minUpdateVersion;
    private String minConfigurationVersion;

    public String getMinUpdateVersion() {
        return minUpdateVersion;
    }

    public String getMinConfigurationVersion() {
        return minConfigurationVersion;
    }

    public void setMinUpdateVersion(String minUpdateVersion) {
        this.minUpdateVersion = minUpdateVersion;
    }

    public void setMinConfigurationVersion(String minConfigurationVersion) {
        this.minConfigurationVersion = minConfigurationVersion;
    }

    /**
     * Argument order is the update minimum, then the configuration minimum.
     */
    public DeviceFirmwareVersion(String minUpdateVersion, String minConfigurationVersion) {
        this.minUpdateVersion = minUpdateVersion;
        this.minConfigurationVersion = minConfigurationVersion;
    }
}
