package smpo.common.enums.dutymod;

/**
 * Per-channel check result; UNKNOWN is first, so its ordinal is 0.
 */
public enum ChannelCheckState {
    UNKNOWN,        // состояние неизвестно
    NOT_CHECKED,    // не проверялась
    NO_CONNECTION,  // канал связи недоступен
    CHECKED         // канал связи доступен
}
