/*
 * Special day kinds, each with a numeric code equal to its ordinal, 0 through 4.
 */
package smpo.common.enums;

public enum SpecialDaysType {

    None(0),
    Unknown(1),
    PreHoliday(2),
    Holiday(3),
    WorkingDayOff(4),;

    private final long number;

    public long getNumber() {
        return number;
    }

    SpecialDaysType(long number) {
        this.number = number;
    }
}
