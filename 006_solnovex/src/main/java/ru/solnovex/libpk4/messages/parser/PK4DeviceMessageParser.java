/*
 * Turns a text message from a PK4 device into a PK4DeviceMessage by looking up the message's first
 * word in a static table of phrase identifiers. The subpacket overload decodes the raw bytes as
 * Windows-1251 and passes the string to the text overload. The text overload first splits off a
 * quoted alias with PK4DeviceMessageIdentParser.extractAlias. It then uppercases the first
 * space-separated word of the remaining tail and uses it as the key into idents. The identifiers
 * under that key are tried in list order, and the first one that returns a message gets the alias
 * set on it and is returned; otherwise the result is null. The table is filled once in the static
 * initialiser, and most Cyrillic groups are paired with a Latin transliteration so that both
 * spellings reach the same events.
 */
package ru.solnovex.libpk4.messages.parser;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.solnovex.libpk4.messages.PK4DeviceMessage;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;

import smpo.common.enums.Event;

/**
 * Holds only static state and static methods, so callers work through the two parse overloads and
 * never need an instance.
 */
public class PK4DeviceMessageParser {
    
    /**
     * Maps the uppercased first word of a message to its candidate identifiers. Each list comes
     * from Arrays.asList, so it is fixed in size, and its order sets the priority, because parse
     * stops at the first identifier whose tryParse gives a non-null message. A key must be the
     * exact uppercase form of the first space-delimited token, punctuation included, as with USSD:
     * or ОТКАЗ(НАРУШЕНИЕ_ШЛ). A second put with an existing key replaces the earlier list instead
     * of extending it.
     */
    static final Map<String,List<PK4DeviceMessageIdentifier>> idents = new HashMap<>();

    static {
        //
        //      ТРЕВОГА
        //
        idents.put ("ТРЕВОГА", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Тревога КТС" , new PK4DeviceMessageTrevogaKtsParser(Event.ALARM_BY_BUTTON)),
                new PK4DeviceMessageIdentifier ("Тревога ручная" , new PK4DeviceMessageByUserIdentParser(Event.ALARM_BY_BUTTON)),
                new PK4DeviceMessageIdentifier ("Тревога", new PK4DeviceMessageZoneAreaIdentParser(Event.ALARM))
        ));

        // Latin spelling of the ТРЕВОГА group. The text "Trevoga KTS ..." gives the token Trevoga,
        // which is uppercased to TREVOGA. The three entries are then tried with the two-word
        // phrases ahead of the bare word, in the same order as the Cyrillic list.
        idents.put ("TREVOGA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Trevoga KTS" , new PK4DeviceMessageTrevogaKtsParser(Event.ALARM_BY_BUTTON)),
                new PK4DeviceMessageIdentifier ("Trevoga ruchnaya" , new PK4DeviceMessageByUserIdentParser(Event.ALARM_BY_BUTTON)),
                new PK4DeviceMessageIdentifier ("Trevoga", new PK4DeviceMessageZoneAreaIdentParser(Event.ALARM))
        ));

        //      ВОССТАНОВЛЕНИЕ
        //
        idents.put ("ВОССТАНОВЛЕНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Восстановление питания" , new PK4DeviceMessageSimpleIdentParser(Event.POWER_RESTORED)),
                new PK4DeviceMessageIdentifier ("Восстановление аккумулятора" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_RESTORED)),
                new PK4DeviceMessageIdentifier ("Восстановление батареи" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_RESTORED)),
                new PK4DeviceMessageIdentifier ("Восстановление аккумулятора" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_NORMA)),
                new PK4DeviceMessageIdentifier ("Восстановление батареи" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_NORMA)),
                new PK4DeviceMessageIdentifier ("Восстановление доп аккумулятора" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_NORMA)),
                new PK4DeviceMessageIdentifier ("Восстановление доп батареи" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_NORMA)),
                new PK4DeviceMessageIdentifier ("Восстановление связи" , new PK4DeviceMessageSimpleIdentParser(Event.EXTENDER_LINK_NORMA)),
                new PK4DeviceMessageIdentifier ("Восстановление" , new PK4DeviceMessageVUYstParser(Event.DEVICE_CONROL_NORMA)),
                new PK4DeviceMessageIdentifier ("Восстановление" , new PK4DeviceMessageZoneAreaIdentParser(Event.ZONE_RESTORE)),
                new PK4DeviceMessageIdentifier ("Восстановление" , new PK4DeviceMessageSimpleIdentParser(Event.RESTORE))
        ));

        // Transliterated twin of the ВОССТАНОВЛЕНИЕ list, with the same eleven entries in the same
        // order. The three bare Vosstanovlenie entries at the end are tried one after another: the
        // VUYst parser first, the zone/area parser second and the simple parser last. A message
        // therefore falls through to RESTORE only when both earlier parsers return null.
        idents.put ("VOSSTANOVLENIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Vosstanovlenie pitaniya" , new PK4DeviceMessageSimpleIdentParser(Event.POWER_RESTORED)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie akkumulyatora" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_RESTORED)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie batarei" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_RESTORED)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie akkumulyatora" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_NORMA)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie batarei" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_NORMA)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie dop akkumulyatora" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_NORMA)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie dop batarei" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_NORMA)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie svyazi" , new PK4DeviceMessageSimpleIdentParser(Event.EXTENDER_LINK_NORMA)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie" , new PK4DeviceMessageVUYstParser(Event.DEVICE_CONROL_NORMA)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie" , new PK4DeviceMessageZoneAreaIdentParser(Event.ZONE_RESTORE)),
                new PK4DeviceMessageIdentifier ("Vosstanovlenie" , new PK4DeviceMessageSimpleIdentParser(Event.RESTORE))
        ));

        //      ОБРЫВ (ВУ)
        //
        idents.put ("ОБРЫВ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Обрыв" , new PK4DeviceMessageVUYstParser(Event.DEVICE_CONROL_CUTOFF)),
                new PK4DeviceMessageIdentifier ("Обрыв" , new PK4DeviceMessageZoneAreaIdentParser(Event.CUTOFF))
        ));

        // Both Obryv entries share one text, so whether a message becomes DEVICE_CONROL_CUTOFF or
        // CUTOFF depends only on which parser accepts it first, and the VUYst parser gets the
        // first attempt.
        idents.put ("OBRYV", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Obryv" , new PK4DeviceMessageVUYstParser(Event.DEVICE_CONROL_CUTOFF)),
                new PK4DeviceMessageIdentifier ("Obryv" , new PK4DeviceMessageZoneAreaIdentParser(Event.CUTOFF))
        ));

        //      ЗАМЫКАНИЕ (ВУ)
        //
        idents.put ("ЗАМЫКАНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Замыкание" , new PK4DeviceMessageVUYstParser(Event.DEVICE_CONROL_KZ)),
                new PK4DeviceMessageIdentifier ("Замыкание" , new PK4DeviceMessageZoneAreaIdentParser(Event.SHORT_CIRCUIT))
        ));

        // Both Zamykanie entries share one text, as with Obryv. The VUYst parser is asked first
        // for DEVICE_CONROL_KZ, and the zone/area parser gets the message for SHORT_CIRCUIT only
        // after a null from it.
        idents.put ("ZAMYKANIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Zamykanie" , new PK4DeviceMessageVUYstParser(Event.DEVICE_CONROL_KZ)),
                new PK4DeviceMessageIdentifier ("Zamykanie" , new PK4DeviceMessageZoneAreaIdentParser(Event.SHORT_CIRCUIT))
        ));

        //      ПОЖАР
        //
        idents.put ("ПОЖАР", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Пожар" , new PK4DeviceMessageZoneAreaIdentParser(Event.FIRE))
        ));

        // Single-entry Latin list. Every message whose first word uppercases to POZHAR is offered
        // only to the zone/area parser for FIRE, and a null from that parser makes parse return
        // null.
        idents.put ("POZHAR", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Pozhar" , new PK4DeviceMessageZoneAreaIdentParser(Event.FIRE))
        ));

        //      ВНИМАНИЕ
        //
        idents.put ("ВНИМАНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Внимание Пожар" , new PK4DeviceMessageZoneAreaIdentParser(Event.FIRE_WARNING)),
                new PK4DeviceMessageIdentifier ("Внимание" , new PK4DeviceMessageZoneAreaIdentParser(Event.FIRE_WARNING))
        ));

        // Vnimanie Pozhar comes before the bare Vnimanie entry. Both produce FIRE_WARNING through
        // the same parser type, so the order only decides which identifier text is used for the
        // first attempt.
        idents.put ("VNIMANIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Vnimanie Pozhar" , new PK4DeviceMessageZoneAreaIdentParser(Event.FIRE_WARNING)),
                new PK4DeviceMessageIdentifier ("Vnimanie" , new PK4DeviceMessageZoneAreaIdentParser(Event.FIRE_WARNING))
        ));

        //      ВЗЛОМ
        //
        idents.put ("ВЗЛОМ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Взлом" , new PK4DeviceMessageZoneAreaIdentParser(Event.TAIL_HACK)),
                new PK4DeviceMessageIdentifier ("Взлом" , new PK4DeviceMessageSimpleIdentParser(Event.HACK))
        ));

        // Both Vzlom entries share one text. The zone/area parser is asked first for TAIL_HACK,
        // and the simple parser for HACK only receives messages the first one rejects.
        idents.put ("VZLOM", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Vzlom" , new PK4DeviceMessageZoneAreaIdentParser(Event.TAIL_HACK)),
                new PK4DeviceMessageIdentifier ("Vzlom" , new PK4DeviceMessageSimpleIdentParser(Event.HACK))
        ));

        //      РАЗБЛОКИРОВАНИЕ
        //
        idents.put ("РАЗБЛОКИРОВАНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Разблокирование КТС" , new PK4DeviceMessageByUserIdentParser(Event.UNBLOCKING_BUTTON))
        ));

        // One identifier is registered for this key, so a null from its by-user parser ends the
        // lookup and parse returns null. This key is separate from RAZBLOKIROVKA further down,
        // because the first words differ.
        idents.put ("RAZBLOKIROVANIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Razblokirovanie KTS" , new PK4DeviceMessageByUserIdentParser(Event.UNBLOCKING_BUTTON))
        ));

        //      ВСКРЫТИЕ
        //
        idents.put ("ВСКРЫТИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Вскрытие КТС" , new PK4DeviceMessageByUserIdentParser(Event.OPENING_BUTTON))
        ));

        // Latin key for Vskrytie. As in the Cyrillic list, the by-user parser for OPENING_BUTTON
        // is the only candidate.
        idents.put ("VSKRYTIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Vskrytie KTS" , new PK4DeviceMessageByUserIdentParser(Event.OPENING_BUTTON))
        ));

        //      ЗАКРЫТИЕ
        //
        idents.put ("ЗАКРЫТИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Закрытие КТС" , new PK4DeviceMessageByUserIdentParser(Event.CLOSING_BUTTON)),
                new PK4DeviceMessageIdentifier ("Закрытие корпуса" , new PK4DeviceMessageSimpleIdentParser(Event.CASE_CLOSED))
        ));

        // Zakrytie KTS goes to the by-user parser for CLOSING_BUTTON, and Zakrytie korpusa goes to
        // the simple parser for CASE_CLOSED. Both sit under one key because they share the first
        // word.
        idents.put ("ZAKRYTIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Zakrytie KTS" , new PK4DeviceMessageByUserIdentParser(Event.CLOSING_BUTTON)),
                new PK4DeviceMessageIdentifier ("Zakrytie korpusa" , new PK4DeviceMessageSimpleIdentParser(Event.CASE_CLOSED))
        ));

        //      НЕВЗЯТИЕ
        //
        idents.put ("НЕВЗЯТИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Невзятие пульт" , new PK4DeviceMessageZoneAreaIdentParser (Event.ZONE_NOT_ARMED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Невзятие SMS" , new PK4DeviceMessageBySmsIdentParser (Event.ZONE_NOT_ARMED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Невзятие" , new PK4DeviceMessageZoneAreaIdentParser (Event.ZONE_NOT_ARMED)),
                new PK4DeviceMessageIdentifier ("Невзятие" , new PK4DeviceMessageNotArmedByUserIdentParser (Event.ZONE_NOT_ARMED_BY_USER))
        ));

        // Five entries against four in the Cyrillic list, because the soft sign of pul't is
        // accepted in two transliterations, apostrophe and caret. The channel-specific phrases
        // come first, then the bare Nevzyatie entry with the zone/area parser, and last the
        // not-armed-by-user parser. ZONE_NOT_ARMED_BY_USER is therefore produced only when the
        // zone/area parser returns null.
        idents.put ("NEVZYATIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Nevzyatie pul't" , new PK4DeviceMessageZoneAreaIdentParser (Event.ZONE_NOT_ARMED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Nevzyatie pul^t" , new PK4DeviceMessageZoneAreaIdentParser (Event.ZONE_NOT_ARMED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Nevzyatie SMS" , new PK4DeviceMessageBySmsIdentParser (Event.ZONE_NOT_ARMED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Nevzyatie" , new PK4DeviceMessageZoneAreaIdentParser (Event.ZONE_NOT_ARMED)),
                new PK4DeviceMessageIdentifier ("Nevzyatie" , new PK4DeviceMessageNotArmedByUserIdentParser (Event.ZONE_NOT_ARMED_BY_USER))
        ));

        //      ОТКАЗ(НАРУШЕНИЕ_ШЛ)
        //
        idents.put ("ОТКАЗ(НАРУШЕНИЕ_ШЛ)", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Отказ(Нарушение_Шл)" , new PK4DeviceMessageNotArmedByUserIdentParser (Event.ZONE_NOT_ARMED_BY_USER_ZONE_FAULT)),
                new PK4DeviceMessageIdentifier ("Отказ(Нарушение_Шл)" , new PK4DeviceMessageZoneAreaIdentParser (Event.ZONE_NOT_ARMED_ZONE_FAULT))
        ));

        // The key keeps the parentheses and underscore because the split is on spaces only.
        // "Otkaz(Narushenie_Shl) ..." uppercases to exactly OTKAZ(NARUSHENIE_SHL). The by-user
        // parser is tried before the zone/area parser, matching the Cyrillic order.
        idents.put ("OTKAZ(NARUSHENIE_SHL)", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Otkaz(Narushenie_Shl)" , new PK4DeviceMessageNotArmedByUserIdentParser (Event.ZONE_NOT_ARMED_BY_USER_ZONE_FAULT)),
                new PK4DeviceMessageIdentifier ("Otkaz(Narushenie_Shl)" , new PK4DeviceMessageZoneAreaIdentParser (Event.ZONE_NOT_ARMED_ZONE_FAULT))
        ));

        //      СРАБОТКА
        //
        idents.put ("СРАБОТКА", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Сработка ПД (ПЕРЕОПРОС)" , new PK4DeviceMessageZoneAreaIdentParser (Event.DRAWDOWN))
        ));

        // The identifier text carries the bracketed word PEREOPROS, while the key holds only the
        // first token SRABOTKA, so the bracket never affects the lookup.
        idents.put ("SRABOTKA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Srabotka PD (PEREOPROS)" , new PK4DeviceMessageZoneAreaIdentParser (Event.DRAWDOWN))
        ));

        //      НАРУШЕНИЕ
        //
        idents.put ("НАРУШЕНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Нарушение" , new PK4DeviceMessageTextZoneAreaIdentParser (Event.TECH_SENSOR_MALFUNCTION))
        ));

        // Unlike most zone events, this group uses the text zone/area parser, the same type that
        // handles the Ispravlenie pair below. The result is TECH_SENSOR_MALFUNCTION.
        idents.put ("NARUSHENIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Narushenie" , new PK4DeviceMessageTextZoneAreaIdentParser (Event.TECH_SENSOR_MALFUNCTION))
        ));

        //      ИСПРАВЛЕНИЕ
        //
        idents.put ("ИСПРАВЛЕНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Исправление" , new PK4DeviceMessageTextZoneAreaIdentParser (Event.TECH_SENSOR_OK))
        ));

        // Counterpart of Narushenie, producing TECH_SENSOR_OK through the same parser type.
        idents.put ("ISPRAVLENIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Ispravlenie" , new PK4DeviceMessageTextZoneAreaIdentParser (Event.TECH_SENSOR_OK))
        ));


        //      ПОДБОР
        //
        idents.put ("ПОДБОР", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Подбор ключа" , new PK4DeviceMessageSimpleIdentParser (Event.KEY_HACK))
        ));

        // The key holds only the first word, and the whole phrase Podbor klyucha is given to the
        // identifier, which maps it to KEY_HACK.
        idents.put ("PODBOR", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Podbor klyucha" , new PK4DeviceMessageSimpleIdentParser (Event.KEY_HACK))
        ));

        //      ИЗМЕНЕНИЕ
        //
        idents.put ("ИЗМЕНЕНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Изменение настроек" , new PK4DeviceMessageSimpleIdentParser (Event.SETTINGS_CHANGED))
        ));

        // Izmenenie nastroek is the only phrase under IZMENENIE; it produces SETTINGS_CHANGED
        // through the simple parser.
        idents.put ("IZMENENIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Izmenenie nastroek" , new PK4DeviceMessageSimpleIdentParser (Event.SETTINGS_CHANGED))
        ));

        //      САБОТАЖ
        //
        idents.put ("САБОТАЖ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Саботаж" , new PK4DeviceMessageSimpleIdentParser (Event.SABOTAGE))
        ));

        // A single-word phrase, so the key and the identifier text differ only in letter case.
        idents.put ("SABOTAZH", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Sabotazh" , new PK4DeviceMessageSimpleIdentParser (Event.SABOTAGE))
        ));

        //      МАСКИРОВАНИЕ
        //
        idents.put ("МАСКИРОВАНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Маскирование" , new PK4DeviceMessageSimpleIdentParser (Event.MASK))
        ));

        // Same single-word pattern as Sabotazh, here giving MASK.
        idents.put ("MASKIROVANIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Maskirovanie" , new PK4DeviceMessageSimpleIdentParser (Event.MASK))
        ));

        //      ДОБАВЛЕНО
        //
        idents.put ("ДОБАВЛЕНО", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Добавлено ключей -" , new PK4DeviceMessageNewKeysIdentParser (Event.NEW_KEYS))
        ));

        // The identifier text ends with a hyphen, like the Cyrillic "Добавлено ключей -". Whatever
        // follows the hyphen is left to the new-keys parser.
        idents.put ("DOBAVLENO", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Dobavleno klyuchei -" , new PK4DeviceMessageNewKeysIdentParser (Event.NEW_KEYS))
        ));

        //      ПЕРЕЗАПУСК
        //
        idents.put ("ПЕРЕЗАПУСК", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Перезапуск" , new PK4DeviceMessageRestartIdentParser (Event.RESTART))
        ));

        // Perezapusk has its own restart parser type rather than the simple parser used by most
        // one-word events.
        idents.put ("PEREZAPUSK", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Perezapusk" , new PK4DeviceMessageRestartIdentParser (Event.RESTART))
        ));

        //      РЕЗЕРВНОЕ
        //
        idents.put ("РЕЗЕРВНОЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Резервное питание" , new PK4DeviceMessageSimpleIdentParser (Event.RESERVE_POWER))
        ));

        // REZERVNOE is keyed on the adjective alone. The two-word phrase Rezervnoe pitanie is what
        // the identifier carries.
        idents.put ("REZERVNOE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Rezervnoe pitanie" , new PK4DeviceMessageSimpleIdentParser (Event.RESERVE_POWER))
        ));

        //      АККУМУЛЯТОР
        //
        idents.put ("АККУМУЛЯТОР", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Аккумулятор разряжен" , new PK4DeviceMessageSimpleIdentParser (Event.LOW_BATTERY))
        ));

        // Produces LOW_BATTERY, the same event as Batareya razryazhena below. It is reached
        // through a different first word and therefore a different key.
        idents.put ("AKKUMULYATOR", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Akkumulyator razryazhen" , new PK4DeviceMessageSimpleIdentParser (Event.LOW_BATTERY))
        ));

        //      НИЗКОЕ
        //
        idents.put ("НИЗКОЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Низкое напряжение питания" , new PK4DeviceMessageSimpleIdentParser (Event.LOW_S_POWER))
        ));

        // Nizkoe napryazhenie pitaniya gives LOW_S_POWER. Its opposite, Vysokoe, sits under its
        // own key because the first words differ.
        idents.put ("NIZKOE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Nizkoe napryazhenie pitaniya" , new PK4DeviceMessageSimpleIdentParser (Event.LOW_S_POWER))
        ));

        //      ВЫСОКОЕ
        //
        idents.put ("ВЫСОКОЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Высокое напряжение питания" , new PK4DeviceMessageSimpleIdentParser (Event.HIGHT_S_POWER))
        ));

        // Counterpart of NIZKOE, giving HIGHT_S_POWER through the simple parser.
        idents.put ("VYSOKOE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Vysokoe napryazhenie pitaniya" , new PK4DeviceMessageSimpleIdentParser (Event.HIGHT_S_POWER))
        ));

        //      БАТАРЕЯ
        //
        idents.put ("БАТАРЕЯ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Батарея разряжена" , new PK4DeviceMessageSimpleIdentParser (Event.LOW_BATTERY)),
                new PK4DeviceMessageIdentifier ("Батарея заряжена" , new PK4DeviceMessageSimpleIdentParser (Event.BATTERY_CHARGED))
        ));

        // Two outcomes under BATAREYA: the discharged phrase gives LOW_BATTERY and the charged
        // phrase gives BATTERY_CHARGED.
        idents.put ("BATAREYA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Batareya razryazhena" , new PK4DeviceMessageSimpleIdentParser (Event.LOW_BATTERY)),
                new PK4DeviceMessageIdentifier ("BATAREYA ZARYAZHENA" , new PK4DeviceMessageSimpleIdentParser (Event.BATTERY_CHARGED))
        ));

        //      СНЯТИЕ
        //
        idents.put ("СНЯТИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Снятие пульт" , new PK4DeviceMessageAreaIdentParser (Event.AREA_DISARMED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Снятие SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.AREA_DISARMED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Снятие" , new PK4DeviceMessageByUserRequiredIdentParser (Event.AREA_DISARMED_BY_USER)),
                new PK4DeviceMessageIdentifier ("Снятие" , new PK4DeviceMessageAreaIdentParser (Event.AREA_DISARMED))
        ));

        // Order runs from most to least specific: remote in two soft-sign spellings, then SMS,
        // then two bare Snyatie entries. The by-user-required parser comes before the area parser,
        // so AREA_DISARMED is produced only when the by-user-required parser returns null for the
        // message.
        idents.put ("SNYATIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Snyatie pul't" , new PK4DeviceMessageAreaIdentParser (Event.AREA_DISARMED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Snyatie pul^t" , new PK4DeviceMessageAreaIdentParser (Event.AREA_DISARMED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Snyatie SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.AREA_DISARMED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Snyatie" , new PK4DeviceMessageByUserRequiredIdentParser (Event.AREA_DISARMED_BY_USER)),
                new PK4DeviceMessageIdentifier ("Snyatie" , new PK4DeviceMessageAreaIdentParser (Event.AREA_DISARMED))
        ));

        //      ВЗЯТИЕ
        //
        idents.put ("ВЗЯТИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Взятие пульт" , new PK4DeviceMessageAreaIdentParser (Event.AREA_ARMED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Взятие SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.AREA_ARMED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Взятие" , new PK4DeviceMessageByUserRequiredIdentParser (Event.AREA_ARMED_BY_USER)),
                new PK4DeviceMessageIdentifier ("Взятие" , new PK4DeviceMessageAreaIdentParser (Event.AREA_ARMED))
        ));

        // Mirror of SNYATIE for arming, in the same order. Remote and SMS phrases come first, and
        // the bare Vzyatie is offered to the by-user-required parser before the plain area parser
        // for AREA_ARMED.
        idents.put ("VZYATIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Vzyatie pul't" , new PK4DeviceMessageAreaIdentParser (Event.AREA_ARMED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Vzyatie pul^t" , new PK4DeviceMessageAreaIdentParser (Event.AREA_ARMED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Vzyatie SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.AREA_ARMED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Vzyatie" , new PK4DeviceMessageByUserRequiredIdentParser (Event.AREA_ARMED_BY_USER)),
                new PK4DeviceMessageIdentifier ("Vzyatie" , new PK4DeviceMessageAreaIdentParser (Event.AREA_ARMED))
        ));

        //      ДЕЖУРНЫЙ
        //
        idents.put ("ДЕЖУРНЫЙ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Дежурный режим" , new PK4DeviceMessageSimpleIdentParser (Event.STANDBY))
        ));

        // Dezhurnyi rezhim maps to STANDBY. The key is the first word only.
        idents.put ("DEZHURNYI", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Dezhurnyi rezhim" , new PK4DeviceMessageSimpleIdentParser (Event.STANDBY))
        ));

        //      СБРОС
        //
        idents.put ("СБРОС", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Сброс тревоги пульт" , new PK4DeviceMessageAreaIdentParser (Event.ALARM_CLEARED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Сброс тревоги SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.ALARM_CLEARED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Сброс тревоги" , new PK4DeviceMessageByUserIdentParser (Event.ALARM_CLEARED_BY_USER)),
                new PK4DeviceMessageIdentifier ("Сброс сирены пульт" , new PK4DeviceMessageAreaIdentParser (Event.BUZZER_CLEARED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Сброс сирены SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.BUZZER_CLEARED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Сброс сирены" , new PK4DeviceMessageByUserIdentParser (Event.BUZZER_CLEARED_BY_USER)),
                new PK4DeviceMessageIdentifier ("Сброс Пож.Дат. пульт" , new PK4DeviceMessageAreaIdentParser (Event.FIRE_CLEARED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Сброс Пож.Дат. SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.FIRE_CLEARED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Сброс Пож.Дат." , new PK4DeviceMessageByUserIdentParser (Event.FIRE_CLEARED_BY_USER))
        ));

        // Twelve entries covering three reset targets: trevogi, sireny and Pozh.Dat. Each target
        // appears as remote in both soft-sign spellings, then SMS, then the bare form handled by
        // the by-user parser. Within each target the longer phrases come before the bare one, so
        // for "Sbros sireny SMS" the SMS entry is tried before "Sbros sireny".
        idents.put ("SBROS", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Sbros trevogi pul't" , new PK4DeviceMessageAreaIdentParser (Event.ALARM_CLEARED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Sbros trevogi pul^t" , new PK4DeviceMessageAreaIdentParser (Event.ALARM_CLEARED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Sbros trevogi SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.ALARM_CLEARED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Sbros trevogi" , new PK4DeviceMessageByUserIdentParser (Event.ALARM_CLEARED_BY_USER)),
                new PK4DeviceMessageIdentifier ("Sbros sireny pul't" , new PK4DeviceMessageAreaIdentParser (Event.BUZZER_CLEARED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Sbros sireny pul^t" , new PK4DeviceMessageAreaIdentParser (Event.BUZZER_CLEARED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Sbros sireny SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.BUZZER_CLEARED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Sbros sireny" , new PK4DeviceMessageByUserIdentParser (Event.BUZZER_CLEARED_BY_USER)),
                new PK4DeviceMessageIdentifier ("Sbros Pozh.Dat. pul't" , new PK4DeviceMessageAreaIdentParser (Event.FIRE_CLEARED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Sbros Pozh.Dat. pul^t" , new PK4DeviceMessageAreaIdentParser (Event.FIRE_CLEARED_BY_REMOTE)),
                new PK4DeviceMessageIdentifier ("Sbros Pozh.Dat. SMS" , new PK4DeviceMessageAreaBySmsIdentParser (Event.FIRE_CLEARED_BY_SMS)),
                new PK4DeviceMessageIdentifier ("Sbros Pozh.Dat." , new PK4DeviceMessageByUserIdentParser (Event.FIRE_CLEARED_BY_USER))
        ));

        //      АКТИВНАЯ
        //
        idents.put ("АКТИВНАЯ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Активная СИМ карта" , new PK4DeviceMessageSimIdentParser(Event.SIM_CARD)),
                new PK4DeviceMessageIdentifier ("Активная СИМ-карта" , new PK4DeviceMessageSimIdentParser(Event.SIM_CARD)),
                new PK4DeviceMessageIdentifier ("Активная SIM карта" , new PK4DeviceMessageSimIdentParser(Event.SIM_CARD)),
                new PK4DeviceMessageIdentifier ("Активная SIM-карта" , new PK4DeviceMessageSimIdentParser(Event.SIM_CARD))
        ));

        // Only the SIM spellings with and without a hyphen exist here, while the Cyrillic list
        // adds two more with СИМ in Cyrillic letters. Every entry feeds the SIM parser with
        // SIM_CARD.
        idents.put ("AKTIVNAYA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Aktivnaya SIM karta" , new PK4DeviceMessageSimIdentParser(Event.SIM_CARD)),
                new PK4DeviceMessageIdentifier ("Aktivnaya SIM-karta" , new PK4DeviceMessageSimIdentParser(Event.SIM_CARD))
        ));

        //      ПАТРУЛЬ
        //
        idents.put ("ПАТРУЛЬ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Патруль" , new PK4DeviceMessageSimpleIdentParser(Event.PATROL))
        ));

        // The soft sign is part of the first word, so each spelling needs its own key. This is
        // PATRUL', the apostrophe form.
        idents.put ("PATRUL'", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Patrul'" , new PK4DeviceMessageSimpleIdentParser(Event.PATROL))
        ));

        // Caret form of the same word. Without this key, "Patrul^" would uppercase to PATRUL^,
        // find no list and make parse return null.
        idents.put ("PATRUL^", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Patrul^" , new PK4DeviceMessageSimpleIdentParser(Event.PATROL))
        ));

        //      ПРИНУЖДЕНИЕ
        //
        idents.put ("ПРИНУЖДЕНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Принуждение Снятие" , new PK4DeviceMessageByUserIdentParser (Event.COMPULSION_DISARMING)),
                new PK4DeviceMessageIdentifier ("Принуждение Взятие" , new PK4DeviceMessageByUserIdentParser (Event.COMPULSION_ARMING)),
                new PK4DeviceMessageIdentifier ("Принуждение Сброс тревоги" , new PK4DeviceMessageByUserIdentParser (Event.COMPULSION_ALARM_CLEARING))
        ));

        // Three compulsion phrases share the first word Prinuzhdenie. All use the by-user parser
        // and differ only in the event: disarming, arming or alarm clearing.
        idents.put ("PRINUZHDENIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Prinuzhdenie Snyatie" , new PK4DeviceMessageByUserIdentParser (Event.COMPULSION_DISARMING)),
                new PK4DeviceMessageIdentifier ("Prinuzhdenie Vzyatie" , new PK4DeviceMessageByUserIdentParser (Event.COMPULSION_ARMING)),
                new PK4DeviceMessageIdentifier ("Prinuzhdenie Sbros trevogi" , new PK4DeviceMessageByUserIdentParser (Event.COMPULSION_ALARM_CLEARING))
        ));

        //      КОМАНДА
        //
        idents.put ("КОМАНДА", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Команда выполнена" , new PK4DeviceMessagePhoneIdentParser(Event.COMMAND_EXECUTED)),
                new PK4DeviceMessageIdentifier ("Команда не выполнена!" , new PK4DeviceMessagePhoneIdentParser(Event.COMMAND_FAIL))
        ));

        // Komanda vypolnena and Komanda ne vypolnena! share the key. Both use the phone parser and
        // differ only in whether COMMAND_EXECUTED or COMMAND_FAIL is produced.
        idents.put ("KOMANDA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Komanda vypolnena" , new PK4DeviceMessagePhoneIdentParser(Event.COMMAND_EXECUTED)),
                new PK4DeviceMessageIdentifier ("Komanda ne vypolnena!" , new PK4DeviceMessagePhoneIdentParser(Event.COMMAND_FAIL))
        ));

        //      ВХОД
        //
        idents.put ("ВХОД", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Вход" , new PK4DeviceMessageEnterIdentParser(Event.ENTER))
        ));

        // Vhod has its own enter parser type and produces ENTER.
        idents.put ("VHOD", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Vhod" , new PK4DeviceMessageEnterIdentParser(Event.ENTER))
        ));

        //      СМЕНА
        //
        idents.put ("СМЕНА", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Смена IP-адреса" , new PK4DeviceMessageIpIdentParser(Event.IP_CHANGE))
        ));

        // Smena IP-adresa goes to the IP parser for IP_CHANGE. The hyphenated second word does not
        // matter to the lookup.
        idents.put ("SMENA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Smena IP-adresa" , new PK4DeviceMessageIpIdentParser(Event.IP_CHANGE))
        ));

        //      ОСТАТОК
        //
        idents.put ("ОСТАТОК", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Остаток средств меньше" , new PK4DeviceMessageBalanceIdentParser (Event.LOW_BALANCE)),
                new PK4DeviceMessageIdentifier ("Остаток средств на счете" , new PK4DeviceMessageBalanceIdentParser2 (Event.LOW_BALANCE))
        ));

        // The two soft-sign spellings of the "less than" phrase use the first balance parser,
        // while "na schete" uses BalanceIdentParser2. All three produce LOW_BALANCE.
        idents.put ("OSTATOK", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Ostatok sredstv men'she" , new PK4DeviceMessageBalanceIdentParser (Event.LOW_BALANCE)),
                new PK4DeviceMessageIdentifier ("Ostatok sredstv men^she" , new PK4DeviceMessageBalanceIdentParser (Event.LOW_BALANCE)),
                new PK4DeviceMessageIdentifier ("Ostatok sredstv na schete" , new PK4DeviceMessageBalanceIdentParser2 (Event.LOW_BALANCE))
        ));

        //      АКТИВНЫЙ
        //
        idents.put ("АКТИВНЫЙ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Активный канал: GPRS" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_GPRS)),
                new PK4DeviceMessageIdentifier ("Активный канал: Ethernet" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_ETHERNET)),
                new PK4DeviceMessageIdentifier ("Активный канал: CSD" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_CSD)),
                new PK4DeviceMessageIdentifier ("Активный канал: SMS" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_SMS)),
                new PK4DeviceMessageIdentifier ("Активный канал: Радиоканал" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_RADIO))
        ));

        // The first token is Aktivnyi, so all five channel messages share this key and differ only
        // after "kanal:". Each maps to its channel event through the simple parser. This key
        // differs from AKTIVNAYA above only by its word ending, which is enough to select a
        // separate list.
        idents.put ("AKTIVNYI", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Aktivnyi kanal: GPRS" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_GPRS)),
                new PK4DeviceMessageIdentifier ("Aktivnyi kanal: Ethernet" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_ETHERNET)),
                new PK4DeviceMessageIdentifier ("Aktivnyi kanal: CSD" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_CSD)),
                new PK4DeviceMessageIdentifier ("Aktivnyi kanal: SMS" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_SMS)),
                new PK4DeviceMessageIdentifier ("Aktivnyi kanal: Radiokanal" , new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_RADIO))
        ));

        //      НЕИСПРАВНОСТЬ
        //
        idents.put ("НЕИСПРАВНОСТЬ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Неисправность доп аккумулятора" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Неисправность аккумулятора" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Неисправность доп батареи" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Неисправность батареи" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Неисправность" , new PK4DeviceMessageFailureIdentParser(Event.FAILURE))
        ));

        // The dop variants come before the plain battery and accumulator phrases. The bare word
        // with the failure parser comes last, so it is tried only after the four specific phrases
        // return null.
        idents.put ("NEISPRAVNOST'", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Neispravnost' dop akkumulyatora" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Neispravnost' akkumulyatora" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Neispravnost' dop batarei" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Neispravnost' batarei" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Neispravnost'" , new PK4DeviceMessageFailureIdentParser(Event.FAILURE))
        ));

        // Caret twin of the NEISPRAVNOST' list, with the same five entries and the same priority
        // order, needed because the soft sign sits in the first word.
        idents.put ("NEISPRAVNOST^", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Neispravnost^ dop akkumulyatora" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Neispravnost^ akkumulyatora" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Neispravnost^ dop batarei" , new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Neispravnost^ batarei" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_FAILURE)),
                new PK4DeviceMessageIdentifier ("Neispravnost^" , new PK4DeviceMessageFailureIdentParser(Event.FAILURE))
        ));

        //      ДОП
        //
        idents.put ("ДОП", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Доп аккумулятор разряжен" , new PK4DeviceMessageSimpleIdentParser(Event.LOW_ADDITION_BATTERY)),
                new PK4DeviceMessageIdentifier ("Доп батарея разряжена" , new PK4DeviceMessageSimpleIdentParser(Event.LOW_ADDITION_BATTERY))
        ));

        // Both the accumulator and the battery wording of the additional-battery discharge map to
        // LOW_ADDITION_BATTERY.
        idents.put ("DOP", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Dop akkumulyator razryazhen" , new PK4DeviceMessageSimpleIdentParser(Event.LOW_ADDITION_BATTERY)),
                new PK4DeviceMessageIdentifier ("Dop batareya razryazhena" , new PK4DeviceMessageSimpleIdentParser(Event.LOW_ADDITION_BATTERY))
        ));


        //      ДВИЖЕНИЕ
        //
        idents.put ("ДВИЖЕНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Движение корпуса" , new PK4DeviceMessageSimpleIdentParser(Event.CASE_SHAKED))
        ));

        // Dvizhenie korpusa gives CASE_SHAKED through the simple parser.
        idents.put ("DVIZHENIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Dvizhenie korpusa" , new PK4DeviceMessageSimpleIdentParser(Event.CASE_SHAKED))
        ));

        //      НАЧАЛО
        //
        idents.put ("НАЧАЛО", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Начало обучения" , new PK4DeviceMessageSimpleIdentParser(Event.LEARNING_STARTED))
        ));

        // Start of learning. Its counterpart Konets obucheniya sits under KONETS.
        idents.put ("NACHALO", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Nachalo obucheniya" , new PK4DeviceMessageSimpleIdentParser(Event.LEARNING_STARTED))
        ));

        //      КОНЕЦ
        //
        idents.put ("КОНЕЦ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Конец обучения" , new PK4DeviceMessageSimpleIdentParser(Event.LEARNING_STOPPED))
        ));

        // End of learning, giving LEARNING_STOPPED.
        idents.put ("KONETS", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Konets obucheniya" , new PK4DeviceMessageSimpleIdentParser(Event.LEARNING_STOPPED))
        ));

        //      НЕПРАВИЛЬНЫЙ
        //
        idents.put ("НЕПРАВИЛЬНЫЙ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Неправильный пароль" , new PK4DeviceMessageSimpleIdentParser(Event.WRONG_PASSWORD))
        ));

        // Both words carry a soft sign. The apostrophe spelling of the key is paired with the
        // apostrophe spelling of the phrase.
        idents.put ("NEPRAVIL'NYI", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Nepravil'nyi parol'" , new PK4DeviceMessageSimpleIdentParser(Event.WRONG_PASSWORD))
        ));

        // Caret spelling of the key and phrase. A mixed spelling, with an apostrophe in one word
        // and a caret in the other, has no entry.
        idents.put ("NEPRAVIL^NYI", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Nepravil^nyi parol^" , new PK4DeviceMessageSimpleIdentParser(Event.WRONG_PASSWORD))
        ));

        //      ВКЛЮЧЕНИЕ
        //
        idents.put ("ВКЛЮЧЕНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Включение АСУПТ" , new PK4DeviceMessageSimpleIdentParser(Event.ASUPT_ON))
        ));

        // Vklyuchenie ASUPT gives ASUPT_ON.
        idents.put ("VKLYUCHENIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Vklyuchenie ASUPT" , new PK4DeviceMessageSimpleIdentParser(Event.ASUPT_ON))
        ));

        //      ВЫКЛЮЧЕНИЕ
        //
        idents.put ("ВЫКЛЮЧЕНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Выключение АСУПТ" , new PK4DeviceMessageSimpleIdentParser(Event.ASUPT_OFF))
        ));

        // Vyklyuchenie ASUPT gives ASUPT_OFF.
        idents.put ("VYKLYUCHENIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Vyklyuchenie ASUPT" , new PK4DeviceMessageSimpleIdentParser(Event.ASUPT_OFF))
        ));

        //      ОТКЛЮЧЕНИЕ
        //
        idents.put ("ОТКЛЮЧЕНИЕ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Отключение АСУПТ" , new PK4DeviceMessageSimpleIdentParser(Event.ASUPT_OFF))
        ));

        // A second first word that also leads to ASUPT_OFF. It needs its own key because lookup is
        // by the first token alone.
        idents.put ("OTKLYUCHENIE", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Otklyuchenie ASUPT" , new PK4DeviceMessageSimpleIdentParser(Event.ASUPT_OFF))
        ));

        //      ЗВУК
        //
        idents.put ("ЗВУК", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Звук отключен" , new PK4DeviceMessageSimpleIdentParser(Event.SOUND_DISABLED))
        ));

        // Zvuk otklyuchen gives SOUND_DISABLED.
        idents.put ("ZVUK", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Zvuk otklyuchen" , new PK4DeviceMessageSimpleIdentParser(Event.SOUND_DISABLED))
        ));

        //      ОШИБКА
        //
        idents.put ("ОШИБКА", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Ошибка передатчика-увеличение мощности" , new PK4DeviceMessageSimpleIdentParser(Event.RECEIVER_HIGH_POWER)),
                new PK4DeviceMessageIdentifier ("Ошибка передатчика-уменьшение мощности" , new PK4DeviceMessageSimpleIdentParser(Event.RECEIVER_LOW_POWER))
        ));

        // Three entries: the increase phrase, and the decrease phrase in two soft-sign spellings
        // of umen'shenie. The soft sign is inside the phrase, not the first word, so one key
        // covers both spellings.
        idents.put ("OSHIBKA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Oshibka peredatchika-uvelichenie mosthnosti" , new PK4DeviceMessageSimpleIdentParser(Event.RECEIVER_HIGH_POWER)),
                new PK4DeviceMessageIdentifier ("Oshibka peredatchika-umen'shenie mosthnosti" , new PK4DeviceMessageSimpleIdentParser(Event.RECEIVER_LOW_POWER)),
                new PK4DeviceMessageIdentifier ("Oshibka peredatchika-umen^shenie mosthnosti" , new PK4DeviceMessageSimpleIdentParser(Event.RECEIVER_LOW_POWER))
        ));

        //      ВОЗНИКЛА
        //
        idents.put ("ВОЗНИКЛА", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Возникла помеха в канале" , new PK4DeviceMessageSimpleIdentParser(Event.CHANEL_HITCH))
        ));

        // Voznikla pomeha v kanale gives CHANEL_HITCH. This is separate from the one-word
        // Radiopomeha, which gives RADIO_HITCH.
        idents.put ("VOZNIKLA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Voznikla pomeha v kanale" , new PK4DeviceMessageSimpleIdentParser(Event.CHANEL_HITCH))
        ));

        //      СЛАБЫЙ
        //
        idents.put ("СЛАБЫЙ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Слабый уровень сигнала GSM" , new PK4DeviceMessageSimpleIdentParser(Event.SIGNAL_LOW)),
                new PK4DeviceMessageIdentifier ("Слабый уровень сигнала GSM" , new PK4DeviceMessageSimpleIdentParser(Event.SIGNAL_LOW))
        ));

        // The soft sign is in the second word, so the single key SLABYI holds both spellings, each
        // giving SIGNAL_LOW.
        idents.put ("SLABYI", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Slabyi uroven' signala GSM" , new PK4DeviceMessageSimpleIdentParser(Event.SIGNAL_LOW)),
                new PK4DeviceMessageIdentifier ("Slabyi uroven^ signala GSM" , new PK4DeviceMessageSimpleIdentParser(Event.SIGNAL_LOW))
        ));

        //      РАДИОПОМЕХА
        //
        idents.put ("РАДИОПОМЕХА", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Радиопомеха" , new PK4DeviceMessageSimpleIdentParser(Event.RADIO_HITCH))
        ));

        // A one-word phrase mapped to RADIO_HITCH.
        idents.put ("RADIOPOMEHA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Radiopomeha" , new PK4DeviceMessageSimpleIdentParser(Event.RADIO_HITCH))
        ));

        //      ЕМКОСТЬ
        //
        idents.put ("ЕМКОСТЬ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Емкость АКБ =" , new PK4DeviceMessageLevelIdentParser(Event.BATTERY_CAPACITY)),
                new PK4DeviceMessageIdentifier ("Емкость АКБ ниже" , new PK4DeviceMessageLevelIdentParser(Event.BATTERY_LOW_CAPACITY))
        ));

        // The "=" phrase gives BATTERY_CAPACITY and the "nizhe" phrase gives BATTERY_LOW_CAPACITY,
        // both through the level parser.
        idents.put ("EMKOST'", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Emkost' AKB =" , new PK4DeviceMessageLevelIdentParser(Event.BATTERY_CAPACITY)),
                new PK4DeviceMessageIdentifier ("Emkost' AKB nizhe" , new PK4DeviceMessageLevelIdentParser(Event.BATTERY_LOW_CAPACITY))
        ));

        // Caret spelling of EMKOST', with the same two level entries.
        idents.put ("EMKOST^", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Emkost^ AKB =" , new PK4DeviceMessageLevelIdentParser(Event.BATTERY_CAPACITY)),
                new PK4DeviceMessageIdentifier ("Emkost^ AKB nizhe" , new PK4DeviceMessageLevelIdentParser(Event.BATTERY_LOW_CAPACITY))
        ));

        //      УРОВЕНЬ
        //
        idents.put ("УРОВЕНЬ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Уровень шума в канале =" , new PK4DeviceMessageLevelIdentParser(Event.NOISE_LEVEL)),
                new PK4DeviceMessageIdentifier ("Уровень принимаемого сигнала =" , new PK4DeviceMessageLevelIdentParser(Event.SIGNAL_LEVEL))
        ));

        // Noise level and received signal level share the first word and the level parser. They
        // differ only in the event produced.
        idents.put ("UROVEN'", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Uroven' shuma v kanale =" , new PK4DeviceMessageLevelIdentParser(Event.NOISE_LEVEL)),
                new PK4DeviceMessageIdentifier ("Uroven' prinimaemogo signala =" , new PK4DeviceMessageLevelIdentParser(Event.SIGNAL_LEVEL))
        ));

        // Caret spelling of UROVEN', with the same two entries and events.
        idents.put ("UROVEN^", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Uroven^ shuma v kanale =" , new PK4DeviceMessageLevelIdentParser(Event.NOISE_LEVEL)),
                new PK4DeviceMessageIdentifier ("Uroven^ prinimaemogo signala =" , new PK4DeviceMessageLevelIdentParser(Event.SIGNAL_LEVEL))
        ));

        //      КАЧЕСТВО
        //
        idents.put ("КАЧЕСТВО", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Качество принимаемого сигнала =" , new PK4DeviceMessageLevelIdentParser(Event.SIGNAL_QUALITY)),
                new PK4DeviceMessageIdentifier ("Качество связи =" , new PK4DeviceMessageLevelIdentParser(Event.GSM_SIGNAL_QUALITY))
        ));

        // Signal quality and link quality share this key. Both end in "=" and use the level
        // parser.
        idents.put ("KACHESTVO", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Kachestvo prinimaemogo signala =" , new PK4DeviceMessageLevelIdentParser(Event.SIGNAL_QUALITY)),
                new PK4DeviceMessageIdentifier ("Kachestvo svyazi =" , new PK4DeviceMessageLevelIdentParser(Event.GSM_SIGNAL_QUALITY))
        ));

        //      ПОТЕРЯ
        //
        idents.put ("ПОТЕРЯ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Потеря связи" , new PK4DeviceMessageSimpleIdentParser(Event.EXTENDER_LINK_FAULT))
        ));

        // Poterya svyazi gives EXTENDER_LINK_FAULT, the counterpart of Vosstanovlenie svyazi,
        // which gives EXTENDER_LINK_NORMA.
        idents.put ("POTERYA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Poterya svyazi" , new PK4DeviceMessageSimpleIdentParser(Event.EXTENDER_LINK_FAULT))
        ));

        //      USSD:
        //
        idents.put ("USSD:", Arrays.asList(
                new PK4DeviceMessageIdentifier ("USSD: Код запроса не задан!" , new PK4DeviceMessageSimpleIdentParser(Event.USSD_NOT_SET)),
                new PK4DeviceMessageIdentifier ("USSD: Ошибка сети или кода!" , new PK4DeviceMessageSimpleIdentParser(Event.USSD_ERROR)),
                new PK4DeviceMessageIdentifier ("USSD: Kod zaprosa ne zadan!" , new PK4DeviceMessageSimpleIdentParser(Event.USSD_NOT_SET)),
                new PK4DeviceMessageIdentifier ("USSD: Oshibka seti ili koda!" , new PK4DeviceMessageSimpleIdentParser(Event.USSD_ERROR))
        ));

        //      БАЛАНС
        //
        idents.put ("БАЛАНС", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Баланс" , new PK4DeviceMessageBalanceIdentParser (Event.BALANCE))
        ));

        // Uses the first balance parser, like Ostatok sredstv men'she, but produces BALANCE
        // instead of LOW_BALANCE.
        idents.put ("BALANS", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Balans" , new PK4DeviceMessageBalanceIdentParser (Event.BALANCE))
        ));

        //      НЕТ
        //
        idents.put ("НЕТ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Нет ключей" , new PK4DeviceMessageSimpleIdentParser(Event.NO_KEYS))
        ));

        // Net klyuchei gives NO_KEYS. This is a separate key from the KL group that follows.
        idents.put ("NET", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Net klyuchei" , new PK4DeviceMessageSimpleIdentParser(Event.NO_KEYS))
        ));

        //      КЛ
        //
        idents.put ("КЛ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("КЛ" , new PK4DeviceMessageKeysIdentParser(Event.KEYS))
        ));

        // The identifier text is the key itself, so a message whose first word is KL goes straight
        // to the keys parser.
        idents.put ("KL", Arrays.asList(
                new PK4DeviceMessageIdentifier ("KL" , new PK4DeviceMessageKeysIdentParser(Event.KEYS))
        ));

        //      БЛОКИРОВКА
        //
        idents.put ("БЛОКИРОВКА", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Блокировка" , new PK4DeviceMessageSimpleIdentParser(Event.BLOCKED))
        ));

        // Blokirovka gives BLOCKED through the simple parser.
        idents.put ("BLOKIROVKA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Blokirovka" , new PK4DeviceMessageSimpleIdentParser(Event.BLOCKED))
        ));

        //      РАЗБЛОКИРОВКА
        //
        idents.put ("РАЗБЛОКИРОВКА", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Разблокировка" , new PK4DeviceMessageSimpleIdentParser(Event.UNBLOCKED))
        ));

        // Distinct from RAZBLOKIROVANIE, which is another key. This one gives UNBLOCKED.
        idents.put ("RAZBLOKIROVKA", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Razblokirovka" , new PK4DeviceMessageSimpleIdentParser(Event.UNBLOCKED))
        ));

        //      ЗАРЯД
        //
        idents.put ("ЗАРЯД", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Заряд батареи" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_CHARGING))
        ));

        // Zaryad batarei gives BATTERY_CHARGING, which differs from BATTERY_CHARGED under
        // BATAREYA.
        idents.put ("ZARYAD", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Zaryad batarei" , new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_CHARGING))
        ));

        //      ЛОК
        //
        idents.put ("ЛОК", Arrays.asList(
                new PK4DeviceMessageIdentifier ("ЛОК" , new PK4DeviceMessageLocationParser(Event.LOCATION))
        ));

        // The Cyrillic key is ЛОК and the Latin key is LOC, spelled with C rather than K. Each
        // holds a location parser for LOCATION.
        idents.put ("LOC", Arrays.asList(
                new PK4DeviceMessageIdentifier ("LOC" , new PK4DeviceMessageLocationParser(Event.LOCATION))
        ));
        
        //       HM
        //
        idents.put ("HM10", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM10" , new Pk4DeviceMessageFirmwareProgressParser(Event.FIRMWARE_UPDATE_PROGRESS))
        ));
                
        // HM codes are matched whole as the first token, so HM1 and HM10 are separate keys and
        // "HM10 ..." never reaches the HM1 list. HM9 uses the nothing parser, like the other codes
        // whose events carry no further value.
        idents.put ("HM9", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM9" , new PK4DeviceMessageNothingParser(Event.FIRMWARE_UPDATE_START))
        ));
        
        // HM8 is another nothing-parser code, giving FIRMWARE_UPDATE_FILE_NOT_LOADING.
        idents.put ("HM8", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM8" , new PK4DeviceMessageNothingParser(Event.FIRMWARE_UPDATE_FILE_NOT_LOADING))
        ));
        
        // HM7 uses the second-value parser, which is shared with HM5, HM3 and HM2.
        idents.put ("HM7", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM7" , new Pk4DeviceMessageSecondValueParser(Event.FIRMWARE_UPDATE_DONE))
        ));
                        
        // HM6 gives FIRMWARE_UPDATE_FILE_DOWNLOAD_FAILED through the nothing parser.
        idents.put ("HM6", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM6" , new PK4DeviceMessageNothingParser(Event.FIRMWARE_UPDATE_FILE_DOWNLOAD_FAILED))
        ));
        
        // HM5 gives FIRMWARE_UPDATE_FILE_DOWNLOADED through the second-value parser.
        idents.put ("HM5", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM5" , new Pk4DeviceMessageSecondValueParser(Event.FIRMWARE_UPDATE_FILE_DOWNLOADED))
        ));
                    
        // HM4 gives FIRMWARE_UPDATE_NOT_NEEDED through the nothing parser.
        idents.put ("HM4", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM4" , new PK4DeviceMessageNothingParser(Event.FIRMWARE_UPDATE_NOT_NEEDED))
        ));
                 
        // HM3 gives FIRMWARE_UPDATE_FUTURE_VERSION through the second-value parser.
        idents.put ("HM3", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM3" , new Pk4DeviceMessageSecondValueParser(Event.FIRMWARE_UPDATE_FUTURE_VERSION))
        ));
        
        // HM2 gives FIRMWARE_UPDATE_CURRENT_VERSION through the second-value parser.
        idents.put ("HM2", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM2" , new Pk4DeviceMessageSecondValueParser(Event.FIRMWARE_UPDATE_CURRENT_VERSION))
        ));
        
        // HM1 gives FIRMWARE_UPDATE_CONNECTION_ERROR through the nothing parser.
        idents.put ("HM1", Arrays.asList(
                new PK4DeviceMessageIdentifier ("HM1" , new PK4DeviceMessageNothingParser(Event.FIRMWARE_UPDATE_CONNECTION_ERROR))
        ));
        
        //       СБОЙ
        //
        idents.put ("СБОЙ", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Сбой сетевого питания" , new PK4DeviceMessageSimpleIdentParser(Event.FAULT_POWER)) 
        ));
        
        // Sboi setevogo pitaniya gives FAULT_POWER. The Cyrillic key СБОЙ and the Latin SBOI each
        // have one entry.
        idents.put ("SBOI", Arrays.asList(
                new PK4DeviceMessageIdentifier ("Sboi setevogo pitaniya" , new PK4DeviceMessageSimpleIdentParser(Event.FAULT_POWER)) 
        ));
        
    }
    
    /**
     * Decodes the subpacket payload and delegates to parse(String). The result is returned
     * unchanged, including null for unrecognised text.
     */
    public static PK4DeviceMessage parse (PK4MessageSubpacket subpacket) throws PK4DeviceMessageException {
        
        String text;
        try {
            // Windows-1251 is a single-byte charset, so each payload byte becomes one char.
            // Cyrillic and Latin phrases in the table can both be matched from this one decoding.
            text = new String (subpacket.getData(), "Windows-1251");
        } catch (UnsupportedEncodingException ex) {
            // The checked exception arises only if the JVM does not support the charset name. It
            // is logged at SEVERE with no message text before being wrapped.
            Logger.getLogger(PK4DeviceMessageParser.class.getName()).
                    log(Level.SEVERE, null, ex);
            // Rethrown wrapped, so the failure reaches the caller as well as the log and no
            // partially decoded text is parsed.
            throw new PK4DeviceMessageException(ex);
        }
        
        // Both overloads share one lookup path, so any text-level behaviour, including a null
        // result, is the same for subpackets and strings.
        return parse (text);
    }
    
    /**
     * Returns null, not an exception, when the first word has no key or when every identifier
     * under it returns null, so callers must check the result.
     */
    public static PK4DeviceMessage parse (String text) throws PK4DeviceMessageException {
                
        // Separates the alias delimited by the '"' character from the rest. The result part later
        // becomes the device alias, and the tail is the text that is matched.
        TailResult tailResult = PK4DeviceMessageIdentParser.extractAlias(text, '"', true);
        
        // Only a single space separates tokens here. For the tail "Тревога КТС 3" the token is
        // "Тревога". An empty tail gives [""], and a tail starting with a space gives an empty
        // first token; both find no key.
        String fw = tailResult.tail.split(" ")[0];
        // Uppercasing makes the lookup case-insensitive for the first word, so "тревога",
        // "Тревога" and "ТРЕВОГА" all reach the same list. Only the key is uppercased, and
        // tryParse still receives the tail as it was.
        fw = fw.toUpperCase( ); 
        
        
        // getOrDefault with a null default behaves like get, so a missing key yields null and the
        // loop is skipped.
        List<PK4DeviceMessageIdentifier> identList = idents.getOrDefault(fw, null);
        if (identList != null) {
            // The list order is the priority: the first identifier that yields a message ends the
            // loop, and later entries with the same text are not consulted.
            for (PK4DeviceMessageIdentifier ident : identList) {
                // Each identifier receives the full tail, including the first word, rather than
                // only the text after the key.
                PK4DeviceMessage m = ident.tryParse (tailResult.tail);
                if (null != m) {
                    // The alias is attached only to the message being returned, after parsing, and
                    // is not passed to the individual parsers.
                    m.setDeviceAlias(tailResult.result);
                    return m;
                }
            }
        }
        
        // Reached when no key matched or when every identifier in the list returned null.
        return null;
        
    }
}
