/*
 * Package type for command data made of characters; the first character is the command code.
 */
package dorneza.channel.service_channel.data_package;

public class CharDataPackage extends DataPackage<Character> {

    public CharDataPackage(Character[] data) {
        super(data);
    }

}
