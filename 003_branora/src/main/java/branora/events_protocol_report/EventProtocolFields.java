/*
 * Enumerates the columns an event protocol table can show, each with a display title, a header
 * text and a required flag; EventProtocolData switches on these constants to fill each cell.
 */
package branora.events_protocol_report;

import branora.ICommonField;

public enum  EventProtocolFields  implements ICommonField {
    /**
     * All constants use the title-and-flag constructor, so header text equals the title; the first
     * four are required and ADDRESS and TYPE are not.
     */
    NN("№ п/п",true),
    DATE("Дата",true),
    DESCRIPTION("Описание",true),
    SOURCE_UIN("ИН Источника",true),
    ADDRESS("Адрес",false),
    TYPE("Тип события",false),
    ;
    private final String title;
    private final String headerValue;
    private final boolean required;

    EventProtocolFields(String title){
        this(title,title,false);
    }

    EventProtocolFields(String title,String headerValue){
        this(title,headerValue,false);
    }

    EventProtocolFields(String title,boolean required){
        this(title,title,required);
    }

    EventProtocolFields(String title,String headerValue,boolean required){
        this.title=title;
        this.headerValue = headerValue;
        this.required=required;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public String getTitle(){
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
