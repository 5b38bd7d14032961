package smpo.common.enums;

/**
 * Тип уведомления о событии.
 */
public enum NotificationType {
    /**
     * Информационное.
     */
    Info,
    /**
     * Предупреждение.
     */
    Warning,
    /**
     * Тревожное.
     */
    Urgent
}
