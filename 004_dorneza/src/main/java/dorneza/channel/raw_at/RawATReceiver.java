/*
 * Reads raw AT text from a connection on its own cycle thread and keeps it queued for callers.
 * Each doAction pass reads the available chunks and, for each one, queues it whole, counts it,
 * refreshes the connection's last packet time and logs it line by line under the channel's log
 * name. getNewRawAT hands back everything queued.
 */
package dorneza.channel.raw_at;

import dorneza.channel.connection.IConnection;
import dorneza.channel.raw_at.cyclable.DequeCyclable;
import dorneza.channel.raw_at.cyclable.NetworkCyclable;
import dorneza.configuration.ChannelInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import smpo.common.toolbox.Log;

public class RawATReceiver extends NetworkCyclable implements IRawATReceiver{

    public static final String THREAD_NAME_PREFIX="rawATReceiver";
    private int receiveDataCount=0;
    private final ChannelInfo channelInfo;
    
    private final boolean ENABLE_SOUT=false;    
    
    public RawATReceiver(IConnection connection, ChannelInfo channelInfo){
        super(connection);
        this.channelInfo=channelInfo;
        // Runs after channelInfo is set so the thread name can carry the channel id, for example
        // rawATReceiver_7 for channel 7.
        updateThreadName();
    }
    
    @Override
    public List<String> getNewRawAT() {
        return getAll();
    }    
    
    @Override
    public boolean stopReceiver() {
        stopThis();
        return true;
    }

    @Override
    protected boolean checkNewElement(String newValue) {
        return DequeCyclable.defaultNewStringCheck(newValue);        
    }

    @Override
    protected boolean processNextElement(String next) throws Exception {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
    
    @Override
    public void doAction() {
        try
        {
            String[] read=connection.read();
            
            // When nothing is read, the counter and the last packet time stay unchanged.
            if (read==null || read.length==0)return;
            
            for (String data: read){           
                addNew(data);
                receiveDataCount++;       
                // The time is refreshed per chunk, so a read of three chunks sets it three times,
                // ending with the latest.
                connection.setLastPacketTime(Calendar.getInstance().getTime().getTime());
                try
                {
                // Only the log output is split on CRLF and trimmed, with blank lines skipped; the
                // queued chunk keeps its original text. A logging failure is caught here, so the
                // remaining chunks are still queued.
                Arrays.asList(data.split("\r\n")).forEach(part -> {
                    String element=part.trim();
                    if (!element.equals("")){
                        Log.log("GSMModemNumber_"+channelInfo.getChannelId(), "RawATReceiver").info(element);
                    }
                });                                            
                }
                catch (Exception ex){
                    Log.log("GSMModemDriver", "RawATReceiver").error(ex,ex);
                }
            }            
        }
        catch (Exception ex){
            Log.log("GSMModemDriver", "RawATReceiver").error(ex,ex);
        }
    }

    @Override
    public boolean receveAnyData() {
        // True once any chunk has been received since this receiver was built; nothing in this
        // class resets the count.
        return receiveDataCount>0;
    }

    @Override
    public boolean isNeedProcessElements() {
        // This receiver does not process queued strings itself; they are read out through
        // getNewRawAT.
        return false;
    }

    @Override
    public String getThreadName() {        
        if (channelInfo!=null) return THREAD_NAME_PREFIX+"_"+channelInfo.getChannelId();
        else return THREAD_NAME_PREFIX;
    }

    @Override
    public boolean startReceiver() {
        start(); return true;
    }
    
}
