package dorneza.tasks;

/**
 * A modem speaks only when asked; its "OK" keeps the channel from going to Warning (30 s of
 * silence) and Fault (60 s).
 */
public class AliveCheckTask extends AtCommandTask {
    public AliveCheckTask() {
        super(15, "AT");
    }
}
