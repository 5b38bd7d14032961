/*
 * Pairs the text left after parsing with the commands found, in the order they were found.
 */
package garnolor.at_command;

import java.util.ArrayList;
import java.util.List;

/**
 * result of parsing text
 *
 */
public class ParseResult {

    /**
     * text left after parsing at command from source text
     */
    private String textLeft = "";
    /**
     * parsed commands
     */
    private List<IATCommand> parsedCommands = new ArrayList<IATCommand>();

    public ParseResult(String textLeft, List<IATCommand> parsedCommands) {
        // Null is stored as an empty string, so getTextLeft never returns null.
        this.textLeft = getTextNoNull(textLeft);
        // The list is kept by reference, not copied.
        this.parsedCommands = parsedCommands;
    }

    private static String getTextNoNull(String text) {
        if (text == null) {
            return "";
        } else {
            return text;
        }
    }

    public String getTextLeft() {
        return getTextNoNull(textLeft);
    }

    public List<IATCommand> getParsedCommands() {
        return parsedCommands;
    }
}
