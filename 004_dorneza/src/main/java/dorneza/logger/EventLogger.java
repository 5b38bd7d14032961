/*
 * Per-channel event logger that queues sent (>>) and received (<<) data as tab-separated lines for
 * the BaseLogger thread to write to an event_<channel> file.
 */
package dorneza.logger;

import java.util.Arrays;

public class EventLogger extends BaseLogger{
    private String channelName;

    public EventLogger(String channelName) {
        this.channelName = channelName;
        setName( channelName + " event log thread");
    }

    private void addTextEvent(String eventType, String value) {
        // Newlines become tabs so each event stays on one line once the queued lines are joined
        // with \n.
        value = value.replace("\n", "\t");
        eventList.add(eventType + "\t" + value);
    }

    private void addTextEvent(String eventType, byte[] valuesArray) {
        // Byte arrays are logged as decimal lists, so {1, -2} gives "[1, -2]".
        eventList.add(eventType + "\t" + Arrays.toString(valuesArray));
    }

    public void addReceiveData(String value) {
        addTextEvent("<<", value);
    }

    public void addReceiveData(String value, String receiveType) {
        addTextEvent("<<", "[" + receiveType + "]\t" + value);
    }

    public void addReceiveData(byte[] valuesArray) {
        addTextEvent("<<", valuesArray);
    }

    public void addSendData(String value) {
        addTextEvent(">>", value);
    }

    public void addSendData(byte[] valuesArray) {
        addTextEvent(">>", valuesArray);

    }

    @Override
    protected String getFilePrefix() {
        return "event_" + channelName;
    }
}
