package config_parser.parser;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import config_parser.SubValue;
import config_parser.ValueDescription;

/**
 * Reads a device configuration text: tokens {@code NAMEn-value}, separated by blanks or line ends,
 * where the value may be quoted and {@code NAMEn:m-value} stands for the indexes n to m.
 */
public class Parser {

    private static final Pattern TOKEN = Pattern.compile("[^\" \r\n]*\".*?\"|[^ \r\n]+");
    private static final Pattern SETTING = Pattern.compile("^([a-zA-Zа-яА-ЯёЁ!]+)(\\d*)(?::(\\d+))?-(.*)$");

    public static HashMap<String, ValueDescription> parseConfig(String text) {
        HashMap<String, ValueDescription> result = new HashMap<>();
        Matcher token = TOKEN.matcher(text);
        while (token.find()) {
            Matcher m = SETTING.matcher(token.group().trim());
            if (!m.find()) {
                continue;
            }
            String name = m.group(1).toLowerCase();
            int from = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
            int to = m.group(3) == null ? from : Integer.parseInt(m.group(3));
            String value = m.group(4);
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            ValueDescription description = result.computeIfAbsent(name, ValueDescription::new);
            for (int i = from; i <= to; i++) {
                description.getSubValues().put(i, new SubValue(i, value));
            }
        }
        return result;
    }
}
