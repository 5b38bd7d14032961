/*
 * Three section kinds, Fire, Guard and Unknown, with no behavior.
 */
package smpo.common.enums;

public enum SectionType {
    Fire,
    Guard,
    Unknown;
}
