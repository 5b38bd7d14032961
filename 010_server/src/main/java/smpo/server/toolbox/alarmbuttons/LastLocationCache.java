/*
 * Remembers the last location seen for each responsible ID, so a caller can tell whether a newly
 * reported position repeats the stored one; a position that differs takes its place.
 */
package smpo.server.toolbox.alarmbuttons;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.primitives.Location;

public class LastLocationCache
{

    private static final Map<Long, Location> lastLocations = new ConcurrentHashMap<>();
    
    /**
     * Returns true only when both latitude and longitude equal the cached values under
     * Double.compare. Otherwise, including the first call for an ID, it stores the new location
     * and returns false. put is reached only from here, and the method is synchronized, so the
     * check and the store cannot interleave with another contains call.
     */
    public static synchronized boolean contains(Long responsibleID, Location location)
    {
        Location lastLocation = lastLocations.get(responsibleID);
        if (lastLocation != null)
        {
            boolean contains = Double.compare(lastLocation.getLatitude(), location.getLatitude()) == 0
                    && Double.compare(lastLocation.getLongitude(), location.getLongitude()) == 0;
            if (contains)
            {
                return true;
            }
        }
        put(responsibleID, location);
        return false;
    }

    private static void put(Long responsibleID, Location location)
    {
        lastLocations.put(responsibleID, location);
    }    
    
}
