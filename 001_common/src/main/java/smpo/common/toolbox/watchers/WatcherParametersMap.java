/*
 * Supplies Russian display text for setting keys. A single shared map is filled once, in a static
 * block, when the class is initialized, keyed by the constants from WatcherParameters. Callers
 * read MAP directly; there is no accessor and no other state. Only part of the declared keys get
 * an entry, so looking up the rest returns null.
 */
package smpo.common.toolbox.watchers;

import java.util.HashMap;
import java.util.Map;

public class WatcherParametersMap {

  /**
   * This is a plain HashMap, so iterating it does not follow the order of the put calls below;
   * listing descriptions in a fixed order needs a separate key sequence or sorting. It is public
   * and modifiable, and Java runs the static block before the first access to MAP completes.
   */
  public static final Map<String, String> MAP = new HashMap<>();

  static {
    MAP.put(WatcherParameters.ENABLE_SANDBOX, "Разрешить автоматическую регистрацию приборов в инженерном режиме");
    MAP.put(WatcherParameters.FORCE_DEVICE_PASSWORD, "Автоматически устанавливать пароль на изменение настроек подключения в инженерном режиме для приборов Сатурн");
    MAP.put(WatcherParameters.DEVICE_KILLER_ENABLE, "Удалять неактивные приборы в инженерном режиме");
    // The text states the unit as seconds, so a stored value of 600 would mean ten minutes of
    // inactivity before removal.
    MAP.put(WatcherParameters.DEVICE_KILLER_TIMEOUT, "Период неактивности инженерных приборов до удаления (сек)");
    // The two string literals joined by + are a compile-time constant, so the map holds one
    // continuous description.
    MAP.put(WatcherParameters.AUTO_CREATE_CID, "Автоматически создавать канал Contact-ID для новых приборов и приборов, " +
      "участвующих в трансляции по Surgard");
    MAP.put(WatcherParameters.CREATE_CSD_FROM_J7_IMPORT, "Создавать канал CSD при переносе приборов из АРМ ДПУ 7");
    MAP.put(WatcherParameters.ARM_KTS_SECTIONS, "Устанавливать разделы содержащие только КТС/Пожарные шлейфы во взятое состояние");
    MAP.put(WatcherParameters.AUTO_CREATE_SECTIONS, "Автоматически создавать отсутствующие разделы");
    MAP.put(WatcherParameters.AUTO_CREATE_SENSORS, "Автоматически создавать отсутствующие зоны");
    MAP.put(WatcherParameters.CHECK_CSD_CHANNEL_ONLINE, "Контроль неисправности каналов связи для каналов CSD (Дозвон)");
    MAP.put(WatcherParameters.FAULT_FOR_RESERVED_CHANNEL, "Рассматривать переход на резервный канал как неисправность");
    // The unit stated here is days; for example, 30 would start the notices thirty days before a
    // contract ends.
    MAP.put(WatcherParameters.CONTRACT_NOTIFY_PERIOD, "Период оповещения об окончании действия договора (дней)");
    MAP.put(WatcherParameters.CREATE_ALARM_FOR_UNGUARDED_OBJECTS, "Обрабатывать тревоги от снятых объектов");
    MAP.put(WatcherParameters.CANCEL_ALARMS_WITH_FAULT, "Разрешать отбой тревог от взятых приборов и объектов с неисправностью канала связи");
    // The text gives minutes and makes 0 mean no repeat. For example, 15 would regenerate schedule
    // alarms after 15 minutes, and 0 disables regeneration.
    MAP.put(WatcherParameters.GRAPH_CONTROL_GENERATION_TIME, "Время повторной генерации тревог по расписанию охраны (мин), 0 - без повторной генерации тревог");
    MAP.put(WatcherParameters.PROCESS_KTS, "Всегда обрабатывать тревоги КТС, Пожарные, Газ, Затопление");
    MAP.put(WatcherParameters.ALLOW_ARM_ALARMED_SECTIONS, "Разрешать взятие тревожных разделов");
    MAP.put(WatcherParameters.CHAN_FAULT_ALARM, "Генерировать тревогу по событию потери связи с прибором");
    MAP.put(WatcherParameters.BLOCK_DOUBLE_ACCOUNTS, "Запрет работы в нескольких АРМ под одним именем");
    // The unit stated here is seconds.
    MAP.put(WatcherParameters.ACCEPT_ALARM_TIMEOUT, "Время ожидания подтверждения принятия тревоги от ДО (сек)");
    MAP.put(WatcherParameters.RESERVED_POWER_ALARM, "Генерировать тревогу при переходе прибора на резервное питание");
    // This timeout, in seconds, belongs to the reserve-power alarm described on the line above.
    MAP.put(WatcherParameters.RESERVED_POWER_ALARM_TIMEOUT, "Тайм-аут генерации тревожного сообщения (сек)");
    MAP.put(WatcherParameters.BLOCK_INACTIVE_CONTRACTS, "Блокировать сообщения от объектов с неактивными договорами");
    MAP.put(WatcherParameters.BLOCK_PAUSED_CONTRACTS, "Блокировать сообщения от объектов с приостановленными договорами");
    MAP.put(WatcherParameters.BLOCK_CLOSED_CONTRACTS, "Блокировать сообщения от объектов с закрытыми договорами");
    MAP.put(WatcherParameters.SMPP_ENABLED, "Разрешить отправку СМС сообщений через SMPP сервер");
    MAP.put(WatcherParameters.SMPP_SHORT_ENABLED, "Использовать сокращенный вариант сообщений");
    MAP.put(WatcherParameters.SMPP_HOST, "Сетевой адрес SMPP сервера");
    MAP.put(WatcherParameters.SMPP_PORT, "Номер порта SMPP");
    // TON and NPI are the SMPP type-of-number and numbering-plan fields. This pair applies to the
    // recipient address, and the _SRC pair below applies to the sender address.
    MAP.put(WatcherParameters.SMPP_TON, "Параметр Ton для адреса получателя");
    MAP.put(WatcherParameters.SMPP_NPI, "Параметр Npi для адреса получателя");
    MAP.put(WatcherParameters.SMPP_SOURCE, "Отправитель");
    MAP.put(WatcherParameters.SMPP_TON_SRC, "Параметр Ton для адреса отправителя");
    MAP.put(WatcherParameters.SMPP_NPI_SRC, "Параметр Npi для адреса отправителя");
    MAP.put(WatcherParameters.SMPP_LOGIN, "Логин учетной записи");
    MAP.put(WatcherParameters.SMPP_PASSWORD, "Пароль учетной записи");
  }

}
