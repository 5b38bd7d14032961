/*
 * Default transmitter driver that returns fixed answers and sends nothing. transmit, ping and
 * wakeUp each put "changed" = false into the context and return true, so the map passed to them
 * must be non-null and must accept puts. isAccepted rejects every data item, and the driver starts
 * inactive with asynchronous ping enabled.
 */
package smpo.server.prototypes;

import java.util.Map;

import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.ITransmitter;

/**
 * <p>Прототип драйвера трансмиттера</p>
 * 
 */
public class TRPrototype implements ITransmitter {

    protected String name = "Prototype";
    protected String description = "Прототип драйвера трансмиттера";
    protected String version = "1.0.0";
    protected boolean protect = false;  /* defines is transmitter can be removed or changes */
    protected boolean active = false;
    protected boolean asyncPing = true;
    /**
     * Built once per instance from the name in its initializer, giving "tr-Prototype". Superclass
     * field initializers run before a subclass's, so a subclass that reassigns name does not
     * change logName.
     */
    protected transient String logName = "tr-" + this.name;

    //<editor-fold defaultstate="collapsed" desc="load/unload">
    @Override
    public boolean load(Map<String, Object> context) {
        return true;
    }

    @Override
    public void unload(Map<String, Object> context) {
    }
    //</editor-fold>

    @Override
    public boolean transmit(Object data, Map<String, Object> context) {
        context.put("changed", false);
        return true;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public boolean init(Map<String, Object> context) {
        return true;
    }

    @Override
    public boolean isAccepted(IPackable data, Map<String, Object> context) {
        // Rejects every item, so this prototype never transmits anything it is offered.
        return false;
    }

    @Override
    public boolean ping(Map<String, Object> context) {
        context.put("changed", false);
        return true;
    }

    @Override
    public boolean isProtected() {
        return this.protect;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean wakeUp(Map<String, Object> context) {
        context.put("changed", false);
        return true;
    }

    @Override
    public boolean isAsyncPing() {
        return asyncPing;
    }
}
