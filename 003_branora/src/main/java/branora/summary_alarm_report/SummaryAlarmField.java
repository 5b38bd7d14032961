/*
 * Defines the columns available in the summary alarm report, each with a title, a header value
 * that may break the title over several lines, and a required flag exposed through ICommonField.
 * Constructors without a header value reuse the title as the header; those without a flag make the
 * column optional.
 */
package branora.summary_alarm_report;

import branora.ICommonField;

public enum SummaryAlarmField implements ICommonField {
    NN("№ п/п", true),
    OBJECT_ID("ИН Объекта", "ИН\nОбъекта", true),
    ZONE_ID("ИН Раздела/зоны", "ИН\nРаздела/зоны"),
    ALARM_TIME("Дата\nтревоги", true),
    ZONE_TYPE("Тип зоны"),
    ZONE_NAME("Название зоны", "Название\nзоны"),
    ALARM_MESSAGE("Сообщение"),
    OBJECT_ADDRESS("Адрес"),
    ALARM_REASON("Причина тревоги", "Причина\nтревоги"),
    OPERATIVE_ALARM("Оперативная тревога", "Оперативная\nтревога"),
    FALSE_DEVICE_ALARM("Ложная по вине оборудования", "Ложная\nпо вине\nоборудования"),
    FALSE_CLIENT_ALARM("Ложная по вине клиента ", "Ложная\nпо вине\nклиента ");

    private final String title;
    /**
     * Used as the table heading by SummaryAlarmsData; e.g. OBJECT_ID carries a newline here, so
     * its heading spans two lines while its title stays on one.
     */
    private final String headerValue;
    private final boolean required;

    SummaryAlarmField(String title) {
        this(title, title, false);
    }

    SummaryAlarmField(String title, boolean required) {
        this(title, title, required);
    }

    /**
     * Leaves required false, matching the single-argument form.
     */
    SummaryAlarmField(String title, String headerValue) {
        this.title = title;
        this.headerValue = headerValue;
        required = false;
    }

    SummaryAlarmField(String title, String headerValue, boolean required) {
        this.title = title;
        this.headerValue = headerValue;
        this.required = required;
    }

    @Override
    public String getTitle() {
        return title;
    }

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
}
