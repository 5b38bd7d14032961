package smpo.common.toolbox;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import smpo.common.enums.GuardType;
import smpo.common.primitives.WatchHelper;
import smpo.common.primitives.WatchRecord;

public class StringSplitter {

    /**
     * A day's hours as one code letter per hour (WatchHelper.TYPES, e.g. "OOOOOOOODDDD…"), the
     * first letter for 00:00. Gives one record at 00:00 and one at each hour whose code differs
     * from the hour before. A null or empty text gives no records.
     */
    public static Collection<WatchRecord> toWatch(String hours) {
        List<WatchRecord> list = new ArrayList<>();
        if (hours == null) return list;
        String prev = null;
        for (int h = 0; h < hours.length() && h < 24; h++) {
            String code = hours.substring(h, h + 1);
            if (!code.equals(prev)) {
                GuardType type = WatchHelper.getType(code);
                list.add(new WatchRecord(type, LocalTime.of(h, 0)));
                prev = code;
            }
        }
        return list;
    }
}
