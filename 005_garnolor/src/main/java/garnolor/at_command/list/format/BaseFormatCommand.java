/*
 * Base for commands whose replies are tagged as FORMAT; subclasses only supply the pattern, and
 * parsing accepts any input without inspecting it.
 */
package garnolor.at_command.list.format;

import garnolor.at_command.BaseATCommand;
import garnolor.received_command.ReceivedCommandType;

public abstract class BaseFormatCommand extends BaseATCommand {

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.FORMAT;
    }

    @Override
    public boolean parseCommand(String astCommand) {
        return true;
    }

}
