/*
 * Fixed Russian phrases for building messages about moved and updated items, with no logic. The
 * MOVE_ phrases come in forms that agree with a masculine, feminine or neuter noun, plus a plural
 * form. The noun constants come in three forms for counting: nominative singular, genitive
 * singular and genitive plural.
 */
package smpo.server.statistic;

public class StatisticString {

    /**
     * Plural form of the success phrase; the following three agree with the noun's gender.
     */
    public static final String MOVE_SUCCESS_MORE_THAN_1 = "Успешно перенесены";
    public static final String MOVE_SUCCESS__NEUTER_GENDER = "Успешно перенесено";
    public static final String MOVE_SUCCESS_MASCULINE_GENDER = "Успешно перенесён";
    public static final String MOVE_SUCCESS_FEMININE_GENDER = "Успешно перенесена";

    public static final String MOVE_UNSUCCESS__NEUTER_GENDER = "перенесено неуспешно";
    public static final String MOVE_UNSUCCESS_MASCULINE_GENDER = "перенесён неуспешно";
    public static final String MOVE_UNSUCCESS_FEMININE_GENDER = "перенесена неуспешно";

    public static final String UPDATE_FAILED = "Неуспешно обновлён";
    public static final String NOT_FOUND_STATISTIC = "Изменений не было";
    public static final String OF = "из";
    public static final String OBJECT = "объекта";
    public static final String FROM_OBJECT = "у объекта";
    /**
     * Each noun appears as the base form, then with S, then with MORE_THAN_4; the names choose the
     * plural form by count.
     */
    public static final String IMAGE = "Изображение";
    public static final String IMAGES = "изображения";
    public static final String IMAGES_MORE_THAN_4 = "изображений";
    public static final String OBJECT_TYPE = "тип объекта";
    public static final String OBJECT_TYPES = "типа объекта";
    public static final String OBJECT_TYPE_MORE_THAN_4 = "типов объекта";
    public static final String PLAN = "План";
    public static final String PLANS = "плана";
    public static final String PLANS_MORE_THAN_4 = "планов";
    public static final String REPORT = "Отчёт";
    public static final String REPORTS = "отчёта";
    public static final String REPORTS_MORE_THAN_4 = "отчётов";
    public static final String SCHEDULE = "Расписание охраны";
    public static final String SCHEDULES = "расписания охраны";
    public static final String SCHEDULES_MORE_THAN_4 = "расписаний охраны";
    /**
     * The quoted name inside these three constants is escaped with \" so it stays part of the
     * string.
     */
    public static final String MOBILE_OBJECT = "Тревожная кнопка (\"Умка\")";
    public static final String MOBILE_OBJECTS = "тревожной кнопки (\"Умки\")";
    public static final String MOBILE_OBJECTS_MORE_THAN_4 = "тревожных кнопок (\"Умок\")";
}
