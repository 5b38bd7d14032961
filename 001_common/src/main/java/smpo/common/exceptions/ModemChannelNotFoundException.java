/*
 * Reports an undetermined modem channel; toString returns the fixed text, and a given detail is
 * appended after ": " to it.
 */
package smpo.common.exceptions;

public class ModemChannelNotFoundException extends Exception {
    String exceptionMessage = "Канал модема неопределен";
    public ModemChannelNotFoundException() {
    }

    public ModemChannelNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
