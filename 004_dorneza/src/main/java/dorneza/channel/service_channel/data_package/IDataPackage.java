/*
 * Contract for a command package: the full element array plus its leading command code.
 */
package dorneza.channel.service_channel.data_package;

public interface IDataPackage<T> {
 
    T[] getData();
    T getCommandCode();
    
}
