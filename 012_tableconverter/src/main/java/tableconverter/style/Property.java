/*
 * Holds one name and value pair and renders it as a CSS declaration, so name color with value red
 * prints as color: red;.
 */
package tableconverter.style;

/**
 * One CSS property of a style class.
 */
public class Property {

    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + ": " + value + ";";
    }
}
