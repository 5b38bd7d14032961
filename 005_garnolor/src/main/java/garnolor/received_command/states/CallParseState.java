/*
 * Stages of call handling; NO_CALL is the default each ReceivedCommand starts with.
 */
package garnolor.received_command.states;

public enum CallParseState {
    NO_CALL, CALL_TYPE, CALL_NUMBER, CALL_END, CALL_ERROR
}
