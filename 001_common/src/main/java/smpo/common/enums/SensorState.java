/*
 * Sensor states, each mapped one-to-one by getEPPS onto the same-named constant of the external
 * EPPSSensorStatus type.
 */
package smpo.common.enums;

import ru.solnovex.epps.toolbox.EPPSSensorStatus;

public enum SensorState {
    /**
     * Не используется
     */
    UNUSED,
    /**
     * Норма
     */
    NORMA,
    /**
     * Внимание
     */
    ATTENTION,
    /**
     * Тревога
     */
    ALERT,
    /**
     * Повреждение провода - обрыв
     */
    BREAK,
    /**
     * Повреждение провода - короткое замыкание
     */
    UNLOCK,
    /**
     * Устройство не отвечает
     */
    FAULT;


    public EPPSSensorStatus getEPPS() {
        // Every current constant has its own case, so the trailing return is reached only if a
        // constant is added without a case here.
        switch (this) {
            case UNUSED:
                return EPPSSensorStatus.UNUSED;
            case NORMA:
                return EPPSSensorStatus.NORMA;
            case ATTENTION:
                return EPPSSensorStatus.ATTENTION;
            case ALERT:
                return EPPSSensorStatus.ALERT;
            case BREAK:
                return EPPSSensorStatus.BREAK;
            case UNLOCK:
                return EPPSSensorStatus.UNLOCK;
            case FAULT:
                return EPPSSensorStatus.FAULT;
        }
        // An unmapped state is reported as UNUSED instead of failing.
        return EPPSSensorStatus.UNUSED;
    }
}
