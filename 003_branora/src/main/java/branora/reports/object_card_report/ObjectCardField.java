/*
 * Lists every field that the object card can show, each with a title, a header value for the
 * table's caption column and a required flag. The two-string constants carry line breaks in the
 * header value to wrap long captions, while the others reuse the title. Only NAME and UIN are
 * marked required. Declaration order is the default row order, because the params object selects
 * values() by default.
 */
package branora.reports.object_card_report;

import branora.ICommonField;

public enum ObjectCardField implements ICommonField {
    NAME("Наименование", true),
    CUSTOM_NAME("Пользовательское наименование", "Пользовательское\nнаименование"),
    UIN("ИН", true),
    TYPE("Тип объекта", "Тип\nобъекта"),
    PHONE("Телефон"),
    ADDRESS("Адрес"),
    COORD("Координаты"),
    RESPONSIBLES("Ответсвенные лица", "Ответственные\nлица"),
    DESCRIPTION("Описание"),
    LOCATION("Расположение объекта", "Расположение\nобъекта"),
    SECURE_ROOMS("Охраняемые помещения", "Охраняемые\nпомещения"),
    DEFENSLESS("Уязвимые места", "Уязвимые\nместа"),
    CATEGORY("Категория"),
    PATHS("Пути подъезда", "Пути\nподъезда"),
    POLICE("Отделение полиции", "Отделение\nполиции"),
    DISLOCATION("Дислокация экипажа"),
    ENTRANCE("Вход в здание"),
    ENTRANCE_CODE("Код парадной", "Код\nпарадной"),
    COMMENTS("Примечание"),
    DEVICES("Приборы"),
    GUARD_CONTRACT_INFO("Договор охраны", "Договор\nохраны");

    private final String title;
    private final String headerValue;

    private final boolean required;


    /**
     * Header value equals the title and the field is optional.
     */
    ObjectCardField(String title) {
        this(title, title, false);
    }

    ObjectCardField(String title, boolean required) {
        this(title, title, required);
    }

    /**
     * Fields built with a separate header value are always optional.
     */
    ObjectCardField(String title, String headerValue) {
        this.title = title;
        this.headerValue = headerValue;
        this.required = false;
    }

    ObjectCardField(String title, String headerValue, boolean required) {
        this.title = title;
        this.headerValue = headerValue;
        this.required = required;
    }


    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Returns the unwrapped title, so string conversion never shows the line-broken header value.
     */
    @Override
    public String toString() {
        return this.title;
    }

    @Override
    public boolean isRequired() {
        return this.required;
    }

    @Override
    public String getHeaderValue() {
        return this.headerValue;
    }


}
