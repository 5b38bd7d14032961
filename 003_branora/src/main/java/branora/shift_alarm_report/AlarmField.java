/*
 * Describes the report columns: each constant carries a display title, a header text and a
 * required flag, and exposes them through the ICommonField accessors. The header text equals the
 * title unless it is given separately, as a line-broken variant for narrow columns.
 * getFieldsForShiftReport gives the default column set that both shift-report parameter classes
 * start from.
 */
package branora.shift_alarm_report;

import java.util.Arrays;

import branora.ICommonField;

public enum AlarmField implements ICommonField {
    NN("№ п/п", true),
    OBJECT_ID("ИН Объекта", "ИН\nОбъекта", true),
    SECTION_ID("ИН Раздела/зоны", "ИН\nРаздела/зоны"),
    ALARM_TIME("Дата тревоги", true),
    OBJECT_NAME("Наименование объекта", "Наименование\nобъекта", true),
    ALARM_MESSAGE("Сообщение"),
    OBJECT_ADDRESS("Адрес"),
    OFFICER_NAME("Оператор"),
    SET_TO_GZ_TIME("Время передачи ГЗ", "Время\nпередачи ГЗ"),
    GZ_ARRIVE_TIME("Время прибытия ГЗ", "Время\nприбытия ГЗ"),
    GZ_REPORT_TEXT("Доклад ГЗ"),
    GZ_IDS("Номер ГЗ", "Номер\nГЗ", true),
    DCH_REPORT("Доклад ДЧ"),
    PCH_REPORT("Доклад ПЧ"),
    CANCEL_TIME("Время отбоя"),
    ALARM_REPORT_TEXT("Заключение");

    private final String title;
    private final String headerValue;
    private final boolean required;

    /**
     * Header text falls back to the title, and the column is not required.
     */
    AlarmField(String title) {
        this(title, title, false);
    }

    /**
     * Used where only the header is split across lines; the column is still optional.
     */
    AlarmField(String title, String headerValue) {
        this(title, headerValue, false);
    }

    AlarmField(String title, boolean required) {
        this(title, title, required);
    }

    AlarmField(String title, String headerValue, boolean required) {
        this.title = title;
        this.headerValue = headerValue;
        this.required = required;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * String conversion shows the display title, not the constant name.
     */
    @Override
    public String toString() {
        return title;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getHeaderValue() {
        return headerValue;
    }

    /**
     * Keeps declaration order and drops only OFFICER_NAME, so 15 of the 16 columns remain. toArray
     * builds a fresh array on each call.
     */
    public static AlarmField[] getFieldsForShiftReport() {
        return Arrays.stream(AlarmField.values())
                .filter(it -> it != OFFICER_NAME)
                .toArray(AlarmField[]::new);
    }
}
