package config_parser.converter;

import java.util.Map;
import java.util.TreeMap;

import config_parser.SubValue;
import config_parser.ValueDescription;

/**
 * Writes device settings as an INI text: a section per setting, a line {@code index=value} per value.
 */
public class IniConverter {

    public static String toIni(Map<String, ValueDescription> config) {
        StringBuilder ini = new StringBuilder();
        for (ValueDescription description : new TreeMap<>(config).values()) {
            ini.append('[').append(description.getName()).append("]\r\n");
            for (SubValue value : description.getSubValues().values()) {
                ini.append(value.getIndex()).append('=').append(value.getValue()).append("\r\n");
            }
        }
        return ini.toString();
    }
}
