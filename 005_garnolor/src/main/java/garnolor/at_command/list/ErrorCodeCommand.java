package garnolor.at_command.list;

import garnolor.at_command.BaseATCommand;

/**
 * Base of the modem error answers that carry a numeric code (CME ERROR, CMS ERROR).
 */
public abstract class ErrorCodeCommand extends BaseATCommand {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
