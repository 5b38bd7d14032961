package dorneza.tasks;

/**
 * SMS format and ring report mode; the event handler switches a modem that lost them back to PDU
 * mode and extended ring reports.
 */
public class ModemRegimeTask extends AtCommandTask {
    public ModemRegimeTask() {
        super(300, "AT+CMGF?", "AT+CRC?");
    }
}
