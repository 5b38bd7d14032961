/*
 * Holds status predicates for a single guard object, each reading its alarm, fault or guard status
 * enum. The armed, disarmed, alarm and fault checks match those in GuardObjectStateData. The
 * normal-state check here, however, is based on the alarm and fault statuses rather than on a
 * condition ID.
 */
package branora.guard_object_state_report;

import smpo.common.enums.AlarmStatus;
import smpo.common.enums.FaultStatus;
import smpo.common.enums.GuardStatus;
import smpo.common.interfaces.IGuardObject;

public class GuardObjectStateResolver {

    // Проверка типа охраняемого объекта на наличие устройства КТС
    private static boolean isKTS(IGuardObject object) {
        // Type IDs 11 and 12 are the only ones that return true.
        long typeID = object.getTypeID();
        return typeID == 11 || typeID == 12;
    }

    // Тревога
    public static boolean isOnAlarmState(IGuardObject object) {
        return object.getAlarmStatus().equals(AlarmStatus.Alarm);
    }

    // Состояние "норма"
    public static boolean isOnNormalState(IGuardObject object) {
        AlarmStatus alarmStatus = object.getAlarmStatus();
        // Normal needs both conditions: no alarm (NonApplicable or NotAlarm) and no fault
        // (NonApplicable or NotFault). An object in Alarm with no fault still returns false.
        final boolean isNotAlarmed = alarmStatus.equals(AlarmStatus.NonApplicable) || alarmStatus.equals(AlarmStatus.NotAlarm);
        FaultStatus faultStatus = object.getFaultStatus();
        final boolean isNotFault = faultStatus.equals(FaultStatus.NonApplicable) || faultStatus.equals(FaultStatus.NotFault);
        return isNotAlarmed && isNotFault;
    }

    // Взят
    public static boolean isArmed(IGuardObject object) {
        GuardStatus guardStatus = object.getGuardStatus();
        return guardStatus.equals(GuardStatus.Guard) || guardStatus.equals(GuardStatus.Partial);
    }

    // Снят
    public static boolean isDisarmed(IGuardObject object) {
        GuardStatus guardStatus = object.getGuardStatus();
        return guardStatus.equals(GuardStatus.NotGuard);
    }

    // Неисправность
    public static boolean isOnFault(IGuardObject object) {
        return object.getFaultStatus().equals(FaultStatus.Fault);
    }

}
