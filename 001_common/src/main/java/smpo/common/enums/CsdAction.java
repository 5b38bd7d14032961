/*
 * Each CSD action carries the Event it stands for, set once in a final field and read through
 * getEvent; Unknown carries UNKNOWN_MESSAGE.
 */
package smpo.common.enums;

public enum CsdAction {
    Unknown(Event.UNKNOWN_MESSAGE),
    Alarm(Event.ALARM_BY_BUTTON),
    Arm(Event.AREA_ARMED),
    Disarm(Event.AREA_DISARMED),
    Standby(Event.STANDBY);

    private final Event event;

    CsdAction(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
