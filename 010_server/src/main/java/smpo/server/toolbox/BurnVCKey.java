/*
 * Mutable holder pairing a value string, given to the constructor, with firmware and coprocessor
 * version strings that are filled in later through setters.
 */
package smpo.server.toolbox;

public class BurnVCKey {
    private String value;
    /**
     * Both version fields start as empty strings, not null, so their getters return a non-null
     * value before any setter runs.
     */
    private String firmwareVersion = "";
    private String coprocessorVersion = "";

    public BurnVCKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getCoprocessorVersion() {
        return coprocessorVersion;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setCoprocessorVersion(String coprocessorVersion) {
        this.coprocessorVersion = coprocessorVersion;
    }
}
