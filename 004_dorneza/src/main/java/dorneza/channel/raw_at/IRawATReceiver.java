/*
 * Contract for a background reader of raw AT text: start, stop, collect new strings, report any
 * data.
 */
package dorneza.channel.raw_at;

import java.util.List;

public interface IRawATReceiver {
    
    public List<String> getNewRawAT();                  
    
    public boolean receveAnyData();
    
    public boolean startReceiver();
    
    public boolean stopReceiver();
}
