/*
 * Base for parameter builders whose build() rejects unset values by calling checkField, which
 * throws NoFieldSetException naming the field whose value is null.
 */
package branora.common;

public abstract class CommonParamsBuilder<T> {
    protected void checkField(Object field, String fieldName) throws NoFieldSetException {
        if (field == null)
            throw new NoFieldSetException(fieldName);
    }

    abstract public T build() throws NoFieldSetException;
}
