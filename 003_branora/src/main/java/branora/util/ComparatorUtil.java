/*
 * Supplies two comparators for guard objects. One orders by number string; the other orders by the
 * priority of each object's condition descriptor, looked up in a map supplied by the caller.
 */
package branora.util;

import java.util.Comparator;
import java.util.Map;

import smpo.common.interfaces.IGuardObject;
import smpo.common.primitives.Descriptor;

public class ComparatorUtil {

    private static Integer stringToNumberOrNull(String textNumber) {
        try {
            return Integer.parseInt(textNumber);
        } catch (Exception e) {
            return null;
        }
    }

    public static Comparator<IGuardObject> getUINComparator() {
        return (o1, o2) -> {
            String number1Text = o1.getNumber();
            String number2Text = o2.getNumber();
            Integer number1 = stringToNumberOrNull(number1Text);
            Integer number2 = stringToNumberOrNull(number2Text);
            // Here unparsable numbers sort before numeric ones, so "A1" precedes "7". Two
            // unparsable numbers compare lexically, and two numeric ones by value.
            if (number1 == null && number2 == null) {
                return number1Text.compareTo(number2Text);
            }
            if (number1 == null)
                return -1;
            if (number2 == null)
                return 1;
            return number1.compareTo(number2);
        };
    }

    public static Comparator<IGuardObject> getStateComparator(Map<Long, Descriptor> objectConditionMap) {
        return (o1, o2) -> {
            Long object1ConditionID = o1.getConditionID();
            Long object2ConditionID = o2.getConditionID();
            Descriptor descriptor1 = objectConditionMap.get(object1ConditionID);
            Descriptor descriptor2 = objectConditionMap.get(object2ConditionID);
            // Objects whose condition ID is missing from the map sort after mapped ones, and if
            // both are missing the IDs decide. Mapped objects order by ascending priority value.
            if (descriptor1 == null && descriptor2 == null) {
                return object1ConditionID.compareTo(object2ConditionID);
            }
            if (descriptor1 == null)
                return 1;
            if (descriptor2 == null)
                return -1;
            Integer priority1 = descriptor1.getPriority();
            Integer priority2 = descriptor2.getPriority();
            return priority1.compareTo(priority2);
        };
    }
}
