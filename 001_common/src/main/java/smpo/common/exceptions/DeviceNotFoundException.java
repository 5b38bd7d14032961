/*
 * Signals a missing device; toString returns the fixed text, with ": " and the detail appended
 * when one is supplied.
 */
package smpo.common.exceptions;

public class DeviceNotFoundException extends Exception {
    String exceptionMessage = "Прибор не найден";
    public DeviceNotFoundException() {
    }

    public DeviceNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
