package branora;

/**
 * One table cell: its text and, optionally, background and text colours (as HTML colours).
 */
public class TableCell {

    private final String value;
    private String color;
    private String textColor;

    public TableCell(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    @Override
    public String toString() {
        return value;
    }
}
