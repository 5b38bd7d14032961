/*
 * Lists the columns the fault-device report can show. Each has a title, used by getTitle and
 * toString, and a header text, sometimes with line breaks, used for the table header.
 */
package branora.reports.fault_devices_report;

import branora.ICommonField;

public enum FaultDevicesFields implements ICommonField {

    /**
     * Declaration order is the default column order, because the report parameters select all
     * values by default. NN, DEVICE_UID, OBJECT_UID and ADDRESS are marked required.
     */
    NN("№ п/п", true),

    DEVICE_UID("Прибор", "Прибор", true),
    OBJECT_UID("Объект", "Объект", true),
    DEVICE_TYPE("Тип прибора", "Тип\nПрибора"),
    OBJECT_TYPE("Тип объекта", "Тип\nобъекта"),
    LAST_FAULT_EVENT("Сообщение о неисправности", "Сообщение\nо неисправности"),

    ADDRESS("Адрес объекта", "Адрес\nобъекта", true);

    private final String title;
    private final String headerValue;
    private final boolean required;

    /**
     * The single title serves as the header text too, and the field is not required.
     */
    FaultDevicesFields(String title) {
        this(title, title, false);
    }

    FaultDevicesFields(String title, boolean required) {
        this(title, title, required);
    }

    FaultDevicesFields(String title, String headerValue) {
        this.title = title;
        this.headerValue = headerValue;
        this.required = false;
    }

    FaultDevicesFields(String title, String headerValue, boolean required) {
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
