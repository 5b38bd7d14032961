package smpo.common.enums;

/**
 * Перечисление протоколов передачи данных между ПЦН и объектовым оборудованием.
 */
public enum Protocol {
    /**
     * Unknown is declared first, so it has ordinal zero.
     */
    Unknown,
    TCP,
    UDP,
    HTTP,
    Serial
}
