/*
 * Writes raw AT commands to a connection from its own cycle thread. Callers queue strings through
 * sendRawAT or sendSingleByte. processNextElement later takes each queued string, sends its bytes,
 * waits and logs it line by line under the channel's log name.
 */
package dorneza.channel.raw_at;

import dorneza.channel.connection.IConnection;
import dorneza.channel.raw_at.cyclable.DequeCyclable;
import dorneza.channel.raw_at.cyclable.NetworkCyclable;
import dorneza.configuration.ChannelInfo;

import java.util.Arrays;

import smpo.common.toolbox.Log;

public class RawATSender extends NetworkCyclable implements IRawATSender {
       
    public static final String THREAD_NAME_PREFIX="rawATSender";
    /**
     * The pause after each successful send keeps consecutive sends on the sender thread at least
     * 500 ms apart. A failed send does not wait.
     */
    private static final long SEND_COMMAND_DELAY=500L;    
    private final ChannelInfo channelInfo;        
    
    private final boolean ENABLE_SOUT=false;    
    
    public RawATSender(IConnection connection, ChannelInfo channelInfo){
        super(connection);
        this.channelInfo=channelInfo;
        updateThreadName();
    }      

    @Override
    public boolean sendRawAT(String event) {
        // Only queues the string. A true result means it was handed over, not that it was written
        // to the connection.
        addNew(event); return true;
    }   
    
    @Override
    public boolean stopSender() {
        return stopThis();
    }

    private boolean sendCommand(String sendingData) throws Exception{            
            // getBytes uses the platform default charset.
            boolean send=connection.send(sendingData.getBytes());
            if (send)Thread.sleep(SEND_COMMAND_DELAY);
            return send;        
    }   

    @Override
    public boolean sendSingleByte(byte singleByte) {
        byte[] bytes=new byte[1];
        bytes[0]=singleByte;
        // The byte goes through the same queue as commands rather than straight to the connection.
        return sendRawAT(new String(bytes));
    }
    
    @Override
    protected boolean checkNewElement(String newValue) {
        return DequeCyclable
                .defaultNewStringCheck(newValue);
    }

    @Override
    protected boolean processNextElement(String next) throws Exception {
        // Logging happens only after a successful send. When send returns false, false is returned
        // and nothing is logged.
        if (sendCommand(next)){
                                    
                try
                {
                Arrays.asList(next.split("\r\n"))
                        .forEach(part -> {
                    String element=part.trim();
                    if (!element.equals("")){
                        Log.log("GSMModemNumber_"+channelInfo.getChannelId(), "RawATSender")
                                .info(element);
                    }
                });                                                   
                }
                catch (Exception ex){
                    Log.log("GSMModemDriver", "RawATReceiver").error(ex,ex);
                }
                return true;                           
            }else return false;
    }

    @Override
    public String getThreadName() {        
        if (channelInfo!=null) return THREAD_NAME_PREFIX+"_"+channelInfo.getChannelId();
        else return THREAD_NAME_PREFIX;
    }

    @Override
    public boolean startSender() {
        start(); return true;
    }
    
}
