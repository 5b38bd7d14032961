package garnolor.at_command.list.format;

public class CMGL_FormatCommand extends BaseFormatCommand {

    @Override
    public String getRegExp() {
        // Matches the supported status list, e.g. "CMGL: (0-4)" or "CMGL: ("REC UNREAD","ALL")".
        return "CMGL: \\([()0-9A-Z\", \\-]+\\)";
    }
}
