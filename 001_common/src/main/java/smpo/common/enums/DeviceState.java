/*
 * Four device operating states, with RUN first at ordinal zero.
 */
package smpo.common.enums;

public enum DeviceState {
    RUN, PROGON, TEST, BLOCK
}
