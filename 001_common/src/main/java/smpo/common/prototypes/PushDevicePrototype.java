/*
 * Holds a push-notification device token for a responsible person, with a status bitmask in which
 * bit value 1 marks delivery enabled and 2 marks the token deleted; setters return this for
 * chaining.
 */
package smpo.common.prototypes;

import smpo.common.interfaces.IPushDevice;

/**
 * Прообраз устройства для получения push-сообщений
 */
public class PushDevicePrototype implements IPushDevice {
    
    private static final int STATUS_ENABLED = 1; // Флаг включения доставки push-сообщений
    private static final int STATUS_DELETED = 2; // Флаг удаления токена
    
    protected long id = -1; // Идентификатор
    protected String token = ""; // Токен устройства
    /**
     * No initializer, so it starts at 0 while id starts at -1.
     */
    protected long responsibleID; // Идентификатор ответственного за push-устройство
    protected int status = 0; // статус

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public IPushDevice setToken(String token) {
        this.token = token;
        return this;
    }

    @Override
    public long getResponsibleID() {
        return responsibleID;
    }

    @Override
    public IPushDevice setResponsibleID(long respID) {
        this.responsibleID = respID;
        return this;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public IPushDevice setStatus(int status) {
        // Replaces both flags at once, while the flag setters below change only their own bit.
        this.status = status;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return ((status & STATUS_ENABLED) != 0);
    }

    @Override
    public IPushDevice setEnabled(boolean on) {
        // Example: status 0 becomes 1 here; setDeleted(true) then gives 3, and setEnabled(false)
        // leaves 2.
        if (on) {
            status |= STATUS_ENABLED;
        } else {
            status &= (~STATUS_ENABLED);
        }
        
        return this;
    }

    @Override
    public boolean isDeleted() {
        return ((status & STATUS_DELETED) != 0);
    }

    @Override
    public IPushDevice setDeleted(boolean on) {
        if (on) {
            status |= STATUS_DELETED;
        } else {
            status &= (~STATUS_DELETED);
        }
        
        return this;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public IPushDevice setID(long id) {
        this.id = id;
        return this;
    }
    
}
