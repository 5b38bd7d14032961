/*
 * Schedules cycleCheck and doAction once on a dedicated Timer thread, after getCycleDelay
 * milliseconds rather than in a loop. stopThis cancels the task and the timer.
 */
package dorneza.channel.raw_at.taskable;

import dorneza.channel.raw_at.cyclable.ICyclable;

import java.util.Timer;
import java.util.TimerTask;

import smpo.common.toolbox.Log;

public abstract class Taskable implements ICyclable {


    protected TimerTask timerTask;

    protected Timer timer;

    public void start(){

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread is renamed on each run so logs carry the worker name.
                Thread.currentThread().setName(getThreadName() + "_task");
                boolean check = cycleCheck();
                if (check) {
                    doAction();
                }
            }
        };
        try {
            timer = new Timer(getThreadName() + "_timer");
            timer.schedule(timerTask, getCycleDelay());
        }
        catch (Exception e){
            Log.log("GSMModemDriver","Taskable").error(e,e);
        }
    }

    @Override
    public boolean stopThis() {
        // The null checks cover stopThis being called before start.
        if(timerTask != null)
            timerTask.cancel();
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
        return true;
    }


}
