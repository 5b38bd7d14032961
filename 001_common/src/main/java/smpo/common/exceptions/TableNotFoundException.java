/*
 * Checked exception whose toString reads "table not found" in Russian, with ": " and a detail
 * appended by the string constructor.
 */
package smpo.common.exceptions;

public class TableNotFoundException extends Exception {
    String exceptionMessage = "Таблица не найдена";
    public TableNotFoundException() {
    }

    public TableNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
