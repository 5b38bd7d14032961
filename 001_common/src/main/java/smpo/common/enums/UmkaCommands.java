package smpo.common.enums;

public enum UmkaCommands {
    UPLOAD,                  // Загрузка файлы конфигурации
    CENTER,
    MONITOR,
    PROFILE,
    NAME,
    SIM,
    SOS,                    // Добавление кнопки тревоги SOS
    /**
     * SOS1 to SOS3 and PHB2 to PHB4 are separate constants. contains matches whole names only, so
     * "SOS4" returns false.
     */
    SOS1,
    SOS2,
    SOS3,
    SLAVE,
    PW,                     // Смена пароля
    WIFI,
    CALL,                   // Авто прослушивание по номеру
    SMS,                    // Включить/выключить SMS
    IP,
    FACTORY,                // Сброс на заводские настройки
    LZ,
    URL,
    SOSSMS,
    LOWBAT,                 // Включить/выключить отправку уведомлений о низком заряде батареи
    APN,
    ANY,
    VERNO,                  // Изменить версию прошивки
    RESET,                  // Перезагрузка
    CR,                     // В ответ присылает IMEI устройства
    WORK,
    WORKTIME,
    POWEROFF,               // Выключить питание
    REMOVE,                 // Очистить список подчинённых устройств
    PEDO,                   // Шаг в метрах для подсчета шагов / автоматическое определение
    /** Определение тревоги пешего хождения
     *  Задать параметр отсутствия определения шагов  15-600 секунд
     *  По умолчанию: 125 секунд
     */
    WALKTIME,
    SLEEPTIME,              // Задать параметр сна 1-300 секунды по умолчанию: 60 секунд чтобы изменить время экономии спящего режима необходимо перезагрузить устройство
    SILENCETIME,            // Задать параметр авто тихо 01:30,22:30-05:00 (время начала тишины, время начала тишины - время завершения тишины)
    FIND,                   // Обнаружения
    FLOWER,
    MESSAGE,                // Включить/выключить SMS сообщение при перезагрузке
    REMIND,
    DEBUGCLOSE,
    IMEI,                   // Изменить IMEI устройства
    SMSONOFF,
    GSMANT,
    PULSE,
    WHITELIST,
    PHB,
    PHB2,
    PHB3,
    PHB4;

    /**
     * Checks the string against constant names exactly and case-sensitively, so "reset" returns
     * false. A null argument returns false, because equals(null) is false.
     */
    public static boolean contains(String command) {
        for (UmkaCommands value : values()) {
            if (value.name().equals(command)) {
                return true;
            }
        }
        return false;
    }
}
