/*
 * Runs one background thread that delivers queued events through the registered IEventSender.
 * Producers call addEvent from any thread, and run calls sendCycle about once a second. A cycle
 * tries each queued event once, puts failures back at the tail and keeps the most recent failure
 * results for reporting.
 */
package dorneza.event_handlers;

import dorneza.event.Event;
import dorneza.http_server.handlers.ProcessedEventsHandler;
import dorneza.interfaces.IEventSender;
import dorneza.prototypes.SendEventResult;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import smpo.common.toolbox.Log;

/**
 * Контролирует очередь событий на отправку
 */
public class SendingEventsQueueController extends Thread{
    /**
     * Cap on stored failure results; when it is reached, the oldest entries are dropped first.
     */
    private static final int MAX_FAILT_LIST_SIZE = 25;
    
    private final Deque<Event> eventsQueue = new ConcurrentLinkedDeque<>();
    private IEventSender eventSender;
    
    private boolean isRunning = false;

    private final LinkedList<SendEventResult> lastFailEventSendResult = new LinkedList<>();
    
    private static final SendingEventsQueueController ourInstance = new SendingEventsQueueController();

    public static SendingEventsQueueController getInstance() {
        return ourInstance;
    }

    private SendingEventsQueueController() {
        setName("sending events queue thread");
    }

    /**
     * Successful results are ignored; the loop trims from the front until there is room, so after
     * adding, at most 25 entries remain.
     */
    private synchronized void addFailSendResult(SendEventResult sendEventResult){
        if (sendEventResult.isSuccess())return;
        if (lastFailEventSendResult.size()>=MAX_FAILT_LIST_SIZE){
            while (lastFailEventSendResult.size()>=MAX_FAILT_LIST_SIZE)lastFailEventSendResult.removeFirst();
        }
        lastFailEventSendResult.add(sendEventResult);
    }

    public boolean hasEventsInQueue(){
        return eventsQueue.size()>0;
    }
    
    /**
     * Sets the sender used by later cycles and starts the thread if it is not alive.
     */
    public void registerSender(IEventSender eventSender){
        this.eventSender = eventSender;
        if (!this.isAlive()){
            this.start();
        }
    }

    public void addEvent(Event event){
        eventsQueue.add(event);
    }

    private void sendCycle(){
        // Until a sender is registered, events stay queued untouched.
        if (eventSender==null)return;

        // Taking the size up front means each event is tried at most once per cycle, including
        // ones re-appended on failure, which wait for the next cycle.
        int size = eventsQueue.size();
        for (int i = 0; i < size; i++) {
            Event poll = eventsQueue.poll();
            SendEventResult sendEvent = eventSender.sendEvent(poll);
            
            //Если ошибка
            if (!sendEvent.isSuccess()){
                //Вернем в конец очереди
                eventsQueue.addLast(poll);
                //сохраняем причину ошибки
                addFailSendResult(sendEvent);
            }else {
                //для данных апи
                ProcessedEventsHandler.addEvent(poll);
            }
            // Reported after every attempt, so the API's queue size follows the cycle's progress.
            ProcessedEventsHandler.setSendQueueSize(eventsQueue.size());
            // An interrupt during this 1 ms pause only ends the current cycle; run then continues
            // with its 1 s sleep.
            try {
                sleep(1);
            } catch (InterruptedException ex) {
                Log.log("GSMModemDriver", "SendingEventsQueueController").error(ex,ex);
                return;
            }
        }
    }
    
    @Override
    public void run() {
        // Exceptions from a cycle are logged and the loop keeps going; only an interrupt during
        // the one-second pause ends the thread and clears isRunning.
        while (true){
            try {
                isRunning = true;
                
                sendCycle();
            }catch (Exception ex){
                Log.log("GSMModemDriver", "SendingEventsQueueController").error(ex,ex);
            }

            try {
                sleep(1000);
            } catch (InterruptedException ex) {
                Log.log("GSMModemDriver", "SendingEventsQueueController").error(ex,ex);
                isRunning = false;
                return;
            }
        }
    }

    /**
     * Returns a copy made under the same lock as addFailSendResult, so callers can iterate while
     * sends continue.
     */
    public synchronized List<SendEventResult> getLastFailEventSendResult() {
        return new LinkedList<>(lastFailEventSendResult);
    }

    public boolean isRunning() {
        return isRunning;
    }
}
