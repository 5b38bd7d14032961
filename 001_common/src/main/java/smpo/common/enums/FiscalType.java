/*
 * Five fiscal kinds: user, responsible, group, event and other.
 */
package smpo.common.enums;

public enum FiscalType
{
    User,
    Responsible,
    Group,
    Event,
    Other
}
