/*
 * Alarm state values: Alarm or NotAlarm, plus Unknown and NonApplicable.
 */
package smpo.common.enums;

public enum AlarmStatus {
    Alarm,
    NotAlarm,
    Unknown,
    NonApplicable
}
