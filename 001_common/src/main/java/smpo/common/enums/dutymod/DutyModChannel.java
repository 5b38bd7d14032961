/*
 * Lists the channels a duty module can use, each with a fixed display label from getDescription;
 * the GPRS, SMS and CSD channels come in SIM 1 and SIM 2 pairs.
 */
package smpo.common.enums.dutymod;

public enum DutyModChannel {
    UNKNOWN("Неизвестен"),
    ETHERNET("Ethernet"),
    WIFI("Wi-Fi"),
    GPRS_SIM1("GPRS SIM 1"),
    GPRS_SIM2("GPRS SIM 2"),
    SMS_SIM1("SMS SIM 1"),
    SMS_SIM2("SMS SIM 2"),
    CSD_SIM1("CSD SIM 1"),
    CSD_SIM2("CSD SIM 2");
    private final String description;

    public String getDescription() {
        return description;
    }

    DutyModChannel(String description) {
        this.description = description;
    }
}
