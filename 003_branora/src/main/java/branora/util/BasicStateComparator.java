/*
 * Sorts condition sources first by state rank, then by the number string that each subclass
 * supplies through getNumber. getOrder maps a source to a rank from 1 (alarm) to 6 (unknown).
 * compare puts nulls last, orders by rank, and on equal rank falls back to compareNumbers. That
 * method puts plain integers before other strings and splits mixed strings into text and digits.
 */
package branora.util;

import java.util.Comparator;
import java.util.Objects;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.interfaces.IConditionSource;

public abstract class BasicStateComparator<T extends IConditionSource> implements Comparator<T> {
    protected final static int EQUAL = 0;
    protected final static int FIRST_BEFORE = -1;
    protected final static int FIRST_AFTER = 1;

    protected final int ALARM_ORDER = 1;
    protected final int FAULT_ORDER = 2;
    protected final int ARM_ORDER = 3;
    protected final int PARTIAL_ARM_ORDER = 4;
    protected final int DISARM_ORDER = 5;
    protected final int UNKNOWN_STATE_ORDER = 6;

    /**
     * Checks run in priority order, so a source that is both in alarm and faulty ranks 1. A null
     * source, or a guard status other than the three listed, ranks 6.
     */
    public int getOrder(IConditionSource conditionSource) {
        if (conditionSource == null) {
            return UNKNOWN_STATE_ORDER;
        }

        GuardStatus guardStatus = conditionSource.getGuardStatus();

        if (conditionSource.getAlarmStatus() == AlarmStatus.Alarm) {
            return ALARM_ORDER;
        }

        if (conditionSource.getFaultStatus() == FaultStatus.Fault) {
            return FAULT_ORDER;
        }

        if (guardStatus == GuardStatus.Guard) {
            return ARM_ORDER;
        }

        if (guardStatus == GuardStatus.Partial) {
            return PARTIAL_ARM_ORDER;
        }

        if (guardStatus == GuardStatus.NotGuard) {
            return DISARM_ORDER;
        }

        return UNKNOWN_STATE_ORDER;
    }

    @Override
    public int compare(T conditionSource1, T conditionSource2) {
        // A null sorts after any non-null, and two nulls are equal.
        if (conditionSource2 == null) {
            return conditionSource1 == null ? EQUAL : FIRST_BEFORE;
        }
        if (conditionSource1 == null) {
            return FIRST_AFTER;
        }
        Integer objectOrder1 = getOrder(conditionSource1);
        Integer objectOrder2 = getOrder(conditionSource2);
        // Example: two armed objects both rank 3, so "10" and "9" are compared numerically and "9"
        // comes first.
        if (Objects.equals(objectOrder1, objectOrder2)) {
            return compareNumbers(
                    getNumber(conditionSource1),
                    getNumber(conditionSource2));
        } else {
            return objectOrder1.compareTo(objectOrder2);
        }
    }

    public abstract String getNumber(T conditionSource);

    // Numbers with the same non-digit part are ordered by their digits, otherwise by the non-digit part
    private static int compareTextNumbers(String number1, String number2) {
        // Example: "A12" and "A3" share the text "A", and digits 12 and 3 compare as ints, so "A3"
        // comes first. If the digit part is empty or too large for an int, parsing throws and the
        // whole strings are compared lexically.
        String text1 = number1.replaceAll("[0-9]+", "");
        String text2 = number2.replaceAll("[0-9]+", "");

        String digitsText1 = number1.replaceAll("[^0-9]+", "");
        String digitsText2 = number2.replaceAll("[^0-9]+", "");

        if (text1.equals(text2)) {
            try {
                int digits1 = Integer.parseInt(digitsText1);
                int digits2 = Integer.parseInt(digitsText2);
                return Integer.compare(digits1, digits2);
            } catch (Exception ex) {
                return number1.compareTo(number2);
            }
        }
        return text1.compareTo(text2);
    }


    public static int compareNumbers(String number1, String number2) {
        Integer numberValue1 = null;
        Integer numberValue2 = null;

        try {
            numberValue1 = Integer.parseInt(number1);
        } catch (Exception e) {
        }

        try {
            numberValue2 = Integer.parseInt(number2);
        } catch (Exception e) {
        }

        // Strings that parse as an int come before those that don't, so "7" precedes "A1". Only
        // when neither parses is the text and digit split used.
        if (numberValue1 == null && numberValue2 == null) {
            return compareTextNumbers(number1, number2);
        } else if (numberValue2 == null) {
            return FIRST_BEFORE;
        } else if (numberValue1 == null) {
            return FIRST_AFTER;
        } else {
            return numberValue1.compareTo(numberValue2);
        }
    }

}
