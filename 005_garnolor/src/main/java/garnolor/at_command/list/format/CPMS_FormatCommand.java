package garnolor.at_command.list.format;

public class CPMS_FormatCommand extends BaseFormatCommand {

    @Override
    public String getRegExp() {
        // Matches the supported storage lists, e.g. "CPMS: ("SM","ME"),("SM"),("SM")".
        return "CPMS: \\([()A-Z_\", ]+\\)";
    }
}
