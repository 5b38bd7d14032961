/*
 * Thins raw GPS sequences by dropping points that lie within a distance threshold of the last kept
 * point; the track variant also discards implausible jumps based on speed. Both filters walk
 * consecutive pairs, hold an anchor until a later point is far enough away, then emit the anchor
 * and reset it. The helpers compute great-circle distance in kilometres rounded to the metre,
 * speed in km/h from point timestamps, and bearing and cross-track offset for path geometry.
 */
package smpo.server.toolbox;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IHistory;
import smpo.common.primitives.Location;

public class FilterGPSData {
    /**
     * Lists with fewer than two points yield an empty result. The anchor tempFirst is the first
     * valid point since the last reset, and the first raw point is kept only if it is valid.
     */
    public static List<Location> getFilteringTrack(List<Location> rawLocations, double distanceThreshold) {
        Location tempFirst = null;
        Location tempSecond = null;
        Location suspiciousPoint = null;
        List<Location> outLocations = new ArrayList<>();

        for (int i = 1; i < rawLocations.size(); i++) {

            Location firstPoint = rawLocations.get(i - 1);

            if (isValid(firstPoint.getLatitude(), firstPoint.getLongitude())) {
                if (tempFirst == null) {
                    tempFirst = firstPoint;
                }
                if (i == 1) {
                    outLocations.add(firstPoint);
                }
            }

            Location secondPoint = rawLocations.get(i);

            if (isValid(secondPoint.getLatitude(), secondPoint.getLongitude())) {
                tempSecond = secondPoint;
            }

            // Also skips a point at exactly the anchor's coordinates, so a stationary run keeps a
            // single anchor.
            if (tempFirst == null || tempSecond == null || isDuplicate(tempFirst, secondPoint)) {
                continue;
            }

            // Speeds over 200 km/h reset the anchor, so the next pass anchors at this point
            // instead; the point is remembered as suspicious, and a second jump from it clears
            // that mark. A zero-second gap over a nonzero distance divides by zero hours, gives
            // Infinity and counts as a jump.
            if (velocity(tempFirst, secondPoint) > 200) {
                if (suspiciousPoint != null && velocity(suspiciousPoint, secondPoint) > 200) {
                    tempFirst = null;
                    tempSecond = null;
                    suspiciousPoint = null;
                } else {
                    suspiciousPoint = secondPoint;
                    tempFirst = null;
                    tempSecond = null;
                }
                continue;
            }

            // A threshold of -1 means the default of 0.03 km. Example with -1 and slow timestamps:
            // A, then B at 0.01 km from A, then C at 0.05 km from A. B is skipped; at C the anchor
            // A is already last in the output (same object, so it is not added again), and C is
            // appended as the final point, giving [A, C].
            if (distance(tempFirst.getLatitude(), tempFirst.getLongitude(), secondPoint.getLatitude(), secondPoint.getLongitude()) > (distanceThreshold != -1 ? distanceThreshold : 0.03)) {
                if (outLocations.isEmpty() || outLocations.get(outLocations.size() - 1) != tempFirst) {
                    outLocations.add(tempFirst);
                }
                if (i == rawLocations.size() - 1) {
                    outLocations.add(secondPoint);
                }

                suspiciousPoint = null;
                tempFirst = null;
                tempSecond = null;
                continue;
            }
        }

        return outLocations;
    }

    /**
     * Same anchor-and-threshold walk over history entries, but with no duplicate or speed check,
     * no up-front copy of the first entry, and the anchor appended without comparing it to the
     * last output.
     */
    public static List<IHistory> getFilteringHistory(List<IHistory> rawHistory, double distanceThreshold) {
        IHistory tempFirst = null;
        IHistory tempSecond = null;
        List<IHistory> outLocations = new ArrayList<>();

        for (int i = 1; i < rawHistory.size(); i++) {

            IHistory firstPoint = rawHistory.get(i - 1);

            if (isValid(firstPoint.getLocation().getLatitude(), firstPoint.getLocation().getLongitude())) {
                if (tempFirst == null) {
                    tempFirst = firstPoint;
                }
            }

            IHistory secondPoint = rawHistory.get(i);

            if (isValid(secondPoint.getLocation().getLatitude(), secondPoint.getLocation().getLongitude())) {
                tempSecond = secondPoint;
            }

            if (tempFirst == null || tempSecond == null) {
                continue;
            }

            if (distance(tempFirst.getLocation().getLatitude(), tempFirst.getLocation().getLongitude(), secondPoint.getLocation().getLatitude(), secondPoint.getLocation().getLongitude()) > (distanceThreshold != -1 ? distanceThreshold : 0.03)) {
                outLocations.add(tempFirst);
                if (i == rawHistory.size() - 1) {
                    outLocations.add(secondPoint);
                }

                tempFirst = null;
                tempSecond = null;
                continue;
            }
        }

        return outLocations;
    }


    public static boolean isDuplicate(Location firstPoint, Location secondPoint) {
        if ((firstPoint.getLatitude() == secondPoint.getLatitude() && firstPoint.getLongitude() == secondPoint.getLongitude())) {
            return true;
        }
        return false;
    }

    /**
     * Kilometres divided by whole seconds expressed as hours; for example, 1 km in 30 s is 1 / (30
     * / 3600) = 120 km/h. Duration.getSeconds drops the millisecond remainder.
     */
    public static double velocity(Location tempFirst, Location secondPoint) {
        double S = distance(tempFirst.getLatitude(), tempFirst.getLongitude(), secondPoint.getLatitude(), secondPoint.getLongitude());
        S = round(S, 3);
        Duration duration = Duration.between(Instant.ofEpochMilli(tempFirst.getTime().getTime()),
                Instant.ofEpochMilli(secondPoint.getTime().getTime()));
        long seconds = duration.getSeconds();

        double hour = (double) seconds / 3600;
        return round(S / hour, 3);
    }

    public static double kmph_to_mps(double kmph) {
        return 0.277778 * kmph; //convert
    }

    /**
     * Half-up rounding by scaling: round(1.23456, 3) goes 1234.56 → 1235 → 1.235.
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Spherical law of cosines: the central angle in degrees times 60 × 1.1515 gives statute
     * miles, and times 1.609344 gives kilometres.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;
        return round(dist, 3);
    }

    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    public static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * The bounds are strict, so latitude ±90 or longitude ±180 is rejected, and NaN fails every
     * comparison.
     */
    public static boolean isValid(double latitude, double longitude) {
        if (latitude < 90 && longitude < 180 && latitude > -90 && longitude > -180) {
            return true;
        }
        return false;
    }

    /**
     * distance between point location and trajectory
     */
    public static double crosstrack(double lat1, double lon1, double lat2, double lon2, double lat3, double lon3) {
        double R = 6371;  //km
        double brng12 = getBearing(lat1, lon1, lat2, lon2);
        double brng13 = getBearing(lat1, lon1, lat3, lon3);
        double dist13 = distance(lat1, lon1, lat3, lon3);
        // Angular distance from point 1 to point 3 times the sine of the bearing difference,
        // scaled by the earth radius; the sign shows which side of the 1→2 path point 3 lies on.
        double dxt = Math.asin(Math.sin(dist13 / R) * Math.sin(Math.toRadians(brng13 - brng12))) * R;

        return dxt;
    }

    public static double getBearing(double lat, double lon, double latend, double lonend) {
        final double lat1 = latToRadians(lat);
        final double lon1 = longToRadians(lon);

        final double lat2 = latToRadians(latend);
        final double lon2 = longToRadians(lonend);

        double yBearing = Math.sin(lon1 - lon2) * Math.cos(lat2);
        double xBearing = Math.cos(lat1)
                * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2)
                * Math.cos(lon1 - lon2);

        // Negating atan2 of the reversed longitude difference gives the usual clockwise-from-north
        // bearing; the two adjustments leave it in (-180, 180], so due west yields -90.
        double angle = -Math.atan2(yBearing, xBearing);

        if (angle < 0) {
            angle += 2 * Math.PI;
        }

        if (angle > Math.PI) {
            angle -= 2 * Math.PI;
        }

        return Math.toDegrees(angle);
    }

    public static double latToRadians(double lat) {
        return Math.toRadians(lat);
    }

    public static double longToRadians(double lon) {
        return Math.toRadians(lon);
    }
}
