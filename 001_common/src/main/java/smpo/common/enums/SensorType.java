/*
 * Sensor types, each carrying a Russian human-readable description exposed by getDescription. The
 * types cover security, fire, alarm-button, control, technological, gas and water kinds.
 */
package smpo.common.enums;

public enum SensorType {

    /**
     * TYPE_UNKNOWN and TYPE_RESERVED share the same "-" description, so the text alone cannot tell
     * them apart.
     */
    TYPE_UNKNOWN               ("-"),
    TYPE_ENTRANCE              ("Охранный с задержкой"),
    TYPE_SECURITY              ("Охранный, без задержки"),
    TYPE_SECURITY_BR           ("Охранный, без задержки, с контролем взлома корпуса"),
    TYPE_PASS                  ("Охранный, проходной"),
    TYPE_PASS_BR               ("Охранный проходной, с контролем взлома корпуса"),
    TYPE_KTS                   ("КТС"),
    TYPE_NOT_DEF               ("Исключён"),
    TYPE_FIRE_T1               ("Пожарный, тип 1"),
    TYPE_FIRE_T2               ("Пожарный, тип 2"),
    TYPE_FIRE_T3               ("Пожарный, тип 3"),
    TYPE_FIRE_T1_CR            ("Пожарный, тип 1, с контрольным сбросом"),
    TYPE_FIRE_T2_CR            ("Пожарный, тип 2, с контрольным сбросом"),
    TYPE_SKIP                  ("Не используется"),
    TYPE_PATRUL                ("Контроль наряда"),
    TYPE_CONTROL               ("Управление"),
    TYPE_ENTRANCE_FIX          ("Охранный, с фиксированной задержкой"),
    /**
     * Technological, gas and water kinds come in pairs; the plain constant's description marks it
     * as without restoration, and the _RESTORABLE one's does not.
     */
    TYPE_TECH                  ("Технологический без восстановления"),
    TYPE_TECH_RESTORABLE               ("Технологический"),
    TYPE_GAS                   ("Газ без восстановления"),
    TYPE_GAS_RESTORABLE                ("Газ"),
    TYPE_WATER                 ("Вода без восстановления"),
    TYPE_WATER_RESTORABLE              ("Вода"),
    TYPE_RESERVED              ("-"),
    /**
     * Separate from TYPE_UNKNOWN, with its own description.
     */
    UNKNOWN                    ("Неопределен"),
    ;

    private final String description;


    SensorType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
