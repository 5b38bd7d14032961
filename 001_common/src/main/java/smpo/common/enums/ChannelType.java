/*
 * Channel kinds, with UNKNOWN declared first at ordinal zero.
 */
package smpo.common.enums;

public enum ChannelType {
    UNKNOWN, PK4, RK, SMS, CSD, CID, SOD, AGZ, TCP, EPPS, UARM
}
