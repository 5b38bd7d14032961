/*
 * Stages of CSD handling; NO_CSD is the default each ReceivedCommand starts with.
 */
package garnolor.received_command.states;

public enum CSDParseState {
    NO_CSD, GET_PACKAGE, CALL_END, OK_PACKAGE, CSD_ERROR, CSD_CONNECTED
}
