/*
 * One CSS rule: a selector text plus properties keyed by name.
 */
package tableconverter.style;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * css класс
 */
public class StyleClass {
    private String className;
    private Map<String, Property> propertyMap = new HashMap<>();

    public StyleClass(String className) {
        this.className = className;
    }

    /**
     * Добавить свойство
     */
    public void addProperty(Property property) {
        // A later property with the same name replaces the earlier one.
        propertyMap.put(property.getName(), property);
    }

    @Override
    public String toString() {
        // Properties come out in HashMap iteration order, not insertion order, each on its own
        // tab-indented line; a rule with no properties, such as "body", renders as "body{", an
        // empty line, then "}".
        String properties = propertyMap.values().stream()
                .map(property -> "\t" + property.toString())
                .collect(Collectors.joining("\n"));
        return className + "{\n" + properties + "\n}";
    }
}
