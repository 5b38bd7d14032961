/*
 * Contract for a background writer that queues raw AT strings or single bytes.
 */
package dorneza.channel.raw_at;

public interface IRawATSender {
        
    public boolean sendRawAT(String event);
    
    public boolean sendSingleByte(byte singleByte);
    
    public boolean startSender();
    
    public boolean stopSender();
}
