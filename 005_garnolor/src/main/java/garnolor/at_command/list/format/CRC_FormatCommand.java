/*
 * Supplies the pattern for a CRC reply listing parenthesised numeric values.
 */
package garnolor.at_command.list.format;

public class CRC_FormatCommand extends BaseFormatCommand{

    @Override
    public String getRegExp() {
        return "CRC: \\([()0-9, ]+\\)";
    }

}
