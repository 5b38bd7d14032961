/*
 * Signals a block of the wrong size; a detail passed in follows ": " in the text, which only
 * toString exposes, not getMessage.
 */
package smpo.common.exceptions;

public class BlockSizeDoesntMatchException extends Exception {
    String exceptionMessage = "Не верный размер блока";
    public BlockSizeDoesntMatchException() {
    }

    public BlockSizeDoesntMatchException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
