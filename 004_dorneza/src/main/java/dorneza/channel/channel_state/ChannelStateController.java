/*
 * Derives a channel's health from its connection. A missing or disconnected connection is a Fault;
 * otherwise the age of the last received packet picks Working, Warning or Fault. Each call builds
 * a fresh ChannelState stamped with the current time, and the class keeps nothing between calls.
 * needCheckChannelState separately decides, from a previous state, whether a channel is still
 * worth checking.
 */
package dorneza.channel.channel_state;

import dorneza.channel.IChannel;
import dorneza.channel.connection.IConnection;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelStateController implements IChannelStateController {

    @Override
    public ChannelState checkChannelState(IChannel channel) {
        return checkCurrentChannelState(channel);
    }

    private ChannelState checkCurrentChannelState(IChannel channel) {
        IConnection connection = channel.getConnection();
        if (connection == null) {
            return new ChannelState(ChannelStateType.Fault, "Соединение отсутствует");
        }
        if (connection.isConnected()) {
            return checkByLastPacketTime(channel);
        }
        return new ChannelState(ChannelStateType.Fault, "Нет соединения");
    }
    
    private long getWarningTimeNoPacketsMs(){
        return 30000l;
    }
    
    private long getFailTimeNoPacketsMs(){
        return 60000l;
    }

    /**
     * The age is measured in milliseconds against 30 s and 60 s. The seconds in the comment use
     * integer division, so an age of 45500 ms gives Warning with 45 sec. A last packet time in the
     * future gives a negative age and counts as Working.
     */
    private ChannelState checkByLastPacketTime(IChannel channel) {
        long lastPacketTime = channel.getConnection().getLastPacketTime();
        long time = Calendar.getInstance().getTime().getTime();
        long timeDifMs = time - lastPacketTime;
        long timeDifS = (timeDifMs/1000);
        if (timeDifMs < getWarningTimeNoPacketsMs()) {
            return new ChannelState(ChannelStateType.Working);
        }
        if (timeDifMs < getFailTimeNoPacketsMs()) {
            return new ChannelState(ChannelStateType.Warning, " Ожидание данных: " + timeDifS + " сек.");
        }
        return new ChannelState(ChannelStateType.Fault, " Прошло слишком много времени с последнего пакета:" + timeDifS + " сек.");
    }

    /*
     * returns false if no need checking
     */
    @Override
    public boolean needCheckChannelState(IChannel channel, ChannelState channelStat) {
        // Only Warning, Working and Initalizing are checkable. New, Fault and Stop return false,
        // and a null state throws NullPointerException.
        List<ChannelStateType> stateList
                = Arrays.asList(
                        ChannelStateType.Warning
                        , ChannelStateType.Working
                        , ChannelStateType.Initalizing
                );
        Set<ChannelStateType> checkableChannelStateTypes = new HashSet<>(stateList);
        return checkableChannelStateTypes.contains(channelStat.getChannelStateType());
    }

}
