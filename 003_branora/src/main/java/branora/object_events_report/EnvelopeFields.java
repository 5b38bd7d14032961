/*
 * Lists the columns an object events table can show, each with a title, a header value and a
 * required flag exposed through ICommonField.
 */
package branora.object_events_report;

import branora.ICommonField;

public enum EnvelopeFields implements ICommonField {
    NN("№ п/п", true),
    DATE("Дата", true),
    SOURCE_UIN("ИН Источника", true),
    DESCRIPTION("Описание", true),
    /**
     * Only TYPE goes through the one-argument constructor, so it alone is not required; every
     * constant uses its title as header value, and no constant calls the two-argument constructor.
     */
    TYPE("Тип события"),;

    private final String title;
    private final String headerValue;
    private final boolean required;

    EnvelopeFields(String title) {
        this(title, title, false);
    }

    EnvelopeFields(String title, String headerValue) {
        this(title, headerValue, false);
    }

    EnvelopeFields(String title, boolean required) {
        this(title, title, required);
    }

    EnvelopeFields(String title, String headerValue, boolean required) {
        this.title = title;
        this.headerValue = headerValue;
        this.required = required;
    }

    /**
     * Returns the title, so printing a constant shows the column title rather than the constant
     * name.
     */
    @Override
    public String toString() {
        return this.title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getHeaderValue() {
        return headerValue;
    }

    @Override
    public boolean isRequired() {
        return required;
    }
}
