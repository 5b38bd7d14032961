/*
 * Collects the outcome of handling one chunk of modem input: received-command records, AT command
 * strings to send back, and events. The lists are synchronized wrappers and the getters return
 * them directly, so callers read and change the same lists. The add methods drop nulls.
 */
package dorneza.event_handlers;

import dorneza.event.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import garnolor.received_command.ReceivedCommand;

public class ProcessResult {
    private final List<ReceivedCommand> processCommandList;
    private final List<String> sendingCommandList;
    private final List<Event> eventList;

    public ProcessResult() {
        this.processCommandList = Collections.synchronizedList(new ArrayList<>());
        this.sendingCommandList = Collections.synchronizedList(new ArrayList<>());
        this.eventList = Collections.synchronizedList(new ArrayList<>());
    }

    public List<ReceivedCommand> getProcessCommandList() {
        return processCommandList;
    }

    public List<String> getSendingCommandList() {
        return sendingCommandList;
    }

    public List<Event> getEventList() {
        return eventList;
    }

    public void addReceivedCommand(ReceivedCommand receivedCommand) {
        if (receivedCommand!=null)processCommandList.add(receivedCommand);
    }

    public void addSendingCommand(String sendingCommand) {
        if (sendingCommand!=null)sendingCommandList.add(sendingCommand);
    }

    public void addEvent(Event event) {
        if (event!=null)eventList.add(event);
    }

    /**
     * Appends the other result's entries to this one, leaving the other unchanged, and returns
     * this so calls can be chained.
     */
    public ProcessResult join(ProcessResult processResult){
        eventList.addAll(processResult.eventList);
        processCommandList.addAll(processResult.processCommandList);
        sendingCommandList.addAll(processResult.sendingCommandList);
        return this;
    }
}
