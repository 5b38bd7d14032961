/*
 * Holds a command package as an array whose first element is the command code; the same array is
 * stored and returned without copying.
 */
package dorneza.channel.service_channel.data_package;

public class DataPackage<T> implements IDataPackage<T> {
    
    private final T[] data;

    public DataPackage(T[] data) {
        this.data = data;
    }
    
    @Override
    public T[] getData() {
        return data;
    }

    /**
     * Reads index 0, so an empty array throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public T getCommandCode() {
        return data[0];
    }

}
