/*
 * Nine modem states held as plain constants; no transitions between them are defined here.
 */
package smpo.common.enums;

public enum ModemState {
    STATE_NOT_DEFINED,
    STATE_INIT,
    STATE_WAIT_CALL,
    STATE_SENDED_ATA,
    STATE_SENDED_ATH,
    STATE_WAIT_KEY_1_2,
    STATE_WAIT_PIN,
    STATE_EXIT_WAIT_KEY,
    STATE_CHECK
}
