/*
 * Each create method returns an Event built for one channel or, for createNeedConfingReconfigure,
 * for the whole configuration. sendEvent takes such an Event and returns a SendEventResult
 * describing that delivery attempt.
 */
package dorneza.interfaces;

import dorneza.event.Event;
import dorneza.prototypes.SendEventResult;

/**
 * Builds the driver's events in the form its receiver expects, and delivers them.
 */
public interface IEventSender {

    Event createQualityEvent(String channelName, int qualityValue);

    Event createReadyEvent(String channelName);

    Event createFaultEvent(String channelName);

    Event createInputCallEvent(String channelName, String callingPhone);

    Event createSMSEvent(String smsPhone, String channelName, String smsContent, long smsId);

    Event createCSDEvent(String callPhone, String channelName, String content);

    Event createPK4SMSEvent(String smsPhone, String channelName, Integer[] data, long smsId);

    Event createChannelCCIDEvent(String channelName, String CCID);

    Event createSMSStorageEvent(String channelName, int currentCapacity, int maxCapacity);

    Event createNeedChannelReconfigure(String channelName, String message);

    /**
     * Unlike createNeedChannelReconfigure, this takes no channel name, only the message.
     */
    Event createNeedConfingReconfigure(String message);

    /**
     * The returned result carries isSuccess and an asString line with time, address and outcome,
     * rather than throwing.
     */
    SendEventResult sendEvent(Event event);
}
