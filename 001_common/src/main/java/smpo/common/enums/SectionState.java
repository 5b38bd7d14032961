/*
 * Five section states, including UNKNOWN, held as plain constants without fields.
 */
package smpo.common.enums;

public enum SectionState {
    RUN,
    PROGON,
    TEST,
    BLOCK,
    UNKNOWN
}
