package garnolor.at_command.list;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnolor.at_command.BaseATCommand;
import garnolor.at_command.info.SmsStorageSize;
import garnolor.received_command.ReceivedCommandType;

/**
 * AT+CPMS command. Example of answer:
 *
 * +CPMS: "SM",1,50,"SM",1,50,"SM",1,50
 *
 *
 */
public class CMPS_Command extends BaseATCommand {
    /**
     * Matches one storage triple: name, used count, total count. The sample answer in the class
     * comment gives three entries of 1 used out of 50.
     */
    private static final String INNER_REG_EXP = "(\"SM\"|\"SM_P\"|\"ME\"|\"ME_P\"|\"MT\"),([0-9]+),([0-9]+)";

    /**
     * Filled by parseCommand and emptied only by clear(), so repeated parses append to it.
     */
    private final List<SmsStorageSize> smsStorageSizeList = new ArrayList<>();

    @Override
    public String getRegExp() {
        return "CPMS:[\\s]*([SMET_P\"0-9, ]+)";
    }

    @Override
    public boolean parseCommand(String text) {
        Pattern pattern = Pattern.compile(INNER_REG_EXP);

        Matcher matcher = pattern.matcher(text);
        boolean foundInfo = false;

        while (matcher.find()) {
            if (matcher.groupCount() >= 3) { // because we need 2 groups with SMS capacity.
                String currentAsText = matcher.group(2);
                String maxAsText = matcher.group(3);

                try {
                    int current = Integer.parseInt(currentAsText);
                    int max = Integer.parseInt(maxAsText);
                    smsStorageSizeList.add(new SmsStorageSize(current, max));
                } catch (NumberFormatException ignored) { }

                // Set even when a count is too large for int and its entry is skipped.
                foundInfo = true;
            }
        }
        return foundInfo;
    }

    /**
     * Returns the live field, so callers see later parses and clears.
     */
    public List<SmsStorageSize> getSmsStorageSizeList() {
        return smsStorageSizeList;
    }

    /**
     * True when memory of sms storage more then more at least one memory with
     * percentage usage of sms memory more then needed percent.
     *
     * @param percent need percent
     * @return true when storage memory is more then asked percent
     */
    public boolean smsStorageMoreThenPercent(double percent) {
        if (smsStorageSizeList.isEmpty()) {
            return false;
        }
        // Strictly greater: a storage at exactly the asked percent does not count.
        return smsStorageSizeList.stream().anyMatch(t-> t.getCapacityPercent() > percent);
    }

    @Override
    public void clear() {
        super.clear();
        // Needed so a reused instance does not keep entries from an earlier answer.
        smsStorageSizeList.clear();
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.SMS_STORAGE;
    }
}
