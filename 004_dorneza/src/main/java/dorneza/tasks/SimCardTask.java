package dorneza.tasks;

/**
 * SIM card id, reported as a ccid event; the server also takes it as a sign the channel is alive.
 */
public class SimCardTask extends AtCommandTask {
    public SimCardTask() {
        super(300, "AT+CCID");
    }
}
