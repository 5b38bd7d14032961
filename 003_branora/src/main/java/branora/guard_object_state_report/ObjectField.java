/*
 * Lists the columns a guard-object state report can show, each with a display title, a header text
 * and a required flag. Every constructor delegates to the three-argument one. A title alone makes
 * the header equal to the title with required false, and a title with a header leaves required
 * false. NN, OBJECT_ID and OBJECT_NAME are the only constants marked required. Header texts place
 * a line break between words, so headers span two lines.
 */
package branora.guard_object_state_report;

import branora.ICommonField;

public enum ObjectField implements ICommonField {
    NN("№ п/п", true),
    OBJECT_ID("ИН Объекта", "ИН\nОбъекта", true),
    SECTION_ID("ИН Раздела/Зоны", "ИН\nРаздела/Зоны"),
    LAST_CHANGE_TIME("Изменение статуса", "Изменение\nстатуса"),
    CONTRACT_ID("Номер Договора", "Номер\nДоговора"),
    OBJECT_NAME("Наименование объекта", "Наименование\nобъекта", true),
    OBJECT_USER_NAME("Пользовательское наименование", "Пользовательское\nнаименование"),
    OBJECT_DESCRIPTION("Описание объекта", "Описание\nобъекта"),
    OBJECT_TYPE("Тип объекта", "Тип\nобъекта"),
    /**
     * Uses the one-argument constructor, so its header equals its title and the column is not
     * required.
     */
    OBJECT_ADDRESS("Адрес"),
    OBJECT_STATUS("Состояние объекта", "Состояние\nобъекта"),
    HAS_KTS("Наличие КТС", "Наличие\nКТС");

    private final String title;
    private final String headerValue;
    private final boolean required;

    ObjectField(String title) {
        this(title, title, false);
    }

    ObjectField(String title, String headerValue) {
        this(title, headerValue, false);
    }

    ObjectField(String title, boolean required) {
        this(title, title, required);
    }

    ObjectField(String title, String headerValue, boolean required) {
        this.title = title;
        this.headerValue = headerValue;
        this.required = required;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Returns the title rather than the constant name, so the column shows its readable title
     * wherever it is turned into a string.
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
}
