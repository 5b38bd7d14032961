/*
 * Describes one point of a track: a timestamp, a Location, a speed and a direction, each with a
 * getter and a setter.
 */
package smpo.common.interfaces;

import smpo.common.primitives.Location;

public interface ITrackPoint {

    java.sql.Timestamp getTime();

    void setTime(java.sql.Timestamp time);

    Location getLocation();

    void setLocation(Location location);

    double getSpeed();

    void setSpeed(double speed);

    double getDirection();

    void setDirection(double rhumbLineBearing);
}
