/*
 * Declares a pluggable sender whose lifecycle and sending calls each take a shared map of named
 * fields and report success as a boolean. Alongside them sit a name, description and version for
 * display, and flags for protection, activity and asynchronous ping.
 */
package smpo.common.interfaces;

import java.util.Map;

public interface ITransmitter
{
    public boolean load(Map<String,Object> fields);

    public boolean init(Map<String,Object> fields);

    public boolean isAccepted(smpo.common.interfaces.IPackable packable, Map<String,Object> fields);

    /**
     * Takes a plain Object, while isAccepted takes an IPackable, so a transmitter may be handed
     * payloads that never went through isAccepted.
     */
    public boolean transmit(Object packable, Map<String,Object> fields);

    public boolean ping(Map<String,Object> fields);

    public String getName();

    public String getDescription();

    public String getVersion();

    public void unload(Map<String, Object> fields);
    
    public boolean isProtected();
    
    public boolean isActive();
    
    public void setActive(boolean active);
    
    public boolean wakeUp(Map<String,Object> fields);
    
    public boolean isAsyncPing();
}
