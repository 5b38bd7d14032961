package dorneza.tasks;

/**
 * Signal level, reported to the server as a signal-level event.
 */
public class SignalQualityTask extends AtCommandTask {
    public SignalQualityTask() {
        super(60, "AT+CSQ");
    }
}
