/*
 * Builds the query part of a directions request: the fluent setters replace origin and
 * destination, and toString writes both as decimal coordinate pairs.
 */
package smpo.common.google.directions;

import java.util.Locale;

import smpo.common.primitives.Location;

/**
 * A route from one location to another; toString gives the query parameters.
 */
public class DirectionsRequest {

  private Location origin = new Location();
  private Location destination = new Location();

  public DirectionsRequest origin(Location origin) {
    this.origin = origin;
    return this;
  }

  public DirectionsRequest destination(Location destination) {
    this.destination = destination;
    return this;
  }

  @Override
  public String toString() {
    // Locale.US keeps a dot as the decimal mark, because a comma would clash with the comma
    // between latitude and longitude; %f gives six decimals, e.g. origin=55.750000,37.620000.
    return String.format(Locale.US, "origin=%f,%f&destination=%f,%f",
        origin.getLatitude(), origin.getLongitude(), destination.getLatitude(), destination.getLongitude());
  }
}
