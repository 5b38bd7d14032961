/*
 * Checked exception for an unset builder field; the message is "not set field: " followed by the
 * field name.
 */
package branora.common;

public class NoFieldSetException extends Exception {
    public NoFieldSetException(String fieldName) {
        super("not set field: " + fieldName);
    }
}
