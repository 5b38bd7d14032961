/*
 * Lists statistic kinds, each constant carrying a fixed Russian display label that is set by the
 * constructor and returned unchanged by getLabel.
 */
package smpo.report_generator;

public enum StatsEnum {

    ALARMED_OBJECTS("Объектов в тревоге"),
    NOT_ALARMED_OBJECTS("Объектов не в тревоге"),
    GUARDED_OBJECTS("Взятых/Частично взятых объектов"),
    UNARMED_OBJECTS("Снятых объектов"),
    ARRIVE_TILL_OBJECTS("На длительной охране"),
    KTS_OBJECTS("Объектов с КТС"),
    FAULT_OBJECTS("Неисправных объектов"),
    NOT_FAULT_OBJECTS("Исправных объектов"),
    OBJECTS_AMOUNT("Всего объектов"),
    ALARMS_AMOUNT("Всего тревог"),
    EVENTS_AMOUNT("Всего событий");

    private final String label;

    private StatsEnum(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
