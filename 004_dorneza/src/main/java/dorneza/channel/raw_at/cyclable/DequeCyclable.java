/*
 * Adds a concurrent queue to the cyclic thread. addNew enqueues the elements that pass
 * checkNewElement. Each cycle, doAction drains the queue through processNextElement and puts the
 * ones it reports as not handled back at the tail. getAll drains the queue for a caller instead of
 * processing it.
 */
package dorneza.channel.raw_at.cyclable;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import smpo.common.toolbox.Log;

public abstract class DequeCyclable<T> extends Cyclable{

    private final Deque<T> dataDeque = new ConcurrentLinkedDeque<T>();

    protected abstract boolean processNextElement(T nextElement) throws Exception;

    protected abstract boolean checkNewElement(T newElement);

    public DequeCyclable() {}

    public void addNew(T newElement){
        if(checkNewElement(newElement)) {
            dataDeque.addLast(newElement);
        }
    }

    /**
     * Polling stops only when the deque is empty, so elements added meanwhile are handled in this
     * pass. Rejected ones are held aside so they are not polled again until the next cycle.
     */
    @Override
    public void doAction() {
        if (!isNeedProcessElements())
            return;
        List<T> unProcess = new ArrayList<T>();
        T nextEvent;
        while ((nextEvent = dataDeque.pollFirst()) != null) {
            try {
                boolean processNextElement = processNextElement(nextEvent);
                if (!processNextElement) {
                    unProcess.add(nextEvent);
                }
            }catch (InterruptedException e){
                Log.log("GSMModemDriver","DequeCyclable").error(e,e);
                // On interruption the elements rejected so far are requeued and the pass ends,
                // leaving the rest for the next cycle.
                dataDeque.addAll(unProcess);
                return;
            }
            catch (Exception ex) {
                Log.log("GSMModemDriver","DequeCyclable").error(ex, ex);
            }
        }
        if (unProcess.size() > 0) {
            dataDeque.addAll(unProcess);
        }
    }
    
    public Deque<T> getDataDeque() {
        return dataDeque;
    }

    public List<T> getAll() {
        List<T> list = new ArrayList<T>();
        T nextEvent;
        while ((nextEvent = dataDeque.pollFirst()) != null) {
                    list.add(nextEvent);
        }
        return list;
    }

    public static boolean defaultNewStringCheck(String newValue) {
        return newValue != null && !newValue.isEmpty();
    }

    public boolean isNeedProcessElements(){
        return true;
    }
}
