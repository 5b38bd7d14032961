/*
 * Names the applications that V2 and V3 messages refer to, sent by name.
 */
package updater;

public enum  AppType {
    JUPITER8_ARM,
    ARM_UPDATER_CLIENT
}
