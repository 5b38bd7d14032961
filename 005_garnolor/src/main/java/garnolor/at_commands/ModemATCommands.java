package garnolor.at_commands;

public class ModemATCommands {

    /**
     * Settings sent to a modem once its channel is up: no echo, PDU mode for SMS, caller number
     * and extended ring reports on (the event handler parses PDUs and waits for +CRING/+CLIP).
     */
    public static String[] getModemInitialSettings() {
        return new String[]{"ATE0", "AT+CMGF=0", "AT+CLIP=1", "AT+CRC=1"};
    }
}
