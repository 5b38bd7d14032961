/*
 * Contract for a cyclic worker: gate check, action, delay, thread name and stop.
 */
package dorneza.channel.raw_at.cyclable;

public interface ICyclable {

    public boolean stopThis();

    public void doAction();

    public boolean cycleCheck();

    public long getCycleDelay();

    public String getThreadName();


}
