package torlaria.enums;

/**
 * Билет по какому-событию
 */
public enum Ticket {
    /**
     * Outcome of a check run, stored in KtsCheckData.ticket.
     */
    STARTED,//процесс запущен
    OK,//ок!
    FAILED,//не ок!
    WRONG_PIN,//неверный пин (не сошелся)
    WRONG_PIN_STATE,//ожидаем ввод, а пришел другое, например статус
    NOTHING_TO_CHECK,
    ENTITY_ALARMED,//объект на тревоге
    UNKNOWN_ERROR
}
