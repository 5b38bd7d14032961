/*
 * An exception whose text is kept in its own field: toString returns a fixed prefix, or the prefix
 * plus ": " and the detail.
 */
package smpo.common.exceptions;

public class CategoryNotFoundException extends Exception {
    String exceptionMessage = "Категория не найдена";
    public CategoryNotFoundException() {
    }

    public CategoryNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
