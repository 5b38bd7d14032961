/*
 * Holds a parsed directions reply as plain nested fields with getters only: a status, then routes,
 * each route's legs, and each leg's distance and duration as a number plus display text.
 */
package smpo.common.google.directions;

import java.util.ArrayList;
import java.util.List;

/**
 * A directions reply, filled by JSON parsing:
 * {"status":"OK","routes":[{"legs":[{"distance":{"value":metres,"text":…},"duration":{"value":seconds,"text":…}}]}]}.
 */
public class DirectionsResult {

  private DirectionsStatus status;
  /**
   * Starts as an empty list, so code walking the routes sees no entries rather than null when the
   * parser never assigns it.
   */
  private List<Route> routes = new ArrayList<>();

  public DirectionsStatus getStatus() {
    return status;
  }

  public List<Route> getRoutes() {
    return routes;
  }

  public static class Route {
    private List<Leg> legs = new ArrayList<>();

    public List<Leg> getLegs() {
      return legs;
    }
  }

  public static class Leg {
    private Value distance;
    private Value duration;

    /** In metres. */
    public Value getDistance() {
      return distance;
    }

    /** In seconds. */
    public Value getDuration() {
      return duration;
    }
  }

  public static class Value {
    /**
     * The number used in calculations; text is only the human-readable form of the same quantity.
     */
    private long value;
    private String text;

    public long getValue() {
      return value;
    }

    public String getText() {
      return text;
    }
  }
}
