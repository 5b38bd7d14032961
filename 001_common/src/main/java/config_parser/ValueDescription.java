package config_parser;

import java.util.Map;
import java.util.TreeMap;

/**
 * A device setting by name (lower case, e.g. "ec") with its values by index.
 */
public class ValueDescription {

    private final String name;
    private final Map<Integer, SubValue> subValues = new TreeMap<>();

    public ValueDescription(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<Integer, SubValue> getSubValues() {
        return subValues;
    }
}
