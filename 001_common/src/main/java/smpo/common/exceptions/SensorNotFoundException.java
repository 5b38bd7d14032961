/*
 * Checked exception whose toString reads "sensor not found" in Russian, with ": " and a detail
 * appended by the string constructor.
 */
package smpo.common.exceptions;

public class SensorNotFoundException extends Exception {
    String exceptionMessage = "Датчик не найден";
    public SensorNotFoundException() {
    }

    public SensorNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
