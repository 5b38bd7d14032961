package config_parser;

/**
 * One indexed value of a device setting: in the token {@code EC2-5} the index is 2 and the value "5".
 */
public class SubValue {

    private final int index;
    private final String value;

    public SubValue(int index, String value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }
}
