/*
 * Issues numeric PINs that are not already in use by any Sensor or PassKey row. getPin draws
 * random candidates until one is neither among the recently issued PINs nor found in the database,
 * then records it. A cached row count decides the range: it is loaded from the database on first
 * use and raised by one for each PIN issued.
 */
package smpo.server.toolbox.kts;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import smpo.server.primitives.PassKey;
import smpo.server.primitives.Sensor;

public class KtsPinGenerator {
    /**
     * Keeps at most the 10000 newest PINs, so a PIN issued here is rejected even if the database
     * check does not find it.
     */
    private final static Queue<Long> lastPins = new ConcurrentLinkedQueue<>();
    private static final Random random = new SecureRandom();
    private static Long lastRowsCount = 0L;

    /**
     * Synchronized so the check and addPin cannot interleave between callers. The loop has no
     * bound and repeats until a free value is drawn.
     */
    public static synchronized Long getPin() throws SQLException {
        while (true) {
            Long pin = generatePin();
            if( !lastPins.contains(pin) && !isPinExists(pin) ){
                addPin(pin);
                return pin;
            }
        }
    }

    private static Long generatePin() throws SQLException {
        // Zero means the count is not loaded yet. With an empty database it stays zero, so the
        // count is reloaded on each call until a PIN is added.
        if( lastRowsCount == 0 ){
            lastRowsCount = getPinsCount();
        }
        /*
        Если количество pin'ов меньше 50 000, генерируем 5-ти значный пин.
        Если больше – генерируем 6-ти значный
        * */
        if( lastRowsCount < 50000 ){
            // For example, a nextDouble of 0.123456 gives 12346. The rounding means results range
            // from 0 to 100000 inclusive.
            return Math.round(random.nextDouble() * 100000);
        }
        return Math.round(random.nextDouble() * 1000000);
    }

    private static Long getPinsCount() throws SQLException {
        return Sensor.countRows() + PassKey.countRows();
    }

    private static boolean isPinExists(Long pin) throws SQLException {
        return Sensor.isPinExists(pin) || PassKey.isPinExists(pin);
    }

    private static void addPin(Long pin) {
        lastPins.add(pin);
        lastRowsCount++;
        while (lastPins.size() > 10000){
            lastPins.poll();
        }
    }
}
