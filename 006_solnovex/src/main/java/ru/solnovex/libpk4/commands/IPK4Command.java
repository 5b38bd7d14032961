package ru.solnovex.libpk4.commands;

import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4OutPacket;

/**
 * Интерфейс команды PK4
 */
public interface IPK4Command {
    /**
     * Получить колбек, вызываемый после обработки пакета
     */
    public IPK4CommandCallback getCallback();

    /**
     * Метод собирает исходящий пакет команды
     *
     * @throws PK4Exception
     */
    public PK4OutPacket compile(PK4Device device) throws PK4Exception;

}
