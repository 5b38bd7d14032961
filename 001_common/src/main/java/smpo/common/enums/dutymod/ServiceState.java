package smpo.common.enums.dutymod;

/**
 * STOPPED covers both failed and deliberately disabled services in one state.
 */
public enum ServiceState {
    UNKNOWN,   // состояние сервиса неизвестно
    UNUSED,    // сервис не используется
    FINE,      // сервис исправен
    STOP_SOON, // скоро остановится
    STOPPED    // сервис не работает, или отключен
}
