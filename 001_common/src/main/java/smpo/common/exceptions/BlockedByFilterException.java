/*
 * Marks something rejected by a filter; the detail, if given, is joined to the fixed text with ":
 * " and returned by toString.
 */
package smpo.common.exceptions;

public class BlockedByFilterException extends Exception {
    String exceptionMessage = "Заблокировано фильтром";
    public BlockedByFilterException() {
    }

    public BlockedByFilterException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
