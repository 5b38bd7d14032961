package garnolor.at_command;

import garnolor.received_command.ReceivedCommand;

/**
 * Contract for one recognizable modem response: a regex that locates it, and parseCommand to
 * accept or reject the matched text.
 */
public interface IATCommand {

    /**
     * get name command
     */
    public String getName();

    /**
     * return reg exp for command
     */
    public String getRegExp();

    /**
     * parse command
     *
     * @param text - text for parsing
     */
    public boolean parseCommand(String text);

    /**
     * return full text command
     */
    String getFullText();

    /**
     * clear all
     */
    void clear();

    /**
     * return as string
     */
    String asString();

    /**
     * convert to Received command
     */
    public ReceivedCommand toReceiverCommand();

}
