/*
 * Splits a raw block of modem text into pieces that each begin at a known command marker. For each
 * marker present in the text, in list order, every current piece is split again so that the marker
 * stays attached to the text after it. A single trailing plus is then stripped from each piece.
 * Text with no marker comes back as a one-element list.
 */
package garnolor.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class CommandDataProcessor {

    /**
     * The lookbehind and lookahead split both before and after the delimiter without consuming it,
     * so the delimiter comes out as its own element.
     */
    private static final String WITH_DELIMITER = "((?<=%1$s)|(?=%1$s))";

    public static List<String> splitDataByCommand(String data, String[] commands){
        return splitDataByCommand(data,Arrays.asList(commands));
    }

    public static String[] splitWithDelemeter(String data, String delimetr){
        String[] split = data.split(String.format(WITH_DELIMITER, delimetr));
        List<String> added = new ArrayList<>();
        int splitLength = split.length;
        for (int i = 0; i < splitLength; i++) {
            String current = split[i];
            // A delimiter element is merged with the element after it, and the loop skips that
            // element; "OKCSQ: 5" with "CSQ:" splits into "OK", "CSQ:" and " 5", and yields "OK"
            // and "CSQ: 5". A delimiter at the very end is kept alone.
            if(current.equals(delimetr)){
                boolean isLast = i >= splitLength - 1;
                String next = isLast ? "" : split[i+1];
                added.add(current+next);
                i++;
            }else{
                added.add(current);
            }
        }
        return added.toArray(new String[0]);
    }

    /**
     * Отрезает завершающий '+' у части данных
     * */
    private static String cutEndPlus(String text){
        // "CSQ: 5,0+" becomes "CSQ: 5,0"; only one trailing plus is removed.
        if(text.endsWith("+")){
            return text.substring(0,text.length()-1);
        }else{
            return text;
        }
    }

    public static List<String> splitDataByCommand(String data, List<String> commands){
        List<String> splitDataByCommand = splitDataByCommand(data, commands, 1);
        return splitDataByCommand
                .stream()
                .map(t -> cutEndPlus(t))
                .collect(Collectors.toList());
    }

    private static List<String> splitDataByCommand(String data, List<String> commands, int stage){
        // Markers absent from the text are dropped, so the loop below only runs for markers that
        // are present, in the order of the given list.
        List<String> foundCommands = commands.stream()
                .filter(cmd -> data.contains(cmd))
                .collect(Collectors.toList());

        if(foundCommands.isEmpty()){
            ArrayList<String> singleValue = new ArrayList<>();
            singleValue.add(data);
            return singleValue;
        }else{
            List<String> lastResult = new ArrayList<>();
            lastResult.add(data);
            for(String command: foundCommands){
                List<String> currentResult = new ArrayList<>();
                // Every piece from the previous round is split again, so later markers are also
                // found inside pieces produced by earlier ones.
                for(String result: lastResult){
                    String[] split = splitWithDelemeter(result,command);
                    Collections.addAll(currentResult,split);
                }
                lastResult = currentResult;
            }
            return lastResult;
        }
    }
}
