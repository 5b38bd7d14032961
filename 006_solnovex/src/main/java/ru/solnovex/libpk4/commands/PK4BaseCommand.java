/*
 * Shared base for PK4 commands. It stores the completion callback given at construction, which may
 * be null, and returns it from getCallback.
 */
package ru.solnovex.libpk4.commands;

public abstract class PK4BaseCommand implements IPK4Command {

    private final IPK4CommandCallback callback;

    public PK4BaseCommand(IPK4CommandCallback callback) {
        this.callback = callback;
    }

    public PK4BaseCommand() {
        this.callback = null;
    }

    /**
     * Получить колбек, вызываемый после обработки пакета
     */
    @Override
    public IPK4CommandCallback getCallback() {
        return this.callback;
    }
}
