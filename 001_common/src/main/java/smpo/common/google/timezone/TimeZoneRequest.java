/*
 * Builder for the query string of a time zone lookup: setters return this for chaining, and
 * toString renders the fields that TimeZoneService appends to its URL.
 */
package smpo.common.google.timezone;

import java.sql.Timestamp;
import java.util.Locale;

import smpo.common.primitives.Location;
import smpo.common.toolbox.AtomTime;

public class TimeZoneRequest {

  private Location location = new Location();
  private Timestamp timestamp = AtomTime.currentTime();
  private String language = "ru";

  public TimeZoneRequest location(Location loc) {
    this.location = loc;
    return this;
  }

  public TimeZoneRequest timestamp(Timestamp t) {
    this.timestamp = t;
    return this;
  }

  public TimeZoneRequest language(String lng) {
    this.language = lng;
    return this;
  }

  @Override
  public String toString() {
    // Locale.US keeps a dot as the decimal separator, so latitude 55.75 prints as 55.750000; a
    // timestamp of 1999 ms becomes 1 after integer division to seconds.
    return "location=" + String.format(Locale.US, "%f", location.getLatitude()) + ","
            + String.format(Locale.US, "%f", location.getLongitude())
            + "&timestamp=" + (timestamp.getTime() / 1000)
            + "&language=" + language;
  }

}
