/*
 * Checked exception whose toString gives the Russian text "section not found", plus ": " and the
 * detail when given; getMessage stays unset.
 */
package smpo.common.exceptions;

public class SectionNotFoundException extends Exception {
    String exceptionMessage = "Раздел не найден";
    public SectionNotFoundException() {
    }

    public SectionNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
