/*
 * Splits raw modem output into recognised AT responses plus leftover text. parseTextToResult runs
 * every pattern from createCommandList over the remaining text; hasInText matches one pattern,
 * lets the command check that match and records it, and each accepted match is cut out before the
 * next pattern runs. Passes repeat until one finds nothing, then plus signs and line breaks are
 * stripped and both parts go into a ParseResult.
 */
package garnolor.at_command;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.list.ATE_Command;
import garnolor.at_command.list.ATF_Command;
import garnolor.at_command.list.ATI_Command;
import garnolor.at_command.list.CBST_Command;
import garnolor.at_command.list.CCID_Command;
import garnolor.at_command.list.CLIP_Command;
import garnolor.at_command.list.CMEError_Command;
import garnolor.at_command.list.CMGF_Command;
import garnolor.at_command.list.CMGL_Command;
import garnolor.at_command.list.CMPS_Command;
import garnolor.at_command.list.CMSError_Command;
import garnolor.at_command.list.CMTI_Command;
import garnolor.at_command.list.CPIN_Command;
import garnolor.at_command.list.CRC_Command;
import garnolor.at_command.list.CREG_Command;
import garnolor.at_command.list.CRING_Command;
import garnolor.at_command.list.CSQ_Command;
import garnolor.at_command.list.ERROR_Command;
import garnolor.at_command.list.NoCarrier_Command;
import garnolor.at_command.list.OK_Command;
import garnolor.at_command.list.SIM_Command;
import garnolor.at_command.list.format.CBST_FormatCommand;
import garnolor.at_command.list.format.CMGF_FormatCommand;
import garnolor.at_command.list.format.CMGL_FormatCommand;
import garnolor.at_command.list.format.CPMS_FormatCommand;
import garnolor.at_command.list.format.CRC_FormatCommand;

public class ATCommandParser {

    /**
     * check at command in text
     */
    private static IATCommand hasInText(String text, BaseATCommand command) throws CommandNotFoundException {
        Pattern pattern = Pattern.compile(command.getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String found = matcher.group(0);
            // Only the matched substring, not the whole text, is handed to parseCommand, so the
            // command's fields come from that match alone.
            boolean parseCommand = command.parseCommand(found);
            if (parseCommand) {
                // Storing the match as full text is what lets the caller cut exactly this
                // substring out of the remaining text.
                command.setFullText(found);
                return command;
            }
        }
        // Thrown both when nothing matches and when the command rejects its match, so a rejected
        // match stays in the text for later patterns.
        throw new CommandNotFoundException(command);
    }

    /**
     * parse text to result
     */
    public static ParseResult parseTextToResult(String text) {
        List<IATCommand> foundCommands = new ArrayList<IATCommand>();
        String replacedText = text;
        boolean hasAnyCommand = true;
        // The loop ends only after a whole pass finds nothing; each hit removes its own text, so
        // an accepted match must be non-empty or the same empty match would be found forever.
        while (hasAnyCommand) {
            hasAnyCommand = false;
            // A fresh set of command objects is built each pass, so a response seen twice yields
            // two separate objects, and within one pass each pattern claims at most one
            // occurrence.
            for (IATCommand cmd : createCommandList()) {
                // hasInText needs BaseATCommand's setFullText, so every entry from
                // createCommandList must extend that class or this cast throws ClassCastException.
                BaseATCommand baseATCommand = (BaseATCommand) cmd;
                try {
                    IATCommand hasInText = hasInText(replacedText, baseATCommand);
                    String fullText = hasInText.getFullText();
                    // Only the first literal occurrence of the matched text is removed, so each
                    // repeated response is recorded on a later pass.
                    replacedText = replacedText.replaceFirst(Pattern.quote(fullText), "");
                    foundCommands.add(hasInText);
                    hasAnyCommand = true;
                } catch (CommandNotFoundException ex) {
                    //command not found
                }
            }
        }
        //delete + signs from text
        replacedText = replacedText.replaceAll("\\++", "");
        // Patterns such as CLIP's start after the leading plus, so +CLIP: "123" followed by CR LF
        // leaves the plus and line break behind, which these replacements reduce to an empty
        // string.
        replacedText = replacedText.replaceAll("\n", "");
        replacedText = replacedText.replaceAll("\r", "");
        return new ParseResult(replacedText, foundCommands);
    }

    /**
     * parse text to command
     */
    public static List<IATCommand> parseText(String text) {
        // Runs the full parse and discards the leftover text.
        return parseTextToResult(text).getParsedCommands();
    }

    /**
     * create command
     */
    private static List<IATCommand> createCommandList() {
        // List order is matching priority: within a pass each command sees only what earlier
        // entries left, so moving an entry can change which command claims a piece of text.
        List<IATCommand> allCommands = new ArrayList<IATCommand>();
        allCommands.add(new CCID_Command());
        allCommands.add(new CREG_Command());
        allCommands.add(new CMPS_Command());
        allCommands.add(new CSQ_Command());
        allCommands.add(new CMGL_Command());
        allCommands.add(new CLIP_Command());
        allCommands.add(new OK_Command());
        allCommands.add(new CMSError_Command());
        allCommands.add(new CMEError_Command());
        allCommands.add(new ERROR_Command());
        allCommands.add(new SIM_Command());
        allCommands.add(new ATI_Command());
        allCommands.add(new CPIN_Command());
        allCommands.add(new ATF_Command());
        allCommands.add(new ATE_Command());
        allCommands.add(new CBST_Command());
        allCommands.add(new CMTI_Command());
        allCommands.add(new CRING_Command());
        allCommands.add(new CRC_Command());
        allCommands.add(new CMGF_Command());
        allCommands.add(new NoCarrier_Command());
        allCommands.add(new CMGF_FormatCommand());
        allCommands.add(new CMGL_FormatCommand());
        allCommands.add(new CRC_FormatCommand());
        allCommands.add(new CBST_FormatCommand());
        allCommands.add(new CPMS_FormatCommand());
        return allCommands;
    }
}
