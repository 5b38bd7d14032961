package dorneza.event;

/**
 * Kinds of events the driver reports.
 */
public enum EventType {
    QUALITY, READY, FAULT, INPUT_CALL, SMS, CSD, PK4_SMS, CCID, RECONFIGURE, SMS_STORAGE
}
