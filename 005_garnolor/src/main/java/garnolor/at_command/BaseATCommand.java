/*
 * Shared base for response commands: keeps the text the parser matched, builds the name from the
 * class name and wraps the match as a ReceivedCommand typed by the subclass.
 */
package garnolor.at_command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.received_command.ReceivedCommand;
import garnolor.received_command.ReceivedCommandType;

public abstract class BaseATCommand implements IATCommand {

    private String fullText;

    /**
     * parse at command
     *
     * @param text - text
     */
    public boolean parseAtCommand(String text) {
        // Unlike the parser's path, the whole input rather than the matched part is passed to
        // parseCommand once the pattern is found.
        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return parseCommand(text);
        }
        return false;
    }

    @Override
    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    @Override
    public String getName() {
        // Underscores are dropped, so CMEError_Command is named CMEErrorCommand.
        return this.getClass().getSimpleName().replace("_", "");
    }

    @Override
    public void clear() {
        fullText = "";
    }

    @Override
    public String asString() {
        return getName() + "\t" + fullText;
    }

    public abstract ReceivedCommandType getReceivedCommandType();


    @Override
    public ReceivedCommand toReceiverCommand() {
        return new ReceivedCommand(getReceivedCommandType(), fullText, true);
    }
}
