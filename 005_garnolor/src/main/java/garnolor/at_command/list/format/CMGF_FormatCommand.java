/*
 * Supplies the pattern for a CMGF reply listing parenthesised numeric values.
 */
package garnolor.at_command.list.format;

public class CMGF_FormatCommand extends BaseFormatCommand {

    @Override
    public String getRegExp() {
        return "CMGF: \\([()0-9, ]+\\)";
    }
}
