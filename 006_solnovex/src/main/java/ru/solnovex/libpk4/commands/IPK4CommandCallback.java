package ru.solnovex.libpk4.commands;

import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.packets.PK4MessageSubpacket;

/**
 * Колбек для обработки завершения выполнения команды
 */
public interface IPK4CommandCallback {

    /**
     * Вызывается по результату доставки пакета
     *
     * @param command команда, к-рая была отправлена
     * @param message сообщение с результатом доставки
     */
    public void onDelivered(PK4Device device, boolean delivered, IPK4Command command, PK4MessageSubpacket message);
}
