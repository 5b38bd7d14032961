/*
 * Reports a missing directory entry; the message is assembled in the constructor and exposed
 * through toString only, not through getMessage.
 */
package smpo.common.exceptions;

public class DescriptorNotFoundException extends Exception {
    String exceptionMessage = "Запись справочника не найдена";
    public DescriptorNotFoundException() {
    }

    public DescriptorNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
