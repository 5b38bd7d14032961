/*
 * Checked exception whose toString puts a fixed prefix before its message.
 */
package torlaria.exceptions;

/**
 * Нечего проверять
 */
public class NothingToCheckException extends Exception {
    /**
     * Not passed to Exception, so getMessage() returns null.
     */
    private final String msg;
    
    public NothingToCheckException(String msg) {
        this.msg = msg;
    }
    
    @Override
    public String toString() {
        return "Нет сущностей для проверки " + msg;
    }
}
