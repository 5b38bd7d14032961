/*
 * Thrown when a command's pattern is absent or its match is rejected.
 */
package garnolor.at_command;

public class CommandNotFoundException extends Exception {

    IATCommand command;

    public CommandNotFoundException(IATCommand command) {
        super("cannot found command" + command.getName());
    }
}
