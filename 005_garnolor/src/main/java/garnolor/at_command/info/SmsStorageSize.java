/*
 * Holds used and maximum SMS storage counts and reports how full the storage is.
 */
package garnolor.at_command.info;

/**
 * size of sms storage
 * 
 *
 */
public class SmsStorageSize {


    private final int maxCapacity;

 
    private final int currentCapacity;



    public SmsStorageSize(int currentCapacity, int maxCapacity) {
        this.maxCapacity = maxCapacity;
        this.currentCapacity = currentCapacity;
    }


    /**
     * Returns a fraction, not a value out of 100: 5 of 20 gives 0.25; with a maximum of 0 it
     * returns 0 when empty and 1 otherwise instead of dividing by zero.
     */
    public float getCapacityPercent() {
        if (maxCapacity == 0) {
            if (currentCapacity == 0) {
                return 0;
            } else {
                return 1;
            }
        }
        return  (currentCapacity*1.0f) / maxCapacity;
    }
    
   
    /**
     * get max capacity
     */
    public int getMaxCapacity() {
        return maxCapacity;
    }

    /**
     * get current capacity
     */
    public int getCurrentCapacity() {
        return currentCapacity;
    }

}
