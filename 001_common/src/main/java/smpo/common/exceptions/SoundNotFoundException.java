/*
 * Checked exception whose toString reads "sound not found" in Russian, with ": " and a detail
 * appended by the string constructor.
 */
package smpo.common.exceptions;

public class SoundNotFoundException extends Exception {
    String exceptionMessage = "Звук не найден";
    public SoundNotFoundException() {
    }

    public SoundNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
