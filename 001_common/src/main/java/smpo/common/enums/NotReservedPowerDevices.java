/*
 * Lists two device type codes and answers whether a given string names one of them, ignoring case.
 */
package smpo.common.enums;

import java.util.stream.Stream;

public enum NotReservedPowerDevices {
    J6423("J6423"),
    J6422("J6422");

    private final String deviceType;

    NotReservedPowerDevices(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public static boolean containsType(String deviceType) {
        // Upper-casing first lets "j6422" match J6422; a null argument throws NullPointerException
        // here.
        deviceType = deviceType.toUpperCase();
        return Stream.of(NotReservedPowerDevices.values())
                .map(NotReservedPowerDevices::getDeviceType)
                .anyMatch(deviceType::equals);
    }
}
