/*
 * Holds a channel's status type, a free-text comment and the epoch-millisecond time of its last
 * change, which is stamped at construction. An update is accepted only with a strictly later time.
 */
package dorneza.channel.channel_state;

import java.util.Calendar;

public class ChannelState {

    private static long getCurrentTime() {
        return Calendar.getInstance().getTime().getTime();
    }

    private long lastUpdateTime;
    private ChannelStateType channelStateType;
    private String comment = "";

    public ChannelState(ChannelStateType channelStateType) {
        this.channelStateType = channelStateType;
        this.lastUpdateTime = getCurrentTime();
    }

    public ChannelState(ChannelStateType channelStateType, String comment) {
        this(channelStateType);
        this.comment = comment;
    }

    /**
     * Equal or older times are rejected. With lastUpdateTime 5000, a call with 5000 returns false
     * and changes nothing. The comment is never touched here.
     */
    public boolean updateChate(ChannelStateType newChannelStateType, long newUpdateTime) {
        if (lastUpdateTime >= newUpdateTime) {
            return false;
        }
        channelStateType = newChannelStateType;
        lastUpdateTime = newUpdateTime;
        return true;
    }

    public ChannelStateType getChannelStateType() {
        return channelStateType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Joins the description and the comment with a comma, so an empty comment leaves a trailing
     * comma.
     */
    public String asString() {
        return getChannelStateType().getDescription()
                + "," + getComment();
    }
}
