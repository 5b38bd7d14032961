package smpo.common.enums.dutymod;

/**
 * UNKNOWN is last here, unlike the sibling enums, so its ordinal is 3.
 */
public enum MainChannel {
    ETHERNET,       // Ethernet основной
    WIFI,           // WiFi основной
    GPRS,           // GPRS основной
    UNKNOWN         // основной канал неизвестен
}
