/*
 * Stages of SMS handling; NO_SMS is the default each ReceivedCommand starts with.
 */
package garnolor.received_command.states;

public enum SMSParseState {
    NO_SMS, SMS_BEGIN, SMS_PART, SMS_PARSED, SMS_PARSE_ERROR
}
