/*
 * Kinds of received command; getShortInfo adds a parse state only for SMS, CSD and CALL.
 */
package garnolor.received_command;

public enum ReceivedCommandType {
    SMS, CSD, CALL, CALL_END, ERROR, UNKNOWN, CHANNEL_FAULT, OK, SIGNAL_QUALITY, SMS_STORAGE,
    PIN_STATE, SMS_SEND_ERROR, EMPTY, SERVICE, NEW_SMS_RECEIVED, CCID, CMS_ERROR, IMEI, FORMAT
}
