/*
 * Command that carries a temporary key for the device. compile passes the device and the stored
 * key to PK4Protocol to build the outgoing packet.
 */
package ru.solnovex.libpk4.commands;

import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Exception;
import ru.solnovex.libpk4.PK4OutPacket;
import ru.solnovex.libpk4.PK4Protocol;

public class PK4SetTemporaryKeyCommand extends PK4BaseCommand {

    /**
     * Holds the caller's array reference, so changes made to that array later appear in packets
     * compiled afterwards.
     */
    private final byte[] key;

    public PK4SetTemporaryKeyCommand(byte[] key, IPK4CommandCallback callback) {
        super(callback);

        this.key = key;
    }

    public byte[] getKey() {
        return this.key;
    }

    /**
     * Метод собирает исходящий пакет команды
     *
     * @throws PK4Exception
     */
    @Override
    public PK4OutPacket compile(PK4Device device) throws PK4Exception {
        return PK4Protocol.makeSetKeyOutPacket(device, key);
    }

}
