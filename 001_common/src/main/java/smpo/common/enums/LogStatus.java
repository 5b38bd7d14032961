/*
 * Declares three constants, Info, Warning and Alert, with no fields or behavior.
 */
package smpo.common.enums;

public enum LogStatus {
    Info,
    Warning,
    Alert
}
