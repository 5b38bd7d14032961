package dorneza.tasks;

/**
 * Which commands the modem supports (shown by /supported).
 */
public class SupportedCommandsTask extends AtCommandTask {
    public SupportedCommandsTask() {
        super(3600, "AT+CMGF=?", "AT+CRC=?", "AT+CBST=?", "AT+CMGL=?", "AT+CPMS=?");
    }
}
