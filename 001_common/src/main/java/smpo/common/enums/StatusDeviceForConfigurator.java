package smpo.common.enums;

/**
 * Numbers run from 1 to 8, so each num equals ordinal plus one.
 */
public enum StatusDeviceForConfigurator {

    /**
     * Недоступен
     */
    NOT_ONLINE          ( 1),
    /**
     * В сети (hello), не авторизован
     */
    ONLINE_UNAUTHORIZED ( 2),
    /**
     * В сети (hello), авторизован
     */
    ONLINE_AUTHORIZED   ( 3),
    /**
     * Значения конфигурации загружены в Панель (не привязаны)
     */
    STATE_LOAD_CONFIGURATION ( 4),
    /**
     * Значения конфигурации не загружены в контроллер
     */
    STATE_UNLOAD_CONFIGURATION ( 5),
    /**
     * Загружаются журналы с панели
     */
    STATE_LOAD_LOGS ( 6),
    /**
     * Загружаются события с панели
     */
    STATE_LOAD_EVENTS ( 7),
    /**
     * Загружаются обновления на панель (wsk, fw)
     */
    STATE_LOAD_UPDATES ( 8);

    /**
     * Not final, but it has no setter, so only the constructor assigns it.
     */
    private int num;

    StatusDeviceForConfigurator(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
