/*
 * Two tank states, OPENED and CLOSED, with no fields or behavior.
 */
package smpo.common.enums;

public enum TankStatus {
    OPENED,
    CLOSED
}
