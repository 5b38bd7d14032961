package garnolor.at_command.list.format;

public class CBST_FormatCommand extends BaseFormatCommand {

    @Override
    public String getRegExp() {
        // Matches the supported bearer list, e.g. "CBST: (0,7,71),(0),(1)".
        return "CBST: \\([()0-9, \\-]+\\)";
    }
}
