/*
 * Runs a thread loop that calls cycleCheck and, when it returns true, doAction, then sleeps
 * getCycleDelay milliseconds until stopped. Exceptions from a pass are logged and the loop goes
 * on.
 */
package dorneza.channel.raw_at.cyclable;

import smpo.common.toolbox.Log;

public abstract class Cyclable extends Thread implements ICyclable{

    private boolean interruptFlag = false;

    @Override
    public void run() {
        while (!interruptFlag) {
            try {
                boolean check = cycleCheck();
                if (check){
                    doAction();
                }
            } catch (Exception e) {
                Log.log("GSMModemDriver","Cyclable").error(e,e);
            }

            try {
                Thread.sleep(getCycleDelay());
            } catch (InterruptedException e) {
                // An interrupt during the sleep, such as the one stopThis sends, ends the loop
                // after this pass.
                interruptFlag = true;
            }
        }
    }

    @Override
    public boolean stopThis() {
        interruptFlag = true;
        interrupt();
        return true;
    }
}
