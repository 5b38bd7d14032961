/*
 * Contract for handlers that process command text per channel and react to channel faults.
 */
package dorneza.interfaces;

import dorneza.event_handlers.ProcessResult;

public interface IEventHandler {

    ProcessResult processCommand(String event, String channelName) throws Exception;

    void processChannelFault(String channelName) throws Exception;

}
