/*
 * Command that asks the device to apply its temporary key. compile hands the target device to
 * PK4Protocol, which builds the outgoing packet.
 */
package ru.solnovex.libpk4.commands;

import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4OutPacket;
import ru.solnovex.libpk4.PK4Protocol;

public class PK4ApplyTemporaryKeyCommand extends PK4BaseCommand {

    public PK4ApplyTemporaryKeyCommand(IPK4CommandCallback callback) {
        super(callback);
    }

    /**
     * Without a callback, getCallback returns null, so no completion handler is attached.
     */
    public PK4ApplyTemporaryKeyCommand() {
        super(null);
    }

    /**
     * Метод собирает исходящий пакет команды
     *
     * @throws PK4Exception
     */
    @Override
    public PK4OutPacket compile(PK4Device device) throws PK4Exception {
        return PK4Protocol.makeApplyKeyOutPacket(device);
    }

}
