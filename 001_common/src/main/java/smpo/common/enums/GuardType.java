/*
 * Guard modes, each with a Russian display name.
 */
package smpo.common.enums;

public enum GuardType
{
    None("Без охраны"),
    Button("КТС"),
    Day("ОПС День"),
    Night("ОПС ночь"),
    Full("ОПС Без снятия"),
    Combined("Комбинированная"),
    Unused("Не задан");

    private final String name;

    GuardType(String name)
    {
        this.name = name;
    }

    /**
     * Returns the display text, not the constant name that name() gives.
     */
    public String getName()
    {
        return name;
    }
}
