package smpo.common.enums;

/**
 * Numbers are distinct but out of declaration order and have gaps. ordinal() never matches
 * getNumber(), so always look up by number, not by position.
 */
public enum UserAccess {
    VISIBLE_CONTRACTS       (7), //     "Видимость договоров"
    VISIBLE_OBJECTS         (8), //     "Видимость объектов"
    VISIBLE_DEVICES         (9), //     "Видимость устройств"
    VISIBLE_RESPONSIBLES    (25), //    "Видимость ответственных лиц"
    VISIBLE_GZ              (11), //    "Просмотр зон на объекте"
    EDIT_CONTRACTS          (12), //    "Редактирование договоров"
    EDIT_OBJECTS            (14), //    "Редактирование объектов"
    EDIT_DEVICES            (15), //    "Редактирование устройств"
    EDIT_RESPONSIBLES       (26), //    "Редактирование ответственных лиц"
    EDIT_GZ                 (16), //    "Редактирование зон охраны на объекте охраны"
    ADMIN_MODE              (20), //    "Профили пользователей"
    COLLECTOR_MODE          (24), //    "Режим коллекторов"
    AСCESS_ARM              (27), //"Доступ к постановке на охрану объектов (друзьям)"
    AСCESS_DISARM           (28), //"Доступ к снятию с охраны объектов (друзьям)";
    AСCESS_ARM_DISARM       (23), //"Доступ к постановке\\снятию с охраны старший файловый менеджер"
    AСCESS_SUSPEND          (30), //"Доступ к отсутствию на объекте охраны (друзьям)
    ;

    private final long number;

    public long getNumber() {
        return number;
    }

    UserAccess(long number) {
        this.number = number;
    }
}
