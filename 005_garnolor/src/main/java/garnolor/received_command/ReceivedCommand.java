/*
 * Holds one received command: its type, raw text value, success flag and creation time, plus the
 * parse state of each of the call, SMS and CSD channels, decoded SMS and CSD text, buffer sizes
 * and an answer flag. Type and success flag are fixed at construction, while the value and
 * everything else can be replaced through setters, so a caller can update the object in place as
 * parsing advances. getShortInfo uses the type to choose which of the three states to report, and
 * getTimestamp formats the stored creation time.
 */
package garnolor.received_command;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import garnolor.received_command.states.CSDParseState;
import garnolor.received_command.states.CallParseState;
import garnolor.received_command.states.SMSParseState;

public class ReceivedCommand {
    private ReceivedCommandType receivedCommandType;
    private String value;
    private boolean isSuccess;
    /**
     * Epoch milliseconds, set once in the constructor and only read back through getTimestamp.
     */
    private long timestamp;

    /**
     * Each state starts at its NO_ constant, so a command that never has its states set still
     * prints a valid short info.
     */
    private CallParseState callParseState = CallParseState.NO_CALL;
    private SMSParseState smsParseState = SMSParseState.NO_SMS;
    private CSDParseState csdParseState = CSDParseState.NO_CSD;
    private boolean canAnswer = false;

    /**
     * Both stay null until setParsedSMS or setParsedCSD runs, so the getters return null when
     * nothing was parsed.
     */
    private String parsedSMS = null;
    private String parsedCSD = null;
    private int SMSBufferSize = 0;
    private int CSDBufferSize = 0;

    public ReceivedCommand(ReceivedCommandType receivedCommandType, String value, boolean isSuccess) {
        this.receivedCommandType = receivedCommandType;
        this.value = value;
        this.isSuccess = isSuccess;
        // Calendar's current time converted to epoch milliseconds, captured when the object is
        // built and not refreshed later.
        this.timestamp = Calendar.getInstance().getTime().getTime();
    }

    /**
     * Replaces all three states in one call; any null argument is stored as is.
     */
    public void setStates(CallParseState callParseState, SMSParseState smsParseState, CSDParseState csdParseState) {
        this.callParseState = callParseState;
        this.smsParseState = smsParseState;
        this.csdParseState = csdParseState;
    }

    public void setCallParseState(CallParseState callParseState) {
        this.callParseState = callParseState;
    }

    public void setSmsParseState(SMSParseState smsParseState) {
        this.smsParseState = smsParseState;
    }

    public void setCsdParseState(CSDParseState csdParseState) {
        this.csdParseState = csdParseState;
    }

    public void setSMSBufferSize(int SMSBufferSize) {
        this.SMSBufferSize = SMSBufferSize;
    }

    public void setCSDBufferSize(int CSDBufferSize) {
        this.CSDBufferSize = CSDBufferSize;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setParsedSMS(String parsedSMS) {
        this.parsedSMS = parsedSMS;
    }

    public void setParsedCSD(String parsedCSD) {
        this.parsedCSD = parsedCSD;
    }

    public void setCanAnswer(boolean canAnswer) {
        this.canAnswer = canAnswer;
    }

    public ReceivedCommandType getReceivedCommandType() {
        return receivedCommandType;
    }

    public String getValue() {
        return value;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public CallParseState getCallParseState() {
        return callParseState;
    }

    public SMSParseState getSmsParseState() {
        return smsParseState;
    }

    public CSDParseState getCsdParseState() {
        return csdParseState;
    }

    public int getSMSBufferSize() {
        return SMSBufferSize;
    }

    public int getCSDBufferSize() {
        return CSDBufferSize;
    }

    public String getParsedSMS() {
        return parsedSMS;
    }

    public String getParsedCSD() {
        return parsedCSD;
    }

    public boolean isCanAnswer() {
        return canAnswer;
    }

    /**
     * Only SMS, CSD and CALL append their own state, so an SMS in state SMS_PARSED gives
     * "SMS-SMS_PARSED", while any other type such as OK gives just "OK". A null type makes the
     * switch throw NullPointerException.
     */
    public String getShortInfo() {
        switch (receivedCommandType) {
            case SMS:
                return receivedCommandType + "-" + smsParseState.name();
            case CSD:
                return receivedCommandType + "-" + csdParseState.name();
            case CALL:
                return receivedCommandType + "-" + callParseState.name();
            default:
                return receivedCommandType.name();
        }
    }

    /**
     * Formats in the default time zone as hours:minutes:seconds followed by day.month.year; a new
     * formatter is built on each call.
     */
    public String getTimestamp() {
        return new SimpleDateFormat("HH:mm:ss dd.MM.yyyy").format(new Timestamp(timestamp));
    }
}
