/*
 * Enumerates the columns of the per-alarm report table. Each constant carries a readable title,
 * header text that may contain line breaks to wrap a narrow column, and a required flag, all
 * exposed through ICommonField. Declaration order is the default column order, because values()
 * supplies the default field list in the params and the builder.
 */
package branora.object_history_report;

import branora.ICommonField;

public enum AlarmReasonField implements ICommonField {
    /**
     * Only NN and ALARM_TIME are marked required; every other constant goes through a constructor
     * that sets required to false.
     */
    NN("№ п/п", true), //Номер по порядку
    ZONE_ID("ИН Раздела/зоны", "ИН\nРаздела/зоны"), //Номер зоны и номер раздела
    ALARM_TIME("Дата тревоги", "Дата\nтревоги", true), //Время тревоги
    ZONE_TYPE("Тип зоны"), //Тип зоны
    ZONE_NAME("Название зоны", "Название\nзоны"), //Название зоны
    ALARM_MESSAGE("Сообщение"), //Сообщение, присланное с тревогой
    ALARM_REASON("Причина тревоги", "Причина\nтревоги"), //Причина тревоги
    OPERATIVE_ALARM("Оперативная тревога", "Оперативная\nтревога"),
    FALSE_DEVICE_ALARM("Ложная по вине оборудования", "Ложная\nпо вине\nоборудования"),
    FALSE_CLIENT_ALARM("Ложная по вине клиента ", "Ложная\nпо вине\nклиента ");


    /**
     * The one-argument form reuses the title as the header text, so the header stays on a single
     * line.
     */
    AlarmReasonField(String title) {
        this.title = title;
        this.headerValue = title;
        this.required = false;
    }

    AlarmReasonField(String title, boolean required) {
        this.title = title;
        this.headerValue = title;
        this.required = required;
    }

    AlarmReasonField(String title, String headerValue) {
        this.title = title;
        this.headerValue = headerValue;
        this.required = false;
    }

    AlarmReasonField(String title, String headerValue, boolean required) {
        this.title = title;
        this.headerValue = headerValue;
        this.required = required;
    }

    private final String title;
    private final String headerValue;
    private final boolean required;

    @Override
    public String getTitle() {
        return title;
    }


    /**
     * Returns the title rather than the constant name, so concatenation or any list display shows
     * the readable label.
     */
    @Override
    public String toString() {
        return title;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    /**
     * createTable in ObjectHistoryAlarmsData reads this value to build the table's header row.
     */
    @Override
    public String getHeaderValue() {
        return headerValue;
    }
}
