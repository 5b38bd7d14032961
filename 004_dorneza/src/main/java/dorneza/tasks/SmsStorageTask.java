package dorneza.tasks;

/**
 * SMS storage use; the answer makes the event handler list unread SMS (AT+CMGL=0) and clean a
 * storage that is more than half full.
 */
public class SmsStorageTask extends AtCommandTask {
    public SmsStorageTask() {
        super(30, "AT+CPMS?");
    }
}
