/*
 * Prototype IEventSender that builds events with readable text values, partly in Russian, and
 * prints them to standard output instead of sending them over a network. Quality events are
 * printed as soon as they are created. Every event passed to sendEvent is printed and reported as
 * sent.
 */
package dorneza.prototypes;

import dorneza.event.Event;
import dorneza.event.EventType;
import dorneza.interfaces.IEventSender;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Отправитель событий, выводящий их в консоль
 */
public class ConsoleEventSender implements IEventSender {

    /**
     * Prefixes the event's string form with the current time in Date.toString() form, separated by
     * a tab.
     */
    private void printEvent(Event event) {
        String time = Calendar.getInstance().getTime().toString();
        String eventFormat = String.format("[%s]\t%s", time, event);
        System.out.println(eventFormat);
    }

    @Override
    public Event createQualityEvent(String channelName, int qualityValue) {
        // For channel "ch1" and value 15 the text reads "ch1: качество сигнала 15". This factory
        // also prints the event, so a quality event that is later sent appears twice.
        String value = channelName + ": качество сигнала " + qualityValue;
        Event event = new Event(EventType.QUALITY, value, channelName);
        printEvent(event);
        return event;
    }

    @Override
    public Event createReadyEvent(String channelName) {
        String value = channelName + ": готов";
        return new Event(EventType.READY, value, channelName);
    }

    @Override
    public Event createFaultEvent(String channelName) {
        String value = channelName + ": неисправность";
        return new Event(EventType.FAULT, value, channelName);
    }

    @Override
    public Event createInputCallEvent(String channelName, String callingPhone) {
        String value = channelName + ": входящий звонок от " + callingPhone;
        return new Event(EventType.INPUT_CALL, value, channelName);
    }

    @Override
    public Event createSMSEvent(String smsPhone, String channelName, String smsContent, long smsId) {
        String value = "SMS: " + smsContent + " от " + smsPhone;
        return new Event(EventType.SMS, value, channelName);
    }

    @Override
    public Event createCSDEvent(String callPhone, String channelName, String content) {
        String value = "CSD сообщение:" + content + " от " + callPhone;
        return new Event(EventType.CSD, value, channelName);
    }

    @Override
    public SendEventResult sendEvent(Event event) {
        // Printing is the only output, so there is no failure path and a success result is always
        // returned.
        printEvent(event);
        return SendEventResult.createSuccessResult(event);
    }

    @Override
    public Event createPK4SMSEvent(String smsPhone, String channelName, Integer[] data, long smsId) {
        // Packet data is shown through Arrays.toString, so {1, 2} becomes "SMS: [1, 2] от
        // <phone>".
        String value = "SMS: " + Arrays.toString(data) + " от " + smsPhone;
        return new Event(EventType.PK4_SMS, value, channelName);
    }

    @Override
    public Event createChannelCCIDEvent(String channelName, String CCID) {
        String value = "CCID: " + CCID;
        return new Event(EventType.CCID, value, channelName);
    }

    @Override
    public Event createSMSStorageEvent(String channelName, int currentCapacity, int maxCapacity) {
        // For 3 of 20 slots used on "ch1" the text is "SMS storage at channel ch1 is 3 / 20".
        String value = "SMS storage at channel " + channelName + " is " + currentCapacity + " / " + maxCapacity;
        return new Event(EventType.CCID, value, channelName);
    }

    @Override
    public Event createNeedChannelReconfigure(String channelName, String message) {
        String value = "need reconfigure channel " + channelName + ": " + message;
        return new Event(EventType.RECONFIGURE, value, channelName);
    }

    @Override
    public Event createNeedConfingReconfigure(String message) {
        String value = "need reconfigure" + message;
        // No channel applies here, so the event carries an empty channel name.
        return new Event(EventType.RECONFIGURE, value, "");
    }
}
