/*
 * Signals a missing recoding-table entry; the detail, when given, follows ": " after the fixed
 * text that toString returns.
 */
package smpo.common.exceptions;

public class ConvertNotFoundException extends Exception {
    String exceptionMessage = "Запись таблицы перекодировки не найдена";
    public ConvertNotFoundException() {
    }

    public ConvertNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
